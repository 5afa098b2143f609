package kd.epm.epbs.common.model.cache;

/**
 * Property definitions of a dimension. They are always read from the store here, never kept, so
 * there is no cached copy to drop.
 */
public class EpbsPropCacheHelper {

    /**
     * Called after a dimension's properties change. Nothing caches properties, so this has nothing
     * to drop; it keeps the point where a property cache would be cleared.
     */
    public static void invalidate(Long dimensionId) {
    }
}
