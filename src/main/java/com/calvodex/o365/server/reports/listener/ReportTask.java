package com.calvodex.o365.server.reports.listener;

/** One run of a report for an account. */
public interface ReportTask {

    Long getReportId ();

    Long getAccountId ();

    Long getGenerationId ();
}
