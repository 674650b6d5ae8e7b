/*
 * Drops a type and adds FORCE and VALIDATE after its name when those flags are true.
 */
package com.dradedex.liquibase.ext.statement.compositetype;

import com.dradedex.liquibase.ext.statement.DropStoredLogicStatement;

/**
 * DROP TYPE [schema.]name [FORCE] [VALIDATE].
 */
public class DropCompositeTypeStatement extends DropStoredLogicStatement {

    private final Boolean force;
    private final Boolean validate;

    public DropCompositeTypeStatement(String catalogName, String schemaName, String typeName, Boolean force,
                                      Boolean validate) {
        super(catalogName, schemaName, typeName);
        this.force = force;
        this.validate = validate;
    }

    @Override
    public String getObjectType() {
        return "TYPE";
    }

    @Override
    public String getSuffix() {
        // Null counts as false for both flags. Both true gives " FORCE VALIDATE", always in that
        // order, with each part bringing its own leading space.
        return (Boolean.TRUE.equals(force) ? " FORCE" : "") + (Boolean.TRUE.equals(validate) ? " VALIDATE" : "");
    }
}
