/*
 * Stand-in for the host platform's distributed lock, kept in process: a key is held from a
 * successful tryLock until unlock or close. tryLock answers at once and is not re-entrant.
 */
package kd.bos.dlock;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DLock implements AutoCloseable {
    private static final Set<String> HELD = ConcurrentHashMap.newKeySet();

    private final String key;
    private boolean held;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    public DLock fastMode() {
        return this;
    }

    public synchronized boolean tryLock() {
        if (held || !HELD.add(key)) {
            return false;
        }
        held = true;
        return true;
    }

    public synchronized void unlock() {
        if (held) {
            HELD.remove(key);
            held = false;
        }
    }

    @Override
    public void close() {
        unlock();
    }
}
