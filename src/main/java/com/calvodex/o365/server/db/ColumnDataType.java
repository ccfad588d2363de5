package com.calvodex.o365.server.db;

/** The type a column's value is read back as, after it was written to a row file as text. */
public enum ColumnDataType {

    NCHAR, BIGINT, O365_ACCOUNT_ID;

    Object read (String text) {
        return this == NCHAR ? text : Long.valueOf(text);
    }
}
