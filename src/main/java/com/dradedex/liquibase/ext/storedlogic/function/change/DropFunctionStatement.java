/*
 * Supplies FUNCTION as the object type, so DropStoredLogicGenerator writes DROP FUNCTION and the
 * escaped name, with no suffix.
 */
package com.dradedex.liquibase.ext.storedlogic.function.change;

import com.dradedex.liquibase.ext.statement.DropStoredLogicStatement;

public class DropFunctionStatement extends DropStoredLogicStatement {

    public DropFunctionStatement(String catalogName, String schemaName, String name) {
        super(catalogName, schemaName, name);
    }

    @Override
    public String getObjectType() {
        return "FUNCTION";
    }
}
