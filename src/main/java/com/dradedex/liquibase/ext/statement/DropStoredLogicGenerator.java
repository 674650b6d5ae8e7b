/*
 * Turns any DropStoredLogicStatement into one unparsed DROP statement. validate requires an object
 * name. generateSql has the database escape the catalog, schema and name, then joins the
 * subclass's object type, the name and the subclass's suffix.
 */
package com.dradedex.liquibase.ext.statement;

import liquibase.database.Database;
import liquibase.exception.ValidationErrors;
import liquibase.sql.Sql;
import liquibase.sql.UnparsedSql;
import liquibase.sqlgenerator.SqlGeneratorChain;
import liquibase.sqlgenerator.core.AbstractSqlGenerator;
import liquibase.structure.core.StoredProcedure;

/**
 * Writes DROP FUNCTION|PACKAGE|PACKAGE BODY|TRIGGER|TYPE [schema.]name for the drop statements.
 */
public class DropStoredLogicGenerator extends AbstractSqlGenerator<DropStoredLogicStatement> {

    @Override
    public ValidationErrors validate(DropStoredLogicStatement statement, Database database,
                                     SqlGeneratorChain<DropStoredLogicStatement> sqlGeneratorChain) {
        ValidationErrors errors = new ValidationErrors();
        errors.checkRequiredField("objectName", statement.getObjectName());
        return errors;
    }

    @Override
    public Sql[] generateSql(DropStoredLogicStatement statement, Database database,
                             SqlGeneratorChain<DropStoredLogicStatement> sqlGeneratorChain) {
        // StoredProcedure.class has the database escape every name as stored logic, whether the
        // object is a package, a trigger or a type.
        String name = database.escapeObjectName(statement.getCatalogName(), statement.getSchemaName(),
                statement.getObjectName(), StoredProcedure.class);
        // Example: a DropCompositeTypeStatement for schema APP, type T and force true gives DROP
        // TYPE followed by APP.T as the database escapes it, then " FORCE". The suffix carries its
        // own leading space.
        return new Sql[]{new UnparsedSql("DROP " + statement.getObjectType() + " " + name + statement.getSuffix())};
    }
}
