/*
 * Stand-in for the host platform's shared-lock result: says whether the lock was had and
 * releases it on close.
 */
package kd.bos.ext.fi.lock;

public class ShareLockResult implements AutoCloseable {
    private final String key;
    private boolean locked;

    ShareLockResult(String key, boolean locked) {
        this.key = key;
        this.locked = locked;
    }

    public boolean isLocked() {
        return locked;
    }

    @Override
    public synchronized void close() {
        if (locked) {
            ShareLockService.release(key);
            locked = false;
        }
    }
}
