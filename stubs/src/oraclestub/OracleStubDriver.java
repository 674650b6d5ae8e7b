/*
 * Stand-in for Oracle's JDBC driver, for trying and testing the plug-in where no Oracle server exists.
 * It keeps the data in H2 in Oracle mode, one database file per service name in the folder named by
 * the environment variable ORACLE_STUB_DATA, and shows Oracle's data dictionary as views over H2's
 * INFORMATION_SCHEMA (oraclestub/dictionary.sql). It is built with the tests, never into the plug-in.
 */
package oraclestub;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;

import oracle.jdbc.OracleConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OracleStubDriver implements Driver {

    /** jdbc:oracle:thin:[proxy/]@[//]host:port/SERVICE, @ldap://host:port/SERVICE,cn=..., or @SERVICE alone. */
    static final Pattern URL = Pattern.compile(
            "jdbc:oracle:thin:(?:([^/@]+)/)?@(?:ldaps?:)?(?://)?(?:[\\w.-]+(?::\\d+)?/)?(\\w+)(?:,.*)?");

    static {
        // AUTO_SERVER lets a second process share the database: keep its server on the loopback address.
        if (System.getProperty("h2.bindAddress") == null) {
            System.setProperty("h2.bindAddress", "127.0.0.1");
        }
        try {
            DriverManager.registerDriver(new OracleStubDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        Matcher m = URL.matcher(url);
        if (!m.matches()) {
            return null;
        }
        String folder = System.getenv().getOrDefault("ORACLE_STUB_DATA",
                System.getProperty("java.io.tmpdir") + "/oracle-stub-data");
        String h2Url = "jdbc:h2:file:" + folder + "/" + m.group(2).toUpperCase()
                + ";MODE=Oracle;AUTO_SERVER=TRUE;NON_KEYWORDS=CURRENT_TIME;LOCK_TIMEOUT=10000";
        String user = info.getProperty("user", "").replaceAll("(?i)\\s+as\\s+sysdba$", "");
        Connection h2 = DriverManager.getConnection(h2Url, user, info.getProperty("password", ""));
        String schema = (m.group(1) != null ? m.group(1) : user).toUpperCase();
        try (Statement st = h2.createStatement()) {
            ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES "
                    + "WHERE TABLE_SCHEMA = 'SYS' AND TABLE_NAME = 'ALL_ERRORS'");
            rs.next();
            if (rs.getInt(1) == 0) {
                for (String sql : dictionary().split(";\\s*\n")) {
                    if (!sql.isBlank()) {
                        st.execute(sql);
                    }
                }
            }
            st.execute("CREATE SCHEMA IF NOT EXISTS \"" + schema + "\"");
            st.execute("SET SCHEMA \"" + schema + "\"");
            st.execute("SET SCHEMA_SEARCH_PATH \"" + schema + "\", SYS");
        }
        return wrap(h2, Connection.class, url);
    }

    private static String dictionary() throws SQLException {
        try (InputStream in = OracleStubDriver.class.getResourceAsStream("dictionary.sql")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new SQLException(e);
        }
    }

    /**
     * The H2 object behind an Oracle face: metadata that names Oracle and the URL it was opened with,
     * and statements whose SQL is rewritten where H2 can't run Oracle's form.
     */
    @SuppressWarnings("unchecked")
    private static <T> T wrap(Object target, Class<T> type, String url) {
        InvocationHandler handler = (proxy, method, args) -> {
            String name = method.getName();
            if (name.equals("isProxySession") || name.equals("openProxySession")) {
                // Oracle's driver opens a session as the proxy user. Here no session is opened:
                // isProxySession answers false, openProxySession does nothing, and the proxy name
                // from the URL only sets the schema.
                return false; // connect made the proxy user the current schema already
            }
            if (type == DatabaseMetaData.class) {
                switch (name) {
                    case "getDatabaseProductName": return "Oracle";
                    // A fixed version, 19.0, whatever the engine, whereas Oracle's driver reports
                    // the server's own version.
                    case "getDatabaseProductVersion": return "Oracle Database 19c (H2 stand-in)";
                    case "getDatabaseMajorVersion": return 19;
                    case "getDatabaseMinorVersion": return 0;
                    case "getURL": return url;
                    default: break;
                }
            }
            if (args != null && args.length > 0 && args[0] instanceof String && (name.startsWith("prepare")
                    || name.startsWith("execute") || name.equals("addBatch"))) {
                args[0] = SqlRewriter.rewrite((String) args[0]);
            }
            Object result;
            try {
                result = method.invoke(target, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            if (type == Connection.class && result instanceof DatabaseMetaData) {
                return wrap(result, DatabaseMetaData.class, url);
            }
            if (type == Connection.class && result instanceof Statement) {
                Class<?> face = method.getReturnType();
                return wrap(result, face, url);
            }
            return result;
        };
        Class<?> face = type == Connection.class ? OracleConnection.class : type;
        return (T) Proxy.newProxyInstance(OracleStubDriver.class.getClassLoader(), new Class<?>[]{face}, handler);
    }

    /** SYS_CONTEXT('USERENV', parameter) for the session. */
    public static String sysContext(Connection connection, String namespace, String parameter) throws SQLException {
        switch (parameter.toUpperCase()) {
            case "CURRENT_SCHEMA": return connection.getSchema();
            case "SESSION_USER": case "CURRENT_USER": return connection.getMetaData().getUserName();
            case "DB_NAME": case "SERVICE_NAME": return connection.getCatalog();
            // Any other USERENV parameter gives null here, while Oracle's SYS_CONTEXT returns a
            // value for each parameter it defines. DB_NAME and SERVICE_NAME both give the H2
            // catalog.
            default: return null;
        }
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && URL.matcher(url).matches();
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 19;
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
    public Logger getParentLogger() {
        return Logger.getLogger("oraclestub");
    }
}
