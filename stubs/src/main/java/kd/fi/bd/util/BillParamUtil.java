/*
 * Stand-in for the finance base module's app-parameter reader: the value of the system property
 * named by the key when set, else the given default.
 */
package kd.fi.bd.util;

public class BillParamUtil {
    public static int getIntegerValue(String appId, String key, Integer defaultValue) {
        String v = System.getProperty(key);
        return v != null ? Integer.parseInt(v.trim()) : defaultValue;
    }

    public static long getLongValue(String appId, String key, Long defaultValue) {
        String v = System.getProperty(key);
        return v != null ? Long.parseLong(v.trim()) : defaultValue;
    }

    public static String getStringValue(String appId, String key, String defaultValue) {
        return System.getProperty(key, defaultValue);
    }

    public static boolean getBooleanValue(String appId, String key, Boolean defaultValue) {
        String v = System.getProperty(key);
        return v != null ? Boolean.parseBoolean(v.trim()) : defaultValue;
    }
}
