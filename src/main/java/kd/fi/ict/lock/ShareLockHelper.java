/*
 * Runs work under a shared lock: the work runs only when the lock is had, and the lock is
 * released when the work ends. The answer says whether the work ran.
 */
package kd.fi.ict.lock;

import kd.bos.ext.fi.lock.ShareLockResult;
import kd.bos.ext.fi.lock.ShareLockService;

public class ShareLockHelper {

    /** How long to wait for the lock, in seconds (as the check services do). */
    private static final long LOCK_SECONDS = 300L;

    private ShareLockHelper() {
    }

    public static boolean requireLock(String key, boolean b, Runnable work) {
        try (ShareLockResult lock = ShareLockService.requireLock(key, b, LOCK_SECONDS)) {
            if (!lock.isLocked()) {
                return false;
            }
            work.run();
            return true;
        }
    }
}
