/* Replacement for the persistence framework's RelationalAPI: JDBC connections to the product database named by
   <server.dir>/conf/database_params.conf, and the plain-SQL calls the product makes through NmsUtil.relapi. */
package com.adventnet.db.api;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

public class RelationalAPI {

    private static final Logger LOGGER = Logger.getLogger(RelationalAPI.class.getName());
    private static final RelationalAPI INSTANCE = new RelationalAPI();

    private RelationalAPI() {
    }

    public static RelationalAPI getInstance() {
        return INSTANCE;
    }

    /** A new connection (the caller closes it) with the url, username and password of database_params.conf. */
    public Connection getConnection() throws SQLException {
        File paramsFile = new File(System.getProperty("server.dir"), "conf" + File.separator + "database_params.conf");
        Properties params = new Properties();
        try (InputStream in = new FileInputStream(paramsFile)) {
            params.load(in);
        } catch (IOException e) {
            throw new SQLException("Cannot read the database parameters " + paramsFile, e);
        }
        return DriverManager.getConnection(params.getProperty("url"), params.getProperty("username"), params.getProperty("password", ""));
    }

    /** Runs the query and answers its rows as a disconnected CachedRowSet (no connection is left open). */
    public ResultSet query(String sql) throws SQLException {
        LOGGER.log(Level.FINE, "query :: {0}", sql);
        try (Connection connection = getConnection();
             Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(sql)) {
            return cache(resultSet);
        }
    }

    public void execute(String sql) throws SQLException {
        LOGGER.log(Level.FINE, "execute :: {0}", sql);
        try (Connection connection = getConnection();
             Statement statement = connection.createStatement()) {
            statement.execute(sql);
        }
    }

    /** A statement on a new connection of its own; executeQuery(statement) closes both. */
    public PreparedStatement getPreparedStatement(String sql) throws SQLException {
        Connection connection = getConnection();
        try {
            return connection.prepareStatement(sql);
        } catch (SQLException e) {
            connection.close();
            throw e;
        }
    }

    /** Runs a statement of getPreparedStatement, answers its rows as a CachedRowSet and closes the statement and its connection. */
    public ResultSet executeQuery(PreparedStatement statement) throws SQLException {
        Connection connection = statement.getConnection();
        try (connection; statement; ResultSet resultSet = statement.executeQuery()) {
            return cache(resultSet);
        }
    }

    private static ResultSet cache(ResultSet resultSet) throws SQLException {
        CachedRowSet rowSet = RowSetProvider.newFactory().createCachedRowSet();
        rowSet.populate(resultSet);
        return rowSet;
    }
}
