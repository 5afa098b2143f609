package kd.epm.epbs.common.model.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.model.bean.DimTypeBean;

/**
 * The preset dimension types (rows of epbs_dimensiontype). Each type is read from the store the
 * first time it is asked for and kept, since preset rows do not change.
 */
public class DimTypeCacheHelper {

    /**
     * Created eagerly; its map is shared by all threads.
     */
    private static final DimTypeCacheHelper INSTANCE = new DimTypeCacheHelper();

    private final Map<Long, DimTypeBean> dimTypeMap = new ConcurrentHashMap<>(16);

    private DimTypeCacheHelper() {
    }

    public static DimTypeCacheHelper get() {
        return INSTANCE;
    }

    /**
     * Null when no dimension type has this id.
     */
    public DimTypeBean getDimTypeById(long id) {
        // ConcurrentHashMap stores no null values, so an id with no row is queried again on every
        // call.
        return dimTypeMap.computeIfAbsent(id, DimTypeCacheHelper::load);
    }

    private static DimTypeBean load(long id) {
        DynamicObject row = QueryServiceHelper.queryOne("epbs_dimensiontype",
                "id,number,name,type,membertreemodel,basemembermodel", new QFilter("id", "=", id).toArray());
        if (row == null) {
            return null;
        }
        DimTypeBean bean = new DimTypeBean();
        bean.setId(row.getLong("id"));
        bean.setNumber(row.getString("number"));
        bean.setName(row.getString("name"));
        bean.setType(row.getString("type"));
        bean.setMemberTreemodel(row.getString("membertreemodel"));
        bean.setBaseMemberModel(row.getString("basemembermodel"));
        return bean;
    }
}
