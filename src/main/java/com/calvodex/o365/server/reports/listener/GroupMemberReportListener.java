package com.calvodex.o365.server.reports.listener;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.o365.server.db.DBQueue;
import com.calvodex.o365.server.reports.postdbupdation.GroupMemberPostDBUpdation;

import java.sql.Connection;
import java.sql.PreparedStatement;

/** Runs the group member post-update step once a group member report run has written its rows. */
public class GroupMemberReportListener extends AbstractListener {

    public GroupMemberReportListener (Long reportId, Long accountId, Long generationId, boolean forceFullSync) {
        super(reportId, accountId, generationId, forceFullSync);
    }

    /** Runs the step, then records the run in the sync history: sync type 1 for full, 2 for delta. */
    public void onReportCompleted () throws Exception {
        new GroupMemberPostDBUpdation().process(this, new DBQueue());
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement statement = connection.prepareStatement("INSERT INTO O365SyncHistory (O365_ACCOUNT_ID, REPORT_ID, GENERATION_ID, SYNC_TYPE) VALUES (?, ?, ?, ?)")) {
            statement.setLong(1, getAccountId());
            statement.setLong(2, getReportId());
            statement.setLong(3, getGenerationId());
            statement.setShort(4, (short) (isForceFullSync() ? 1 : 2));
            statement.executeUpdate();
        }
    }

    /** Arguments: account id, report id, generation id, full or delta. */
    public static void main (String[] args) {
        try {
            if (args.length != 4 || !args[3].matches("full|delta")) {
                throw new IllegalArgumentException("usage: <accountId> <reportId> <generationId> full|delta");
            }
            new GroupMemberReportListener(Long.valueOf(args[1]), Long.valueOf(args[0]), Long.valueOf(args[2]), "full".equals(args[3])).onReportCompleted();
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }
}
