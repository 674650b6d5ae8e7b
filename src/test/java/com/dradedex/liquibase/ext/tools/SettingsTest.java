/*
 * Checks how sqlplus settings reach SqlPlusRunner and a deploy. It covers a value configured for
 * the run against the same key in liquibase.sqlplus.conf, and keeping the run script and spool
 * under a chosen name and folder. It also covers turning spool creation off, refusing a bad
 * createSpool value, and ending a sqlplus that outlasts its timeout. Most tests write a changelog
 * and conf file through StandIns, run update, and then read the failure, log and ui text and the
 * tables.
 */
package com.dradedex.liquibase.ext.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dradedex.liquibase.ext.StandIns;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import liquibase.database.Database;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsTest {

    /**
     * One sqlplus changeset whose runWithSpoolFile attribute names the spool custom. The tests
     * edit this text to make further changesets.
     */
    private static final String CHANGELOG = """
            --liquibase formatted sql
            --changeset t:1 runWith:sqlplus runWithSpoolFile:custom
            CREATE TABLE item (id NUMBER(10));
            """;

    @Test
    void configuredValueWinsOverTheConfFile(@TempDir Path dir) throws Exception {
        // The conf file asks for the arguments -S -L and a 50-second timeout.
        StandIns standIns = new StandIns(dir).write("liquibase.sqlplus.conf", "liquibase.sqlplus.args=-S -L\nliquibase.sqlplus.timeout=50\n");
        Database database = standIns.open("app", "pw");
        List<String>[] command = new List[1];

        // An empty map configures nothing for the run, so only the conf file's settings apply.
        standIns.run(Map.of(), () -> command[0] = new SqlPlusRunner(null, null, true).createFinalCommandArray(database));
        assertTrue(command[0].contains("-S"), command[0].toString());
        // The -L from the conf arguments must appear exactly once, not added a second time by the
        // runner.
        assertEquals(1, Collections.frequency(command[0], "-L"), command[0].toString());
        // The timeout read from the conf file is reported in the log.
        assertTrue(standIns.log.contains("with a timeout of '50'"), standIns.log);

        // Values passed for the run replace the conf file's arguments and timeout rather than
        // adding to them, so -S is gone.
        standIns.run(Map.of("liquibase.sqlplus.args", "-M HTML", "liquibase.sqlplus.timeout", "70"),
                () -> command[0] = new SqlPlusRunner(null, null, true).createFinalCommandArray(database));
        assertTrue(command[0].containsAll(List.of("-M", "HTML")) && !command[0].contains("-S"), command[0].toString());
        assertTrue(standIns.log.contains("with a timeout of '70'"), standIns.log);
        database.close();
    }

    @Test
    void keptScriptIsNamedAndPlacedAndNotOverwrittenWhenRefused(@TempDir Path dir) throws Exception {
        // keep.temp asks for the run script to be kept, under the name deploy, in the out folder
        // below the test folder.
        StandIns db = new StandIns(dir).write("changelog.sql", CHANGELOG).write("liquibase.sqlplus.conf",
                "liquibase.sqlplus.keep.temp=true\nliquibase.sqlplus.keep.temp.name=deploy\nliquibase.sqlplus.keep.temp.path=" + dir.resolve("out") + "\n");
        db.update(Map.of());

        assertNull(db.failure);
        // The kept script gets a .sql extension.
        Path script = dir.resolve("out/deploy.sql");
        assertTrue(db.log.contains("SQLPLUS run script can be located at: " + script), db.log);
        // The kept script holds the changeset's SQL followed directly by EXIT;.
        assertTrue(Files.readString(script).contains("CREATE TABLE item (id NUMBER(10));\nEXIT;"));
        // The spool takes its name from runWithSpoolFile and lands in the same folder as the kept
        // script, with .lst added.
        assertTrue(Files.readString(dir.resolve("out/custom.lst")).contains("Table created."));

        // A second changeset means a new script under the same kept name. With overwrite set to
        // false, the update must fail with a message naming the overwrite key.
        db.write("changelog.sql", CHANGELOG + "--changeset t:2 runWith:sqlplus\nDROP TABLE item;\n")
                .update(Map.of("liquibase.sqlplus.keep.temp.overwrite", "false"));
        assertTrue(db.failureText().contains("Set 'liquibase.sqlplus.keep.temp.overwrite' to true"), db.failureText());
    }

    @Test
    void createSpoolFalseWritesNoSpoolAndABadValueStopsTheRun(@TempDir Path dir) throws Exception {
        String keep = "liquibase.sqlplus.keep.temp=true\nliquibase.sqlplus.keep.temp.name=run\nliquibase.sqlplus.keep.temp.path=" + dir + "\n";
        // runWithSpoolFile is removed from the changeset, so createSpool alone decides whether a
        // spool is written.
        StandIns db = new StandIns(dir).write("changelog.sql", CHANGELOG.replace(" runWithSpoolFile:custom", ""))
                .write("liquibase.sqlplus.conf", keep + "liquibase.sqlplus.createSpool=false\n").update(Map.of());

        assertNull(db.failure);
        // With createSpool=false the kept script contains no SPOOL command and no run.lst file
        // appears.
        assertFalse(Files.readString(dir.resolve("run.sql")).contains("SPOOL"));
        assertFalse(Files.exists(dir.resolve("run.lst")));

        // A new changeset id and table leave the second update a changeset to run, so the bad
        // createSpool value is actually read.
        db.write("liquibase.sqlplus.conf", keep + "liquibase.sqlplus.createSpool=Maybe\n")
                .write("changelog.sql", CHANGELOG.replace("t:1", "t:2").replace("item", "item2")).update(Map.of());
        // The message shows the value lowercased, 'maybe', although Maybe was configured.
        assertTrue(db.failureText().contains("Illegal value 'maybe' for createSpool"), db.failureText());
    }

    @Test
    void sqlplusPastTheTimeoutIsEndedAndTheLockReleased(@TempDir Path dir) throws Exception {
        Path slow = dir.resolve("slow-sqlplus");
        // A shell script used as the sqlplus path. It exits 0 on -v so the version check passes,
        // and otherwise sleeps 60 seconds, far past the 1-second timeout.
        Files.writeString(slow, "#!/bin/sh\n[ \"$1\" = \"-v\" ] && exit 0\nsleep 60\n");
        assertTrue(slow.toFile().setExecutable(true));
        StandIns db = new StandIns(dir).write("changelog.sql", CHANGELOG)
                .update(Map.of("liquibase.sqlplus.path", slow.toString(), "liquibase.sqlplus.timeout", "1"));

        assertTrue(db.failureText().contains("did not finish within the timeout of 1 seconds"), db.failureText());
        // The ui output points the user to the timeout setting.
        assertTrue(db.ui.contains("Please check liquibase.sqlplus.timeout"), db.ui);
        // After the timeout the changelog lock must be released and no changeset recorded.
        assertEquals(List.of("0"), db.query("SELECT locked FROM databasechangeloglock"));
        assertEquals(List.of("0"), db.query("SELECT COUNT(*) FROM databasechangelog"));
    }
}
