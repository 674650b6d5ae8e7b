/*
 * Stand-in for Oracle's sqlplus client, for trying and testing the plug-in where no Oracle client
 * exists. It takes the command line the plug-in builds (options, user[proxy]/"password"@host:port/service
 * [as sysdba], @script), logs on through the Oracle stand-in (OracleStubDriver) and runs the script's
 * SQL and SQL*Plus commands: SET ECHO, SET ERRORLOGGING, WHENEVER SQLERROR, SPOOL, EXIT. H2 runs no
 * PL/SQL: a unit it refuses, or a view left INVALID, is reported as created with compilation errors,
 * with the engine's message in ALL_ERRORS. It is built with the tests, never into the plug-in.
 */
package oraclestub;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SqlPlus {

    private static final String NAME = "(\"[^\"]+\"|[\\w$#]+)";
    /** A PL/SQL unit or block: it ends only at a line holding "/". */
    private static final Pattern PLSQL = Pattern.compile("(?is)\\s*(BEGIN|DECLARE|CREATE\\s+(OR\\s+REPLACE\\s+)?"
            + "((NON)?EDITIONABLE\\s+)?(PROCEDURE|FUNCTION|PACKAGE|TRIGGER|TYPE)\\b).*");
    /** Stored logic whose compile errors are reported: group 1 the type, then schema and name. */
    private static final Pattern STORED = Pattern.compile("(?is)\\s*CREATE\\s+(?:OR\\s+REPLACE\\s+)?"
            + "(?:(?:NON)?EDITIONABLE\\s+)?(?:(?:NO)?FORCE\\s+)?(PACKAGE\\s+BODY|TYPE\\s+BODY|PACKAGE|TYPE|PROCEDURE|"
            + "FUNCTION|TRIGGER|VIEW)\\s+(?:" + NAME + "\\s*\\.\\s*)?" + NAME + ".*");
    private static final Pattern CURRENT_SCHEMA = Pattern.compile("(?is)ALTER\\s+SESSION\\s+SET\\s+CURRENT_SCHEMA\\s*=\\s*(\\S+?);?");
    private static final Pattern ERRORLOGGING = Pattern.compile(
            "(?i)SET\\s+ERRORLOGGING\\s+ON(?:\\s+TABLE\\s+(\\S+))?(\\s+TRUNCATE)?(?:\\s+IDENTIFIER\\s+'([^']*)')?.*");
    private static final Pattern OBJECT_WORD = Pattern.compile("(?i)\\b(PACKAGE BODY|TYPE BODY|TABLE|VIEW|INDEX|SEQUENCE|"
            + "SYNONYM|PROCEDURE|FUNCTION|PACKAGE|TRIGGER|TYPE|USER|ROLE|SCHEMA)\\b");

    private Connection connection;
    private PrintWriter spool;
    private boolean echo;
    private String errorTable;
    private String errorIdentifier = "";
    private String script = "";
    /** The WHENEVER SQLERROR action, or null for CONTINUE. */
    private String sqlError;

    public static void main(String[] args) {
        System.exit(new SqlPlus().run(args));
    }

    int run(String[] args) {
        String logon = null;
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if (arg.equalsIgnoreCase("-v")) {
                print("SQL*Plus: Release 19.0.0.0.0 - Production (stand-in)");
                return 0;
            } else if (arg.startsWith("@")) {
                script = arg.substring(1);
            } else if (arg.equalsIgnoreCase("as")) {
                // Real sqlplus connects with the SYSDBA privilege for AS SYSDBA. This stub skips
                // the word after "as" and logs on as an ordinary user.
                i++; // as sysdba: the stand-in has no privileges to switch
            } else if (!arg.startsWith("-") && logon == null) {
                logon = arg;
            }
        }
        try {
            connection = logOn(logon == null ? "" : logon);
        } catch (SQLException e) {
            print("ERROR:");
            print(e.getErrorCode() == 28000 ? "ORA-01017: invalid username/password; logon denied" : oraMessage(e));
            return 1;
        }
        try {
            List<String> lines = script.isEmpty() ? List.of() : Files.readAllLines(Paths.get(script));
            Integer exit = runLines(lines);
            // At the end of a script with no EXIT, real sqlplus waits at its prompt for more
            // input. This stub acts as if EXIT had been given, committing and returning 0.
            return exit == null ? exit("EXIT") : exit;
        } catch (IOException | SQLException e) {
            print("SP2-0310: unable to open or run file \"" + script + "\": " + e.getMessage());
            return 1;
        } finally {
            if (spool != null) {
                spool.close();
            }
        }
    }

    private Connection logOn(String logon) throws SQLException {
        int at = logon.lastIndexOf('@');
        String credentials = at < 0 ? logon : logon.substring(0, at);
        int slash = credentials.indexOf('/');
        String user = slash < 0 ? credentials : credentials.substring(0, slash);
        String password = slash < 0 ? "" : credentials.substring(slash + 1).replaceAll("^\"(.*)\"$", "$1");
        String proxy = "";
        Matcher m = Pattern.compile("(.*)\\[(.*)]").matcher(user);
        if (m.matches()) {
            user = m.group(1);
            proxy = m.group(2) + "/";
        }
        String url = "jdbc:oracle:thin:" + proxy + "@" + (at < 0 ? "" : logon.substring(at + 1));
        Properties info = new Properties();
        info.setProperty("user", user);
        info.setProperty("password", password);
        Connection c = new OracleStubDriver().connect(url, info);
        if (c == null) {
            throw new SQLException("ORA-12154: TNS:could not resolve the connect identifier specified");
        }
        c.setAutoCommit(false);
        return c;
    }

    /** Runs the script; the exit code where it exits, or null at its end. */
    private Integer runLines(List<String> lines) throws SQLException {
        StringBuilder buffer = null;
        for (String line : lines) {
            String trimmed = line.trim();
            if (buffer == null) {
                if (trimmed.isEmpty() || trimmed.startsWith("--") || trimmed.equals("/")
                        || trimmed.toUpperCase(Locale.ROOT).startsWith("REM")) {
                    continue;
                }
                String word = trimmed.split("\\s+")[0].toUpperCase(Locale.ROOT).replace(";", "");
                // Only these six commands are handled. Any other SQL*Plus command, DEFINE or SHOW
                // among them, starts a SQL statement instead. No & substitution is done here,
                // whereas real sqlplus treats & as a substitution prefix while DEFINE is on.
                if (List.of("SET", "WHENEVER", "SPOOL", "EXIT", "QUIT", "PROMPT").contains(word)) {
                    echo(line);
                    Integer exit = command(word, trimmed.replaceAll(";$", "").trim());
                    if (exit != null) {
                        return exit;
                    }
                    continue;
                }
                buffer = new StringBuilder();
            }
            String sql = null;
            if (trimmed.equals("/")) {
                echo(buffer + "/");
                sql = buffer.toString();
            } else {
                buffer.append(line).append('\n');
                if (trimmed.endsWith(";") && !PLSQL.matcher(buffer).matches()) {
                    String text = buffer.toString().stripTrailing();
                    echo(text);
                    sql = text.substring(0, text.length() - 1);
                }
            }
            if (sql != null) {
                buffer = null;
                Integer exit = execute(sql);
                if (exit != null) {
                    return exit;
                }
            }
        }
        return null;
    }

    private Integer command(String word, String command) throws SQLException {
        switch (word) {
            case "EXIT":
            case "QUIT":
                return exit(command);
            case "WHENEVER":
                String action = command.replaceFirst("(?i)WHENEVER\\s+SQLERROR\\s*", "").trim();
                sqlError = action.toUpperCase(Locale.ROOT).startsWith("EXIT") ? action : null;
                return null;
            case "PROMPT":
                print(command.substring(6).trim());
                return null;
            case "SPOOL":
                spool(command.substring(5).trim());
                return null;
            default:
                set(command);
                return null;
        }
    }

    private void set(String command) throws SQLException {
        // Any SET option other than ECHO and ERRORLOGGING is ignored here, SERVEROUTPUT and DEFINE
        // among them, while real sqlplus applies each one.
        String upper = command.toUpperCase(Locale.ROOT).replaceAll("\\s+", " ");
        if (upper.startsWith("SET ECHO ")) {
            echo = upper.equals("SET ECHO ON");
        } else if (upper.startsWith("SET ERRORLOGGING OFF")) {
            errorTable = null;
        } else if (upper.startsWith("SET ERRORLOGGING ON")) {
            Matcher m = ERRORLOGGING.matcher(command);
            m.matches();
            errorTable = m.group(1) != null ? m.group(1) : "SPERRORLOG";
            errorIdentifier = m.group(3) != null ? m.group(3) : "";
            if (m.group(2) != null) {
                try (Statement st = connection.createStatement()) {
                    st.executeUpdate("DELETE FROM " + errorTable);
                    connection.commit();
                } catch (SQLException e) {
                    print(oraMessage(e));
                }
            }
        }
    }

    private void spool(String target) {
        if (spool != null) {
            spool.close();
            spool = null;
        }
        if (target.equalsIgnoreCase("OFF")) {
            return;
        }
        String file = target.startsWith("\"") ? target.substring(1, target.indexOf('"', 1)) : target.split("\\s+")[0];
        try {
            // Real sqlplus adds .lst to a spool name that has no extension, and also accepts
            // CREATE and REPLACE. This stub uses the name exactly as given, and only APPEND
            // changes anything.
            spool = new PrintWriter(new FileWriter(file, target.toUpperCase(Locale.ROOT).endsWith(" APPEND")), true);
        } catch (IOException e) {
            print("SP2-0606: Cannot create SPOOL file \"" + file + "\"");
        }
    }

    /** EXIT [SUCCESS|FAILURE|WARNING|n] [COMMIT|ROLLBACK]: ends the session with that code. */
    private int exit(String command) throws SQLException {
        String upper = command.toUpperCase(Locale.ROOT);
        if (upper.contains("ROLLBACK")) {
            connection.rollback();
        } else {
            connection.commit();
        }
        Matcher code = Pattern.compile("(?i)(?:EXIT|QUIT)\\s+(SUCCESS|FAILURE|WARNING|\\d+)").matcher(command);
        if (!code.find()) {
            return 0;
        }
        switch (code.group(1).toUpperCase(Locale.ROOT)) {
            case "SUCCESS": return 0;
            case "FAILURE": return 1;
            case "WARNING": return 2;
            default: return Integer.parseInt(code.group(1));
        }
    }

    /** Runs one SQL statement or PL/SQL unit; the exit code where WHENEVER SQLERROR ends the run. */
    private Integer execute(String sql) throws SQLException {
        Matcher schema = CURRENT_SCHEMA.matcher(sql.trim());
        Matcher stored = STORED.matcher(sql);
        boolean isStored = stored.matches();
        try (Statement st = connection.createStatement()) {
            if (schema.matches()) {
                st.execute("SET SCHEMA " + schema.group(1));
                print("Session altered.");
            } else if (st.execute(sql)) {
                printRows(st.getResultSet());
            } else if (isStored) {
                compiled(stored, null);
            } else {
                print(feedback(sql, st.getUpdateCount()));
            }
            return null;
        } catch (SQLException e) {
            if (isStored && !stored.group(1).toUpperCase(Locale.ROOT).equals("VIEW")) {
                compiled(stored, e);
                return null;
            }
            print("ERROR at line 1:");
            print(oraMessage(e));
            logError(sql, e);
            return sqlError == null ? null : exit(sqlError);
        }
    }

    /**
     * Records a CREATE of stored logic as Oracle would: its DDL time, and the engine's message in
     * ALL_ERRORS where the engine refused it or left the view INVALID.
     */
    private void compiled(Matcher stored, SQLException refused) throws SQLException {
        String type = stored.group(1).toUpperCase(Locale.ROOT).replaceAll("\\s+", " ");
        String owner = stored.group(2) == null ? connection.getSchema() : identifier(stored.group(2));
        String name = identifier(stored.group(3));
        SQLException error = refused;
        if (type.equals("VIEW")) {
            try (Statement st = connection.createStatement()) {
                st.executeQuery("SELECT * FROM \"" + owner + "\".\"" + name + "\" WHERE 1 = 0").close();
            } catch (SQLException e) {
                error = e;
            }
        }
        update("DELETE FROM SYS.ALL_ERRORS WHERE OWNER = ? AND NAME = ? AND TYPE = ?", owner, name, type);
        update("MERGE INTO SYS.OBJECT_DDL_TIMES KEY (OWNER, OBJECT_NAME, OBJECT_TYPE) VALUES (?, ?, ?, LOCALTIMESTAMP)",
                owner, name, type);
        String label = type.charAt(0) + type.substring(1).toLowerCase(Locale.ROOT);
        if (error == null) {
            print(label + " created.");
        } else {
            String message = error.getMessage().split("; SQL statement:")[0];
            int[] place = place(message);
            update("INSERT INTO SYS.ALL_ERRORS (OWNER, NAME, TYPE, SEQUENCE, LINE, POSITION, TEXT, ATTRIBUTE, MESSAGE_NUMBER) "
                    + "VALUES (?, ?, ?, 1, ?, ?, ?, 'ERROR', ?)", owner, name, type, place[0], place[1], message,
                    error.getErrorCode());
            print("Warning: " + label + " created with compilation errors.");
        }
        connection.commit();
    }

    /** Line and column of H2's [*] marker in its message, or 1, 1. */
    private static int[] place(String message) {
        int marker = message.indexOf("[*]");
        int start = message.indexOf('"');
        if (marker < 0 || start < 0 || start > marker) {
            return new int[]{1, 1};
        }
        String before = message.substring(start + 1, marker).replace("\\000a", "\n");
        return new int[]{before.split("\n", -1).length, before.length() - before.lastIndexOf('\n')};
    }

    private void logError(String sql, SQLException e) {
        if (errorTable == null) {
            return;
        }
        try {
            update("INSERT INTO " + errorTable + " (USERNAME, TIMESTAMP, SCRIPT, IDENTIFIER, MESSAGE, STATEMENT) "
                    + "VALUES (?, LOCALTIMESTAMP, ?, ?, ?, ?)", connection.getMetaData().getUserName(), script,
                    errorIdentifier, oraMessage(e), sql.trim());
            connection.commit();
        } catch (SQLException logFailure) {
            print(oraMessage(logFailure));
        }
    }

    private void update(String sql, Object... values) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.executeUpdate();
        }
    }

    private void printRows(ResultSet rs) throws SQLException {
        int columns = rs.getMetaData().getColumnCount();
        StringBuilder header = new StringBuilder();
        for (int i = 1; i <= columns; i++) {
            header.append(i > 1 ? " " : "").append(rs.getMetaData().getColumnLabel(i));
        }
        print(header.toString());
        int count = 0;
        while (rs.next()) {
            StringBuilder row = new StringBuilder();
            for (int i = 1; i <= columns; i++) {
                row.append(i > 1 ? " " : "").append(rs.getString(i));
            }
            print(row.toString());
            count++;
        }
        // Real sqlplus pads each column to a width and underlines the headings. Here headings and
        // values are only joined by single spaces.
        print(count == 0 ? "no rows selected" : count + (count == 1 ? " row" : " rows") + " selected.");
    }

    private static String feedback(String sql, int count) {
        String verb = sql.trim().split("\\s+")[0].toUpperCase(Locale.ROOT);
        String rows = count + (count == 1 ? " row " : " rows ");
        switch (verb) {
            case "INSERT": return rows + "created.";
            case "UPDATE": return rows + "updated.";
            case "DELETE": return rows + "deleted.";
            case "MERGE": return rows + "merged.";
            case "COMMIT": return "Commit complete.";
            case "ROLLBACK": return "Rollback complete.";
            case "GRANT": return "Grant succeeded.";
            case "CREATE": case "DROP": case "ALTER": case "TRUNCATE": case "COMMENT":
                Matcher object = OBJECT_WORD.matcher(sql);
                String word = object.find() ? object.group(1).toLowerCase(Locale.ROOT) : "statement";
                String done = verb.equals("CREATE") ? "created." : verb.equals("DROP") ? "dropped."
                        : verb.equals("TRUNCATE") ? "truncated." : verb.equals("COMMENT") ? "created." : "altered.";
                return Character.toUpperCase(word.charAt(0)) + word.substring(1) + " " + done;
            default:
                return "Statement processed.";
        }
    }

    private static String identifier(String name) {
        return name.startsWith("\"") ? name.substring(1, name.length() - 1) : name.toUpperCase(Locale.ROOT);
    }

    private static String oraMessage(SQLException e) {
        String message = e.getMessage().split("; SQL statement:")[0];
        // The number after ORA- is H2's error code, not the number Oracle would give for the same
        // error.
        return message.startsWith("ORA-") ? message : String.format("ORA-%05d: %s", e.getErrorCode() % 100000, message);
    }

    private void echo(String text) {
        if (echo) {
            print(text);
        }
    }

    private void print(String text) {
        System.out.println(text);
        if (spool != null) {
            spool.println(text);
        }
    }
}
