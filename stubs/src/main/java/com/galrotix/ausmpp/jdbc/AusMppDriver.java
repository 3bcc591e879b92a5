/*
 * STAND-IN for the AusMPP engine's JDBC driver (com.galrotix.ausmpp.jdbc.AusMppDriver). The engine
 * is the maker's and is not here: this driver accepts jdbc:ausmpp://host:port URLs and hands every
 * connection on to an H2 database that stands for that engine.
 */
package com.galrotix.ausmpp.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class AusMppDriver implements Driver {
    public static final String PREFIX = "jdbc:ausmpp://";

    static {
        try {
            DriverManager.registerDriver(new AusMppDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        String engine = url.substring(PREFIX.length()).replaceAll("[^A-Za-z0-9]", "_");
        return new org.h2.Driver().connect("jdbc:h2:mem:ausmpp_" + engine + ";DB_CLOSE_DELAY=-1", new Properties());
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
