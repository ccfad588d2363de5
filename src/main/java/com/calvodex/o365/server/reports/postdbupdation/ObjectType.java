package com.calvodex.o365.server.reports.postdbupdation;

/** The types of a membership's member. Member stands for any member and for any other type. */
public enum ObjectType {

    Member, User, Guest, Group;

    public int getTypeId () {
        return ordinal();
    }

    public static ObjectType getValue (String name) {
        for (ObjectType objectType : values()) {
            if (objectType.name().equals(name)) {
                return objectType;
            }
        }
        return Member;
    }
}
