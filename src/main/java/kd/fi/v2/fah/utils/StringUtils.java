/*
 * True only for a non-null string of one character or more; whitespace counts.
 */
package kd.fi.v2.fah.utils;

public class StringUtils {
    public static boolean isNotEmpty(String str) {
        return str != null && !str.isEmpty();
    }
}
