package com.dradedex.liquibase.ext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import liquibase.Scope;
import liquibase.command.CommandScope;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.logging.core.BufferedLogService;
import liquibase.resource.DirectoryResourceAccessor;
import liquibase.ui.ConsoleUIService;

/**
 * Test helper: a database of its own on the Oracle stand-in, and Liquibase run on it the way the
 * command line runs it, with a folder as the search path and the log and console captured.
 */
public class StandIns {

    public static final String DRIVER = "oraclestub.OracleStubDriver";

    public final Path dir;
    public final String url;
    public String log = "";
    public String ui = "";
    public Exception failure;

    public StandIns(Path dir) {
        // The nanoTime service name gives each instance its own database, so tests do not see each
        // other's objects.
        this(dir, "jdbc:oracle:thin:@localhost:1521/T" + System.nanoTime());
    }

    public StandIns(Path dir, String url) {
        this.dir = dir;
        this.url = url;
    }

    public StandIns write(String name, String text) throws IOException {
        Files.writeString(dir.resolve(name), text);
        return this;
    }

    /** Runs Liquibase's update command on changelog.sql, with these configuration values. */
    public StandIns update(Map<String, Object> config) throws Exception {
        // Same credentials as query, so query sees what the update made.
        return run(config, () -> new CommandScope("update").addArgumentValue("url", url)
                .addArgumentValue("username", "app").addArgumentValue("password", "pw")
                .addArgumentValue("driver", DRIVER).addArgumentValue("changelogFile", "changelog.sql").execute());
    }

    /** Runs the code in a scope with this folder as the search path; keeps its log, console and failure. */
    public StandIns run(Map<String, Object> config, Scope.ScopedRunner runner) throws Exception {
        BufferedLogService logService = new BufferedLogService();
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        ConsoleUIService uiService = new ConsoleUIService();
        uiService.setOutputStream(new PrintStream(console, true));
        // Copied because the caller's map may be immutable, as one from Map.of is.
        Map<String, Object> scope = new HashMap<>(config);
        scope.put(Scope.Attr.resourceAccessor.name(), new DirectoryResourceAccessor(dir));
        scope.put(Scope.Attr.logService.name(), logService);
        scope.put(Scope.Attr.ui.name(), uiService);
        // Reset so a later run does not report an earlier run's failure.
        failure = null;
        try {
            // The failure is kept, not thrown, so a test can assert on it and still read the log
            // and console.
            Scope.child(scope, runner);
        } catch (Exception e) {
            failure = e;
        }
        // FINE keeps debug-level messages too.
        log = logService.getLogAsString(Level.FINE);
        ui = console.toString();
        return this;
    }

    /** The messages of the failure and all its causes. */
    public String failureText() {
        StringBuilder text = new StringBuilder();
        for (Throwable t = failure; t != null; t = t.getCause()) {
            // Each message goes on its own line; a null message shows as "null".
            text.append(t.getMessage()).append('\n');
        }
        return text.toString();
    }

    public Database open(String username, String password) throws Exception {
        // The folder is the search path here too, so .conf files written there are found.
        return DatabaseFactory.getInstance().openDatabase(url, username, password, DRIVER, null, null, null,
                new DirectoryResourceAccessor(dir));
    }

    /** The first column of each row the query returns, as text. */
    public List<String> query(String sql) throws SQLException, ClassNotFoundException {
        // Loads the driver class so DriverManager can find it.
        Class.forName(DRIVER);
        try (Connection c = DriverManager.getConnection(url, "app", "pw"); ResultSet rs = c.createStatement().executeQuery(sql)) {
            List<String> values = new ArrayList<>();
            while (rs.next()) {
                values.add(rs.getString(1));
            }
            return values;
        }
    }
}
