/*
 * Supplies TRIGGER as the object type, so DropStoredLogicGenerator writes DROP TRIGGER and the
 * escaped name, with no suffix.
 */
package com.dradedex.liquibase.ext.storedlogic.trigger.change;

import com.dradedex.liquibase.ext.statement.DropStoredLogicStatement;

public class DropTriggerStatement extends DropStoredLogicStatement {

    public DropTriggerStatement(String catalogName, String schemaName, String name) {
        super(catalogName, schemaName, name);
    }

    @Override
    public String getObjectType() {
        return "TRIGGER";
    }
}
