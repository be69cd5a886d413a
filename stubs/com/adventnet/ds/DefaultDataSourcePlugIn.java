/* Replacement for the persistence framework's DefaultDataSourcePlugIn: a DataSource (the driver's PGSimpleDataSource)
   on the url, username and password it is given. */
package com.adventnet.ds;

import java.util.Properties;

import javax.sql.DataSource;

import org.postgresql.ds.PGSimpleDataSource;

public class DefaultDataSourcePlugIn {

    private final PGSimpleDataSource dataSource = new PGSimpleDataSource();

    public DefaultDataSourcePlugIn(Properties props) {
        dataSource.setURL(props.getProperty("url"));
        dataSource.setUser(props.getProperty("username"));
        String password = props.getProperty("password");
        if (password != null && !password.isEmpty()) {
            dataSource.setPassword(password);
        }
    }

    public DataSource getDataSource() {
        return dataSource;
    }
}
