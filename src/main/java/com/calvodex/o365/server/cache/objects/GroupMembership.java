package com.calvodex.o365.server.cache.objects;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/** The active members of one group, as reference ids, by member type id. */
public class GroupMembership implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int groupReferenceId;
    private final HashMap<Integer, ArrayList<Integer>> members = new HashMap<>();
    private int index;

    public GroupMembership (int groupReferenceId) {
        this.groupReferenceId = groupReferenceId;
    }

    public int getGroupReferenceId () {
        return groupReferenceId;
    }

    public int getIndex () {
        return index;
    }

    public void setIndex (int index) {
        this.index = index;
    }

    public void addMember (int memberReferenceId, int typeId) {
        members.computeIfAbsent(typeId, id -> new ArrayList<>()).add(memberReferenceId);
    }

    /** The members of that type; null where the group has none. */
    public ArrayList<Integer> getMembers (int typeId) {
        return members.get(typeId);
    }
}
