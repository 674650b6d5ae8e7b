package com.dradedex.liquibase.ext.statement;

import liquibase.statement.AbstractSqlStatement;

/**
 * DROP of a stored-logic object: DROP objectType [schema.]name [suffix], written by
 * DropStoredLogicGenerator.
 */
public abstract class DropStoredLogicStatement extends AbstractSqlStatement {

    private final String catalogName;
    private final String schemaName;
    private final String objectName;

    /**
     * Catalog and schema may be null. Only the generator's validate checks that objectName is
     * present.
     */
    protected DropStoredLogicStatement(String catalogName, String schemaName, String objectName) {
        this.catalogName = catalogName;
        this.schemaName = schemaName;
        this.objectName = objectName;
    }

    public String getCatalogName() {
        return catalogName;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public String getObjectName() {
        return objectName;
    }

    /** The object type as DROP names it, such as FUNCTION or PACKAGE BODY. */
    public abstract String getObjectType();

    /** What follows the name, such as FORCE; empty by default. */
    public String getSuffix() {
        // An override must start with a space, because the generator appends it straight after the
        // name.
        return "";
    }
}
