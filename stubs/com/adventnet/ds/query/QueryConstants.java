/*
 * Stand-in for the persistence framework (outside code): a small working replacement over H2 through JDBC.
 */
package com.adventnet.ds.query;

public interface QueryConstants {

    int EQUAL = 0;
    int NOT_EQUAL = 1;
    int IN = 2;
    int GREATER_EQUAL = 3;
}
