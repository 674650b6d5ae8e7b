/*
 * Checks that the SQL generators registered with Liquibase's SqlGeneratorFactory turn each drop
 * statement for stored logic into an Oracle DROP with the schema-qualified name.
 */
package com.dradedex.liquibase.ext.statement;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dradedex.liquibase.ext.statement.compositetype.DropCompositeTypeStatement;
import com.dradedex.liquibase.ext.storedlogic.databasepackage.change.DropPackageBodyStatement;
import com.dradedex.liquibase.ext.storedlogic.databasepackage.change.DropPackageStatement;
import com.dradedex.liquibase.ext.storedlogic.function.change.DropFunctionStatement;
import com.dradedex.liquibase.ext.storedlogic.trigger.change.DropTriggerStatement;

import liquibase.database.core.OracleDatabase;
import liquibase.sqlgenerator.SqlGeneratorFactory;
import liquibase.statement.SqlStatement;

import org.junit.jupiter.api.Test;

class DropStoredLogicGeneratorTest {

    /**
     * An OracleDatabase with no connection is used to select the Oracle generators. Only the first
     * generated Sql is compared, so any further statements a generator adds go unchecked.
     */
    private static String sql(SqlStatement statement) {
        return SqlGeneratorFactory.getInstance().generateSql(statement, new OracleDatabase())[0].toSql();
    }

    @Test
    void registeredGeneratorWritesEachDrop() {
        // The first constructor argument is null in each case and does not appear in the SQL.
        // Schema and name are joined as APP.F1.
        assertEquals("DROP FUNCTION APP.F1", sql(new DropFunctionStatement(null, "APP", "F1")));
        assertEquals("DROP PACKAGE APP.PKG", sql(new DropPackageStatement(null, "APP", "PKG")));
        assertEquals("DROP PACKAGE BODY APP.PKG", sql(new DropPackageBodyStatement(null, "APP", "PKG")));
        assertEquals("DROP TRIGGER APP.TRG", sql(new DropTriggerStatement(null, "APP", "TRG")));
        // The composite type statement takes two more arguments, both null here, and still yields
        // a plain DROP TYPE.
        assertEquals("DROP TYPE APP.T_ADDR", sql(new DropCompositeTypeStatement(null, "APP", "T_ADDR", null, null)));
    }
}
