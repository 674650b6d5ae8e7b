/*
 * Checks a sqlplus changeset whose INSERT fails, under the default error handling and under
 * WHENEVER SQLERROR EXIT SUCCESS. The default must fail the update and record nothing. EXIT
 * SUCCESS must deploy the changeset and log the error as ignored.
 */
package com.dradedex.liquibase.ext.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dradedex.liquibase.ext.StandIns;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SqlErrorTest {

    /**
     * The table does not exist, so the INSERT fails when sqlplus runs it.
     */
    private static final String FAILING = """
            --liquibase formatted sql
            --changeset t:1 runWith:sqlplus
            INSERT INTO missing_table (id) VALUES (1);
            """;

    @Test
    void errorLogRowsFailTheChangeset(@TempDir Path dir) throws Exception {
        StandIns db = new StandIns(dir).write("changelog.sql", FAILING).update(Map.of());

        assertNotNull(db.failure);
        String text = db.failureText();
        assertTrue(text.contains("Error executing changeset 'changelog.sql::1::t'"), text);
        // The failure text pairs the statement, without its semicolon, with an ORA- message.
        assertTrue(text.contains("Query: INSERT INTO missing_table (id) VALUES (1)>>> Has an error: ORA-"), text);
        assertEquals(List.of("0"), db.query("SELECT COUNT(*) FROM databasechangelog"));
    }

    @Test
    void exitSuccessLogsTheRowsAsAWarningAndDeploys(@TempDir Path dir) throws Exception {
        // The sqlerror setting makes sqlplus end with success despite the failed INSERT.
        StandIns db = new StandIns(dir).write("changelog.sql", FAILING)
                .update(Map.of("liquibase.sqlplus.sqlerror", "WHENEVER SQLERROR EXIT SUCCESS"));

        assertNull(db.failure);
        assertTrue(db.log.contains("Ignoring error executing changeset 'changelog.sql::1::t'\nQuery: INSERT INTO missing_table"), db.log);
        // The changeset is recorded as run even though its INSERT failed.
        assertEquals(List.of("1"), db.query("SELECT COUNT(*) FROM databasechangelog"));
    }
}
