package com.dradedex.liquibase.ext.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the stored-logic object that a CREATE statement makes:
 * CREATE [OR REPLACE] [EDITIONABLE|NONEDITIONABLE] [FORCE] type [schema.]name
 */
public final class ObjectSqlFileUtil {

    /**
     * A quoted name, or an unquoted one that starts with a letter and holds letters, digits, _, $
     * and #.
     */
    private static final String IDENTIFIER = "(\"[^\"]+\"|[A-Za-z][\\w$#]*)";

    private ObjectSqlFileUtil() {
    }

    /**
     * The object's name without quotes, or null where the SQL makes no object of that type.
     * The type "BODY" stands for PACKAGE BODY and TYPE BODY.
     */
    public static String findStoredLogicName(String sql, String type) {
        Matcher m = match(sql, type);
        return m == null ? null : unquote(m.group(2));
    }

    /**
     * The schema that qualifies the object's name, without quotes, or null where there is none.
     */
    public static String findSchemaName(String sql, String type) {
        Matcher m = match(sql, type);
        return m == null ? null : unquote(m.group(1));
    }

    private static Matcher match(String sql, String type) {
        if (sql == null || type == null) {
            return null;
        }
        // A space in a type like "PACKAGE BODY" matches any whitespace. The lookahead stops type
        // PACKAGE from matching a PACKAGE BODY.
        String typePattern = type.trim().equalsIgnoreCase("BODY")
                ? "(?:PACKAGE|TYPE)\\s+BODY"
                : type.trim().replaceAll("\\s+", "\\\\s+") + "(?!\\s+BODY\\b)";
        // Case-insensitive and spanning lines: "create or replace editionable package body
        // app.pkg" with type BODY gives schema app and name pkg.
        Pattern pattern = Pattern.compile("(?is)\\bCREATE\\s+(?:OR\\s+REPLACE\\s+)?(?:(?:NON)?EDITIONABLE\\s+)?"
                + "(?:FORCE\\s+)?" + typePattern + "\\s+(?:" + IDENTIFIER + "\\s*\\.\\s*)?" + IDENTIFIER);
        Matcher m = pattern.matcher(sql);
        // Only the first CREATE of that type counts.
        return m.find() ? m : null;
    }

    private static String unquote(String identifier) {
        if (identifier != null && identifier.startsWith("\"")) {
            // Only the quotes are removed and the inner case is kept, so "\"My\"" gives My.
            return identifier.substring(1, identifier.length() - 1);
        }
        return identifier;
    }
}
