/*
 * Stand-in for the finance base module's debug tracing: on when system property kd.debug.trace is
 * true; actions run only then.
 */
package kd.fi.bd.util;

public class DebugTrace {
    public static boolean enable() {
        return Boolean.getBoolean("kd.debug.trace");
    }

    public static void action(Runnable action) {
        if (enable()) {
            action.run();
        }
    }
}
