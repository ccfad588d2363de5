package com.calvodex.o365.server.db;

import com.calvodex.o365.server.db.DBTable.DBTableRow;

/** Takes the rows of a DBTable and writes them to the database. */
public interface DBTableUpdater {

    void addRow (DBTableRow row, Object guid);
}
