/*
 * process() stores the task and queue, builds the log prefix, then calls setBasicDetails() and
 * update() in that order. A subclass must therefore fill in the key, deleted and select columns
 * and the columnVsType map before its update() relies on them. populateStatisticsData streams the
 * account's membership rows sorted by key and counts the active rows per ObjectType in an array
 * indexed by ordinal. It writes each key's counts to the object table when the key changes, which
 * relies on that sort. getLastSuccessfulGenerationId reads the O365SyncHistory rows that the
 * listener appends after each successful run.
 */
package com.calvodex.o365.server.reports.postdbupdation;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.db.DBQueue;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.reports.listener.ReportTask;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;

/**
 * A step run after a report's rows are written: counts the members of each object (a group, say)
 * from its membership table into the object's own table. Subclasses name the tables and columns
 * in setBasicDetails() and add their own work in update().
 */
public abstract class ObjectStatisticsUpdation {

    /**
     * The logger is named after the concrete subclass, not this class.
     */
    protected final Logger logger = Logger.getLogger(getClass().getName());
    /**
     * Empty until process() sets it, so messages logged before then have no prefix.
     */
    protected String defaultLog = "";
    /**
     * logProgress writes one line per this many rows.
     */
    protected int logBatchCount = 10000;

    protected ReportTask reportTask;
    protected DBQueue dbQueue;
    protected Long generationId;

    protected Column objectKeyColumn;
    protected Column memberShipKeyColumn;
    protected Column memberShipDeletedColumn;
    protected Column memberShipHashIdColumn;
    /**
     * Must include the membership key column and a MEMBER_TYPE column, because the loop reads both
     * by name. The deleted column is added on its own.
     */
    protected List<Column> memberShipTableColumns = new ArrayList<>();
    // count column of the object table -> the member type it counts; Member counts every member
    protected Map<String, ObjectType> columnVsType = new LinkedHashMap<>();

    // object ids <-> reference ids, one numbering for every id the step meets
    protected BidiMap<String, Integer> lookup = new DualHashBidiMap<>();
    protected int lookupIndex = 0;

    public abstract void setBasicDetails ();

    public abstract void update () throws Exception;

    public void process (ReportTask reportTask, DBQueue dbQueue) throws Exception {
        this.reportTask = reportTask;
        this.dbQueue = dbQueue;
        // For example, GroupMemberPostDBUpdation on report 7, account 1, generation 2 logs as
        // "GroupMemberPostDBUpdation [7_1_2]".
        this.defaultLog = getClass().getSimpleName() + " [" + reportTask.getReportId() + "_" + reportTask.getAccountId() + "_" + reportTask.getGenerationId() + "]";
        setBasicDetails();
        update();
    }

    /**
     * Reads every membership row of the account, deleted ones too, sorted by the membership key,
     * hands each to notifyStatisticsData, and writes the counts of each key's active rows into the
     * object table; a key with only deleted rows gets 0.
     */
    public void populateStatisticsData () throws Exception {
        Long startTime = System.currentTimeMillis();
        String processName = "Statistics Update";
        logStart(processName);
        boolean success = true;
        DataSet dataSet = null;
        Connection connection = null;
        int count = 0;
        try {
            String memberShipTable = memberShipKeyColumn.getTableName();
            SelectQuery query = new SelectQueryImpl(Table.getTable(memberShipTable));
            memberShipTableColumns.forEach(query::addSelectColumn);
            query.addSelectColumn(memberShipDeletedColumn);
            // Every membership table is expected to have an O365_ACCOUNT_ID column.
            query.setCriteria(new Criteria(Column.getColumn(memberShipTable, "O365_ACCOUNT_ID"), reportTask.getAccountId(), QueryConstants.EQUAL));
            // Ascending order on the key keeps each key's rows together. Without it, a key would
            // be written once per run of rows, and each write would overwrite the last with
            // partial counts.
            query.addSortColumn(new SortColumn(memberShipKeyColumn, true));
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            String lastKey = null;
            // One slot per ObjectType by ordinal: Member, User, Guest, Group.
            int[] typeCounts = new int[ObjectType.values().length];
            while (dataSet.next()) {
                count++;
                logProgress(processName, count);
                notifyStatisticsData(dataSet);
                String key = dataSet.getAsString(memberShipKeyColumn.getColumnName());
                // A new key flushes the previous key's counts and starts a fresh array. Deleted
                // rows also reach this point, so a key with only deleted rows still gets a write
                // of all zeros.
                if (!key.equals(lastKey)) {
                    if (lastKey != null) {
                        writeStatistics(lastKey, typeCounts);
                    }
                    typeCounts = new int[ObjectType.values().length];
                    lastKey = key;
                }
                // Deleted rows are still passed to notifyStatisticsData above and only skip the
                // counting.
                if (!dataSet.getAsBoolean(memberShipDeletedColumn.getColumnName())) {
                    ObjectType objectType = ObjectType.getValue(dataSet.getAsString("MEMBER_TYPE"));
                    // Member counts every active row, and the typed slot is added on top. For the
                    // test group G (User, Guest, Group, Device, and one deleted User), Device maps
                    // to Member, giving Member 4, User 1, Guest 1, Group 1.
                    typeCounts[ObjectType.Member.getTypeId()]++;
                    if (objectType != ObjectType.Member) {
                        typeCounts[objectType.getTypeId()]++;
                    }
                }
            }
            // The last key is flushed after the loop. With no rows at all, nothing is written.
            if (lastKey != null) {
                writeStatistics(lastKey, typeCounts);
            }
        } catch (Exception e) {
            success = false;
            logError(processName, e);
            // Rethrown after logging, so the caller sees the failure. The finally block still
            // closes the connection and logs the run as failed.
            throw e;
        } finally {
            DBUtil.safeClose(connection, dataSet);
            logEnd(processName, count, startTime, success);
        }
    }

    /**
     * Updates the object-table rows whose key equals the membership key, setting each columnVsType
     * column to its type's count. A key with no matching object row changes nothing, and objects
     * with no membership rows are never touched.
     */
    private void writeStatistics (String key, int[] typeCounts) throws Exception {
        UpdateQuery updateQuery = new UpdateQueryImpl(objectKeyColumn.getTableName());
        updateQuery.setCriteria(new Criteria(objectKeyColumn, key, QueryConstants.EQUAL));
        columnVsType.forEach((column, objectType) -> updateQuery.setUpdateColumn(column, typeCounts[objectType.getTypeId()]));
        // Goes through the shared PersistenceLite, not through the connection used for the read
        // above.
        CommonUtil.getPersistenceLite().update(updateQuery);
    }

    /** Called with each membership row that populateStatisticsData reads. */
    protected void notifyStatisticsData (DataSet dataSet) throws Exception {
    }

    /** The highest generation recorded as successful for the report and the task's account with that sync type (1 is full), else null. */
    protected Long getLastSuccessfulGenerationId (Long reportId, short syncType) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("O365SyncHistory"));
        query.addSelectColumn(Column.getColumn("O365SyncHistory", "GENERATION_ID"));
        Criteria criteria = new Criteria(Column.getColumn("O365SyncHistory", "O365_ACCOUNT_ID"), reportTask.getAccountId(), QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("O365SyncHistory", "REPORT_ID"), reportId, QueryConstants.EQUAL));
        criteria = criteria.and(new Criteria(Column.getColumn("O365SyncHistory", "SYNC_TYPE"), syncType, QueryConstants.EQUAL));
        query.setCriteria(criteria);
        // Descending order with a range of one row fetches only the highest matching generation.
        query.addSortColumn(new SortColumn(Column.getColumn("O365SyncHistory", "GENERATION_ID"), false));
        query.setRange(new Range(1, 1));
        Connection connection = null;
        DataSet dataSet = null;
        try {
            connection = RelationalAPI.getInstance().getConnection();
            dataSet = RelationalAPI.getInstance().executeQuery(query, connection);
            return dataSet.next() ? dataSet.getAsLong("GENERATION_ID") : null;
        } finally {
            DBUtil.safeClose(connection, dataSet);
        }
    }

    protected void logStart (String processName) {
        logger.log(Level.INFO, defaultLog + " " + processName + " - started");
    }

    protected void logEnd (String processName, Integer count, Long startTime, boolean success) {
        // For example: "GroupMemberPostDBUpdation [7_1_2] Statistics Update - completed, count 12,
        // in 40 ms". A null count drops the count part.
        logger.log(Level.INFO, defaultLog + " " + processName + " - " + (success ? "completed" : "failed") + (count == null ? "" : ", count " + count) + ", in " + (System.currentTimeMillis() - startTime) + " ms");
    }

    protected void logError (String processName, Exception e) {
        logger.log(Level.SEVERE, defaultLog + " " + processName + " - error", e);
    }

    protected void logProgress (String processName, int count) {
        // Logs at rows 10000, 20000 and so on, at FINE level, which default logging settings do
        // not show.
        if (count % logBatchCount == 0) {
            logger.log(Level.FINE, defaultLog + " " + processName + " - processed " + count);
        }
    }
}
