/*
 * Stand-in for the host platform's string helper (util package).
 */
package kd.bos.util;

public class StringUtils {
    public static boolean isNotEmpty(String s) {
        return s != null && !s.isEmpty();
    }
}
