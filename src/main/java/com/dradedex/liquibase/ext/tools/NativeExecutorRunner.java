package com.dradedex.liquibase.ext.tools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import liquibase.Scope;
import liquibase.changelog.ChangeSet;
import liquibase.database.Database;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.resource.Resource;
import liquibase.sql.Sql;

/**
 * Runs a native database client as a child process for a changeset.
 */
public abstract class NativeExecutorRunner {

    /** The settings file of each native tool, looked up on Liquibase's search path. */
    public enum ConfigFile {
        /**
         * Found through the scope's resource accessor, so the file must sit on Liquibase's search
         * path.
         */
        SQLPLUS("liquibase.sqlplus.conf");

        private final String fileName;

        ConfigFile(String fileName) {
            this.fileName = fileName;
        }
    }

    protected ChangeSet changeSet;
    protected Sql[] sqlStrings;
    protected List<String> finalCommandArray;
    private String executable;
    private final List<String> args = new ArrayList<>();
    /**
     * -1 waits without limit until setTimeout replaces it.
     */
    private int timeout = -1;

    public abstract String getIntegrationDisplayName();

    public void setTimeout(String timeout) {
        // Text such as " 30 " gives 30, and non-numeric text throws NumberFormatException. The
        // range is not checked here.
        this.timeout = Integer.parseInt(timeout.trim());
    }

    public void setExecutable(String executable) {
        this.executable = executable;
    }

    public void addArg(String arg) {
        args.add(arg);
    }

    /**
     * The executable, then the added arguments, in a list that a subclass may append to.
     */
    protected List<String> createFinalCommandArray(Database database) {
        List<String> command = new ArrayList<>();
        // The executable must be set first, because ProcessBuilder.start rejects a null command
        // element.
        command.add(executable);
        command.addAll(args);
        return command;
    }

    /**
     * Starts finalCommandArray and waits for it at most the timeout (-1: no limit). A process that
     * runs past it is killed and a TimeoutException thrown; otherwise its exit code and output go to
     * processResult.
     */
    public void executeCommand(Database database) throws Exception {
        // finalCommandArray must be set before this call.
        Process process = new ProcessBuilder(finalCommandArray).start();
        // Both streams are drained on other threads while waiting. Otherwise a child that fills a
        // pipe buffer would block, and waitFor would never return.
        CompletableFuture<String> infoStream = read(process.getInputStream());
        CompletableFuture<String> errorStream = read(process.getErrorStream());
        if (timeout == -1) {
            process.waitFor();
        } else if (!process.waitFor(timeout, TimeUnit.SECONDS)) {
            // Descendants are killed first so none outlives the killed process.
            process.descendants().forEach(ProcessHandle::destroyForcibly);
            process.destroyForcibly();
            throw new TimeoutException(getIntegrationDisplayName() + " did not finish within the timeout of "
                    + timeout + " seconds");
        }
        // Reached only after exit; get() waits for each reader to reach the end of its stream.
        processResult(process.exitValue(), errorStream.get(), infoStream.get(), database);
    }

    private static CompletableFuture<String> read(InputStream stream) {
        return CompletableFuture.supplyAsync(() -> {
            try (InputStream in = stream; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                in.transferTo(out);
                // Decoded with the platform's default charset.
                return out.toString(Charset.defaultCharset());
            } catch (IOException e) {
                // A read failure gives empty text instead of failing the run.
                return "";
            }
        });
    }

    /**
     * Logs the tool's output; a non-zero exit code fails the changeset with that output.
     */
    protected void processResult(int returnCode, String errorStreamOut, String infoStreamOut, Database database) {
        // Standard output comes first and standard error after it, with no separator.
        String output = (infoStreamOut == null ? "" : infoStreamOut) + (errorStreamOut == null ? "" : errorStreamOut);
        Scope.getCurrentScope().getLog(getClass()).info(getIntegrationDisplayName() + " output:\n" + output);
        // The output is logged before this check, so a failing run shows it in the log as well as
        // in the exception.
        if (returnCode != 0) {
            throw new UnexpectedLiquibaseException(String.format("%s exited with code %d%n%s",
                    getIntegrationDisplayName(), returnCode, output));
        }
    }

    /**
     * The settings in the tool's .conf file on the search path; empty when there is none.
     */
    protected Properties getPropertiesFromConf(ConfigFile configFile) {
        Properties properties = new Properties();
        try {
            Resource resource = Scope.getCurrentScope().getResourceAccessor().get(configFile.fileName);
            // A missing file is not an error; the result is then empty.
            if (resource != null && resource.exists()) {
                try (InputStream in = resource.openInputStream()) {
                    properties.load(in);
                }
            }
        } catch (IOException e) {
            // A file that exists but cannot be read stops the run.
            throw new UnexpectedLiquibaseException("Unable to read " + configFile.fileName + ": " + e.getMessage(), e);
        }
        return properties;
    }

    /**
     * Writes each statement's text, every one but the last followed by its own terminator; the last
     * one's comes from getEndDelimiter.
     */
    protected void writeSqlStrings(Writer writer) throws IOException {
        // Example: statements A ending in ";" and B ending in "/" give "A\n;\nB\n". The last
        // terminator is left to the caller unless it is a slash.
        for (int i = 0; i < sqlStrings.length; i++) {
            // Trailing whitespace is stripped so the terminator starts on a new line right after
            // the text.
            writer.write(sqlStrings[i].toSql().stripTrailing());
            boolean slash = isSlash(sqlStrings[i].getEndDelimiter());
            if (i < sqlStrings.length - 1) {
                writer.write("\n" + (slash ? "/" : terminator(sqlStrings[i])) + "\n");
            } else if (slash) {
                writer.write("\n");
            }
        }
    }

    /**
     * The last statement's terminator: "\n/$" for a slash-terminated block.
     */
    protected String getEndDelimiter() {
        if (sqlStrings == null || sqlStrings.length == 0) {
            return null;
        }
        Sql last = sqlStrings[sqlStrings.length - 1];
        // A slash delimiter in any spelling comes back as "\n/$". Any other delimiter comes back
        // as it is, and null as ";".
        return isSlash(last.getEndDelimiter()) ? "\n/$" : terminator(last);
    }

    private static String terminator(Sql sql) {
        return sql.getEndDelimiter() == null ? ";" : sql.getEndDelimiter();
    }

    private static boolean isSlash(String delimiter) {
        // Ignores backslash-n pairs, dollar signs and surrounding whitespace, so "/", "\n/$" and
        // "\\n/ " all count as a slash.
        return delimiter != null && delimiter.replace("\\n", "").replace("$", "").trim().equals("/");
    }
}
