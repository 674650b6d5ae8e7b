/*
 * Tests how compiler errors after a sqlplus changeset are handled, running the update command
 * through StandIns on a changelog that creates a view over a missing table. With failOptions set
 * to Error, the changeset fails, the invalid view is dropped and nothing is recorded in
 * databasechangelog. With no setting, the view is deployed INVALID and the errors only appear on
 * the console. The last two tests seed ALL_ERRORS through withErrorRows and call ProJdbcExecutor's
 * checkOracleSqlErrorsForFailure and showSqlWarnings directly.
 */
package com.dradedex.liquibase.ext.executor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dradedex.liquibase.ext.StandIns;
import com.dradedex.liquibase.ext.config.SqlplusConfiguration.SqlplusFailOptions;

import java.nio.file.Path;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.database.core.H2Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.executor.jvm.StatementCallback;
import liquibase.statement.SqlStatement;
import liquibase.statement.core.RawParameterizedSqlStatement;
import liquibase.statement.core.RawSqlStatement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CompilerErrorsTest {

    /**
     * FORCE lets the view be created despite the missing table, so it exists as INVALID with one
     * compiler error row to report.
     */
    private static final String INVALID_VIEW = """
            --liquibase formatted sql
            --changeset t:1 runWith:sqlplus
            CREATE OR REPLACE FORCE VIEW v_bad AS SELECT * FROM a_missing_table;
            """;
    private static final String PROCEDURE = "CREATE OR REPLACE PROCEDURE p1 AS BEGIN NULL; END;";

    @Test
    void errorsOptionFailsTheChangesetAndDropsTheInvalidView(@TempDir Path dir) throws Exception {
        // failOptions is given as the text Error, not the enum, so the configuration's value
        // handler has to parse it.
        StandIns db = new StandIns(dir).write("changelog.sql", INVALID_VIEW)
                .update(Map.of("liquibase.sqlplus.failOptions", "Error"));

        String text = db.failureText();
        assertTrue(text.contains("Changeset '1' by 't' failed due to compiler errors:\nSEQUENCE: 1"), text);
        assertTrue(text.contains("The following INVALID objects were automatically dropped:\n  - VIEW APP.V_BAD"), text);
        // The view must be gone and databasechangelog empty, because a changeset failed on
        // compiler errors is not recorded as run.
        assertEquals(List.of(), db.query("SELECT object_name FROM all_objects WHERE object_name = 'V_BAD'"));
        assertEquals(List.of("0"), db.query("SELECT COUNT(*) FROM databasechangelog"));
    }

    @Test
    void noneOptionShowsTheErrorsAndDeploys(@TempDir Path dir) throws Exception {
        // An empty map leaves failOptions unset; the errors must then be printed while the
        // changeset still counts as deployed.
        StandIns db = new StandIns(dir).write("changelog.sql", INVALID_VIEW).update(Map.of());

        assertNull(db.failure);
        assertTrue(db.ui.contains("\nSEQUENCE: 1 LINE: 1 POSITION: 1 TYPE: VIEW NAME: V_BAD\nTEXT: "), db.ui);
        assertEquals(List.of("INVALID"), db.query("SELECT status FROM all_objects WHERE object_name = 'V_BAD'"));
        assertEquals(List.of("1"), db.query("SELECT COUNT(*) FROM databasechangelog"));
    }

    /** A database whose ALL_ERRORS holds an ERROR row twice and a WARNING row for procedure P1. */
    private static Database withErrorRows(StandIns standIns) throws Exception {
        Database database = standIns.open("app", "pw");
        ProJdbcExecutor executor = new ProJdbcExecutor();
        executor.setDatabase(database);
        String insert = "INSERT INTO ALL_ERRORS (OWNER, NAME, TYPE, SEQUENCE, LINE, POSITION, TEXT, ATTRIBUTE) "
                + "VALUES ('APP', 'P1', 'PROCEDURE', ?, 1, 1, ?, ?)";
        // The ERROR row goes in twice with the same sequence, so the checks below can show that a
        // duplicate is reported only once.
        executor.execute(new RawParameterizedSqlStatement(insert, 1, "PLS-00201: missing", "ERROR"));
        executor.execute(new RawParameterizedSqlStatement(insert, 1, "PLS-00201: missing", "ERROR"));
        executor.execute(new RawParameterizedSqlStatement(insert, 2, "PLW-06002: unreachable", "WARNING"));
        database.commit();
        return database;
    }

    @Test
    void failOptionsMatchTheirLevelAndReportARowOnce(@TempDir Path dir) throws Exception {
        Database database = withErrorRows(new StandIns(dir));
        // Traced: NONE gives 0 texts even with rows present. ERRORS gives 1, because the two
        // identical ERROR rows collapse into one. WARNINGS gives 1, and ALL gives the 2 distinct
        // rows.
        assertEquals(0, ProJdbcExecutor.checkOracleSqlErrorsForFailure(PROCEDURE, database, SqlplusFailOptions.NONE).size());
        List<String> errors = ProJdbcExecutor.checkOracleSqlErrorsForFailure(PROCEDURE, database, SqlplusFailOptions.ERRORS);
        assertEquals(1, errors.size());
        assertTrue(errors.get(0).contains("ATTRIBUTE: ERROR NAME: P1\nTEXT: PLS-00201"), errors.get(0));
        List<String> warnings = ProJdbcExecutor.checkOracleSqlErrorsForFailure(PROCEDURE, database, SqlplusFailOptions.WARNINGS);
        assertEquals(1, warnings.size());
        assertTrue(warnings.get(0).contains("ATTRIBUTE: WARNING"), warnings.get(0));
        assertEquals(2, ProJdbcExecutor.checkOracleSqlErrorsForFailure(PROCEDURE, database, SqlplusFailOptions.ALL).size());
        // SQL that creates no stored logic gets nothing even under ALL, though rows for P1 exist.
        assertEquals(0, ProJdbcExecutor.checkOracleSqlErrorsForFailure("CREATE TABLE t (id NUMBER)", database,
                SqlplusFailOptions.ALL).size());
        database.close();
    }

    @Test
    void showSqlWarningsPrintsTheErrorsOfStoredLogicOnOracleOnly(@TempDir Path dir) throws Exception {
        // Behind the licence check: without a Pro licence the executor ranks below the host's own.
        ProJdbcExecutor executor = new ProJdbcExecutor();
        assertEquals(-1, executor.getPriority());
        StandIns standIns = new StandIns(dir);
        Database database = withErrorRows(standIns);
        StatementCallback callback = new StatementCallback() {
            public Object doInStatement(Statement statement) {
                return null;
            }

            public SqlStatement getStatement() {
                return new RawSqlStatement(PROCEDURE);
            }
        };
        // The callback's SQL is the PROCEDURE text, so the rows seeded for P1 are the ones
        // expected on the console.
        Statement statement = ((JdbcConnection) database.getConnection()).createStatement();
        // The database goes into the scope, because the output depends on the database type found
        // there.
        standIns.run(Map.of(Scope.Attr.database.name(), database), () -> executor.showSqlWarnings(statement, callback));
        assertTrue(standIns.ui.contains("SEQUENCE: 1 LINE: 1 POSITION: 1 TYPE: PROCEDURE NAME: P1\nTEXT: PLS-00201"), standIns.ui);
        assertTrue(standIns.ui.contains("SEQUENCE: 2 LINE: 1 POSITION: 1 TYPE: PROCEDURE NAME: P1\nTEXT: PLW-06002"), standIns.ui);
        // With an H2Database in scope, nothing is printed, even though the same statement,
        // callback and rows are used.
        standIns.run(Map.of(Scope.Attr.database.name(), new H2Database()), () -> executor.showSqlWarnings(statement, callback));
        assertEquals("", standIns.ui);
        database.close();
    }
}
