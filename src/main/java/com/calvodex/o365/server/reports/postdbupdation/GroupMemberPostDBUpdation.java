/*
 * Rebuilds derived group data for one account after a sync: the transitive nested-membership rows,
 * the per-user group counts and a rank of groups by member count, run in that order by update.
 * Direct memberships are read into a disk cache keyed by group, each group's subgroups are walked
 * depth-first, and the resulting rows are streamed through file-backed table updaters that each
 * write step registers, closes and deregisters. A full sync rebuilds every nested row of the
 * account, while a delta sync widens the rows changed at or after the current generation to every
 * group whose nested rows depend on them, and rebuilds only those. String ids are mapped to
 * integer reference ids through the inherited lookup so the cache and count map hold integers, and
 * the row builders turn them back into ids when writing. The delta flag is set in setBasicDetails;
 * until that runs, every step takes the full-sync path.
 */
package com.calvodex.o365.server.reports.postdbupdation;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.cache.CacheReader;
import com.calvodex.o365.server.cache.CacheSpace;
import com.calvodex.o365.server.cache.IndexedDiskCache;
import com.calvodex.o365.server.cache.objects.GroupMembership;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.db.DBTable;
import com.calvodex.o365.server.db.DBTable.DBTableColumn;
import com.calvodex.o365.server.db.DBTable.DBTableRow;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.db.FileToDBUpdater;
import com.calvodex.o365.server.reports.listener.AbstractListener;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Relies on inherited members that are not declared here: lookup, lookupIndex, dbQueue,
 * reportTask, logger, logBatchCount and the log helpers.
 */
public class GroupMemberPostDBUpdation extends ObjectStatisticsUpdation {

    /**
     * Holds one GroupMembership per group, stored at an index from getNextIndex and found by the
     * string form of its group reference id. It is created fresh for each run in
     * populateNestedMembersData and cleared in that method's finally block.
     */
    private IndexedDiskCache groupMemberships = null;
    /**
     * Maps a member reference id to the number of its non-deleted memberships, for users and
     * guests only. It is rebuilt on each populateStatisticsData call and emptied once written.
     */
    private HashMap<Integer, Integer> userStatistics = null;
    /**
     * Maps a member reference id to the email address from its membership rows. A later non-null
     * value replaces an earlier one, and the map is never cleared during the run.
     */
    private HashMap<Integer, String> emailAddressLookup = new HashMap<>();
    /**
     * True unless the listener forces a full sync. It decides which query path fills the cache,
     * whether nested rows are deleted selectively, and where the user counts come from.
     */
    private boolean isDeltaSync = false;

    @Override
    public void setBasicDetails () {

        objectKeyColumn = Column.getColumn("O365Groups", "GROUP_ID");
        memberShipKeyColumn = Column.getColumn("O365GroupMembers", "GROUP_ID");
        memberShipDeletedColumn = Column.getColumn("O365GroupMembers", "IS_DELETED");
        memberShipHashIdColumn = Column.getColumn("O365GroupMembers", "HASH_ID");
        memberShipTableColumns.add(memberShipKeyColumn);
        memberShipTableColumns.add(Column.getColumn("O365GroupMembers", "MEMBER_TYPE"));
        memberShipTableColumns.add(Column.getColumn("O365GroupMembers", "OBJECT_ID"));
        // Pairs each count column name with the member type it stands for, for use by the
        // inherited statistics logic.
        columnVsType.put("MEMBERS_COUNT", ObjectType.Member);
        columnVsType.put("USER_COUNT", ObjectType.User);
        columnVsType.put("GUEST_COUNT", ObjectType.Guest);
        columnVsType.put("GROUP_COUNT", ObjectType.Group);
        // The cast requires reportTask to be an AbstractListener; any other type throws a
        // ClassCastException here.
        this.isDeltaSync = !((AbstractListener) reportTask).isForceFullSync();
        this.generationId = this.reportTask.getGenerationId();

    }

    @Override
    public void update() throws Exception {

        // Runs the three rebuilds one after another. An exception from any step propagates and
        // skips the steps after it.
        populateNestedMembersData();
        populateStatisticsData();
        updateGroupSizeOrder();
    }

    /**
     * Builds the cache, deletes the stale nested rows, then rewrites them. The cache exists only
     * for the length of this call.
     */
    private void populateNestedMembersData () throws Exception {

        Long startTime = System.currentTimeMillis();
        String processName = "Nested Members Update";
        logStart(processName);
        boolean success = true;
        try {
            CacheSpace.CacheConfiguration cacheConfiguration = CacheSpace.newCacheConfiguration();
            cacheConfiguration.setKeyClass(Integer.class).setValueClass(GroupMembership.class);
            // The cache name carries the report id and the account id, so each report and account
            // pair gets its own cache space.
            groupMemberships = new IndexedDiskCache("GROUP_MEMBERSHIP_CACHE_"+reportTask.getReportId()+"_"+reportTask.getAccountId(), cacheConfiguration);
            // The result is null on a full sync and the set of dependent groups on a delta.
            // deleteNestedMembers reads null as an instruction to delete every nested row of the
            // account.
            HashSet<String> affectedGroupIds = populateMembershipCache();
            deleteNestedMembers(affectedGroupIds);
            // Runs after the delete so that the delete does not remove the rewritten rows.
            processNestedMembers();
        } catch (Exception e) {
            success = false;
            logError(processName, e);
            throw e;
        } finally {
            // Clears the disk cache even when a step failed, so its space is not kept after this
            // run.
            if (this.groupMemberships != null) {
                this.groupMemberships.clearCacheSpace();
            }
            logEnd(processName, null, startTime, success);
        }
    }

    /**
     * Loads the active direct memberships into the cache, one GroupMembership per group. Returns
     * the delta's dependent set, or null on a full sync.
     */
    private HashSet<String> populateMembershipCache () throws Exception {

        HashSet<String> affectedGroupIds = null;
        // Every group added to affectedGroupIds is also added here, so on a delta this set is
        // never smaller than that one.
        HashSet<String> affectedDependentGroupIds = null;
        Long startTime = System.currentTimeMillis();
        String processName = "Nested Members Cache Population";
        logStart(processName);
        boolean success = true;
        RelationalAPI relationalAPI = null;
        DataSet dataSet = null;
        Connection connection = null;
        int count = 0;
        try {
            SelectQuery query = null;
            relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            // Full sync: first collect every group that is an active member of some other group.
            if (!isDeltaSync) {
                HashSet<String> childGroupIds = new HashSet<>();
                SelectQuery subQuery = new SelectQueryImpl(Table.getTable("O365GroupMembers"));
                Criteria subQueryCriteria = new Criteria(Column.getColumn("O365GroupMembers", "O365_ACCOUNT_ID"), reportTask.getAccountId(), QueryConstants.EQUAL);
                subQueryCriteria = subQueryCriteria.and(new Criteria(Column.getColumn("O365GroupMembers", "MEMBER_TYPE"), ObjectType.Group.name(), QueryConstants.EQUAL));
                subQueryCriteria = subQueryCriteria.and(new Criteria(Column.getColumn("O365GroupMembers", "IS_DELETED"), false, QueryConstants.EQUAL));
                subQuery.setCriteria(subQueryCriteria);
                subQuery.addSelectColumn(Column.getColumn("O365GroupMembers", "OBJECT_ID"));
                logger.log(Level.INFO, this.defaultLog + " Child group query - " + relationalAPI.getSelectSQL(subQuery));
                dataSet = relationalAPI.executeQuery(subQuery, connection);
                while (dataSet.next()) {
                    childGroupIds.add(dataSet.getAsString("OBJECT_ID"));
                }
                logger.log(Level.INFO, this.defaultLog + " Child Group Count - " + childGroupIds.size());
                dataSet.close();
                // Then load memberships using criteria on the account, on Group-typed members, on
                // membership of a collected child group and on non-deleted rows. The rows are
                // sorted by GROUP_ID for the grouping loop below.
                query = new SelectQueryImpl(Table.getTable("O365GroupMembers"));
                Criteria c = new Criteria(Column.getColumn("O365GroupMembers", "O365_ACCOUNT_ID"), reportTask.getAccountId(), QueryConstants.EQUAL);
                c = c.and(new Criteria(Column.getColumn("O365GroupMembers", "MEMBER_TYPE"), ObjectType.Group.name(), QueryConstants.EQUAL));
                // The child-group clause is added only when at least one child group exists, so an
                // IN clause with an empty array is never built.
                if(!childGroupIds.isEmpty())
                	c = c.or(new Criteria(Column.getColumn("O365GroupMembers", "GROUP_ID"), childGroupIds.toArray(), QueryConstants.IN));
                c = c.and(new Criteria(Column.getColumn("O365GroupMembers", "IS_DELETED"), false, QueryConstants.EQUAL));
                query.setCriteria(c);
                query.addSelectColumn(Column.getColumn("O365GroupMembers", "GROUP_ID"));
                query.addSelectColumn(Column.getColumn("O365GroupMembers", "OBJECT_ID"));
                query.addSelectColumn(Column.getColumn("O365GroupMembers", "MEMBER_TYPE"));
                query.addSelectColumn(Column.getColumn("O365GroupMembers", "EMAIL_ADDRESS"));
                query.addSortColumn(new SortColumn(Column.getColumn("O365GroupMembers", "GROUP_ID"), true));
            } else {
                // Delta, step 1: every row changed at or after the current generation marks its
                // group as affected. When that row's member is Group-typed, the subgroup is marked
                // as affected too.
                affectedGroupIds = new HashSet<>();
                affectedDependentGroupIds = new HashSet<>();
                query = new SelectQueryImpl(Table.getTable("O365GroupMembers"));
                Criteria criteria = new Criteria(Column.getColumn("O365GroupMembers", "O365_ACCOUNT_ID"), reportTask.getAccountId(), QueryConstants.EQUAL);
                criteria = criteria.and(new Criteria(Column.getColumn("O365GroupMembers", "GENERATION_ID"), reportTask.getGenerationId(), QueryConstants.GREATER_EQUAL));
                query.addSelectColumn(Column.getColumn("O365GroupMembers", "GROUP_ID"));
                query.addSelectColumn(Column.getColumn("O365GroupMembers", "OBJECT_ID"));
                query.addSelectColumn(Column.getColumn("O365GroupMembers", "MEMBER_TYPE"));
                query.setCriteria(criteria);
                logger.log(Level.INFO, this.defaultLog + " Affected group query - " + relationalAPI.getSelectSQL(query));
                dataSet = relationalAPI.executeQuery(query, connection);
                while (dataSet.next()) {
                    affectedGroupIds.add(dataSet.getAsString("GROUP_ID"));
                    affectedDependentGroupIds.add(dataSet.getAsString("GROUP_ID"));
                    if ("Group".equalsIgnoreCase(dataSet.getAsString("MEMBER_TYPE"))) {
                        affectedGroupIds.add(dataSet.getAsString("OBJECT_ID"));
                        affectedDependentGroupIds.add(dataSet.getAsString("OBJECT_ID"));
                    }
                }
                dataSet.close();
                logger.log(Level.INFO, this.defaultLog + " Affected Group Count - " + affectedGroupIds.size());
                logger.log(Level.INFO, this.defaultLog + " Affected Groups - " + affectedGroupIds);
                // An IN clause with an empty array is never built. With no changed row no group
                // depends on the change, so nothing is loaded.
                if (affectedGroupIds.isEmpty()) {
                    return affectedDependentGroupIds;
                }
                // Step 2: adds every group that holds an affected group as a Group-typed member.
                // This reaches only one level up.
                Object[] groupIds = affectedGroupIds.toArray();
                query = new SelectQueryImpl(Table.getTable("O365GroupMembers"));
                criteria = new Criteria(Column.getColumn("O365GroupMembers", "O365_ACCOUNT_ID"), reportTask.getAccountId(), QueryConstants.EQUAL);
                Criteria affectedParentGroupCriteria = new Criteria(Column.getColumn("O365GroupMembers", "OBJECT_ID"), groupIds, QueryConstants.IN);
                affectedParentGroupCriteria = affectedParentGroupCriteria.and(new Criteria(Column.getColumn("O365GroupMembers", "MEMBER_TYPE"), "Group", QueryConstants.EQUAL));
                query.setCriteria(criteria.and(affectedParentGroupCriteria));
                query.addSelectColumn(Column.getColumn("O365GroupMembers", "GROUP_ID"));
                logger.log(Level.INFO, this.defaultLog + " Affected dependent parent group query - " + relationalAPI.getSelectSQL(query));
                dataSet = relationalAPI.executeQuery(query, connection);
                while (dataSet.next()) {
                    affectedGroupIds.add(dataSet.getAsString("GROUP_ID"));
                    affectedDependentGroupIds.add(dataSet.getAsString("GROUP_ID"));
                }
                dataSet.close();
                // Refreshed so that step 3 also matches the parents added in step 2.
                groupIds = affectedGroupIds.toArray();
                logger.log(Level.INFO, this.defaultLog + " Affected Parent Group Count - " + affectedGroupIds.size());
                logger.log(Level.INFO, this.defaultLog + " Affected Parent Groups - " + affectedGroupIds);
                // Step 3: stored nested rows that name an affected group as group, parent or
                // member add their group, their parent and any Group-typed member, to the
                // dependent set only. Example: GP holds P, P holds G, and a user joined G. Steps 1
                // and 2 give {G, P}, and the stored row with parent GP, group P and member G
                // brings in GP.
                query = new SelectQueryImpl(Table.getTable("O365NestedGroupMembers"));
                criteria = new Criteria(Column.getColumn("O365NestedGroupMembers", "O365_ACCOUNT_ID"), reportTask.getAccountId(), QueryConstants.EQUAL);
                Criteria affectedGroupCriteria = new Criteria(Column.getColumn("O365NestedGroupMembers", "GROUP_ID"), groupIds, QueryConstants.IN);
                affectedGroupCriteria = affectedGroupCriteria.or(new Criteria(Column.getColumn("O365NestedGroupMembers", "PARENT_GROUP_ID"), groupIds, QueryConstants.IN));
                affectedGroupCriteria = affectedGroupCriteria.or(new Criteria(Column.getColumn("O365NestedGroupMembers", "OBJECT_ID"), groupIds, QueryConstants.IN));
                query.setCriteria(criteria.and(affectedGroupCriteria));
                query.addSelectColumn(Column.getColumn("O365NestedGroupMembers", "GROUP_ID"));
                query.addSelectColumn(Column.getColumn("O365NestedGroupMembers", "PARENT_GROUP_ID"));
                query.addSelectColumn(Column.getColumn("O365NestedGroupMembers", "OBJECT_ID"));
                query.addSelectColumn(Column.getColumn("O365NestedGroupMembers", "MEMBER_TYPE"));
                logger.log(Level.INFO, this.defaultLog + " Affected dependent group query - " + relationalAPI.getSelectSQL(query));
                dataSet = relationalAPI.executeQuery(query, connection);
                while (dataSet.next()) {
                    affectedDependentGroupIds.add(dataSet.getAsString("GROUP_ID"));
                    affectedDependentGroupIds.add(dataSet.getAsString("PARENT_GROUP_ID"));
                    if ("Group".equals(dataSet.getAsString("MEMBER_TYPE"))) {
                        affectedDependentGroupIds.add(dataSet.getAsString("OBJECT_ID"));
                    }
                }
                dataSet.close();
                // Step 4 of delta: the stored nested rows of every dependent group pull their
                // GROUP_ID into the dependent set, so each group under a parent that is rebuilt is
                // loaded too, and its own rows are deleted and rewritten with it.
                query = new SelectQueryImpl(Table.getTable("O365NestedGroupMembers"));
                criteria = new Criteria(Column.getColumn("O365NestedGroupMembers", "O365_ACCOUNT_ID"), reportTask.getAccountId(), QueryConstants.EQUAL);
                // The dependent set is non-empty here because step 1 found at least one group.
                // This means neither this IN clause nor the one in step 5 receives an empty array.
                query.setCriteria(criteria.and(new Criteria(Column.getColumn("O365NestedGroupMembers", "PARENT_GROUP_ID"), affectedDependentGroupIds.toArray(), QueryConstants.IN)));
                query.addSelectColumn(Column.getColumn("O365NestedGroupMembers", "GROUP_ID"));
                logger.log(Level.INFO, this.defaultLog + " Dependent subgroup query - " + relationalAPI.getSelectSQL(query));
                dataSet = relationalAPI.executeQuery(query, connection);
                while (dataSet.next()) {
                    affectedDependentGroupIds.add(dataSet.getAsString("GROUP_ID"));
                }
                dataSet.close();
                logger.log(Level.INFO, this.defaultLog + " Affected Dependent Group Count - " + affectedDependentGroupIds.size());
                logger.log(Level.INFO, this.defaultLog + " Affected Dependent Groups - " + affectedDependentGroupIds);
                // Step 5 of delta: load the active memberships of every dependent group, sorted by
                // group id for the grouping loop.
                query = new SelectQueryImpl(Table.getTable("O365GroupMembers"));
                Criteria c = new Criteria(Column.getColumn("O365GroupMembers", "O365_ACCOUNT_ID"), reportTask.getAccountId(), QueryConstants.EQUAL);
                c = c.and(new Criteria(Column.getColumn("O365GroupMembers", "GROUP_ID"), affectedDependentGroupIds.toArray(), QueryConstants.IN));
                c = c.and(new Criteria(Column.getColumn("O365GroupMembers", "IS_DELETED"), false, QueryConstants.EQUAL));
                query.setCriteria(c);
                query.addSelectColumn(Column.getColumn("O365GroupMembers", "GROUP_ID"));
                query.addSelectColumn(Column.getColumn("O365GroupMembers", "OBJECT_ID"));
                query.addSelectColumn(Column.getColumn("O365GroupMembers", "MEMBER_TYPE"));
                query.addSelectColumn(Column.getColumn("O365GroupMembers", "EMAIL_ADDRESS"));
                query.addSortColumn(new SortColumn(Column.getColumn("O365GroupMembers", "GROUP_ID"), true));
                logger.log(Level.INFO, this.defaultLog+"Affected Group Membership Query - " + relationalAPI.getSelectSQL(query));
            }
            // Both branches execute the query that was built last. On a full sync that query has
            // not been run yet.
            Long queryExecutionStartTime = System.currentTimeMillis();
            logStart("Nested Members Query Execution");
            dataSet = relationalAPI.executeQuery(query, connection);
            logEnd("Nested Members Query Execution", null, queryExecutionStartTime, true);
            GroupMembership groupMembership = null;
            String lastGroupId = null;
            // Rows are sorted by group, so each group's members are collected before moving to the next group
            while (dataSet.next()) {
                count++;
                logProgress(processName, count);
                String groupId = dataSet.getAsString("GROUP_ID");
                // Group ids and member ids share one lookup, so a group seen both as a member and
                // as a parent gets the same reference id. New ids are numbered upward from
                // lookupIndex + 1.
                if (!lookup.containsKey(groupId)) {
                    lookup.put(groupId, ++lookupIndex);
                }
                int groupReferenceId = lookup.get(groupId);
                String memberId = dataSet.getAsString("OBJECT_ID");
                if (!lookup.containsKey(memberId)) {
                    lookup.put(memberId, ++lookupIndex);
                }
                int memberReferenceId = lookup.get(memberId);
                String objectType = dataSet.getAsString("MEMBER_TYPE");
                ObjectType groupMemberType = ObjectType.getValue(objectType);
                String emailAddress = dataSet.getAsString("EMAIL_ADDRESS");
                // Only non-null emails are stored, so a later null does not erase an earlier
                // address.
                if (emailAddress != null) {
                    this.emailAddressLookup.put(memberReferenceId, emailAddress);
                }
                // A new group id closes the previous GroupMembership: it is written to its cache
                // index and indexed by its group reference id, so processNestedGroup can find it
                // by that id. If one group's rows were not contiguous, that group would be written
                // as separate entries.
                if (!groupId.equals(lastGroupId)) {
                    if (groupMembership != null) {
                        this.groupMemberships.setObject(groupMembership.getIndex(), groupMembership);
                        this.groupMemberships.indexField(groupMembership.getIndex(), String.valueOf(groupMembership.getGroupReferenceId()));
                    }
                    int index = this.groupMemberships.getNextIndex();
                    groupMembership = new GroupMembership(groupReferenceId);
                    groupMembership.setIndex(index);
                    lastGroupId = groupId;
                }
                groupMembership.addMember(memberReferenceId, groupMemberType.getTypeId());
            }
            // Flushes the last group, since no later group id closes it. This is skipped when the
            // query returned no row.
            if (groupMembership != null) {
                this.groupMemberships.setObject(groupMembership.getIndex(), groupMembership);
                this.groupMemberships.indexField(groupMembership.getIndex(), String.valueOf(groupMembership.getGroupReferenceId()));
            }
        } catch (Exception e) {
            success = false;
            logError(processName, e);
            throw e;
        } finally {
            // Also runs on the early return in the delta branch, so the connection is closed in
            // that case too.
            DBUtil.safeClose(connection, dataSet);
            logEnd(processName, count, startTime, success);
        }
        return affectedDependentGroupIds;
    }

    /**
     * Removes the nested rows that are about to be rebuilt, using the set returned by
     * populateMembershipCache.
     */
    private void deleteNestedMembers (HashSet<String> affectedGroupIds) throws Exception {

        Long startTime = System.currentTimeMillis();
        String processName = "Nested Members Deletion";
        logStart(processName);
        boolean success = true;
        try {
            DeleteQuery deleteQuery = new DeleteQueryImpl("O365NestedGroupMembers");
            Criteria criteria = new Criteria(Column.getColumn("O365NestedGroupMembers", "O365_ACCOUNT_ID"), reportTask.getAccountId(), QueryConstants.EQUAL);
            // Null comes from a full sync and leaves only the account criterion. Every nested row
            // of the account is then deleted before the rebuild.
            if (affectedGroupIds != null) {
                // An empty set means no dependent group, so no row is deleted.
                if (affectedGroupIds.isEmpty()) {
                    return;
                }
                Object[] affectedGroups = affectedGroupIds.toArray();
                // Deletes by PARENT_GROUP_ID because processNestedMembers writes each row with the
                // cached top-level group as its parent. This clears the rows of every group the
                // cache may rewrite, including dependent groups that no longer have active members
                // and are not rewritten.
                Criteria affectedGroupCriteria = new Criteria(Column.getColumn("O365NestedGroupMembers", "PARENT_GROUP_ID"), affectedGroups,
                        QueryConstants.IN);
                criteria = criteria.and(affectedGroupCriteria);
            }
            deleteQuery.setCriteria(criteria);
            logger.log(Level.INFO, this.defaultLog + " Nested Members delete query - " + RelationalAPI.getInstance().getDeleteSQL(deleteQuery));
            CommonUtil.getPersistenceLite().delete(deleteQuery);
        } catch (Exception e) {
           success = false;
           logError(processName, e);
           throw e;
        } finally {
            logEnd(processName, null, startTime, success);
        }
    }

    /**
     * Reads every cached GroupMembership and walks its subgroups, streaming the resulting rows
     * into a per-run instance of the nested table.
     */
    private void processNestedMembers () throws Exception {

        Long startTime = System.currentTimeMillis();
        String processName = "Nested Members Cache Processor";
        logStart(processName);
        boolean success = true;
        int count = 0;
        DBTable dbTable = null;
        try {
            // The table is registered first, so a later failure can release it through
            // releaseTable.
            dbTable = registerNestedGroupMembers();
            CacheReader reader = groupMemberships.getCacheReader();
            while (reader.hasNext()) {
                count++;
                if (count % logBatchCount == 0) {
                    logger.log(Level.FINE, "GroupMemberPostDBUpdate - Nested Group Members update - Processed Count - " + count);
                }
                GroupMembership groupMembership = (GroupMembership) reader.next();
                // Only the top group's Group-typed members start a walk. Its direct user and guest
                // members get no nested row.
                ArrayList<Integer> groupTypeMembers = groupMembership.getMembers(ObjectType.Group.getTypeId());
                // A fresh visited set is created for each top group. A subgroup reached twice
                // under the same top group is expanded once, while other top groups expand it
                // again.
                HashSet<Integer> processedGroupIds = new HashSet<>();
                processedGroupIds.add(groupMembership.getGroupReferenceId());
                // A group with no group-typed member has none to walk.
                if (groupTypeMembers != null) {
                    for (Integer childGroup : groupTypeMembers) {
                        processNestedGroup(groupMembership.getGroupReferenceId(), childGroup, processedGroupIds, dbTable);
                    }
                }
            } 
            // Closes the updater and deregisters the table, then turns an updater error into an
            // exception. The catch block then calls releaseTable on the same table a second time.
            FileToDBUpdater fileToDBUpdater = (FileToDBUpdater)dbTable.dbTableUpdater;
            fileToDBUpdater.close();
            this.dbQueue.deRegisterTableWithInstance(dbTable.getInstanceId());
            if(fileToDBUpdater.isError()) {
                throw new Exception(fileToDBUpdater.getCustomErrorMessage());
            }
        } catch (Exception e) {
            success = false;
            logError(processName, e);
            releaseTable(dbTable);
            throw e;
        } finally {
            logEnd(processName, count, startTime, success);
        }
    }

    /**
     * Writes a row for every member of childGroupId under the fixed top group parentGroupId, then
     * recurses into Group-typed members with the same parent. Every row of one walk therefore
     * carries the same PARENT_GROUP_ID, while GROUP_ID is the group that directly holds the
     * member. Example: A holds B, B holds C and user u, and C holds B. Walking from A writes
     * (A,B,C), (A,B,u) and (A,C,B), and the second visit to B stops at the visited check.
     */
    private void processNestedGroup (Integer parentGroupId, Integer childGroupId, HashSet<Integer> processedGroupIds, DBTable o365NestedMembersTable) throws Exception {
        // processedGroupIds guards against cycles in the group hierarchy
        if (!processedGroupIds.contains(childGroupId) && groupMemberships.get(String.valueOf(childGroupId)) != null) {
            processedGroupIds.add(childGroupId);
            GroupMembership childGroupMembership = (GroupMembership) groupMemberships.get(String.valueOf(childGroupId));
            // Walks every member type; the row's MEMBER_TYPE is the name of the enum constant.
            for (ObjectType groupMemberType : ObjectType.values()) {
                ArrayList<Integer> members = childGroupMembership.getMembers(groupMemberType.getTypeId());
                if (members != null) {
                    for (Integer member : members) {
                        addNestedMemberRow(parentGroupId, childGroupMembership.getGroupReferenceId(), member, groupMemberType.name(), o365NestedMembersTable);
                        if (ObjectType.Group == groupMemberType) {
                            processNestedGroup(parentGroupId, member, processedGroupIds, o365NestedMembersTable);
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds one O365NestedGroupMembers row from reference ids and queues it on the table's
     * updater.
     */
    private void addNestedMemberRow (int parentGroupReferenceId, int childGroupReferenceId, int memberReferenceId, String memberType, DBTable o365NestedMembersTable) {
        // Turns reference ids back into the original id strings through the same lookup that
        // assigned them.
        String parentGroupId = lookup.getKey(parentGroupReferenceId);
        String childGroupId = lookup.getKey(childGroupReferenceId);
        String memberId = lookup.getKey(memberReferenceId);
        // Null when none of this member's membership rows carried an email.
        String emailAddress = this.emailAddressLookup.get(memberReferenceId);
        // Sized by all table columns; any column outside the updating list stays null.
        Object[] values = new Object[o365NestedMembersTable.getColumns().size()];
        List<DBTableColumn> dbTableColumns = o365NestedMembersTable.getDbTableColumns();
        List<DBTableColumn> dbTableUpdatingColumns = o365NestedMembersTable.getUpdatingColumns();
        for (int j = 0; j < dbTableColumns.size(); j++) {
            DBTableColumn dbTableColumn = dbTableColumns.get(j);
            if (dbTableUpdatingColumns.contains(dbTableColumn)) {
                String columnName = dbTableColumn.getName();
                switch (columnName) {
                    // The hash covers the parent, child and member ids concatenated in that order.
                    // For parent g1, child g2 and member u1 it is sha256Hex("g1g2u1"), 64 hex
                    // characters. Member type and email are not part of the hash.
                    case "HASH_ID":
                        StringBuilder sb = new StringBuilder();
                        sb.append(parentGroupId);
                        sb.append(childGroupId);
                        sb.append(memberId);
                        values[dbTableColumn.index] = DigestUtils.sha256Hex(sb.toString());
                        break;
                    
                    case "GROUP_ID":
                        values[dbTableColumn.index] = childGroupId;
                        break;
                    case "OBJECT_ID":
                        values[dbTableColumn.index] = memberId;
                        break;
                    case "PARENT_GROUP_ID":
                        values[dbTableColumn.index] = parentGroupId;
                        break;
                    case "MEMBER_TYPE":
                        values[dbTableColumn.index] = memberType;
                        break;
                    case "O365_ACCOUNT_ID":
                        values[dbTableColumn.index] = reportTask.getAccountId();
                        break;
                    case "EMAIL_ADDRESS":
                        values[dbTableColumn.index] = emailAddress;
                    default:
                        break;
                }
            }
        }
        // The row key is the value placed at the primary-key column's index. It is null unless
        // that column is among the updating columns.
        Object guid = values[o365NestedMembersTable.getPkDBColumn().index];
        DBTableRow dbTableRow = new DBTableRow(guid, values);
        o365NestedMembersTable.addRowDBUpdater(dbTableRow, guid);
    }
    
    /**
     * Registers a per-run instance of the nested table, attaches a FileToDBUpdater, and marks up
     * to seven known columns as updating, each with an attribute name and a type.
     */
    private DBTable registerNestedGroupMembers() {
        String tableName = "O365NestedGroupMembers";
        // The instance name joins report id, account id, table name and generation id, so it
        // differs for each run of a report for an account.
        String instance = reportTask.getReportId() + "_" + reportTask.getAccountId() + "_" + tableName + "_REPORT_" + reportTask.getGenerationId();
        DBTable dbTable = this.dbQueue.registerTableWithInstance(tableName, instance);
        dbTable.setProperty("REPORT_ID", reportTask.getReportId());
        dbTable.setProperty("O365_ACCOUNT_ID", reportTask.getAccountId());

        FileToDBUpdater fileToDBUpdater = new FileToDBUpdater(dbTable);
        dbTable.setDbTableUpdater(fileToDBUpdater);

        List<DBTableColumn> columns = new ArrayList<>();

        Hashtable<String, DBTableColumn> dbTableColumnsMap = dbTable.getDbTableColumnsMap();
        // Hashtable key order is unspecified, so the order of the updating list is too. The row
        // builders place values by column index, not by list position.
        for (String columnName : dbTableColumnsMap.keySet()) {
            DBTableColumn dbTableColumn = dbTableColumnsMap.get(columnName);
            switch (columnName) {
                case "HASH_ID":
                    dbTableColumn.setAttribute("hashId");
                    dbTable.setColumnType(columnName, ColumnDataType.NCHAR);
                    columns.add(dbTableColumn);
                    break;
                case "GROUP_ID":
                    dbTableColumn.setAttribute("groupId");
                    dbTable.setColumnType(columnName, ColumnDataType.NCHAR);
                    columns.add(dbTableColumn);
                    break;
                case "OBJECT_ID":
                    dbTableColumn.setAttribute("objectId");
                    dbTable.setColumnType(columnName, ColumnDataType.NCHAR);
                    columns.add(dbTableColumn);
                    break;
                case "PARENT_GROUP_ID":
                    dbTableColumn.setAttribute("parentGroupId");
                    dbTable.setColumnType(columnName, ColumnDataType.NCHAR);
                    columns.add(dbTableColumn);
                    break;
                case "MEMBER_TYPE":
                    dbTableColumn.setAttribute("memberType");
                    dbTable.setColumnType(columnName, ColumnDataType.NCHAR);
                    columns.add(dbTableColumn);
                    break;
                case "O365_ACCOUNT_ID":
                    dbTableColumn.setAttribute("accountId");
                    dbTable.setColumnType(columnName, ColumnDataType.O365_ACCOUNT_ID);
                    columns.add(dbTableColumn);
                    break;
                case "EMAIL_ADDRESS":
                    dbTableColumn.setAttribute("emailAddress");
                    dbTable.setColumnType(columnName, ColumnDataType.NCHAR);
                    columns.add(dbTableColumn);
                    break;
                default:
                    break;
                
            }
            // Called on every pass with the growing list; the last pass hands over all matched
            // columns.
            dbTable.setUpdatingColumn(columns);
        }
        return dbTable;
    }

    @Override
    public void populateStatisticsData() throws Exception {
        // A new map for each call, so counts from an earlier call do not carry over.
        this.userStatistics = new HashMap<>();
        super.populateStatisticsData();
        // On a delta the per-row hook below does nothing, and counts come only from the users
        // changed in this generation.
        if (this.isDeltaSync) {
            populateUserStatisticsDataForDelta();
        }
        // Counts are written before the reset, so the reset only zeroes users whose GROUP_COUNT is
        // still null.
        processUserStatisticsCache();
        resetUserValues();
    }

    @Override
    protected void notifyStatisticsData(DataSet dataSet) throws Exception {
        // Full sync only: every row passed in feeds the per-user count.
        if (!this.isDeltaSync) {
            addToUserStatisticsCache(dataSet);
        }
    }

    /**
     * Delta only: rebuilds the group counts of the users and guests touched in this generation.
     */
    private void populateUserStatisticsDataForDelta() throws Exception {

        Long startTime = System.currentTimeMillis();
        String processName = "User Statistics Cache Population For Delta";
        logStart(processName);
        boolean success = true;
        RelationalAPI relationalAPI = null;
        DataSet dataSet = null;
        Connection connection = null;
        int count = 0;
        try {
            relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            // Selects the distinct users and guests that have a membership row changed at or after
            // the current generation.
            SelectQuery query = new SelectQueryImpl(Table.getTable("O365GroupMembers"));
            Criteria criteria = new Criteria(Column.getColumn("O365GroupMembers", "O365_ACCOUNT_ID"), reportTask.getAccountId(), QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("O365GroupMembers", "GENERATION_ID"), reportTask.getGenerationId(), QueryConstants.GREATER_EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("O365GroupMembers", "MEMBER_TYPE"), new String[] { 
                                ObjectType.User.name(), ObjectType.Guest.name()
                            }, QueryConstants.IN));
            query.addSelectColumn(Column.getColumn("O365GroupMembers", "OBJECT_ID"));
            query.setCriteria(criteria);
            query.setDistinct(true);
            logger.log(Level.INFO, this.defaultLog + " Affected User Query - " + relationalAPI.getSelectSQL(query));
            dataSet = relationalAPI.executeQuery(query, connection);
            HashSet<String> affectedUserIds = new HashSet<>();
            while (dataSet.next()) {
                affectedUserIds.add(dataSet.getAsString("OBJECT_ID"));
            }
            dataSet.close();
            logger.log(Level.INFO, this.defaultLog + " Affected User Count - " + affectedUserIds.size());
            logger.log(Level.INFO, this.defaultLog + " Affected Users - " + affectedUserIds);
            Object[] userIds = affectedUserIds.toArray();
            // An IN clause with an empty array is never built: with no changed user there is no
            // count to redo.
            if (userIds.length == 0) {
                return;
            }
            // Counts rows from this generation onward, not only the changed rows, so each affected
            // user's count is rebuilt from every row kept since that generation.
            Long fullGenerationId = getLastSuccessfulGenerationId(reportTask.getReportId(), (short) 1);

            query = new SelectQueryImpl(Table.getTable("O365GroupMembers"));
            Criteria c = new Criteria(Column.getColumn("O365GroupMembers", "O365_ACCOUNT_ID"), reportTask.getAccountId(), QueryConstants.EQUAL);
            c = c.and(new Criteria(Column.getColumn("O365GroupMembers", "GENERATION_ID"), fullGenerationId, QueryConstants.GREATER_EQUAL));
            c = c.and(new Criteria(Column.getColumn("O365GroupMembers", "OBJECT_ID"), userIds, QueryConstants.IN));
            query.setCriteria(c);
            query.addSelectColumn(Column.getColumn("O365GroupMembers", "OBJECT_ID"));
            query.addSelectColumn(Column.getColumn("O365GroupMembers", "IS_DELETED"));
            query.addSortColumn(new SortColumn(Column.getColumn("O365GroupMembers", "OBJECT_ID"), true));
            String lastUserId = null;
            int groupCount = 0;
            // Pages start at rows 1, 50001, 100001 and so on. The loop stops after the first page
            // that returns no row, which costs one extra empty query.
            int startIndex = 1;
            int recordsPerPage = 50000;
            boolean hasNext;
            // Memberships are read page by page, sorted by user, counting active groups per user
            do {
                hasNext = false;
                query.setRange(new Range(startIndex, recordsPerPage));
                startIndex += recordsPerPage;
                dataSet = relationalAPI.executeQuery(query, connection);
                while (dataSet.next()) {
                    hasNext = true;
                    count++;
                    logProgress(processName, count);
                    String userId = dataSet.getAsString("OBJECT_ID");
                    // lastUserId and groupCount persist across pages, so a user whose rows
                    // straddle a page boundary keeps one running count. Example: rows u1 active,
                    // u1 deleted, u2 active give u1 = 1, stored when u2 appears, and u2 = 1,
                    // stored after the loop.
                    if (!userId.equals(lastUserId)) {
                        if (lastUserId != null) {
                            if (!lookup.containsKey(lastUserId)) {
                                lookup.put(lastUserId, ++lookupIndex);
                            }
                            int referenceId = lookup.get(lastUserId);
                            this.userStatistics.put(referenceId, groupCount);
                        }
                        groupCount = 0;
                        lastUserId = userId;
                    }
                    // A deleted row still opens its user's entry but is not counted, so a user whose
                    // rows are all deleted is stored with 0.
                    if (!dataSet.getAsBoolean("IS_DELETED")) {
                        groupCount++;
                    }
                }
                dataSet.close();
            } while (hasNext);
            // Stores the last user, since no later id closes it.
            if (lastUserId != null) {
                if (!lookup.containsKey(lastUserId)) {
                    lookup.put(lastUserId, ++lookupIndex);
                }
                int referenceId = lookup.get(lastUserId);
                this.userStatistics.put(referenceId, groupCount);
            }
        } catch (Exception e) {
            success = false;
            logError(processName, e);
            throw e;
        } finally {
            DBUtil.safeClose(connection, dataSet);
            logEnd(processName, count, startTime, success);
        }
    }

    /**
     * Every member gets a reference id whatever its type, but only users and guests are counted. A
     * user in three rows, one of them deleted, ends with 2, and one whose only row is deleted is
     * stored as 0.
     */
    private void addToUserStatisticsCache (DataSet dataSet) throws Exception {
        ObjectType objectType = ObjectType.getValue(dataSet.getAsString("MEMBER_TYPE"));
        String memberId = dataSet.getAsString("OBJECT_ID");
        if (!lookup.containsKey(memberId)) {
            lookup.put(memberId, ++lookupIndex);
        }
        int memberReferenceId = lookup.get(memberId);
        if (objectType == ObjectType.User || objectType == ObjectType.Guest) {
            Integer groupCount = userStatistics.get(memberReferenceId);
            groupCount = (groupCount == null) ? 0 : groupCount;
            if (!dataSet.getAsBoolean("IS_DELETED")) {
                groupCount++;
            }
            userStatistics.put(memberReferenceId, groupCount);
        }
    }

    /**
     * Writes one O365Users row per counted user. Users absent from the map keep their stored
     * GROUP_COUNT.
     */
    private void processUserStatisticsCache () throws Exception {
        String processName = "User Statistics Cache Processor";
        Long startTime = System.currentTimeMillis();
        boolean success = true;
        int count = 0;
        DBTable table = null;
        try {
            table = registerUserTable();
            for (Integer userId : this.userStatistics.keySet()) {
                count++;
                logProgress(processName, count);
                addUserStatistics(table, userId, this.userStatistics.get(userId));
            }
            // Same close, deregister and error order as the nested-members step; on failure the
            // catch releases the table again.
            FileToDBUpdater fileToDBUpdater = (FileToDBUpdater)table.dbTableUpdater;
            fileToDBUpdater.close();
            this.dbQueue.deRegisterTableWithInstance(table.getInstanceId());
            if(fileToDBUpdater.isError()) {
                throw new Exception(fileToDBUpdater.getCustomErrorMessage());
            }
        } catch (Exception e) {
            success = false;
            logError(processName, e);
            releaseTable(table);
            throw e;
        } finally {
            // Emptied whether or not the writing succeeded.
            if (this.userStatistics != null) {
                this.userStatistics.clear();
            }
            logEnd(processName, count, startTime, success);
        }
    }

    /**
     * Follows the same registration pattern as the nested table, on O365Users, with OBJECT_ID,
     * GROUP_COUNT and the account id as the updating columns.
     */
    private DBTable registerUserTable() {
        String tableName = "O365Users";
        String instance = reportTask.getReportId() + "_" + reportTask.getAccountId() + "_" + tableName + "_REPORT_" + reportTask.getGenerationId();
        DBTable dbTable = this.dbQueue.registerTableWithInstance(tableName, instance);
        dbTable.setProperty("REPORT_ID", reportTask.getReportId());
        dbTable.setProperty("O365_ACCOUNT_ID", reportTask.getAccountId());

        FileToDBUpdater fileToDBUpdater = new FileToDBUpdater(dbTable);
        dbTable.setDbTableUpdater(fileToDBUpdater);

        List<DBTableColumn> columns = new ArrayList<>();

        Hashtable<String, DBTableColumn> dbTableColumnsMap = dbTable.getDbTableColumnsMap();
        for (String columnName : dbTableColumnsMap.keySet()) {
            DBTableColumn dbTableColumn = dbTableColumnsMap.get(columnName);
            switch (columnName) {
                case "OBJECT_ID":
                    dbTableColumn.setAttribute("ObjectId");
                    dbTable.setColumnType(columnName, ColumnDataType.NCHAR);
                    columns.add(dbTableColumn);
                    break;
                case "GROUP_COUNT":
                    dbTableColumn.setAttribute("Count");
                    dbTable.setColumnType(columnName, ColumnDataType.BIGINT);
                    columns.add(dbTableColumn);
                    break;
                case "O365_ACCOUNT_ID":
                    dbTableColumn.setAttribute("accountId");
                    dbTable.setColumnType(columnName, ColumnDataType.O365_ACCOUNT_ID);
                    columns.add(dbTableColumn);
                    break;
                default:
                    break;
            }
            dbTable.setUpdatingColumn(columns);
        }
        
        return dbTable;
    }

    /**
     * Loops over the updating columns directly and puts each value in its column's index slot. The
     * row key comes from the primary-key column's slot.
     */
    private void addUserStatistics (DBTable table, Integer objectReferenceId, Integer groupCount) {
        String objectId = lookup.getKey(objectReferenceId);
        List<DBTableColumn> dbTableUpdatingColumns = table.getUpdatingColumns();
        Object[] values = new Object[table.getColumns().size()];
        for (int j = 0; j < dbTableUpdatingColumns.size(); j++) {
            DBTableColumn dbTableColumn = dbTableUpdatingColumns.get(j);
            String columnName = dbTableColumn.getName();
            switch (columnName) {
                case "OBJECT_ID":
                    values[dbTableColumn.index] = objectId;
                    break;
                case "GROUP_COUNT":
                    values[dbTableColumn.index] = groupCount;
                    break;
                case "O365_ACCOUNT_ID":
                    values[dbTableColumn.index] = reportTask.getAccountId();
                    break;
                default:
                    break;
            }
        }
        Object guid = values[table.getPkDBColumn().index];
        DBTableRow dbTableRow = new DBTableRow(guid, values);
        table.addRowDBUpdater(dbTableRow, guid);
    }

    /**
     * Sets GROUP_COUNT to 0 for users that no counted membership row reached.
     */
    private void resetUserValues () throws Exception {

        Long startTime = System.currentTimeMillis();
        String processName = "User Vs Group Count Reset";
        logStart(processName);
        boolean success = true;
        try {
            UpdateQuery updateQuery = new UpdateQueryImpl("O365Users");
            Criteria updateCriteria = new Criteria(Column.getColumn("O365Users", "O365_ACCOUNT_ID"), reportTask.getAccountId(),
                    QueryConstants.EQUAL);
            // Only non-deleted users of the account whose GROUP_COUNT is still null are set to 0.
            updateCriteria = updateCriteria.and(new Criteria(Column.getColumn("O365Users", "GROUP_COUNT"), null, QueryConstants.EQUAL));
            updateCriteria = updateCriteria.and(new Criteria(Column.getColumn("O365Users", "IS_DELETED"), false, QueryConstants.EQUAL));
            updateQuery.setCriteria(updateCriteria);
            updateQuery.setUpdateColumn("GROUP_COUNT", 0);
            CommonUtil.getPersistenceLite().update(updateQuery);
        } catch (Exception e) {
            success = false;
            logError(processName, e);
            throw e;
        } finally {
            logEnd(processName, null, startTime, success);
        }
    }

    /**
     * Ranks the account's non-deleted groups by member count and writes each rank to
     * GROUP_SIZE_ORDER.
     */
    private void updateGroupSizeOrder() throws Exception {

        Long startTime = System.currentTimeMillis();
        String processName = "Group Size Order Update";
        logStart(processName);
        boolean success = true;
        DataSet dataSet = null;
        Connection connection = null;
        DBTable o365GroupsTable = null;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365Groups"));
            selectQuery.addSelectColumn(Column.getColumn("O365Groups", "GROUP_ID"));
            selectQuery.addSelectColumn(Column.getColumn("O365Groups", "MEMBERS_COUNT"));
            selectQuery.addSelectColumn(Column.getColumn("O365Groups", "GROUP_SIZE_ORDER"));
            // Combines a not-deleted test (IS_DELETED not true, or null) with the account id. A
            // null IS_DELETED is treated as not deleted.
            Criteria criteria = new Criteria(Column.getColumn("O365Groups", "IS_DELETED"), true, QueryConstants.NOT_EQUAL);
            criteria = criteria.or(new Criteria(Column.getColumn("O365Groups", "IS_DELETED"), null, QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("O365Groups", "O365_ACCOUNT_ID"), reportTask.getAccountId(), QueryConstants.EQUAL));
            selectQuery.setCriteria(criteria);
            // Sorts by descending member count, so the largest groups get order 1.
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("O365Groups", "MEMBERS_COUNT"), false));

            int order = 0;
            // Starts at -1 so the first row opens order 1 for any non-negative count. Example:
            // counts 10, 10, 7, 3 give orders 1, 1, 2, 3, and ties do not skip a number.
            int lastMembersCount = -1;
            // Registered before the query runs, so a failed query can still release the table in
            // the catch.
            o365GroupsTable = registerO365GroupsOrder();
            connection = RelationalAPI.getInstance().getConnection();
            dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
            int count = 0;
            while (dataSet.next()) {
                count++;
                logProgress(processName, count);
                String id = dataSet.getAsString("GROUP_ID");
                // MEMBERS_COUNT is read as a long and narrowed to an int.
                int membersCount = dataSet.getAsLong("MEMBERS_COUNT").intValue();

                // Groups with the same member count share the same order
                if (membersCount != lastMembersCount) {
                    lastMembersCount = membersCount;
                    order++;
                }
                addGroupOrderRow(o365GroupsTable, id, order);
            }
            // Same close, deregister and error sequence as the other two write steps.
            FileToDBUpdater fileToDBUpdater = (FileToDBUpdater)o365GroupsTable.dbTableUpdater;
            fileToDBUpdater.close();
            this.dbQueue.deRegisterTableWithInstance(o365GroupsTable.getInstanceId());
            if(fileToDBUpdater.isError()) {
                throw new Exception(fileToDBUpdater.getCustomErrorMessage());
            }
        } catch (Exception e) {
            success = false;
            logError(processName, e);
            releaseTable(o365GroupsTable);
            throw e;
        } finally {
            DBUtil.safeClose(connection, dataSet);
            logEnd(processName, null, startTime, success);
        }
    }

    /**
     * Closes the updater and deregisters the table of a step that failed before its own close, so
     * neither is left behind; a second close after a failed load does nothing.
     */
    private void releaseTable (DBTable table) {
        if (table != null) {
            ((FileToDBUpdater) table.dbTableUpdater).close();
            this.dbQueue.deRegisterTableWithInstance(table.getInstanceId());
        }
    }

    /**
     * Registers a per-run O365Groups instance whose only updating columns are GROUP_ID,
     * GROUP_SIZE_ORDER and the account id.
     */
    private DBTable registerO365GroupsOrder() {
        String tableName = "O365Groups";
        // The _ORDER_ segment keeps this instance name apart from a name built with the plain
        // _REPORT_ pattern for the same table, report, account and generation.
        String instance = reportTask.getReportId() + "_" + reportTask.getAccountId() + "_" + tableName + "_ORDER_REPORT_" + reportTask.getGenerationId();
        DBTable dbTable = this.dbQueue.registerTableWithInstance(tableName, instance);
        dbTable.setProperty("REPORT_ID", reportTask.getReportId());
        dbTable.setProperty("O365_ACCOUNT_ID", reportTask.getAccountId());

        FileToDBUpdater fileToDBUpdater = new FileToDBUpdater(dbTable);
        dbTable.setDbTableUpdater(fileToDBUpdater);

        List<DBTableColumn> columns = new ArrayList<>();

        Hashtable<String, DBTableColumn> dbTableColumnsMap = dbTable.getDbTableColumnsMap();
        for (String columnName : dbTableColumnsMap.keySet()) {
            DBTableColumn dbTableColumn = dbTableColumnsMap.get(columnName);
            switch (columnName) {
                case "GROUP_ID":
                    dbTableColumn.setAttribute("groupId");
                    dbTable.setColumnType(columnName, ColumnDataType.NCHAR);
                    columns.add(dbTableColumn);
                    break;
                case "GROUP_SIZE_ORDER":
                    dbTableColumn.setAttribute("groupSizeOrder");
                    dbTable.setColumnType(columnName, ColumnDataType.BIGINT);
                    columns.add(dbTableColumn);
                    break;
                case "O365_ACCOUNT_ID":
                    dbTableColumn.setAttribute("accountId");
                    dbTable.setColumnType(columnName, ColumnDataType.O365_ACCOUNT_ID);
                    columns.add(dbTableColumn);
                    break;
                default:
                    break;
            }
            dbTable.setUpdatingColumn(columns);
        }
       
        return dbTable;
    }

    /**
     * Fills only GROUP_ID, GROUP_SIZE_ORDER and the account id, each placed by its column index.
     */
    private void addGroupOrderRow (DBTable table, String groupId, int order) {
        List<DBTableColumn> dbTableUpdatingColumns = table.getUpdatingColumns();
        Object[] values = new Object[table.getColumns().size()];
        for (int j = 0; j < dbTableUpdatingColumns.size(); j++) {
            DBTableColumn dbTableColumn = dbTableUpdatingColumns.get(j);
            String columnName = dbTableColumn.getName();
            switch (columnName) {
                case "GROUP_ID":
                    values[dbTableColumn.index] = groupId;
                    break;
                case "GROUP_SIZE_ORDER":
                    values[dbTableColumn.index] = order;
                    break;
                case "O365_ACCOUNT_ID":
                    values[dbTableColumn.index] = reportTask.getAccountId();
                    break;
                default:
                    break;
            }
        }
        // As in the other row builders, the key is taken from the primary-key column's slot.
        Object guid = values[table.getPkDBColumn().index];
        DBTableRow dbTableRow = new DBTableRow(guid, values);
        table.addRowDBUpdater(dbTableRow, guid);
    }
}
