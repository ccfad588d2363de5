/*
 * Holds the fixed ids of one report run and its full-or-delta flag, and implements ReportTask from
 * them. A subclass only adds the work to do once the run has completed.
 */
package com.calvodex.o365.server.reports.listener;

/** A report run that a listener acts on once its rows are in the database. */
public abstract class AbstractListener implements ReportTask {

    private final Long reportId;
    private final Long accountId;
    private final Long generationId;
    private final boolean forceFullSync;

    protected AbstractListener (Long reportId, Long accountId, Long generationId, boolean forceFullSync) {
        this.reportId = reportId;
        this.accountId = accountId;
        this.generationId = generationId;
        this.forceFullSync = forceFullSync;
    }

    @Override
    public Long getReportId () {
        return reportId;
    }

    @Override
    public Long getAccountId () {
        return accountId;
    }

    @Override
    public Long getGenerationId () {
        return generationId;
    }

    /**
     * True for a full sync. GroupMemberReportListener records sync type 1 for true and 2 for
     * false.
     */
    public boolean isForceFullSync () {
        return forceFullSync;
    }
}
