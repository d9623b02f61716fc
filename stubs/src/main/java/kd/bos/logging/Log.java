/*
 * Stand-in for the host platform's logger. "{}" placeholders take the arguments in order; a
 * Throwable left over as the last argument is logged as the cause.
 */
package kd.bos.logging;

public interface Log {
    void info(String msg);

    void info(String fmt, Object... args);

    void warn(String msg);

    void warn(String fmt, Object... args);

    void warn(String msg, Throwable t);

    void error(Throwable t);

    void error(String msg, Throwable t);

    void error(String fmt, Object... args);
}
