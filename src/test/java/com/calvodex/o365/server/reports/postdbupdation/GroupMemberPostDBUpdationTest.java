/*
 * Each test rebuilds an H2 database from /schema.sql, writes membership rows for account 1, runs
 * GroupMemberReportListener for report 7 end to end, and compares tables read back as comma-joined
 * rows. The scenarios cover nested membership on full and delta syncs, member counts per type,
 * group counts per user, group size ranking, cleanup after a failed write, and a delta with
 * nothing changed. Where a test runs several generations, each run starts from the tables the
 * earlier one left, including the O365SyncHistory row it added.
 */
package com.calvodex.o365.server.reports.postdbupdation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.o365.server.reports.listener.GroupMemberReportListener;

import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.h2.tools.RunScript;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Runs the step as the start wires it, for account 1 and report 7, on rows each test inserts. */
class GroupMemberPostDBUpdationTest {

    /**
     * Ordered by the first three columns, so the expected lists can be written in a fixed order.
     */
    private static final String NESTED = "SELECT PARENT_GROUP_ID, GROUP_ID, OBJECT_ID, MEMBER_TYPE FROM O365NestedGroupMembers ORDER BY 1, 2, 3";

    @BeforeEach
    void createDatabase () throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            // H2's DROP ALL OBJECTS empties the database, so no rows or constraints carry over
            // from another test before the schema is recreated.
            connection.createStatement().execute("DROP ALL OBJECTS");
            RunScript.execute(connection, new InputStreamReader(getClass().getResourceAsStream("/schema.sql")));
        }
    }

    private static void sql (String statement, Object... values) throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement preparedStatement = RelationalAPI.prepare(connection, statement, Arrays.asList(values))) {
            preparedStatement.executeUpdate();
        }
    }

    /** Each row of the query as its values joined by commas. */
    private static List<String> rows (String query) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             ResultSet resultSet = connection.createStatement().executeQuery(query)) {
            while (resultSet.next()) {
                List<String> values = new ArrayList<>();
                // getString gives null for a SQL NULL, and String.join writes it as "null". That
                // is where expectations such as "x,null" come from.
                for (int i = 1; i <= resultSet.getMetaData().getColumnCount(); i++) {
                    values.add(resultSet.getString(i));
                }
                rows.add(String.join(",", values));
            }
        }
        return rows;
    }

    private static void groups (String... groupIds) throws Exception {
        for (String groupId : groupIds) {
            // Object rows must exist, because the statistics step only updates O365Groups rows and
            // never creates them.
            sql("INSERT INTO O365Groups (GROUP_ID, O365_ACCOUNT_ID) VALUES (?, 1)", groupId);
        }
    }

    /** Writes the membership row of the object in the group, as a later generation would too. */
    private static void member (String groupId, String objectId, String type, boolean deleted, long generationId) throws Exception {
        // HASH_ID is group and object joined by "-", and MERGE is keyed on it. Calling again for
        // the same pair, such as marking a member deleted in generation 2, updates that row and
        // adds no second one.
        sql("MERGE INTO O365GroupMembers (HASH_ID, O365_ACCOUNT_ID, GROUP_ID, OBJECT_ID, MEMBER_TYPE, IS_DELETED, GENERATION_ID) KEY (HASH_ID) VALUES (?, 1, ?, ?, ?, ?, ?)",
                groupId + "-" + objectId, groupId, objectId, type, deleted, generationId);
    }

    private static void run (long generationId, boolean fullSync) throws Exception {
        // The constructor takes the report id before the account id, so this is report 7 and
        // account 1.
        new GroupMemberReportListener(7L, 1L, generationId, fullSync).onReportCompleted();
    }

    @Test
    void fullSyncWritesTheNestedMembersOfEveryGroupAndEndsOnACycle () throws Exception {
        // A contains B, B contains C and C holds user c, while d is deleted. The expected rows
        // list only members reached through another group, such as A reaching C through B, and the
        // X–Y cycle yields each group once, ending at itself.
        member("A", "B", "Group", false, 1);
        member("A", "a", "User", false, 1);
        member("B", "C", "Group", false, 1);
        member("C", "c", "User", false, 1);
        member("C", "d", "User", true, 1);
        member("X", "Y", "Group", false, 1);
        member("Y", "X", "Group", false, 1);
        run(1, true);
        assertEquals(List.of("A,B,C,Group", "A,C,c,User", "B,C,c,User", "X,Y,X,Group", "Y,X,Y,Group"), rows(NESTED));
    }

    @Test
    void deltaSyncRewritesOnlyTheGroupsThatDependOnTheChange () throws Exception {
        member("P", "C", "Group", false, 1);
        member("P", "F", "Group", false, 1);
        member("C", "D", "Group", false, 1);
        member("D", "v", "User", false, 1);
        member("F", "w", "User", false, 1);
        member("U", "V", "Group", false, 1);
        member("V", "z", "User", false, 1);
        run(1, true);
        // This marker shows whether U's rows were deleted and rewritten by the delta run, which
        // would clear it.
        sql("UPDATE O365NestedGroupMembers SET EMAIL_ADDRESS = 'kept' WHERE PARENT_GROUP_ID = 'U'");
        // Generation 2 adds only user x to D. The expected rows gain C,D,x and P,D,x, the groups
        // containing D, while F's and U's rows stay as they were.
        member("D", "x", "User", false, 2);
        run(2, false);
        assertEquals(List.of("C,D,v,User", "C,D,x,User", "P,C,D,Group", "P,D,v,User", "P,D,x,User", "P,F,w,User", "U,V,z,User"), rows(NESTED));
        assertEquals(List.of("kept"), rows("SELECT EMAIL_ADDRESS FROM O365NestedGroupMembers WHERE PARENT_GROUP_ID = 'U'"));
    }

    @Test
    void groupStatisticsCountActiveMembersByType () throws Exception {
        groups("G", "E");
        // A stale count on E shows that a group left with only deleted members is reset to 0 and
        // not kept.
        sql("UPDATE O365Groups SET MEMBERS_COUNT = 5 WHERE GROUP_ID = 'E'");
        member("G", "u", "User", false, 1);
        member("G", "g", "Guest", false, 1);
        member("G", "H", "Group", false, 1);
        member("G", "p", "Device", false, 1);
        member("G", "v", "User", true, 1);
        member("E", "u", "User", true, 1);
        run(1, true);
        // G counts u, g, H and the Device p as members, skipping deleted v, for a total of 4 with
        // 1 user, 1 guest and 1 group. E's only row is deleted, so all its counts are 0.
        assertEquals(List.of("E,0,0,0,0", "G,4,1,1,1"), rows("SELECT GROUP_ID, MEMBERS_COUNT, USER_COUNT, GUEST_COUNT, GROUP_COUNT FROM O365Groups ORDER BY 1"));
    }

    @Test
    void fullSyncCountsTheGroupsOfEachUserAndGuest () throws Exception {
        // d has only a deleted membership and n has none, so both expect 0. The deleted user x
        // keeps null, while u and g, never inserted here, appear with 2 and 1.
        sql("INSERT INTO O365Users (OBJECT_ID, O365_ACCOUNT_ID, IS_DELETED) VALUES ('d', 1, FALSE), ('n', 1, FALSE), ('x', 1, TRUE)");
        member("G1", "u", "User", false, 1);
        member("G2", "u", "User", false, 1);
        member("G2", "g", "Guest", false, 1);
        member("G1", "d", "User", true, 1);
        run(1, true);
        assertEquals(List.of("d,0", "g,1", "n,0", "u,2", "x,null"), rows("SELECT OBJECT_ID, GROUP_COUNT FROM O365Users ORDER BY 1"));
    }

    @Test
    void deltaSyncRecountsTheChangedUsersFromTheLastFullSync () throws Exception {
        member("G1", "u", "User", false, 1);
        member("G2", "u", "User", false, 1);
        member("G1", "v", "User", false, 1);
        member("G1", "w", "User", false, 1);
        member("G2", "w", "User", false, 1);
        member("G3", "w", "User", false, 1);
        // main takes the account id before the report id, unlike the constructor, so this is
        // account 1 and report 7 again.
        GroupMemberReportListener.main(new String[] {"1", "7", "1", "full"});
        // Generation 2 deletes u from both of its groups and w from G2, while v is unchanged. This
        // leaves u with 0, v with 1 and w with 2.
        member("G1", "u", "User", true, 2);
        member("G2", "u", "User", true, 2);
        member("G2", "w", "User", true, 2);
        GroupMemberReportListener.main(new String[] {"1", "7", "2", "delta"});
        assertEquals(List.of("u,0", "v,1", "w,2"), rows("SELECT OBJECT_ID, GROUP_COUNT FROM O365Users ORDER BY 1"));
    }

    @Test
    void groupSizeOrderIsADenseRankOfTheGroupsNotDeleted () throws Exception {
        groups("G1", "G2", "G3", "E", "X");
        // One statement marks X deleted and E not deleted, because the comparison is true only for
        // X.
        sql("UPDATE O365Groups SET IS_DELETED = (GROUP_ID = 'X') WHERE GROUP_ID IN ('E', 'X')");
        for (String member : List.of("a", "b", "c")) {
            member("X", member, "User", false, 1);
        }
        member("G1", "a", "User", false, 1);
        member("G1", "b", "User", false, 1);
        member("G2", "a", "User", false, 1);
        member("G2", "G3", "Group", false, 1);
        member("G3", "a", "User", false, 1);
        run(1, true);
        // By member count, G1 and G2 have 2 (G2 counts a and G3), G3 has 1 and E has 0. As a dense
        // rank this gives 1, 1, 2, 3. Deleted X still gets its count of 3 but no rank.
        assertEquals(List.of("E,0,3", "G1,2,1", "G2,2,1", "G3,1,2", "X,3,null"), rows("SELECT GROUP_ID, MEMBERS_COUNT, GROUP_SIZE_ORDER FROM O365Groups ORDER BY 1"));
    }

    @Test
    void aFailedWriteIsRaisedAfterItsUpdaterClosedAndTheCacheIsCleared () throws Exception {
        // The check rejects the nested row for x inside the single load transaction, so the rows
        // already sent for b are rolled back too.
        sql("ALTER TABLE O365NestedGroupMembers ADD CONSTRAINT NO_X CHECK (OBJECT_ID <> 'x')");
        member("A", "B", "Group", false, 1);
        member("B", "b", "User", false, 1);
        member("B", "x", "User", false, 1);
        Exception e = assertThrows(Exception.class, () -> run(1, true));
        // The name is in upper case because DBQueue keeps the metadata's spelling of the table.
        assertTrue(e.getMessage().startsWith("Rows could not be loaded into O365NESTEDGROUPMEMBERS"), e.getMessage());
        assertEquals(List.of(), rows(NESTED));
        // No history row is written, because the exception leaves onReportCompleted before its
        // insert.
        assertEquals(List.of(), rows("SELECT * FROM O365SyncHistory"));
        // Row files are named with the instance id and "_", so any file with this prefix would be
        // a row file left behind.
        String[] rowFiles = new File(System.getProperty("java.io.tmpdir")).list((dir, name) -> name.startsWith("7_1_O365NestedGroupMembers_REPORT_1_"));
        assertEquals(0, rowFiles.length);
        assertFalse(Files.exists(Path.of(System.getProperty("java.io.tmpdir"), "GROUP_MEMBERSHIP_CACHE_7_1")));
    }

    @Test
    void deltaSyncWithNothingChangedDeletesAndWritesNothing () throws Exception {
        member("A", "B", "Group", false, 1);
        member("B", "u", "User", false, 1);
        run(1, true);
        // Marker values that a delete-and-rewrite or a recount would overwrite.
        sql("UPDATE O365NestedGroupMembers SET EMAIL_ADDRESS = 'kept'");
        sql("UPDATE O365Users SET GROUP_COUNT = 9");
        run(2, false);
        assertEquals(List.of("A,B,u,User,kept"), rows("SELECT PARENT_GROUP_ID, GROUP_ID, OBJECT_ID, MEMBER_TYPE, EMAIL_ADDRESS FROM O365NestedGroupMembers"));
        assertEquals(List.of("u,9"), rows("SELECT OBJECT_ID, GROUP_COUNT FROM O365Users"));
    }
}
