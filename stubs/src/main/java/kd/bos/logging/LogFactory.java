/*
 * Stand-in for the host platform's log factory: loggers over java.util.logging.
 */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Loggers are named after the class passed in. Info goes to INFO, warn to WARNING and error to
 * SEVERE; messages are not built when the level is off.
 */
public class LogFactory {

    public static Log getLog(Class<?> type) {
        return new JulLog(Logger.getLogger(type.getName()));
    }

    private static final class JulLog implements Log {
        private final Logger logger;

        JulLog(Logger logger) {
            this.logger = logger;
        }

        /** Fills the "{}" placeholders in order; a leftover trailing Throwable becomes the cause. */
        private void log(Level level, String fmt, Object[] args) {
            if (!logger.isLoggable(level)) {
                return;
            }
            StringBuilder sb = new StringBuilder();
            int used = 0;
            int from = 0;
            int at;
            while (args != null && used < args.length && (at = fmt.indexOf("{}", from)) >= 0) {
                sb.append(fmt, from, at).append(args[used++]);
                from = at + 2;
            }
            sb.append(fmt.substring(from));
            Throwable cause = null;
            // For example, "a {}" with [x, ex] logs "a x" with ex as the cause, while "a {} {}"
            // prints ex as text and logs no cause; other unused arguments are dropped.
            if (args != null && used < args.length && args[args.length - 1] instanceof Throwable) {
                cause = (Throwable) args[args.length - 1];
            }
            emit(level, sb.toString(), cause);
        }

        /** Records under the logger's (the calling class's) name rather than this stand-in's. */
        private void emit(Level level, String msg, Throwable t) {
            logger.logp(level, logger.getName(), null, msg, t);
        }

        @Override
        public void info(String msg) {
            emit(Level.INFO, msg, null);
        }

        @Override
        public void info(String fmt, Object... args) {
            log(Level.INFO, fmt, args);
        }

        @Override
        public void warn(String msg) {
            emit(Level.WARNING, msg, null);
        }

        @Override
        public void warn(String fmt, Object... args) {
            log(Level.WARNING, fmt, args);
        }

        @Override
        public void warn(String msg, Throwable t) {
            emit(Level.WARNING, msg, t);
        }

        @Override
        public void error(Throwable t) {
            emit(Level.SEVERE, String.valueOf(t), t);
        }

        @Override
        public void error(String msg, Throwable t) {
            emit(Level.SEVERE, msg, t);
        }

        @Override
        public void error(String fmt, Object... args) {
            log(Level.SEVERE, fmt, args);
        }
    }
}
