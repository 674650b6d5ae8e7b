package com.dradedex.liquibase.ext.executor;

import com.dradedex.liquibase.ext.config.SqlplusConfiguration;
import com.dradedex.liquibase.ext.statement.compositetype.DropCompositeTypeStatement;
import com.dradedex.liquibase.ext.storedlogic.databasepackage.change.DropPackageBodyStatement;
import com.dradedex.liquibase.ext.storedlogic.databasepackage.change.DropPackageStatement;
import com.dradedex.liquibase.ext.storedlogic.function.change.DropFunctionStatement;
import com.dradedex.liquibase.ext.storedlogic.trigger.change.DropTriggerStatement;
import com.dradedex.liquibase.ext.util.ObjectSqlFileUtil;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.database.core.OracleDatabase;
import liquibase.exception.DatabaseException;
import liquibase.executor.Executor;
import liquibase.executor.ExecutorService;
import liquibase.executor.jvm.JdbcExecutor;
import liquibase.executor.jvm.StatementCallback;
import liquibase.license.LicenseServiceUtils;
import liquibase.logging.Logger;
import liquibase.sql.SqlConfiguration;
import liquibase.statement.SqlStatement;
import liquibase.statement.core.DropProcedureStatement;
import liquibase.statement.core.DropViewStatement;
import liquibase.statement.core.RawParameterizedSqlStatement;

import org.apache.commons.lang3.StringUtils;

/**
 * Extended JDBC Executor that adds enhanced functionality for Oracle databases.
 * 
 * <p>
 * This executor has the following priority:
 * <ul>
 * <li>Returns priority = {@link JdbcExecutor#getPriority()} + 1 when a valid Pro license is present
 * <li>Returns priority = -1 otherwise (this allows the extension to fall back to a vanilla executor when a Pro license isn't valid)
 * </ul>
 * 
 */
public class ProJdbcExecutor extends JdbcExecutor {

    @Override
    public int getPriority() {
        // Without a valid Pro license -1 ranks this below the standard executor, so the standard
        // one is chosen.
        if (LicenseServiceUtils.isProLicenseValid()) {
            // One above the base priority so this executor is picked over the standard JDBC
            // executor.
            return super.getPriority() + 1;
        }
        return -1;
    }

    @Override
    protected void showSqlWarnings(Statement stmtToUse, StatementCallback action) throws SQLException,
            DatabaseException {
        super.showSqlWarnings(stmtToUse, action);
        // The base warnings are shown first; the Oracle compile-error lookup is added only when
        // SQL warning messages are enabled.
        if (!SqlConfiguration.SHOW_SQL_WARNING_MESSAGES.getCurrentValue()) {
            return;
        }

        Database database = Scope.getCurrentScope().get(Scope.Attr.database.name(), Database.class);
        // ALL_ERRORS exists only on Oracle, so other databases get just the base behaviour.
        if (database instanceof OracleDatabase) {
            String rawSql = action.getStatement().getFormattedStatement(database);
            showOracleSqlErrors(rawSql, database);
        }
    }

    /**
     * Check Oracle SQL errors for failure based on configured fail-on-error options.
     * Queries ALL_ERRORS and checks for ERROR and/or WARNING level issues based on the configured option.
     * 
     * @param rawSql The raw SQL statement that was executed
     * @param database The Oracle database connection
     * @param failOptions The SQLPlus fail options configuration (NONE, ALL, ERRORS, or WARNINGS)
     * @return List of error/warning messages found (empty if none found or failOptions is NONE)
     * @throws DatabaseException if querying fails
     */
    public static List<String> checkOracleSqlErrorsForFailure(String rawSql, Database database, 
            SqlplusConfiguration.SqlplusFailOptions failOptions) throws DatabaseException {
        List<String> matchingErrors = new ArrayList<>();
        
        // A null option is treated the same as NONE, so no query is issued and the result is
        // empty.
        if (failOptions == null || failOptions == SqlplusConfiguration.SqlplusFailOptions.NONE) {
            return matchingErrors;
        }
        
        ObjectInfo objectInfo = extractObjectInfo(rawSql);
        if (objectInfo == null) {
            return matchingErrors;
        }

        Set<String> processedErrors = new HashSet<>();
        JdbcExecutor jdbcExecutor = new JdbcExecutor();
        jdbcExecutor.setDatabase(database);

        List<Map<String, ?>> errors = queryErrorsForObject(jdbcExecutor, objectInfo, true);
        boolean checkWarnings = failOptions == SqlplusConfiguration.SqlplusFailOptions.ALL
                || failOptions == SqlplusConfiguration.SqlplusFailOptions.WARNINGS;
        boolean checkErrors = failOptions == SqlplusConfiguration.SqlplusFailOptions.ALL
                || failOptions == SqlplusConfiguration.SqlplusFailOptions.ERRORS;
        
        for (Map<String, ?> error : errors) {
            // Rows with an identical type, name, sequence, line and position are reported once;
            // the key is recorded even when the row does not match the fail option.
            String key = createKey(error);
            if (processedErrors.contains(key)) {
                continue;
            }
            
            String attribute = (String) error.get("ATTRIBUTE");
            boolean isWarning = "WARNING".equalsIgnoreCase(attribute);
            boolean isError = "ERROR".equalsIgnoreCase(attribute);
            
            // ALL matches both levels; ERRORS and WARNINGS match only their own ATTRIBUTE value,
            // and any other attribute never matches.
            if ((checkWarnings && isWarning) || (checkErrors && isError)) {
                String message = String.format("SEQUENCE: %s LINE: %s POSITION: %s TYPE: %s ATTRIBUTE: %s NAME: %s%nTEXT: %s",
                        error.get("SEQUENCE"), error.get("LINE"), error.get("POSITION"), 
                        error.get("TYPE"), attribute, determineName(rawSql, error), error.get("TEXT"));
                matchingErrors.add(message);
            }
            processedErrors.add(key);
        }

        // Ends the read-only transaction opened by the ALL_ERRORS query so it does not stay open
        // on the shared connection.
        database.rollback();
        return matchingErrors;
    }

    /**
     * Query Oracle error information for a stored logic object.
     * 
     * @param jdbcExecutor The JDBC executor to use for queries
     * @param objectInfo The object information
     * @param includeAttribute Whether to also select the ATTRIBUTE column
     * @return List of error maps from ALL_ERRORS
     * @throws DatabaseException if querying fails
     */
    private static List<Map<String, ?>> queryErrorsForObject(JdbcExecutor jdbcExecutor, 
            ObjectInfo objectInfo, boolean includeAttribute) throws DatabaseException {
        // The ATTRIBUTE column is selected only when the caller needs the ERROR/WARNING level; the
        // display path omits it.
        String attributeColumn = includeAttribute ? ", ATTRIBUTE" : "";
        String baseQuery = "SELECT SEQUENCE, LINE, POSITION, TYPE, OWNER, NAME, TEXT" + attributeColumn +
                " FROM ALL_ERRORS WHERE UPPER(NAME) = UPPER(?) AND UPPER(TYPE) = UPPER(?)";
        
        // Without an owner, rows for same-named objects in every visible schema are returned;
        // ORDER BY SEQUENCE keeps output in compile order either way.
        if (objectInfo.owner != null) {
            return jdbcExecutor.queryForList(new RawParameterizedSqlStatement(
                    baseQuery + " AND UPPER(OWNER) = UPPER(?) ORDER BY SEQUENCE",
                    objectInfo.name, objectInfo.type, objectInfo.owner));
        } else {
            return jdbcExecutor.queryForList(new RawParameterizedSqlStatement(
                    baseQuery + " ORDER BY SEQUENCE",
                    objectInfo.name, objectInfo.type));
        }
    }

    public static void showOracleSqlErrors(String rawSql, Database database) throws DatabaseException {
        ObjectInfo objectInfo = extractObjectInfo(rawSql);
        if (objectInfo == null) {
            return;
        }

        // An AtomicBoolean is used because the lambda below cannot reassign a local variable.
        AtomicBoolean firstLine = new AtomicBoolean(true);
        Set<String> processedErrors = new HashSet<>();
        JdbcExecutor jdbcExecutor = new JdbcExecutor();
        jdbcExecutor.setDatabase(database);

        List<Map<String, ?>> errors = queryErrorsForObject(jdbcExecutor, objectInfo, false);
        
        errors.forEach(error -> {
            String key = createKey(error);
            if (processedErrors.contains(key)) {
                return;
            }
            
            // Blank lines are sent only around a non-empty block of errors, so nothing extra is
            // printed when there are none.
            if (firstLine.get()) {
                Scope.getCurrentScope().getUI().sendMessage("");
                firstLine.set(false);
            }
            
            String message = String.format("SEQUENCE: %s LINE: %s POSITION: %s TYPE: %s NAME: %s%nTEXT: %s",
                    error.get("SEQUENCE"), error.get("LINE"), error.get("POSITION"), 
                    error.get("TYPE"), determineName(rawSql, error), error.get("TEXT"));
            Scope.getCurrentScope().getUI().sendMessage(message);
            processedErrors.add(key);
        });

        if (!firstLine.get()) {
            Scope.getCurrentScope().getUI().sendMessage("");
        }

        // Ends the read-only transaction opened by the ALL_ERRORS query so it does not stay open
        // on the shared connection.
        database.rollback();
    }

    private static Object determineName(String rawSql, Map<String, ?> error) {
        // The displayed schema comes only from the SQL text, so an unqualified statement shows the
        // bare NAME even when ALL_ERRORS reports an owner.
        String schema = ObjectSqlFileUtil.findSchemaName(rawSql, (String) error.get("TYPE"));
        String name = (String) error.get("NAME");
        if (StringUtils.isEmpty(schema)) {
            return name;
        }
        return schema + "." + name;
    }
    
    /**
     * Create a unique key for an error entry based on type, name, sequence, line, and position.
     * 
     * @param error The error map from ALL_ERRORS
     * @return Unique key string
     */
    private static String createKey(Map<String, ?> error) {
        String type = (String) error.get("TYPE");
        String name = (String) error.get("NAME");
        // ALL_ERRORS numeric columns arrive as BigDecimal; another numeric type here would throw
        // ClassCastException.
        BigDecimal sequence = (BigDecimal) error.get("SEQUENCE");
        BigDecimal line = (BigDecimal) error.get("LINE");
        BigDecimal position = (BigDecimal) error.get("POSITION");
        // Example: PROCEDURE, P1, 1, 3, 5 gives "PROCEDURE_P1_1_3_5". A null column becomes "null"
        // in the key rather than failing.
        return String.format("%s_%s_%s_%s_%s", type, name, sequence, line, position);
    }

    private static final List<String> ORACLE_STORED_LOGIC_TYPES = Arrays.asList(
        "PACKAGE BODY",
        "PACKAGE",
        "TYPE BODY",
        "TYPE",
        "PROCEDURE",
        "FUNCTION",
        "TRIGGER",
        "VIEW",
        "JAVA SOURCE",
        "JAVA CLASS"
    );

    /**
     * Internal holder for object information extracted from SQL
     */
    static class ObjectInfo {
        final String type;
        final String name;
        final String owner;
        
        ObjectInfo(String type, String name, String owner) {
            this.type = type;
            this.name = name;
            this.owner = owner;
        }
    }
    
    /**
     * Record to hold information about an invalid Oracle object
     */
    public record InvalidObjectInfo(String objectType, String owner, String objectName) {
        /**
         * Example: ("VIEW", "HR", "V1") formats as "VIEW HR.V1".
         */
        public String toFormattedString() {
            return String.format("%s %s.%s", objectType, owner, objectName);
        }
    }
    
    /**
     * Extract Oracle object type, name, and owner from SQL using ObjectSqlFileUtil.
     * Checks most specific types first (e.g., PACKAGE BODY before PACKAGE).
     */
    static ObjectInfo extractObjectInfo(String rawSql) {
        if (rawSql == null) {
            return null;
        }
        
        String upperSql = rawSql.toUpperCase();
        
        // Check most specific types first (PACKAGE BODY, TYPE BODY) before their parent types
        if (upperSql.contains("PACKAGE BODY")) {
            String name = ObjectSqlFileUtil.findStoredLogicName(rawSql, "BODY");
            if (name != null) {
                String owner = ObjectSqlFileUtil.findSchemaName(rawSql, "BODY");
                return new ObjectInfo("PACKAGE BODY", name, owner);
            }
        }
        
        // Must run after the PACKAGE BODY check and before the generic loop, or "TYPE BODY" would
        // be reported as plain TYPE.
        if (upperSql.contains("TYPE BODY")) {
            String name = ObjectSqlFileUtil.findStoredLogicName(rawSql, "BODY");
            // A statement containing both PACKAGE BODY and TYPE BODY is left to the package body
            // branch above; if that branch found no name, this branch also declines and the loop
            // below decides.
            if (name != null && !upperSql.contains("PACKAGE BODY")) {
                String owner = ObjectSqlFileUtil.findSchemaName(rawSql, "BODY");
                return new ObjectInfo("TYPE BODY", name, owner);
            }
        }
        
        // Check other types
        for (String type : ORACLE_STORED_LOGIC_TYPES) {
            // Skip PACKAGE BODY and TYPE BODY since we already checked them
            if ("PACKAGE BODY".equals(type) || "TYPE BODY".equals(type)) {
                continue;
            }
            
            // A lookup that throws for one type is treated as "not this type" so the remaining
            // types are still tried.
            try {
                String name = ObjectSqlFileUtil.findStoredLogicName(rawSql, type);
                if (name != null) {
                    String owner = ObjectSqlFileUtil.findSchemaName(rawSql, type);
                    return new ObjectInfo(type, name, owner);
                }
            } catch (Exception ignored) {
                // Continue to next type
            }
        }
        // Null means the SQL is not recognised as stored logic; callers then skip the ALL_ERRORS
        // query entirely.
        return null;
    }
    

    /**
     * Get the current timestamp from the Oracle database using SYSDATE.
     * This ensures we use the database's time, not the client's time.
     * 
     * @param database The Oracle database connection
     * @return The current timestamp from the database
     * @throws DatabaseException if querying fails
     */
    public static java.sql.Timestamp getOracleCurrentTimestamp(Database database) throws DatabaseException {
        JdbcExecutor jdbcExecutor = new JdbcExecutor();
        jdbcExecutor.setDatabase(database);
        
        List<Map<String, ?>> results = jdbcExecutor.queryForList(new RawParameterizedSqlStatement(
                "SELECT SYSDATE AS CURRENT_TIME FROM DUAL"));
        
        // An empty result from DUAL is reported as a failure rather than returning null.
        if (results.isEmpty()) {
            throw new DatabaseException("Failed to retrieve Oracle current timestamp");
        }
        
        Object timeValue = results.get(0).get("CURRENT_TIME");
        // Drivers may map SYSDATE to Timestamp or to another java.util.Date subtype; both are
        // normalised to Timestamp.
        if (timeValue instanceof java.sql.Timestamp) {
            return (java.sql.Timestamp) timeValue;
        } else if (timeValue instanceof java.util.Date) {
            return new java.sql.Timestamp(((java.util.Date) timeValue).getTime());
        }
        
        // A null CURRENT_TIME reaches this line and throws NullPointerException on getClass
        // instead of this DatabaseException.
        throw new DatabaseException("Unexpected timestamp type from Oracle: " + timeValue.getClass().getName());
    }

    /**
     * Find all invalid Oracle objects that were compiled after the given timestamp.
     * Queries ALL_OBJECTS for objects with STATUS = 'INVALID' and LAST_DDL_TIME >= startTimestamp.
     * Only includes stored logic object types (procedures, functions, packages, etc.).
     * 
     * @param database The Oracle database connection
     * @param startTimestamp The timestamp to filter objects compiled after this time
     * @return List of InvalidObjectInfo records for invalid objects
     * @throws DatabaseException if querying fails
     */
    public static List<InvalidObjectInfo> findInvalidObjectsSince(Database database, java.sql.Timestamp startTimestamp) 
            throws DatabaseException {
        List<InvalidObjectInfo> invalidObjects = new ArrayList<>();
        JdbcExecutor jdbcExecutor = new JdbcExecutor();
        jdbcExecutor.setDatabase(database);
        
        // Query ALL_OBJECTS for invalid stored logic objects compiled after startTimestamp
        String query = "SELECT OBJECT_TYPE, OWNER, OBJECT_NAME, STATUS, LAST_DDL_TIME " +
                "FROM ALL_OBJECTS " +
                "WHERE LAST_DDL_TIME >= ? AND STATUS = 'INVALID' " +
                "AND OBJECT_TYPE IN ('PROCEDURE', 'FUNCTION', 'PACKAGE', 'PACKAGE BODY', " +
                "'TRIGGER', 'VIEW', 'TYPE', 'TYPE BODY', 'JAVA SOURCE', 'JAVA CLASS') " +
                "ORDER BY LAST_DDL_TIME DESC";
        
        // LAST_DDL_TIME is compared inclusively, so objects changed in the same second as the
        // start time are included.
        List<Map<String, ?>> results = jdbcExecutor.queryForList(new RawParameterizedSqlStatement(
                query, startTimestamp));
        
        for (Map<String, ?> row : results) {
            String objectType = (String) row.get("OBJECT_TYPE");
            String owner = (String) row.get("OWNER");
            String objectName = (String) row.get("OBJECT_NAME");
            
            invalidObjects.add(new InvalidObjectInfo(objectType, owner, objectName));
        }
        
        // Ends the read-only transaction opened by the ALL_OBJECTS query so it does not stay open
        // on the shared connection.
        database.rollback();
        return invalidObjects;
    }

    /**
     * Drop an invalid object using the appropriate drop statement.
     * 
     * @param database The Oracle database connection
     * @param obj The invalid object information
     * @throws DatabaseException if the drop operation fails
     */
    public static void dropInvalidObject(Database database, InvalidObjectInfo obj) throws DatabaseException {
        Logger log = Scope.getCurrentScope().getLog(ProJdbcExecutor.class);
        
        Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class)
                .getExecutor("jdbc", database);
        
        SqlStatement dropStatement = createDropStatement(obj);
        // Types without a mapped drop statement are only logged and left in place; no exception is
        // thrown.
        if (dropStatement == null) {
            log.warning("No drop statement available for object type: " + obj.objectType() + 
                    " - object " + obj.toFormattedString() + " may need manual cleanup");
            return;
        }
        
        log.info("Dropping INVALID object: " + obj.toFormattedString());
        // Runs through the shared "jdbc" executor for this database, then commits so the drop is
        // not left in an open transaction.
        executor.execute(dropStatement);
        database.commit();
    }
    
    /**
     * Create the appropriate drop statement for an invalid object.
     * 
     * @param obj The invalid object information
     * @return The drop statement, or null if no drop statement is available for this type
     */
    private static SqlStatement createDropStatement(InvalidObjectInfo obj) {
        return switch (obj.objectType()) {
            case "PROCEDURE" -> 
                new DropProcedureStatement(null, obj.owner(), obj.objectName());
            case "FUNCTION" -> 
                new DropFunctionStatement(null, obj.owner(), obj.objectName());
            case "PACKAGE" -> 
                new DropPackageStatement(null, obj.owner(), obj.objectName());
            case "PACKAGE BODY" -> 
                new DropPackageBodyStatement(null, obj.owner(), obj.objectName());
            case "TRIGGER" -> 
                new DropTriggerStatement(null, obj.owner(), obj.objectName());
            case "VIEW" -> 
                new DropViewStatement(null, obj.owner(), obj.objectName());
            case "TYPE" -> 
                new DropCompositeTypeStatement(null, obj.owner(), obj.objectName(), null, null);
            // These types are recognised but deliberately mapped to no drop statement, same as
            // unknown types.
            case "TYPE BODY", "JAVA SOURCE", "JAVA CLASS" -> 
                null; // No drop statements for these types
            default -> null;
        };
    }
}
