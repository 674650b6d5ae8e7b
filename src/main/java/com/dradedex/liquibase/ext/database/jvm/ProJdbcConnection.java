package com.dradedex.liquibase.ext.database.jvm;

import java.sql.Driver;
import java.util.Properties;

import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.DatabaseException;

/**
 * A JDBC connection that keeps the user name and password it was opened with, so that the sqlplus
 * executor can log on as the same user.
 */
public class ProJdbcConnection extends JdbcConnection {

    private String username;
    private String password;

    /**
     * One above the plain JdbcConnection, so Liquibase picks this class for the same URLs.
     */
    @Override
    public int getPriority() {
        return super.getPriority() + 1;
    }

    @Override
    public void open(String url, Driver driverObject, Properties driverProperties) throws DatabaseException {
        // Taken before opening. Either stays null when the driver properties lack user or
        // password.
        username = driverProperties.getProperty("user");
        password = driverProperties.getProperty("password");
        super.open(url, driverObject, driverProperties);
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
