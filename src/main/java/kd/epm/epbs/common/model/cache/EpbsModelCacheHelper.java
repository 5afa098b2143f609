package kd.epm.epbs.common.model.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps one EpbsModelCache per model id, built on first use and dropped by
 * invalidateModelKeyById, so the next get reads the store again.
 */
public class EpbsModelCacheHelper {

    private static final Map<Long, EpbsModelCache> CACHE = new ConcurrentHashMap<>(16);

    public static EpbsModelCache get(long modelId) {
        // The snapshot is built inside computeIfAbsent, so concurrent gets of one model build it
        // once.
        return CACHE.computeIfAbsent(modelId, EpbsModelCache::new);
    }

    public static void invalidateModelKeyById(long modelId) {
        CACHE.remove(modelId);
    }
}
