/*
 * Stand-in for the persistence framework (outside code): a small working replacement over H2 through JDBC.
 */
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.UpdateQuery;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/** Writes through its own connection, committed when the statement ends. */
public class PersistenceLite {

    public int update (UpdateQuery query) throws SQLException {
        List<Object> parameters = new ArrayList<>();
        return execute(query.getSQL(parameters), parameters);
    }

    public int delete (DeleteQuery query) throws SQLException {
        List<Object> parameters = new ArrayList<>();
        return execute(query.getSQL(parameters), parameters);
    }

    private int execute (String sql, List<Object> parameters) throws SQLException {
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement statement = RelationalAPI.prepare(connection, sql, parameters)) {
            return statement.executeUpdate();
        }
    }
}
