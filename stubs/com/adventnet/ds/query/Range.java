/*
 * Stand-in for the persistence framework (outside code): a small working replacement over H2 through JDBC.
 */
package com.adventnet.ds.query;

public class Range {

    final int startIndex;
    final int count;

    /** startIndex is counted from 1. */
    public Range (int startIndex, int count) {
        this.startIndex = startIndex;
        this.count = count;
    }
}
