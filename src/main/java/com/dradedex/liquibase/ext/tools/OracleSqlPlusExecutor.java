package com.dradedex.liquibase.ext.tools;

import com.dradedex.liquibase.ext.config.SqlplusConfiguration;
import com.dradedex.liquibase.ext.executor.ProJdbcExecutor;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import liquibase.Scope;
import liquibase.exception.DatabaseException;
import liquibase.logging.Logger;
import liquibase.sql.Sql;
import liquibase.sql.visitor.SqlVisitor;
import liquibase.sqlgenerator.SqlGeneratorFactory;
import liquibase.statement.SqlStatement;

public class OracleSqlPlusExecutor extends AbstractNativeToolExecutor {

    public OracleSqlPlusExecutor() {
        super("sqlplus");
    }

    @Override
    public String getName() { return "sqlplus"; }

    @Override
    public int getPriority() {
        return 101;
    }

    /**
     * Executes the given statement through SqlPlus.
     *
     * @param action  {@link SqlStatement} to execute.
     * @throws DatabaseException if execution fails or compiler issues require failure
     */
    @Override
    public void execute(SqlStatement action, List<SqlVisitor> sqlVisitor) throws DatabaseException {
        Logger log = Scope.getCurrentScope().getLog(getClass());
        
        log.info("Executing with the '" + getName() + "' executor");

        Sql[] sqls = SqlGeneratorFactory.getInstance().generateSql(action, database);
        
        // Capture timestamp before execution for INVALID object detection
        Timestamp startTimestamp = null;
        try {
            Timestamp oracleTime = ProJdbcExecutor.getOracleCurrentTimestamp(database);
            // Subtract 2 seconds from the database time
            startTimestamp = new Timestamp(oracleTime.getTime() - 2000);
        } catch (DatabaseException e) {
            // A failed timestamp read leaves startTimestamp null, which later turns off the
            // INVALID-object cleanup rather than stopping the deployment.
            log.fine("Could not get Oracle timestamp for INVALID object detection: " + e.getMessage());
        }
        
        try {
            // The first runner is given no SQL and only runs sqlplus with "-v", so a missing or
            // broken sqlplus fails before any changeset SQL is sent.
            SqlPlusRunner runner = new SqlPlusRunner(changeSet, null, true);

            // add validate argument to command line
            runner.addArg("-v");
            runner.executeCommand(database);
            log.info("Successfully validated 'sqlplus'");

            // A new runner is built for the real run so the validate argument is not carried over.
            runner = new SqlPlusRunner(changeSet, sqls, false);

            runner.executeCommand(database);
            
            // Check for compilation errors after successful execution
            String sqlContent = concatenateSqlStrings(sqls);
            // Compiler errors are shown even when sqlplus itself exits normally, since sqlplus can
            // succeed while leaving objects uncompiled.
            ProJdbcExecutor.showOracleSqlErrors(sqlContent, database);
            
            // Check if failOptions indicate we should fail on errors
            SqlplusConfiguration.SqlplusFailOptions failOptions = runner.getFailOptions();
            // Only errors matching the configured failOptions come back here; an empty list means
            // the changeset counts as deployed.
            List<String> failureErrors = ProJdbcExecutor.checkOracleSqlErrorsForFailure(sqlContent, database, failOptions);
            
            if (!failureErrors.isEmpty()) {
                // Found errors that should cause failure based on failOptions
                StringBuilder errorMessage = new StringBuilder();
                errorMessage.append(String.format("Changeset '%s' by '%s' failed due to compiler %s:%n",
                        changeSet.getId(), changeSet.getAuthor(), getFailureTypeDescription(failOptions)));
                for (String error : failureErrors) {
                    errorMessage.append(error).append(System.lineSeparator());
                }
                
                // Auto-clean INVALID objects this changeset may have created
                dropInvalidObjectsAndReport(errorMessage, startTimestamp, log);
                
                // This DatabaseException is caught by the generic handler below and wrapped a
                // second time, so the detailed message becomes the cause.
                throw new DatabaseException(errorMessage.toString());
            }

            String successMessage = String.format("%nSuccess!  Changeset '%s' by '%s' deployed by 'sqlplus'",
                    changeSet.getId(), changeSet.getAuthor());
            log.info(successMessage);
        } catch (IllegalArgumentException iae) {
            // IllegalArgumentException propagates unchanged
            throw iae;
        } catch (Exception e) {
            String errorMessage = String.format("%nChangeset '%s' by '%s' failed to deploy with 'sqlplus'. Please " +
                    "check sqlplus logs or use the --log-level flag for more information.", changeSet.getId(), changeSet.getAuthor());
            log.info(errorMessage);
            log.info(e.getMessage());
            String sqlContent = concatenateSqlStrings(sqls);
            // Compiler errors are shown again on failure so they appear next to the failure
            // message in the log.
            ProJdbcExecutor.showOracleSqlErrors(sqlContent, database);
            throw new DatabaseException(e);
        }

    }
    
    /**
     * Finds any INVALID objects created since the given timestamp, drops them,
     * and appends a report of what was dropped to the error message.
     * 
     * @param errorMessage StringBuilder to append the cleanup report to
     * @param startTimestamp Timestamp before execution began
     * @param log Logger instance
     */
    private void dropInvalidObjectsAndReport(StringBuilder errorMessage, Timestamp startTimestamp, Logger log) {
        // Without a start time there is no safe window, so nothing is dropped.
        if (startTimestamp == null) {
            return;
        }
        
        try {
            List<ProJdbcExecutor.InvalidObjectInfo> invalidObjects = 
                    ProJdbcExecutor.findInvalidObjectsSince(database, startTimestamp);
            
            if (invalidObjects.isEmpty()) {
                return;
            }
            
            List<String> droppedObjects = new ArrayList<>();
            List<String> failedObjects = new ArrayList<>();
            
            for (ProJdbcExecutor.InvalidObjectInfo obj : invalidObjects) {
                // Each drop is tried on its own so one failure does not stop the rest from being
                // cleaned up.
                try {
                    ProJdbcExecutor.dropInvalidObject(database, obj);
                    droppedObjects.add(obj.toFormattedString());
                } catch (DatabaseException e) {
                    log.warning("Failed to drop INVALID object " + obj.toFormattedString() + ": " + e.getMessage());
                    failedObjects.add(obj.toFormattedString());
                }
            }
            
            if (!droppedObjects.isEmpty()) {
                errorMessage.append(System.lineSeparator());
                errorMessage.append("The following INVALID objects were automatically dropped:");
                errorMessage.append(System.lineSeparator());
                for (String obj : droppedObjects) {
                    errorMessage.append("  - ").append(obj).append(System.lineSeparator());
                }
            }
            
            if (!failedObjects.isEmpty()) {
                errorMessage.append(System.lineSeparator());
                errorMessage.append("WARNING: The following INVALID objects could not be dropped and may need manual cleanup:");
                errorMessage.append(System.lineSeparator());
                for (String obj : failedObjects) {
                    errorMessage.append("  - ").append(obj).append(System.lineSeparator());
                }
            }
        } catch (DatabaseException e) {
            log.fine("Could not check for INVALID objects: " + e.getMessage());
        }
    }
    
    /**
     * Concatenates an array of Sql objects into a single SQL string for error checking.
     * 
     * @param sqlStrings Array of Sql objects
     * @return Concatenated SQL string with statements separated by newlines
     */
    private String concatenateSqlStrings(Sql[] sqlStrings) {
        StringBuilder builder = new StringBuilder();
        for (Sql sql : sqlStrings) {
            String line = sql.toSql();
            // Carriage returns are stripped so CRLF and LF sources give the same text to the error
            // checks.
            line = line.replace("\r", "");
            builder.append(line);
            builder.append("\n");
        }
        return builder.toString();
    }
    
    /**
     * Returns a human-readable description of the failOptions.
     * 
     * @param failOptions The SqlplusFailOptions setting
     * @return Description string for use in error messages
     */
    private String getFailureTypeDescription(SqlplusConfiguration.SqlplusFailOptions failOptions) {
        // A null failOptions gets the same wording as NONE.
        if (failOptions == null) {
            return "issues";
        }
        return switch (failOptions) {
            case ALL -> "warnings and/or errors";
            case WARNINGS -> "warnings";
            case ERRORS -> "errors";
            case NONE -> "issues";
        };
    }

}
