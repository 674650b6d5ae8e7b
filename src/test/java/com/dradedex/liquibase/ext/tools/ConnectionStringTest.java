/*
 * Checks the logon string SqlPlusRunner places after -L in the sqlplus command, for connections
 * opened with various JDBC URLs, usernames and configured credentials. Each case opens a database
 * through StandIns and builds the command inside StandIns.run with the given configuration map. It
 * then keeps only the arguments that follow -L.
 */
package com.dradedex.liquibase.ext.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dradedex.liquibase.ext.StandIns;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import liquibase.database.Database;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConnectionStringTest {

    @TempDir
    Path dir;

    /** The arguments after -L that sqlplus gets for a connection opened with this URL and user. */
    private List<String> logon(String url, String username, String password, Map<String, Object> config) throws Exception {
        StandIns standIns = new StandIns(dir, url);
        Database database = standIns.open(username, password);
        // A one-element array lets the lambda hand the command out, since a lambda may only
        // capture effectively final locals.
        List<String>[] command = new List[1];
        // Only createFinalCommandArray is used. It is called inside run so that the configuration
        // map applies to it.
        standIns.run(config, () -> command[0] = new SqlPlusRunner(null, null, true).createFinalCommandArray(database));
        database.close();
        List<String> args = command[0];
        // If -L were absent, indexOf would give -1 and the whole argument list would be returned.
        return args.subList(args.indexOf("-L") + 1, args.size());
    }

    @Test
    void connectionStringRules() throws Exception {
        String service = "C" + System.nanoTime();
        // The password is wrapped in double quotes, and host:port/service is copied from the URL
        // as written.
        assertEquals(List.of("app/\"pw\"@localhost:1521/" + service),
                logon("jdbc:oracle:thin:@localhost:1521/" + service, "app", "pw", Map.of()));
        // A username ending in AS SYSDBA has the role moved into two separate lowercase arguments,
        // and the // form keeps its slashes.
        assertEquals(List.of("app/\"pw\"@//db:1521/" + service, "as", "sysdba"),
                logon("jdbc:oracle:thin:@//db:1521/" + service, "app AS SYSDBA", "pw", Map.of()));
        // A proxy name before the @ in the URL goes in brackets after the user: app[APP].
        assertEquals(List.of("app[APP]/\"pw\"@localhost:1521/" + service),
                logon("jdbc:oracle:thin:APP/@localhost:1521/" + service, "app", "pw", Map.of()));
        // For an LDAP URL only the service name is kept. The directory host and the context after
        // the comma are dropped.
        assertEquals(List.of("app/\"pw\"@" + service),
                logon("jdbc:oracle:thin:@ldap://oid:389/" + service + ",cn=OracleContext,dc=example,dc=com", "app", "pw", Map.of()));
        // The configured sqlplus username and password replace the connection's app/pw, and a @ in
        // the password stays inside the quotes.
        assertEquals(List.of("deployer/\"s@cret\"@localhost:1521/" + service),
                logon("jdbc:oracle:thin:@localhost:1521/" + service, "app", "pw",
                        Map.of("liquibase.sqlplus.username", "deployer", "liquibase.sqlplus.password", "s@cret")));
        String blank = "B" + System.nanoTime();
        // An empty password leaves neither user nor password in the logon, only the / and @ before
        // the address.
        assertEquals(List.of("/@localhost:1521/" + blank), logon("jdbc:oracle:thin:@localhost:1521/" + blank, "app", "", Map.of()));
    }
}
