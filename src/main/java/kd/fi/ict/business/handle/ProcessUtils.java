/*
 * Keeps the progress context of each running task under its task id, so that the task writes it
 * and other requests read it.
 */
package kd.fi.ict.business.handle;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ProcessUtils {

    private static final Map<String, ProgressContext> CONTEXTS = new ConcurrentHashMap<>();

    private ProcessUtils() {
    }

    public static void cacheProgressContext(String taskId, ProgressContext ctx) {
        CONTEXTS.put(taskId, ctx);
    }

    /**
     * The context last cached under the task id, or null when none was.
     */
    public static ProgressContext getProgressContext(String taskId) {
        return CONTEXTS.get(taskId);
    }
}
