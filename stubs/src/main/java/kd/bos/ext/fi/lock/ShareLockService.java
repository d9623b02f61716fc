/*
 * Stand-in for the host platform's shared-lock service, kept in process. It answers at once (the
 * timeout is not waited): a key already held by another result is not locked. Not re-entrant.
 */
package kd.bos.ext.fi.lock;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ShareLockService {
    private static final Set<String> HELD = ConcurrentHashMap.newKeySet();

    public static ShareLockResult requireLock(String key, boolean b, long timeoutSeconds) {
        return new ShareLockResult(key, HELD.add(key));
    }

    static void release(String key) {
        HELD.remove(key);
    }
}
