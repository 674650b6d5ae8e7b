/*
 * Runs a Liquibase update through StandIns on a formatted SQL changelog. The first two changesets
 * run with sqlplus and the third over JDBC. The test then checks the log, the rows each path
 * wrote, the tracking table, and that a second update deploys nothing.
 */
package com.dradedex.liquibase.ext.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dradedex.liquibase.ext.StandIns;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DeployTest {

    @Test
    void updateDeploysEachStatementOnceThroughSqlplus(@TempDir Path dir) throws Exception {
        // Changeset 2 sets endDelimiter to /, so its INSERT ends at the slash line rather than at
        // a semicolon.
        StandIns db = new StandIns(dir).write("changelog.sql", """
                --liquibase formatted sql
                --changeset t:1 runWith:sqlplus
                CREATE TABLE item (id NUMBER(10), name VARCHAR2(50));
                INSERT INTO item VALUES (1, 'A & B');
                --changeset t:2 runWith:sqlplus endDelimiter:/
                INSERT INTO item VALUES (2, 'slash')
                /
                --changeset t:3
                INSERT INTO item VALUES (3, 'jdbc');
                """).update(Map.of());

        assertNull(db.failure);
        // Each phrase must appear in the log: the version check, the error-logging table with
        // TRUNCATE and an identifier, the stop on SQL error, the schema switch, the spool and the
        // success line.
        for (String expected : new String[]{"Successfully validated 'sqlplus'",
                "SET ERRORLOGGING ON TABLE \"APP\".DRADEDEX_SPERRORLOG TRUNCATE IDENTIFIER '",
                "WHENEVER SQLERROR EXIT FAILURE;", "ALTER SESSION SET CURRENT_SCHEMA=\"APP\";",
                "Writing spool output to log", "Success!  Changeset '2' by 't' deployed by 'sqlplus'"}) {
            assertTrue(db.log.contains(expected), expected);
        }
        // The logged command hides the user and password behind asterisks but keeps the address.
        assertTrue(db.log.contains("sqlplus ******/******@localhost:1521/T"), "masked logon");
        // The row 'A & B' arrives intact with its &, and the slash-delimited row is present as
        // well.
        assertEquals(List.of("1 A & B", "2 slash", "3 jdbc"), db.query("SELECT id || ' ' || name FROM item ORDER BY id"));
        // The error-logging table named in the SET ERRORLOGGING line is no longer present after
        // the run.
        assertEquals(List.of(), db.query("SELECT table_name FROM all_tables WHERE table_name = 'DRADEDEX_SPERRORLOG'"));
        // Three rows: one per changeset, whichever path ran it.
        assertEquals(List.of("3"), db.query("SELECT COUNT(*) FROM databasechangelog"));

        // A second update on the unchanged changelog must find nothing left to deploy.
        db.update(Map.of());
        assertNull(db.failure);
        assertTrue(db.ui.contains("Database is up to date"), db.ui);
    }
}
