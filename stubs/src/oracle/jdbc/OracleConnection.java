/*
 * Part of the Oracle stand-in (see oraclestub.OracleStubDriver): the face of Oracle's connection that
 * Liquibase opens a proxy session through when the URL names a proxy user.
 */
package oracle.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Only the proxy members, unlike Oracle's interface.
 */
public interface OracleConnection extends Connection {

    int PROXYTYPE_USER_NAME = 1;

    boolean isProxySession();

    void openProxySession(int type, Properties properties) throws SQLException;
}
