/*
 * A string cache shared by every request of this process: put, get and remove by key. Putting a
 * null value removes the key, so get answers null for it either way.
 */
package kd.fi.ict.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeCache {

    private final Map<String, String> values = new ConcurrentHashMap<>();

    public void put(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    /**
     * The value under the key, or null when there is none.
     */
    public String get(String key) {
        return values.get(key);
    }

    public void remove(String key) {
        values.remove(key);
    }
}
