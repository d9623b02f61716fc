/*
 * Hands out the shared cache of each cache module; every caller of one module gets the same
 * instance.
 */
package kd.fi.ict.cache;

import java.util.EnumMap;
import java.util.Map;

public class CacheHelper {

    private static final Map<CacheModule, DistributeCache> CACHES = new EnumMap<>(CacheModule.class);

    static {
        for (CacheModule module : CacheModule.values()) {
            CACHES.put(module, new DistributeCache());
        }
    }

    private CacheHelper() {
    }

    public static DistributeCache getDistributeCache(CacheModule module) {
        return CACHES.get(module);
    }
}
