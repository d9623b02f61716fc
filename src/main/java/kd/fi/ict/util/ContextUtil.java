/*
 * Reads the current request: the id of the user it runs for.
 */
package kd.fi.ict.util;

import kd.bos.context.RequestContext;

public class ContextUtil {

    private ContextUtil() {
    }

    public static Long getUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
