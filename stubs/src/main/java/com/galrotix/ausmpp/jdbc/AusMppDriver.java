/*
 * STAND-IN for the AusMPP engine's JDBC driver (com.galrotix.ausmpp.jdbc.AusMppDriver). The engine
 * is the maker's and is not here: this driver accepts jdbc:ausmpp://host:port URLs, finds the
 * stand-in engine laid out by stubs/bin/ausmppInstall.sh whose etc/config.properties names that
 * port, and hands every connection on to an H2 database that stands for that engine: statements
 * run there. getMetaData().getTables/getColumns with a catalog the engine has loaded (a datasource
 * name; the admin scripts load var/catalog/NAME.properties at restart) answer from that
 * datasource's own database, reached through the connection-url, -user and -password of its file.
 * A query (or EXPLAIN) that names such a catalog, as catalog.schema.table, runs on that database
 * with the "catalog." taken off; its rows are copied out and the connection closed.
 */
package com.galrotix.ausmpp.jdbc;

import org.h2.tools.SimpleResultSet;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.logging.Logger;

public class AusMppDriver implements Driver {
    public static final String PREFIX = "jdbc:ausmpp://";
    /** Where the platform installs its engines, one folder each. */
    public static final String DEPS = "/opt/XDataAus/deps";
    /** A name followed by schema.table: the catalog part of catalog.schema.table. */
    static final Pattern CATALOG_PREFIX = Pattern.compile("\\b(\\w+)\\.(?=\\w+\\.\\w+)");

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
        File engine = engineAt(url);
        Connection h2 = new org.h2.Driver().connect("jdbc:h2:mem:ausmpp_" + engine.getName() + ";DB_CLOSE_DELAY=-1", new Properties());
        File catalogs = new File(engine, "var/catalog");
        return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class[]{Connection.class}, (p, m, a) -> {
            Object result = call(h2, m, a);
            if (m.getName().equals("createStatement")) {
                Statement st = (Statement) result;
                return Proxy.newProxyInstance(Statement.class.getClassLoader(), new Class[]{Statement.class}, (p2, m2, a2) -> {
                    ResultSet rs = m2.getName().equals("executeQuery") ? onCatalog(catalogs, (String) a2[0]) : null;
                    return rs != null ? rs : call(st, m2, a2);
                });
            }
            if (!m.getName().equals("getMetaData")) {
                return result;
            }
            DatabaseMetaData md = (DatabaseMetaData) result;
            return Proxy.newProxyInstance(DatabaseMetaData.class.getClassLoader(), new Class[]{DatabaseMetaData.class}, (p2, m2, a2) -> {
                boolean tables = m2.getName().equals("getTables");
                if ((tables || m2.getName().equals("getColumns")) && a2[0] != null && new File(catalogs, a2[0] + ".properties").isFile()) {
                    return fromCatalog(load(new File(catalogs, a2[0] + ".properties")), (String) a2[0], m2, a2, tables);
                }
                return call(md, m2, a2);
            });
        });
    }

    /** The engine whose etc/config.properties holds the URL's port, as a client finds a listening server. */
    static File engineAt(String url) throws SQLException {
        String port = url.substring(PREFIX.length()).replaceAll("^[^:/]*:?([0-9]*).*$", "$1");
        File[] engines = new File(DEPS).listFiles();
        for (File engine : engines == null ? new File[0] : engines) {
            if (port.equals(load(new File(engine, "etc/config.properties")).getProperty("http-server.http.port"))) {
                return engine;
            }
        }
        throw new SQLException("no AusMPP engine listens at " + url, "08001");
    }

    /** getTables/getColumns of a catalog, read from the datasource's own database in the engine's names. */
    static ResultSet fromCatalog(Properties catalog, String name, Method m, Object[] a, boolean tables) throws Throwable {
        Object[] args = a.clone();
        args[0] = null;
        if (tables) {
            args[3] = null;
        }
        List<Object> types = tables && a[3] != null ? Arrays.asList((Object[]) a[3]) : null;
        try (Connection source = DriverManager.getConnection(catalog.getProperty("connection-url"),
                catalog.getProperty("connection-user", ""), catalog.getProperty("connection-password", ""));
             ResultSet rs = (ResultSet) call(source.getMetaData(), m, args)) {
            ResultSetMetaData rsmd = rs.getMetaData();
            SimpleResultSet out = columnsOf(rsmd);
            while (rs.next()) {
                if ("INFORMATION_SCHEMA".equalsIgnoreCase(rs.getString(2))) {
                    continue;
                }
                Object[] row = new Object[rsmd.getColumnCount()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                row[0] = name;
                if (tables) {
                    row[3] = "BASE TABLE".equals(row[3]) ? "TABLE" : row[3];
                    if (types != null && !types.contains(row[3])) {
                        continue;
                    }
                }
                out.addRow(row);
            }
            return out;
        }
    }

    /** The query's rows from the datasource of the first engine catalog it names, or null if it names none. */
    static ResultSet onCatalog(File catalogs, String sql) throws SQLException {
        Matcher named = CATALOG_PREFIX.matcher(sql);
        while (named.find()) {
            File file = new File(catalogs, named.group(1) + ".properties");
            if (!file.isFile()) {
                continue;
            }
            Properties catalog = load(file);
            String local = sql.replaceAll("\\b" + Pattern.quote(named.group(1)) + "\\.(?=\\w+\\.\\w+)", "");
            try (Connection source = DriverManager.getConnection(catalog.getProperty("connection-url"),
                    catalog.getProperty("connection-user", ""), catalog.getProperty("connection-password", ""));
                 ResultSet rs = source.createStatement().executeQuery(local)) {
                SimpleResultSet out = columnsOf(rs.getMetaData());
                while (rs.next()) {
                    Object[] row = new Object[rs.getMetaData().getColumnCount()];
                    for (int i = 0; i < row.length; i++) {
                        row[i] = rs.getObject(i + 1);
                    }
                    out.addRow(row);
                }
                return out;
            }
        }
        return null;
    }

    static SimpleResultSet columnsOf(ResultSetMetaData rsmd) throws SQLException {
        SimpleResultSet out = new SimpleResultSet();
        for (int i = 1; i <= rsmd.getColumnCount(); i++) {
            out.addColumn(rsmd.getColumnLabel(i), rsmd.getColumnType(i), rsmd.getPrecision(i), rsmd.getScale(i));
        }
        return out;
    }

    static Properties load(File file) {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        } catch (IOException e) {
            // no such file: nothing in it
        }
        return properties;
    }

    static Object call(Object target, Method m, Object[] a) throws Throwable {
        try {
            return m.invoke(target, a);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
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
