/*
 * Builds cache keys for an org and book type: getKey is "<org>_<booktype>", getUserKey puts the
 * current user in front ("<user>_<org>_<booktype>") so each user reads only their own entries.
 */
package kd.fi.ict.cache;

import kd.bos.context.RequestContext;

public class CacheKey {

    private CacheKey() {
    }

    public static String getUserKey(Long orgId, Long bookTypeId) {
        return RequestContext.get().getCurrUserId() + "_" + getKey(orgId, bookTypeId);
    }

    public static String getKey(Long orgId, Long bookTypeId) {
        return orgId + "_" + bookTypeId;
    }
}
