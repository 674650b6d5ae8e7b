/*
 * Drops only the package body through DropStoredLogicGenerator, with no suffix, so the package
 * specification stays in place.
 */
package com.dradedex.liquibase.ext.storedlogic.databasepackage.change;

import com.dradedex.liquibase.ext.statement.DropStoredLogicStatement;

public class DropPackageBodyStatement extends DropStoredLogicStatement {

    public DropPackageBodyStatement(String catalogName, String schemaName, String name) {
        super(catalogName, schemaName, name);
    }

    @Override
    public String getObjectType() {
        return "PACKAGE BODY";
    }
}
