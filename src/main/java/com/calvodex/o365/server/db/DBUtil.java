package com.calvodex.o365.server.db;

import com.adventnet.ds.query.DataSet;

import java.sql.Connection;

public class DBUtil {

    /** Closes the data set, then the connection; either may be null, and a failure to close is ignored. */
    public static void safeClose (Connection connection, DataSet dataSet) {
        try {
            if (dataSet != null) {
                dataSet.close();
            }
        } catch (Exception e) {
            // nothing more can be done with it
        }
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (Exception e) {
            // nothing more can be done with it
        }
    }
}
