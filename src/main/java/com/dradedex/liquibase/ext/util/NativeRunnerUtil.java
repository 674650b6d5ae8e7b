package com.dradedex.liquibase.ext.util;

import java.io.File;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers for the native executors: finding the executable, the connect identifier and the settings.
 */
public final class NativeRunnerUtil {

    /** ldap://host:port/service,cn=OracleContext,... : the service is the net service name. */
    private static final Pattern LDAP_URL_PATTERN = Pattern.compile("(?i)ldaps?://[^/]*/([^,/\\s]+).*");

    private NativeRunnerUtil() {
    }

    /**
     * The executable of that name found on the PATH, or the bare name when none is there.
     */
    public static String getExecutable(String name) {
        String pathVariable = System.getenv("PATH");
        if (pathVariable != null) {
            // The first match in PATH order wins. No extension is added, so the name must include
            // any extension the platform needs, such as .exe.
            for (String folder : pathVariable.split(File.pathSeparator)) {
                File candidate = new File(folder, name);
                if (candidate.isFile() && candidate.canExecute()) {
                    return candidate.getAbsolutePath();
                }
            }
        }
        // The bare name is left to the operating system's own PATH lookup when the process starts.
        return name;
    }

    /**
     * The net service name of an LDAP connect identifier; any other identifier is returned unchanged.
     */
    public static String handleLdapUrl(String connectIdentifier) {
        if (connectIdentifier == null) {
            return null;
        }
        Matcher m = LDAP_URL_PATTERN.matcher(connectIdentifier.trim());
        return m.matches() ? m.group(1) : connectIdentifier;
    }

    /**
     * -1 turns the timeout off and a positive number is seconds; anything else stops the run.
     */
    public static void validateTimeout(Integer timeout) {
        // null, 0 and -5 fail; -1 and 1 pass.
        if (timeout == null || (timeout != -1 && timeout <= 0)) {
            throw new IllegalArgumentException("Invalid value '" + timeout + "' for property 'liquibase.sqlplus.timeout'. "
                    + "Must be -1 to disable the timeout or a positive number of seconds.");
        }
    }

    public static Boolean getBooleanFromProperties(Properties properties, String key) {
        // A missing key, or any text other than "true" in any case, gives false.
        return Boolean.parseBoolean(properties.getProperty(key, "").trim());
    }
}
