package kd.epm.epbs.common.model.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Keeps one EpbsMemberCache per dimension id, built on first use and dropped by invalidate, so
 * the next get reads the store again.
 */
public class EpbsMemberCacheHelper {

    private static final Map<Long, EpbsMemberCache> CACHE = new ConcurrentHashMap<>(16);

    /**
     * @param modelId     the dimension's model; every model uses the standard entities, so the
     *                    dimension id alone finds the members
     * @param dimensionId the dimension whose tree members are cached
     */
    public static EpbsMemberCache get(long modelId, long dimensionId) {
        // modelId is no part of the key, so there is one cache per dimension id whatever model is
        // passed.
        return CACHE.computeIfAbsent(dimensionId, EpbsMemberCacheHelper::load);
    }

    public static void invalidate(Long dimensionId) {
        // Only drops the entry; a cache already handed out keeps its old rows.
        CACHE.remove(dimensionId);
    }

    /**
     * The dimension's type names the entity that holds its tree members.
     */
    private static EpbsMemberCache load(long dimensionId) {
        DynamicObject dimension = QueryServiceHelper.queryOne("epbs_dimension", "dtypeid",
                new QFilter("id", "=", dimensionId).toArray());
        // The dimension and its type must exist, or this call throws.
        String memberTreeModel = DimTypeCacheHelper.get().getDimTypeById(dimension.getLong("dtypeid")).getMemberTreemodel();
        return new EpbsMemberCache(memberTreeModel, dimensionId);
    }
}
