/*
 * Stand-in for the host platform's string helper (data-entity package).
 */
package kd.bos.dataentity.utils;

import java.util.Arrays;
import java.util.stream.Collectors;

public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static String join(Object[] arr, char sep) {
        return Arrays.stream(arr).map(String::valueOf).collect(Collectors.joining(String.valueOf(sep)));
    }
}
