/*
 * Runs work under the distributed lock "<org>_<booktype>_<key>". tryLock keeps trying until the
 * lock is had or the timeout has passed; the work runs only under the lock, which is released
 * when the work ends.
 */
package kd.fi.ict.lock;

import kd.bos.dlock.DLock;

public class Lock {

    /** Pause between two attempts, in milliseconds. */
    private static final long RETRY_MILLIS = 50L;

    private Lock() {
    }

    /**
     * Returns true when the work ran, false when the lock was not had within timeoutMillis.
     */
    public static boolean tryLock(Long orgId, Long bookTypeId, LockKey key, long timeoutMillis, Runnable work) {
        String lockKey = orgId + "_" + bookTypeId + "_" + key;
        long deadline = System.currentTimeMillis() + timeoutMillis;
        try (DLock lock = DLock.create(lockKey).fastMode()) {
            while (!lock.tryLock()) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                try {
                    Thread.sleep(Math.min(RETRY_MILLIS, left));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            work.run();
            return true;
        }
    }
}
