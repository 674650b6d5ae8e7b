/*
 * Supplies PACKAGE as the DROP object type, so DropStoredLogicGenerator writes DROP PACKAGE, then
 * the escaped name and no suffix.
 */
package com.dradedex.liquibase.ext.storedlogic.databasepackage.change;

import com.dradedex.liquibase.ext.statement.DropStoredLogicStatement;

public class DropPackageStatement extends DropStoredLogicStatement {

    public DropPackageStatement(String catalogName, String schemaName, String name) {
        super(catalogName, schemaName, name);
    }

    @Override
    public String getObjectType() {
        return "PACKAGE";
    }
}
