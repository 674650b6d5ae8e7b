/*
 * Part of the Oracle stand-in (see OracleStubDriver): H2 cannot resolve an unqualified column of
 * JOIN ... USING (H2's issue 2105), which Liquibase's Oracle column query uses to join
 * ALL_COL_COMMENTS and ALL_TAB_IDENTITY_COLS. The stand-in's ALL_TAB_COLS carries COMMENTS and
 * GENERATION_TYPE itself, so those joins are taken out of that query. Every other SQL passes unchanged.
 */
package oraclestub;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SqlRewriter {

    private static final Pattern USING_JOINS = Pattern.compile("(?i)FROM ALL_TAB_COLS c\\s+"
            + "JOIN ALL_COL_COMMENTS cc USING\\s*\\(\\s*OWNER, TABLE_NAME, COLUMN_NAME\\s*\\)\\s+"
            + "LEFT JOIN ALL_TAB_IDENTITY_COLS ic USING\\s*\\(\\s*OWNER, TABLE_NAME, COLUMN_NAME\\s*\\)");

    private SqlRewriter() {
    }

    static String rewrite(String sql) {
        Matcher joins = USING_JOINS.matcher(sql);
        if (!joins.find()) {
            return sql;
        }
        return joins.replaceFirst("FROM ALL_TAB_COLS c ")
                .replaceAll("\\b(cc|ic)\\.", "c.");
    }
}
