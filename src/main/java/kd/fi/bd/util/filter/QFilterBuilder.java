/*
 * Builds a parenthesized placeholder list: count 3 gives (?,?,?), count 0 gives (), and a negative
 * count throws.
 */
package kd.fi.bd.util.filter;

import java.util.Collections;

public class QFilterBuilder {
    /** "(?,?,…)" with count placeholders. */
    public static String buildSQLParamHolder(int count) {
        return "(" + String.join(",", Collections.nCopies(count, "?")) + ")";
    }
}
