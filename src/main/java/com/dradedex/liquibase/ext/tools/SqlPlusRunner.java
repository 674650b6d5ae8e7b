/*
 * Runs a changeset's SQL through the sqlplus command-line client against an Oracle database, and
 * turns SQL errors that the session logs into a changeset failure. executeCommand first prepares
 * an error-log table in the Liquibase catalog. createFinalCommandArray then loads settings from
 * the .conf file and Liquibase configuration, writes a run script (and optionally a spool file),
 * and builds the command line with the connection string. After the process ends, processResult
 * reads the error-log rows tagged with this runner's identifier, throws if there are any, and
 * drops the table. The instance fields carry state from one step to the next, so these calls must
 * happen in this order.
 */
package com.dradedex.liquibase.ext.tools;

import com.dradedex.liquibase.ext.appdba.sqlplus.change.exception.DradedexSpErrorLogException;
import com.dradedex.liquibase.ext.config.SqlplusConfiguration;
import com.dradedex.liquibase.ext.config.SqlplusConfiguration.SqlplusFailOptions;
import com.dradedex.liquibase.ext.database.jvm.ProJdbcConnection;
import com.dradedex.liquibase.ext.util.NativeRunnerUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import liquibase.Scope;
import liquibase.changelog.ChangeSet;
import liquibase.configuration.ConfigurationDefinition;
import liquibase.database.Database;
import liquibase.database.DatabaseConnection;
import liquibase.database.core.OracleDatabase;
import liquibase.exception.DatabaseException;
import liquibase.exception.LiquibaseException;
import liquibase.exception.LockException;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.executor.Executor;
import liquibase.executor.jvm.JdbcExecutor;
import liquibase.lockservice.LockServiceFactory;
import liquibase.logging.Logger;
import liquibase.servicelocator.LiquibaseService;
import liquibase.sql.Sql;
import liquibase.statement.core.RawParameterizedSqlStatement;
import liquibase.util.StringUtil;

@LiquibaseService(skip = true)
public class SqlPlusRunner extends NativeExecutorRunner {

    /**
     * Matched case-insensitively inside the user name by buildConnectionString, then split on its
     * space so "as" and "sysdba" become two separate arguments after the connection string.
     */
    public static final String SYSDBA_STRING = "as sysdba";
    /**
     * Must match the whole configured sqlerror text, in uppercase and ending with a semicolon; "."
     * does not cross line breaks, so a multi-line value never matches. Example: "WHENEVER SQLERROR
     * EXIT SUCCESS;" matches, "whenever sqlerror exit success;" does not.
     */
    public static final String WHENEVER_SQLERROR_EXIT_SUCCESS_PATTERN = "(.*)WHENEVER\\s+SQLERROR\\s+EXIT\\s+SUCCESS;(.*)";

    private File outFile = null;
    /**
     * Spool file that sqlplus writes into; null when createSpool is false, and read back into the
     * log in executeCommand's finally block.
     */
    private File spoolFile = null;
    /**
     * Can be null after settings load; writeSql falls back to the configured default, and
     * createFinalCommandArray falls back to the current configuration value.
     */
    private Boolean keepTempFile = false;
    private Boolean tempOverwrite = true;
    /**
     * Extra sqlplus arguments from handleArgs; appended after the parent's command array and
     * before "-L" and the connection string.
     */
    private List<String> args = new ArrayList<>();
    private String tempName;
    private String tempPath;
    /**
     * Null unless set by .conf or configuration, in which case the constructor's "1800" stays in
     * effect.
     */
    private Integer timeout;
    /**
     * WHENEVER SQLERROR clause written into the script and later tested in processResult; writeSql
     * may append a semicolon to this field.
     */
    private String sqlerror;
    private Boolean createSpool = true;
    private File sqlPlusExec;
    /**
     * When true, creating, querying and dropping the error-log table are all skipped;
     * executeCommand also sets it after a timeout.
     */
    private boolean ignoreSpErrorLog = false;
    /**
     * Always qualified with the quoted catalog name, except in the existence query, which compares
     * it as a literal.
     */
    private static final String DRADEDEX_SPERRORLOG = "DRADEDEX_SPERRORLOG";
    /**
     * Set by buildConnectionString and read straight after it in createFinalCommandArray.
     */
    private boolean isSysdba;
    private SqlplusFailOptions failOptions = SqlplusFailOptions.NONE;
    /**
     * Random per runner; written into SET ERRORLOGGING so that processResult selects only rows
     * from this run.
     */
    private String errorLoggingIdentifier;

    public SqlplusFailOptions getFailOptions() {
        return failOptions;
    }

    /**
     * Just uses the existing method of the parent class
     */
    @Override
    public int hashCode() {
        return super.hashCode();
    }

    /**
     * Just uses the existing method of the parent class
     */
    @Override
    public boolean equals(Object obj) {
        return super.equals(obj);
    }

    public SqlPlusRunner() {
    }

    @Override
    public String getIntegrationDisplayName() {
        return "SQL Plus";
    }

    private static final String EXECUTABLE_NAME = "sqlplus";


    /**
     * The timeout given here is only a default; handleTimeout overwrites it when .conf or
     * configuration supplies one.
     */
    public SqlPlusRunner(ChangeSet changeSet, Sql[] sqlStrings, boolean ignoreSpErrorLog) {
        this.changeSet = changeSet;
        this.sqlStrings = sqlStrings;
        setTimeout("1800");
        errorLoggingIdentifier = UUID.randomUUID().toString();
        this.ignoreSpErrorLog = ignoreSpErrorLog;
    }

    @Override
    protected List<String> createFinalCommandArray(Database database) {
        // Loads settings first, because they choose the executable, extra args, timeout and
        // temp-file options used by every later step.
        loadSqlplusProperties();

        List<String> commandArray = super.createFinalCommandArray(database);

        try {
            // Creates outFile and spoolFile; any failure, checked or not, is wrapped as
            // UnexpectedLiquibaseException.
            writeSql(database);
        } catch (Exception ioe) {
            throw new UnexpectedLiquibaseException(ioe);
        }

        // writeSql has already run, so this fallback only affects the "script can be located"
        // message in executeCommand.
        if (keepTempFile == null) {
            keepTempFile = SqlplusConfiguration.TEMP_KEEP.getCurrentValue();
        }

        if (!args.isEmpty()) {
            commandArray.addAll(Collections.unmodifiableList(args));
        }

        // A "-L" in the user's args is not duplicated; sqlplus -L tries to log on only once
        // instead of prompting again after a failed logon.
        if (!commandArray.contains("-L")) {
            commandArray.add("-L"); // 1 login attempt only
        }

        // Goes after all options; this call also sets isSysdba, which the next check reads, so the
        // two cannot be swapped.
        String connectionString = buildConnectionString(database);
        commandArray.add(connectionString);
        if (isSysdba) {
            String[] parts = SYSDBA_STRING.split(" ");
            commandArray.addAll(Arrays.asList(parts));
        }

        if (outFile != null) {
            commandArray.add("@" + outFile.getAbsolutePath());
        }

        String commandLine = StringUtil.join(commandArray, " ");
        // mask user and password in log message
        commandLine = commandLine.replaceAll("^(.*?) (.*?)/\"(.*)\"@(.)", "$1 ******/******@$4");
        Scope.getCurrentScope().getLog(getClass()).info("SQLPLUS command:\n" + commandLine);

        return commandArray;
    }

    @Override
    protected void processResult(int returnCode, String errorStreamOut, String infoStreamOut, Database database) {
        try {
            // The list is empty when ignoreSpErrorLog is set and null when the query failed; both
            // count as "no errors" below.
            List<?> dradedexSpErrorLogResultList = processResultFromDradedexSpErrorLog(database);
            StringBuilder resultMessageBuilder = new StringBuilder();
            if (dradedexSpErrorLogResultList != null && !dradedexSpErrorLogResultList.isEmpty()) {
                resultMessageBuilder.append("Error executing changeset '");
                resultMessageBuilder.append(changeSet.toString());
                resultMessageBuilder.append("'\n");
                for(Object dradedexSpErrorLogResult: dradedexSpErrorLogResultList){
                    resultMessageBuilder.append(dradedexSpErrorLogResult.toString().concat("\n"));
                }
                // Adds exception for whenever sqlerror exit success
                if (sqlerror != null) {
                    // Logged errors become a warning (prefixed "Ignoring", with "Error"
                    // lowercased) only when sqlerror matches the exit-success pattern and sqlplus
                    // returned 0; the parent's normal handling then runs.
                    Pattern p = Pattern.compile(WHENEVER_SQLERROR_EXIT_SUCCESS_PATTERN);
                    Matcher m = p.matcher(sqlerror);
                    if (m.matches() && returnCode == 0) {
                        // Warning failure in log
                        resultMessageBuilder = new StringBuilder("Ignoring ")
                                .append(resultMessageBuilder.toString()
                                        .replace("Error executing", "error executing"));
                        Scope.getCurrentScope().getLog(SqlPlusRunner.class).warning(resultMessageBuilder.toString());

                        super.processResult(returnCode, errorStreamOut, infoStreamOut, database);
                        return;
                        
                    }
                }
                // Any other case with logged rows fails the changeset, whatever the return code,
                // and the parent never sees the result.
                throw new DradedexSpErrorLogException(resultMessageBuilder.toString());
            } else {
                super.processResult(returnCode, errorStreamOut, infoStreamOut, database);
            }
        }finally{
            // Runs even when an exception is thrown, so the table is dropped after every result;
            // skipped when ignoreSpErrorLog is set.
            dropDradedexSpErrorLog(database);
        }
    }

    
    @Override
    public void executeCommand(Database database) throws Exception {

        try {
            // A failed table check is only logged, so sqlplus still runs even if the error-log
            // table could not be prepared.
            createDradedexSpErrorLogIfNeeded(database);
        } catch (DradedexSpErrorLogException dspele) {
            Scope.getCurrentScope().getLog(SqlPlusRunner.class).warning(dspele.getMessage());
        }

        try {
            // The command array is built at execution time, so settings, the script and the
            // connection string reflect the scope that is current now.
            this.finalCommandArray = createFinalCommandArray(database);
            super.executeCommand(database);
        } catch (TimeoutException e) {
            try {
                // After a timeout the Liquibase lock is released here; a failure is reported to
                // the UI and the log but does not replace the timeout error.
                releaseLocks(database);
            } catch (Exception e1) {
                String message = "exception occurred while releasing lock " + e1.getMessage();
                Scope.getCurrentScope().getUI().sendMessage("WARNING: " + message);
                Scope.getCurrentScope().getLog(SqlPlusRunner.class).warning(message, e1);
            }
            // Set before processResult so that it skips the error-log query and the drop;
            // processResult(0, null, null) then only runs the parent's handling.
            ignoreSpErrorLog = true;
            try {
                // Waits 10 seconds before processing; an interrupt ends the wait early and leaves
                // the thread's interrupt flag set.
                Thread.sleep(10000);
            } catch (InterruptedException ie) {
                // Restores the interrupt status of the thread
                Thread.currentThread().interrupt();
            }
            processResult(0, null, null, database);
            String message = e.getMessage() + System.lineSeparator() + System.lineSeparator()
                    + "The sqlplus executable failed to return a response within the configured timeout.\n"
                    + "Please check liquibase.sqlplus.timeout specified in liquibase.sqlplus.conf file, "
                        + "the LIQUIBASE_SQLPLUS_TIMEOUT Enviroment variable, or other config locations.\n"
                    + "Learn more at https://docs.ralvizo.com/pro/integration-guide/use-native-executors-with-oracle-database." + System.lineSeparator();
            Scope.getCurrentScope().getUI().sendMessage("WARNING: " + message);
            Scope.getCurrentScope().getLog(SqlPlusRunner.class).warning(message);

            throw new LiquibaseException(e);
        } catch (IllegalArgumentException iae) {
            // IllegalArgumentException, such as a bad createSpool value, passes through unwrapped;
            // every other exception is wrapped in LiquibaseException.
            throw iae;
        } catch (Exception e) {
            throw new LiquibaseException(e);

        } finally {
            // The spool contents are copied into the log on success and on failure alike; a read
            // error is only logged.
            if (spoolFile != null) {
                try {
                    captureSpoolOutputInLog();
                } catch (IOException ioe) {
                    Scope.getCurrentScope().getLog(getClass()).info("SQLPLUS was unable to read the spool file located at " + spoolFile.getAbsolutePath());
                }
            }

            // The script path is reported only when the script exists and keeping temp files is
            // on.
            if (outFile != null && outFile.exists() && keepTempFile != null && keepTempFile) {
                Scope.getCurrentScope().getLog(getClass()).info("SQLPLUS run script can be located at: " + outFile.getAbsolutePath());
            }
        }
    }

    private static void releaseLocks(Database database) throws LockException {
        // Clears any pending interrupt while the lock is released, then restores it so callers
        // still see the interrupt.
        boolean wasInterrupted = Thread.interrupted();
        LockServiceFactory.getInstance().getLockService(database).releaseLock();
        if (wasInterrupted) {
            Thread.currentThread().interrupt();
        }
    }

    private void createDradedexSpErrorLogIfNeeded(Database database){
        if (ignoreSpErrorLog) return;

        // Quoted form, used where the name qualifies the table in DELETE and CREATE statements.
        String liquibaseCatalogName = getLiquibaseCatalogName(database);

        Executor executor = new JdbcExecutor();
        executor.setDatabase(database);
        List<?> dradedexSpErrorLogResultList;
        try {
            // OWNER is compared as a string literal, so the unquoted catalog name is used here
            String sqlToCheckIfDradedexSpErrorLogExist = String.format(
                    "SELECT TABLE_NAME FROM ALL_TABLES WHERE OWNER='%s' AND TABLE_NAME='%s'",
                    database.getLiquibaseCatalogName(),
                    DRADEDEX_SPERRORLOG
            );
            dradedexSpErrorLogResultList = executor.queryForList(
                    new RawParameterizedSqlStatement(sqlToCheckIfDradedexSpErrorLogExist),
                    String.class
            );
        } catch (DatabaseException databaseException) {
                Scope.getCurrentScope().getLog(SqlPlusRunner.class).warning(databaseException.getMessage());
                // Wrapped in the exception that executeCommand catches and logs as a warning;
                // neither the DELETE nor the CREATE is then attempted.
                throw new DradedexSpErrorLogException(
                    String.format(
                        "Can't check if table: %s exists due to an error",
                        DRADEDEX_SPERRORLOG
                    ),
                    databaseException
                );
        }

        // Rows left by earlier runs are removed when the table is found; a failure here is only
        // logged.
        if (dradedexSpErrorLogResultList != null && !dradedexSpErrorLogResultList.isEmpty()) {
            try {
                executor.execute(new RawParameterizedSqlStatement(
                        String.format(
                                "DELETE FROM %s.%s",
                                liquibaseCatalogName,
                                DRADEDEX_SPERRORLOG
                        )
                ));
            } catch (DatabaseException databaseException) {
                Scope.getCurrentScope().getLog(getClass()).warning(
                    String.format(
                        "Unable to clear rows from table: %s.%s due to an error. Table is locked or the user has insufficient privileges",
                        liquibaseCatalogName,
                        DRADEDEX_SPERRORLOG
                    )
                );
            }
        }

        // CREATE is attempted even when the existence check found the table; the resulting error
        // lands in the else branch below as a warning.
        try {
            String sqlToCreateDradedexSpErrorLog =
                String.format(
                    "CREATE TABLE %s.%s (username VARCHAR(256), timestamp TIMESTAMP, script VARCHAR(256), identifier VARCHAR(256), message CLOB, statement CLOB)",
                    liquibaseCatalogName,
                    DRADEDEX_SPERRORLOG
                );
            executor.execute(new RawParameterizedSqlStatement(sqlToCreateDradedexSpErrorLog));

        } catch (DatabaseException databaseException) {
            // A message containing "insufficient privileges" gets its own warning; either way
            // execution continues.
            if (databaseException.getMessage().contains("insufficient privileges")) {
                Scope.getCurrentScope().getLog(getClass()).warning(
                    String.format(
                        "Unable to create table: %s.%s due to an error. Insufficient privileges",
                        liquibaseCatalogName,
                        DRADEDEX_SPERRORLOG
                    )
                );
            } else {
                Scope.getCurrentScope().getLog(getClass()).warning(
                    String.format(
                        "Unable to create table: %s.%s due to an error. The table may already exist or you may not have privileges to create it.",
                        liquibaseCatalogName,
                        DRADEDEX_SPERRORLOG
                    )
                );
            }
        }
    }

    private void dropDradedexSpErrorLog(Database database) {
        if (ignoreSpErrorLog) return;

        String liquibaseCatalogName = getLiquibaseCatalogName(database);

        Executor executor = new JdbcExecutor();
        executor.setDatabase(database);

        // A failed drop is only logged, so it never hides the result that processResult produced.
        try {
            executor.execute(
                new RawParameterizedSqlStatement (
                    String.format(
                        "DROP TABLE %s.%s",
                        liquibaseCatalogName,
                        DRADEDEX_SPERRORLOG
                    )
                )
            );
        } catch (DatabaseException databaseException) {
            Scope.getCurrentScope().getLog(getClass()).warning(
                String.format(
                    "Unable to drop table: %s.%s  No action is required." +
                    "To prevent this message in the future ensure that the user has the DROP TABLE privilege. ",
                    liquibaseCatalogName,
                    DRADEDEX_SPERRORLOG
                )
            );
        }
    }

    private String getLiquibaseCatalogName(Database database){
        // Double quotes make Oracle treat the name case-sensitively; for example, LIQ becomes
        // "LIQ".
        return "\"" +  database.getLiquibaseCatalogName() + "\"";
    }

    private List<?> processResultFromDradedexSpErrorLog(Database database) {
        // Returns an empty list when skipped and null when the query fails; callers treat both as
        // no errors.
        if (ignoreSpErrorLog) return Collections.emptyList();

        String liquibaseCatalogName = getLiquibaseCatalogName(database);

        Executor executor = new JdbcExecutor();
        executor.setDatabase(database);
        List<?> dradedexSpErrorLogResultList = null;

        try {
            // Each row comes back as one string, e.g. statement "INSERT ..." and message
            // "ORA-00001 ..." give "Query: INSERT ...>>> Has an error: ORA-00001 ...". Only rows
            // with this run's identifier are selected.
            String formatString = "select CONCAT(CONCAT('Query: ', STATEMENT), CONCAT('>>> Has an error: ', MESSAGE)) as ERROR_MESSAGE from %s.%s WHERE IDENTIFIER='%s'";
            String sqlToFetchSpErrorLog = String.format(
                formatString,
                liquibaseCatalogName,
                DRADEDEX_SPERRORLOG,
                errorLoggingIdentifier
            );

            dradedexSpErrorLogResultList = executor.queryForList(
                new RawParameterizedSqlStatement(sqlToFetchSpErrorLog),
                    String.class
            );
        } catch (DatabaseException databaseException) {
            Scope.getCurrentScope().getLog(getClass()).warning(
                String.format(
                    "Unable to query table: %s.%s  No action is required." +
                    "To prevent this message in the future ensure that the user has the correct privileges. ",
                    liquibaseCatalogName,
                    DRADEDEX_SPERRORLOG
                )
            );
        }
        return dradedexSpErrorLogResultList;
    }

    private void loadSqlplusProperties() {
        // Order matters: the PATH lookup sets a default executable, .conf values load next,
        // non-null configuration values then override them, and only after that are an explicit
        // path and the timeout applied and checked.
        setExecutable(NativeRunnerUtil.getExecutable(EXECUTABLE_NAME));

        Properties properties = getPropertiesFromConf(ConfigFile.SQLPLUS);
        setupConfProperties(properties);
        assignPropertiesFromConfiguration();
        addPropertiesToMdc();
        handleSqlplusExecutable(sqlPlusExec);
        handleTimeout(timeout);
        logProperties();
    }

    private void addPropertiesToMdc() {
        Scope.getCurrentScope().addMdcValue("liquibaseSqlplusKeepTemp", String.valueOf(keepTempFile));
        Scope.getCurrentScope().addMdcValue("liquibaseSqlplusKeepTempPath", tempPath);
        Scope.getCurrentScope().addMdcValue("liquibaseSqlplusKeepTempName", tempName);
        Scope.getCurrentScope().addMdcValue("liquibaseSqlplusTempOverwrite", String.valueOf(tempOverwrite));
        // A null failOptions is recorded as "none".
        Scope.getCurrentScope().addMdcValue("liquibaseSqlplusFailOptions",
            failOptions != null ? failOptions.name().toLowerCase() : "none");
    }

    private int determineTimeout(Properties properties) {
        // Returns -1 when the key maps to no string value; a non-integer such as "30s" throws with
        // the offending value in the message.
        String timeoutString = properties.getProperty("liquibase.sqlplus.timeout");
        if (timeoutString == null) {
            return -1;
        }
        try {
            return Integer.parseInt(timeoutString);
        } catch (Exception e) {
            throw new UnexpectedLiquibaseException("Invalid value '" + timeoutString + "' for property 'liquibase.sqlplus.timeout'. Must be a valid integer.  Learn more at https://docs.ralvizo.com/pro/integration-guide/use-native-executors-with-oracle-database");
        }
    }

    private void logProperties() {
        if (keepTempFile != null) {
            Scope.getCurrentScope().getLog(getClass()).info("Executing 'sqlplus' with a keep temp file value of '" + keepTempFile + "'");
        }
        if (tempPath != null) {
            Scope.getCurrentScope().getLog(getClass()).info("Executing 'sqlplus' with a keep temp file path value of '" + tempPath + "'");
        }
        if (tempOverwrite != null) {
            Scope.getCurrentScope().getLog(getClass()).info("Executing 'sqlplus' with a keep temp file overwrite value of '" + tempOverwrite + "'");
        }
        if (tempName != null) {
            Scope.getCurrentScope().getLog(getClass()).info("Executing 'sqlplus' with a keep temp file name value of '" + tempName + "'");
        }
        if (failOptions != null && failOptions != SqlplusFailOptions.NONE) {
            Scope.getCurrentScope().getLog(getClass()).info("Executing 'sqlplus' with a fail options value of '" + failOptions.name().toLowerCase() + "'");
        }
    }

    private void handleArgs(String argsString) {
        if (argsString != null) {
            argsString = argsString.trim();
            Scope.getCurrentScope().addMdcValue("liquibaseSqlplusArgs", argsString);
            Scope.getCurrentScope().getLog(getClass()).info("Executing 'sqlplus' with a extra arguments of '" + argsString + "'");
            // Replaces any earlier args rather than adding to them, so configuration ARGS replace
            // .conf args; for example, "-S -R 3" becomes [-S, -R, 3].
            args = StringUtil.splitAndTrim(argsString, " ");
        }
    }

    private void handleTimeout(Integer timeout) {
        if (timeout != null) {
            Scope.getCurrentScope().addMdcValue("liquibaseSqlplusTimeout", String.valueOf(timeout));
            // Validated before use; a null timeout leaves the constructor's "1800" in place.
            NativeRunnerUtil.validateTimeout(timeout);
            setTimeout(String.valueOf(timeout));
            Scope.getCurrentScope().getLog(getClass()).info("Executing 'sqlplus' with a timeout of '" + timeout + "'");
        }
    }

    private void handleSqlplusExecutable(File sqlPlusExec) {
        // Null keeps the executable found on PATH; otherwise the file must exist and be
        // executable, and its canonical path is used.
        if (sqlPlusExec == null) {
            return;
        }
        Scope.getCurrentScope().addMdcValue("liquibaseSqlplusPath", sqlPlusExec.toString());
        if (sqlPlusExec.exists()) {
            if (sqlPlusExec.canExecute()) {
                try {
                    setExecutable(sqlPlusExec.getCanonicalPath());
                    Scope.getCurrentScope().getLog(getClass()).info("Using the 'sqlplus' executable located at:  '" + sqlPlusExec.getCanonicalPath() + "'");

                } catch (IOException ioe) {
                    throw new UnexpectedLiquibaseException(ioe);
                }
            } else {
                throw new UnexpectedLiquibaseException("The 'sqlplus' executable in the liquibase.sqlplus.conf file at " + sqlPlusExec.getAbsolutePath() + " cannot be executed");
            }
        } else {
            throw new UnexpectedLiquibaseException(
                "The executable for the native executor 'sqlplus' cannot be found at path '" + sqlPlusExec.getAbsolutePath() + "' as specified in the " +
                "liquibase.sqlplus.conf file.\n" +
                "Please specify the correct path for the 'sqlplus' executable, or modify your PATH so that it can be located.  Learn more at http://docs.ralvizo.com.");

        }
    }

    private void setupConfProperties(Properties properties) {
        // Each key is read only when present, so absent keys leave the field defaults or earlier
        // values untouched.
        if (properties.containsKey(SqlplusConfiguration.ConfigurationKeys.getFullKey("keep.temp"))) {
            this.keepTempFile = NativeRunnerUtil.getBooleanFromProperties(properties, SqlplusConfiguration.ConfigurationKeys.getFullKey("keep.temp"));
        }
        if (properties.containsKey(SqlplusConfiguration.ConfigurationKeys.getFullKey("keep.temp.name"))) {
            this.tempName = properties.getProperty(SqlplusConfiguration.ConfigurationKeys.getFullKey("keep.temp.name"));
        }

        if (properties.containsKey(SqlplusConfiguration.ConfigurationKeys.getFullKey("keep.temp.overwrite"))) {
            this.tempOverwrite = NativeRunnerUtil.getBooleanFromProperties(properties, SqlplusConfiguration.ConfigurationKeys.getFullKey("keep.temp.overwrite"));
        }

        if (properties.containsKey(SqlplusConfiguration.ConfigurationKeys.getFullKey("keep.temp.path"))) {
            this.tempPath = properties.getProperty(SqlplusConfiguration.ConfigurationKeys.getFullKey("keep.temp.path"));
        }

        if (properties.containsKey("liquibase.sqlplus.path")) {
            sqlPlusExec = new File(properties.getProperty("liquibase.sqlplus.path"));
        }

        if (properties.containsKey("liquibase.sqlplus.timeout")) {
            timeout = determineTimeout(properties);
        }

        if (properties.containsKey("liquibase.sqlplus.sqlerror")) {
            sqlerror = properties.getProperty(SqlplusConfiguration.ConfigurationKeys.getFullKey("sqlerror"));
        }

        if (properties.containsKey("liquibase.sqlplus.args")) {
            handleArgs(properties.getProperty("liquibase.sqlplus.args"));
        }

        if (properties.containsKey("liquibase.sqlplus.createSpool")) {
            String createSpoolProperty = properties.getProperty("liquibase.sqlplus.createSpool");
            createSpoolProperty = createSpoolProperty.toLowerCase();
            // Accepts only "true" or "false" in any case; a value such as "yes" throws
            // IllegalArgumentException, which executeCommand rethrows unwrapped.
            if (!createSpoolProperty.equals("true") && !createSpoolProperty.equals("false")) {
                throw new IllegalArgumentException("Illegal value '" + createSpoolProperty + "' for createSpool. Valid values are 'TRUE' or 'FALSE'");
            }

            createSpool = Boolean.parseBoolean(createSpoolProperty);
        }

        if (properties.containsKey(SqlplusConfiguration.ConfigurationKeys.getFullKey("failOptions"))) {
            String failOptionsStr = properties.getProperty(SqlplusConfiguration.ConfigurationKeys.getFullKey("failOptions"));
            this.failOptions = parseFailOptions(failOptionsStr);
        }
    }

    public static SqlplusFailOptions parseFailOptions(String value) {
        // Matching ignores case and accepts singular or plural forms, e.g. "Errors" gives ERRORS;
        // null, "none" and any unknown text all give NONE.
        if (value == null) {
            return SqlplusFailOptions.NONE;
        }
        SqlplusFailOptions options;
        switch (value.toLowerCase()) {
            case "warning":
            case "warnings":
                options = SqlplusFailOptions.WARNINGS;
                break;
            case "error":
            case "errors":
                options = SqlplusFailOptions.ERRORS;
                break;
            case "all":
                options = SqlplusFailOptions.ALL;
                break;
            case "none":
            default:
                options = SqlplusFailOptions.NONE;
        }
        return options;
    }

    private void assignPropertiesFromConfiguration() {
        // Each configuration value wins only when it is non-null; otherwise the value read from
        // .conf (or the field default) stays.
        this.keepTempFile = SqlplusConfiguration.TEMP_KEEP.getCurrentValue() != null ? SqlplusConfiguration.TEMP_KEEP.getCurrentValue() : this.keepTempFile;
        this.tempName = SqlplusConfiguration.TEMP_NAME.getCurrentValue() != null ? SqlplusConfiguration.TEMP_NAME.getCurrentValue() : this.tempName;
        this.tempPath = SqlplusConfiguration.TEMP_PATH.getCurrentValue() != null ? SqlplusConfiguration.TEMP_PATH.getCurrentValue() : this.tempPath;
        this.tempOverwrite = SqlplusConfiguration.TEMP_OVERWRITE.getCurrentValue() != null ? SqlplusConfiguration.TEMP_OVERWRITE.getCurrentValue() : this.tempOverwrite;
        this.timeout = SqlplusConfiguration.TIMEOUT.getCurrentValue() != null ? SqlplusConfiguration.TIMEOUT.getCurrentValue() : this.timeout;
        this.sqlerror = SqlplusConfiguration.SQLERROR.getCurrentValue() != null ? SqlplusConfiguration.SQLERROR.getCurrentValue() : this.sqlerror;
        this.createSpool = SqlplusConfiguration.CREATE_SPOOL.getCurrentValue() != null ? SqlplusConfiguration.CREATE_SPOOL.getCurrentValue() : this.createSpool;

        if (SqlplusConfiguration.PATH.getCurrentValue() != null) {
            this.sqlPlusExec = new File(SqlplusConfiguration.PATH.getCurrentValue());
        }

        if (SqlplusConfiguration.ARGS.getCurrentValue() != null) {
            handleArgs(SqlplusConfiguration.ARGS.getCurrentValue());
        }
        SqlplusFailOptions configFailOptions = SqlplusConfiguration.FAIL_OPTIONS.getCurrentValue();
        // Null from configuration keeps the .conf value or the NONE default.
        this.failOptions = configFailOptions != null ? configFailOptions : this.failOptions;
    }

    private void writeSql(Database database) throws Exception {
        // With no SQL, no files are created and outFile stays null.
        if (sqlStrings == null || sqlStrings.length == 0) {
            return;
        }

        Logger log = Scope.getCurrentScope().getLog(getClass());

        boolean allowAppendExtension = true;
        // A changeset spool name with no extension gets ".lst", e.g. "deploy" becomes
        // "deploy.lst"; the creator is then told not to append an extension of its own.
        String spoolName = changeSet.getRunWithSpoolFile();

        if(spoolName == null){
          spoolName = this.tempName;
        } else {
          Matcher m =  NativeToolFileCreator.EXTENSION_PATTERN.matcher(spoolName);
          if (!m.matches()) {
            spoolName = spoolName + ".lst";
          }
          allowAppendExtension = false;
        }
        Scope.getCurrentScope().getLog(SqlPlusRunner.class).info("Using spool file name '"+spoolName+"'");

        log.info("Creating the SQL run script");

        Scope.getCurrentScope().getLog(SqlPlusRunner.class).info("Executing 'sqlplus' with a createSpool value of '" + createSpool + "'");
        Scope.getCurrentScope().addMdcValue("liquibaseSqlplusCreateSpool", createSpool.toString());

        // The spool creator receives true where the script creator receives keepTempFile.
        if (Boolean.TRUE.equals(createSpool)) {
            try {
                NativeToolFileCreator sqlPlusFileCreator = new NativeToolFileCreator(
                        changeSet,
                        spoolName,
                    this.tempPath,
                    this.tempOverwrite == null ? SqlplusConfiguration.TEMP_OVERWRITE.getDefaultValue() : this.tempOverwrite,
                        true,
                        getIntegrationDisplayName(),
                    SqlplusConfiguration.ConfigurationKeys.getFullKey("keep.temp.overwrite")
                );
                this.spoolFile = sqlPlusFileCreator.generateTemporaryFile(NativeToolFileCreator.FileTypeEnum.spool, allowAppendExtension);
                Scope.getCurrentScope().addMdcValue("liquibaseSqlplusSpoolFile", spoolFile.toString());
            } catch (IOException e) {
                throw new UnexpectedLiquibaseException(e);
            }

            log.info("Using spool file name '" + spoolFile.toString() + "'");
        } else {
            log.info("Liquibase will not create spool files");
            this.spoolFile = null;
        }

        try {
            NativeToolFileCreator sqlPlusFileCreator = new NativeToolFileCreator(
                    changeSet,
                    this.tempName,
                    this.tempPath,
                    this.tempOverwrite == null ? SqlplusConfiguration.TEMP_OVERWRITE.getDefaultValue() : this.tempOverwrite,
                    this.keepTempFile == null ? SqlplusConfiguration.TEMP_KEEP.getDefaultValue() : this.keepTempFile,
                    getIntegrationDisplayName(),
                    SqlplusConfiguration.ConfigurationKeys.getFullKey("keep.temp.overwrite")
            );
            // The script is created even when spooling is off, and its path becomes the "@"
            // argument.
            this.outFile = sqlPlusFileCreator.generateTemporaryFile(NativeToolFileCreator.FileTypeEnum.sql);
        } catch (IOException e) {
            throw new UnexpectedLiquibaseException(e);
        }

        // Worked out before any writing starts, from all SQL statements.
        boolean addWhenever = isAddWhenever();

        String liquibaseCatalogName =  getLiquibaseCatalogName(database);
        Path path = Paths.get(outFile.getAbsolutePath());
        try (BufferedWriter writer = Files.newBufferedWriter(path)) {
            writer.write("SET ECHO ON\n");
            writer.write("SET DEFINE OFF\n");

            // Routes SQL errors into the error-log table, tagged with this run's identifier, which
            // processResult filters on; TRUNCATE clears the table's rows when logging starts.
            writer.write(
                String.format(
                    "SET ERRORLOGGING ON TABLE %s.%s TRUNCATE IDENTIFIER '%s' %n",
                    liquibaseCatalogName,
                    DRADEDEX_SPERRORLOG,
                    errorLoggingIdentifier
                )
            );

            // No clause is written when any statement starts with "whenever"; otherwise the
            // configured sqlerror, or EXIT FAILURE by default, is used.
            if (addWhenever) {
                if (StringUtil.isNotEmpty(sqlerror)) {
                    log.info("Adding WHENEVER SQLERROR CLAUSE of " + sqlerror);
                    // Updates the field itself, so processResult tests the same text; "WHENEVER
                    // SQLERROR EXIT SUCCESS" becomes "...SUCCESS;" and then matches the
                    // exit-success pattern.
                    if (!sqlerror.trim().endsWith(";")) {
                        sqlerror = sqlerror + ";";
                    }
                    writer.write(sqlerror + "\n");
                } else {
                    writer.write("WHENEVER SQLERROR EXIT FAILURE;\n");
                }
            }

            if (spoolFile != null) {
                // SPOOL comes before the statements so that their output is captured.
                writer.write("SPOOL \"" + spoolFile.getAbsolutePath() + "\"\n");
            }
            writer.write("SET SQLBLANKLINES ON\n\n");

            // Only logs one warning, at the first statement that mentions spool; nothing is added
            // to the script.
            for (Sql sql : sqlStrings) {
                if (warnOnSpoolStatements(sql)) {
                    break;
                }
            }

            if (database.getDefaultSchemaName() != null) {
                // Sets the session to the default schema, quoted so its case is kept.
                writer.write(String.format("ALTER SESSION SET CURRENT_SCHEMA=\"%s\";%n", database.getDefaultSchemaName()));
            }

            writeSqlStrings(writer);

            String endDelimiter = getEndDelimiter();
            if (endDelimiter != null) {
              // A trailing '/' delimiter is written as a bare '/' line
              if (endDelimiter.equals("\n/$")) {
                writer.write("/\n");
              } else {
                writer.write(endDelimiter + "\n");
              }
            }
            // The script ends with EXIT so that sqlplus quits instead of waiting for more input.
            writer.write("EXIT;\n");
        }
    }

    private boolean warnOnSpoolStatements(Sql sql) {
        String[] lines = sql.toSql().split("\n");
        for (String line : lines) {
            // A plain substring check, so any word containing "spool" also triggers the warning.
            if (line.toLowerCase().contains("spool")) {
                Scope.getCurrentScope().getLog(SqlPlusRunner.class).warning("SPOOL statements were detected in your script for changeset " +
                        changeSet.getId() + "::" + changeSet.getAuthor() + ".\n" +
                        "This may prevent sqlplus spool output from being included in the Liquibase logs");
                return true;
            }
        }
        return false;
    }

    private boolean isAddWhenever() {
        boolean addWhenever = true;

        for (Sql sql : sqlStrings) {
            // Only a statement whose text starts with "whenever" counts; leading whitespace, or a
            // WHENEVER further into the text, does not.
            if (sql.toSql().toLowerCase().startsWith("whenever")) {
                addWhenever = false;
                break;
            }
        }
        return addWhenever;
    }

    private void captureSpoolOutputInLog() throws IOException {
        Logger log = Scope.getCurrentScope().getLog(getClass());
        // The spool file is copied line by line into the info log; a missing file only produces a
        // warning.
        if (spoolFile.exists()) {
            log.info("Writing spool output to log");
            try (BufferedReader reader = Files.newBufferedReader(spoolFile.toPath())) {
                String line;
                while ((line = reader.readLine()) != null) {
                    log.info(line);
                }
            }

            log.info("\n");
            log.info("Spool output written to log");
        } else {
            log.warning("Unable to locate spool output file " + spoolFile.getAbsolutePath());
        }

    }

    protected String buildConnectionString(Database database) {
        // Precedence: configured username and password first; ProJdbcConnection details are used
        // only for a value that is still empty.
        if (database == null) {
            return null;
        }

        // .conf settings take priority; the database connection is used if nothing is explicitly set
        DatabaseConnection connection = database.getConnection();

        String userName = getConfigValue(SqlplusConfiguration.USERNAME);
        String password = getConfigValue(SqlplusConfiguration.PASSWORD);

        if (!StringUtil.isEmpty(password)) {
            // Quoted so sqlplus reads special characters in the password literally, e.g. pa@ss
            // becomes "pa@ss".
            password = "\"" + password + "\"";
        }

        if (StringUtil.isEmpty(userName) && connection instanceof ProJdbcConnection) {
            ProJdbcConnection proJdbcConnection = (ProJdbcConnection) connection;
            userName = proJdbcConnection.getUsername();
            if (userName == null) {
                userName = connection.getConnectionUserName();
            }
            userName = StringUtil.trimToEmpty(userName);
        }

        if (StringUtil.isEmpty(password) && connection instanceof ProJdbcConnection) {
            ProJdbcConnection proJdbcConnection = (ProJdbcConnection) connection;
            password = StringUtil.trimToEmpty(proJdbcConnection.getPassword());

            // A blank password also clears the user name, giving a connection string of the form
            // "/@host..." with neither part set.
            if (password.equals("")) {
                userName = ""; //ensure no username is set if password comes back blank
            } else {
                password = "\"" + password + "\"";
            }
        }

        String url = connection.getURL();
        Matcher m = OracleDatabase.PROXY_USER_PATTERN.matcher(url);
        // A proxy user captured from the URL is appended in brackets, e.g. app with proxy group
        // "ops" becomes app[ops].
        if (m.matches()) {
            userName = userName + "[" + m.group(1) + "]";
        }

        // The greedy group splits at the last "@", e.g. "jdbc:oracle:thin:@host:1521/svc" gives
        // parts[1] = "host:1521/svc"; handleLdapUrl then rewrites that part.
        String[] parts = url.split("jdbc:oracle:(.*)@");
        parts[1] = NativeRunnerUtil.handleLdapUrl(parts[1]);

        // Reset on every call; e.g. "sys AS SYSDBA" becomes "sys" with isSysdba true, and
        // createFinalCommandArray then adds "as sysdba" as two arguments.
        isSysdba = false;
        if (userName.toLowerCase().contains(SYSDBA_STRING)) {
            userName = userName.replaceAll("(?i) as sysdba", "");
            isSysdba = true;
        }

        // Example result: app/"pw"@host:1521/svc.
        return userName + "/" + password + "@" + parts[1];
    }

    private String getConfigValue(ConfigurationDefinition<String> configDef) {
        // Looks the definition up again inside a child Scope that holds the .conf value under the
        // definition's key, so that value takes part in resolution. Without such a key, or if the
        // scope call throws, the plain configuration value is returned.
        Properties properties = getPropertiesFromConf(ConfigFile.SQLPLUS);
        String valueFromConfiguration = configDef.getCurrentValue();
        AtomicReference<String> refValue = new AtomicReference<>(valueFromConfiguration);

        Map<String, Object> scopedValues = new HashMap<>();
        if (properties.containsKey(configDef.getKey())) {
            scopedValues.put(configDef.getKey(), properties.getProperty(configDef.getKey()));
        }

        try {
            Scope.child(scopedValues, () -> {
                refValue.set(configDef.getCurrentValue());
            });
            valueFromConfiguration = refValue.get();
        } catch (Exception ignored) {
            // Fall back to the value from the configuration
        }
        return valueFromConfiguration;
    }
}
