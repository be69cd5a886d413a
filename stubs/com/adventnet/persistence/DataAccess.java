/* Replacement for the persistence framework's DataAccess: rows read and written over JDBC on the product database
   (connections from RelationalAPI; identifiers unquoted, values as JDBC parameters). */
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class DataAccess {

    private static final Logger LOGGER = Logger.getLogger(DataAccess.class.getName());

    private DataAccess() {
    }

    public static DataObject constructDataObject() throws DataAccessException {
        return new DataObject();
    }

    /** Inserts every row of the data object in one transaction; columns not set take the table's defaults. */
    public static void add(DataObject dataObject) throws DataAccessException {
        List<Row> rows = dataObject.allRows();
        if (rows.isEmpty()) {
            return;
        }
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            connection.setAutoCommit(false);
            try {
                for (Row row : rows) {
                    Map<String, Object> values = row.getValues();
                    String sql = "INSERT INTO " + row.getTableName() + " DEFAULT VALUES";
                    if (!values.isEmpty()) {
                        StringJoiner marks = new StringJoiner(", ", " VALUES (", ")");
                        values.keySet().forEach(column -> marks.add("?"));
                        sql = "INSERT INTO " + row.getTableName() + " (" + String.join(", ", values.keySet()) + ")" + marks;
                    }
                    executeUpdate(connection, sql, new ArrayList<>(values.values()));
                }
                connection.commit();
            } catch (SQLException e) {
                connection.rollback();
                throw e;
            }
        } catch (SQLException e) {
            throw new DataAccessException("Cannot add the rows " + rows, e);
        }
    }

    /** @return the number of rows updated */
    public static int update(UpdateQuery query) throws DataAccessException {
        List<Object> params = new ArrayList<>();
        String sql = query.toSQL(params);
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            return executeUpdate(connection, sql, params);
        } catch (SQLException e) {
            throw new DataAccessException("Cannot run " + sql, e);
        }
    }

    /** Deletes every row of the table when row is null, else the rows whose columns equal the row's set columns. */
    public static int delete(String tableName, Row row) throws DataAccessException {
        List<Object> params = new ArrayList<>();
        StringJoiner where = new StringJoiner(" AND ", " WHERE ", "");
        where.setEmptyValue("");
        if (row != null) {
            for (Map.Entry<String, Object> value : row.getValues().entrySet()) {
                if (value.getValue() == null) {
                    where.add(value.getKey() + " IS NULL");
                } else {
                    where.add(value.getKey() + " = ?");
                    params.add(value.getValue());
                }
            }
        }
        String sql = "DELETE FROM " + tableName + where;
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            return executeUpdate(connection, sql, params);
        } catch (SQLException e) {
            throw new DataAccessException("Cannot run " + sql, e);
        }
    }

    public static DataObject get(SelectQuery query) throws DataAccessException {
        return get(Collections.singletonList(query));
    }

    /** The rows of each table that the criteria (null: all rows) matches. */
    public static DataObject get(List<String> tableNames, Criteria criteria) throws DataAccessException {
        List<SelectQuery> queries = new ArrayList<>();
        for (String tableName : tableNames) {
            SelectQuery query = new SelectQueryImpl(new Table(tableName));
            query.setCriteria(criteria);
            queries.add(query);
        }
        return get(queries);
    }

    public static DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        return get(Collections.singletonList(tableName), criteria);
    }

    private static DataObject get(List<SelectQuery> queries) throws DataAccessException {
        DataObject dataObject = new DataObject();
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            for (SelectQuery query : queries) {
                List<Object> params = new ArrayList<>();
                String sql = query.toSQL(params);
                LOGGER.log(Level.FINE, "{0} {1}", new Object[]{sql, params});
                try (PreparedStatement statement = prepare(connection, sql, params);
                     ResultSet resultSet = statement.executeQuery()) {
                    ResultSetMetaData metaData = resultSet.getMetaData();
                    while (resultSet.next()) {
                        Row row = new Row(query.getTableName());
                        for (int i = 1; i <= metaData.getColumnCount(); i++) {
                            row.set(metaData.getColumnLabel(i), resultSet.getObject(i));
                        }
                        dataObject.addRow(row);
                    }
                } catch (SQLException e) {
                    throw new DataAccessException("Cannot run " + sql + " " + params, e);
                }
            }
        } catch (SQLException e) {
            throw new DataAccessException("Cannot connect to the product database", e);
        }
        return dataObject;
    }

    private static int executeUpdate(Connection connection, String sql, List<Object> params) throws SQLException {
        LOGGER.log(Level.FINE, "{0} {1}", new Object[]{sql, params});
        try (PreparedStatement statement = prepare(connection, sql, params)) {
            return statement.executeUpdate();
        }
    }

    private static PreparedStatement prepare(Connection connection, String sql, List<Object> params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        try {
            for (int i = 0; i < params.size(); i++) {
                statement.setObject(i + 1, params.get(i));
            }
        } catch (SQLException e) {
            statement.close();
            throw e;
        }
        return statement;
    }
}
