/*
 * Stand-in for the persistence framework (outside code): a small working replacement over H2 through JDBC.
 */
package com.adventnet.db.api;

import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.SelectQuery;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/** Runs queries on the database named by the "url" of database.properties on the class path. */
public class RelationalAPI {

    private static final RelationalAPI INSTANCE = new RelationalAPI();

    private String url;

    public static RelationalAPI getInstance () {
        return INSTANCE;
    }

    public synchronized Connection getConnection () throws SQLException {
        if (url == null) {
            Properties settings = new Properties();
            try (InputStream in = RelationalAPI.class.getResourceAsStream("/database.properties")) {
                if (in == null) {
                    throw new SQLException("database.properties is not on the class path");
                }
                settings.load(in);
            } catch (IOException e) {
                throw new SQLException("database.properties could not be read from the class path", e);
            }
            url = settings.getProperty("url");
        }
        return DriverManager.getConnection(url);
    }

    public DataSet executeQuery (SelectQuery query, Connection connection) throws SQLException {
        List<Object> parameters = new ArrayList<>();
        PreparedStatement statement = prepare(connection, query.getSQL(parameters), parameters);
        return new DataSet(statement, statement.executeQuery());
    }

    public String getSelectSQL (SelectQuery query) {
        List<Object> parameters = new ArrayList<>();
        return query.getSQL(parameters) + " " + parameters;
    }

    public String getDeleteSQL (DeleteQuery query) {
        List<Object> parameters = new ArrayList<>();
        return query.getSQL(parameters) + " " + parameters;
    }

    public static PreparedStatement prepare (Connection connection, String sql, List<Object> parameters) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < parameters.size(); i++) {
            statement.setObject(i + 1, parameters.get(i));
        }
        return statement;
    }
}
