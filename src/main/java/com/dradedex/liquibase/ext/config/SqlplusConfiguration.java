/*
 * Defines the liquibase.sqlplus.* settings once, in the static block, through a single builder
 * whose prefix turns each defined suffix into liquibase.sqlplus.<suffix>. Liquibase finds the
 * class through AutoloadedConfigurations and serves the values by those keys. Most definitions are
 * plain typed values. failOptions alone has a value handler, which turns text into a
 * SqlplusFailOptions value.
 */
package com.dradedex.liquibase.ext.config;

import com.dradedex.liquibase.ext.tools.SqlPlusRunner;

import liquibase.configuration.AutoloadedConfigurations;
import liquibase.configuration.ConfigurationDefinition;

/**
 * The liquibase.sqlplus.* settings, as Liquibase's configuration serves them (--sqlplus-* arguments,
 * LIQUIBASE_SQLPLUS_* variables, liquibase.properties). No definition has a default: SqlPlusRunner
 * lets a configured value win over the liquibase.sqlplus.conf value only when it is non-null.
 */
public class SqlplusConfiguration implements AutoloadedConfigurations {

    public static final ConfigurationDefinition<Boolean> TEMP_KEEP;
    public static final ConfigurationDefinition<String> TEMP_NAME;
    public static final ConfigurationDefinition<String> TEMP_PATH;
    public static final ConfigurationDefinition<Boolean> TEMP_OVERWRITE;
    public static final ConfigurationDefinition<Integer> TIMEOUT;
    public static final ConfigurationDefinition<String> SQLERROR;
    public static final ConfigurationDefinition<Boolean> CREATE_SPOOL;
    public static final ConfigurationDefinition<String> PATH;
    public static final ConfigurationDefinition<String> ARGS;
    public static final ConfigurationDefinition<SqlplusFailOptions> FAIL_OPTIONS;
    public static final ConfigurationDefinition<String> USERNAME;
    public static final ConfigurationDefinition<String> PASSWORD;

    /**
     * The compiler-message levels. In CompilerErrorsTest, NONE reports nothing, ERRORS and
     * WARNINGS report only rows of that attribute, and ALL reports both kinds.
     */
    public enum SqlplusFailOptions {
        NONE, ALL, ERRORS, WARNINGS
    }

    public static class ConfigurationKeys {
        public static final String PREFIX = "liquibase.sqlplus";

        /**
         * Example: getFullKey("timeout") gives liquibase.sqlplus.timeout, the same key the builder
         * below gives TIMEOUT.
         */
        public static String getFullKey(String suffix) {
            return PREFIX + "." + suffix;
        }
    }

    static {
        // Every define call below is relative to this prefix, so "keep.temp" becomes
        // liquibase.sqlplus.keep.temp. The fields are final and set only here, so each must be
        // built exactly once in this block.
        ConfigurationDefinition.Builder builder = new ConfigurationDefinition.Builder(ConfigurationKeys.PREFIX);
        TEMP_KEEP = builder.define("keep.temp", Boolean.class)
                .setDescription("Keep the SQL*Plus script after the run").build();
        TEMP_NAME = builder.define("keep.temp.name", String.class)
                .setDescription("Name of the SQL*Plus script and spool file").build();
        TEMP_PATH = builder.define("keep.temp.path", String.class)
                .setDescription("Folder of the SQL*Plus script and spool file").build();
        TEMP_OVERWRITE = builder.define("keep.temp.overwrite", Boolean.class)
                .setDescription("Overwrite an existing SQL*Plus script or spool file").build();
        // The value is not range-checked here; NativeRunnerUtil.validateTimeout accepts only -1 or
        // a positive number and throws on null, zero or other negatives.
        TIMEOUT = builder.define("timeout", Integer.class)
                .setDescription("Seconds sqlplus may run; -1 for no limit").build();
        SQLERROR = builder.define("sqlerror", String.class)
                .setDescription("WHENEVER SQLERROR clause written in place of WHENEVER SQLERROR EXIT FAILURE").build();
        CREATE_SPOOL = builder.define("createSpool", Boolean.class)
                .setDescription("Spool the sqlplus output and copy it into the log").build();
        PATH = builder.define("path", String.class)
                .setDescription("Path of the sqlplus executable").build();
        ARGS = builder.define("args", String.class)
                .setDescription("Extra sqlplus arguments, separated by spaces").build();
        // The handler passes null and enum values through unchanged and parses the text of any
        // other value with SqlPlusRunner.parseFailOptions. That is how the string "Error" that
        // CompilerErrorsTest puts in the scope reaches the executor as a level.
        FAIL_OPTIONS = builder.define("failOptions", SqlplusFailOptions.class)
                .setDescription("Compiler messages that fail a changeset: none, errors, warnings or all")
                .setValueHandler(value -> value == null || value instanceof SqlplusFailOptions
                        ? (SqlplusFailOptions) value : SqlPlusRunner.parseFailOptions(value.toString()))
                .build();
        USERNAME = builder.define("username", String.class)
                .setDescription("User sqlplus logs on as, in place of the connection's user").build();
        PASSWORD = builder.define("password", String.class)
                .setDescription("Password sqlplus logs on with, in place of the connection's password").build();
    }
}
