package kd.epm.epbs.common.model.cache;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelDimBean;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.bean.DimensionBean;

/**
 * A snapshot of one model, read from the store when it is built: its dimensions and its business
 * models with the dimensions each one uses. EpbsModelCacheHelper keeps it until the model is
 * invalidated.
 */
public class EpbsModelCache {

    private final long modelId;

    private final Map<Long, DimensionBean> dimensionMap = new LinkedHashMap<>(16);

    private final Map<Long, BizModelBean> bizModelMap = new LinkedHashMap<>(16);

    EpbsModelCache(long modelId) {
        this.modelId = modelId;
        // Dimensions must load first: loadBizModels looks each referenced dimension up in
        // dimensionMap, and would skip every one if it were still empty.
        loadDimensions();
        loadBizModels();
    }

    private void loadDimensions() {
        QFilter[] filters = new QFilter("model", "=", modelId).toArray();
        for (DynamicObject row : QueryServiceHelper.query(getMetaDataEntity("epbs_dimension"),
                "id,number,name", filters)) {
            DimensionBean bean = new DimensionBean();
            bean.setId(row.getLong("id"));
            bean.setNumber(row.getString("number"));
            bean.setName(row.getString("name"));
            dimensionMap.put(bean.getId(), bean);
        }
    }

    private void loadBizModels() {
        QFilter[] filters = new QFilter("model", "=", modelId).toArray();
        for (DynamicObject row : QueryServiceHelper.query(getMetaDataEntity("epbs_bizmodel"),
                "id,number,name,cubenumber", filters)) {
            BizModelBean bean = new BizModelBean();
            bean.setId(row.getLong("id"));
            bean.setNumber(row.getString("number"));
            bean.setName(row.getString("name"));
            bean.setCubeNumber(row.getString("cubenumber"));
            bizModelMap.put(bean.getId(), bean);
        }
        // With no business models the "in" filter would have nothing to match, so the reference
        // query is skipped.
        if (bizModelMap.isEmpty()) {
            return;
        }
        // The dimensions of each business model are its rows in epbs_dimmodelref.
        QFilter[] refFilters = new QFilter("bizmodel", "in", bizModelMap.keySet()).toArray();
        for (DynamicObject row : QueryServiceHelper.query(getMetaDataEntity("epbs_dimmodelref"),
                "bizmodel,dimension", refFilters)) {
            // Never null, since the filter only returns rows of business models in the map.
            BizModelBean bizModel = bizModelMap.get(row.getLong("bizmodel"));
            DimensionBean dimension = dimensionMap.get(row.getLong("dimension"));
            // A row naming a dimension that is not in this model is left out.
            if (dimension == null) {
                continue;
            }
            // A new bean per reference, so each business model holds its own copy of the
            // dimension's fields.
            BizModelDimBean dimBean = new BizModelDimBean();
            dimBean.setId(dimension.getId());
            dimBean.setNumber(dimension.getNumber());
            dimBean.setName(dimension.getName());
            bizModel.getDimMap().put(dimBean.getId(), dimBean);
        }
    }

    /**
     * The entity holding this model's rows for a standard entity key. Every model uses the
     * standard entities, so this is the key itself.
     */
    public String getMetaDataEntity(String key) {
        return key;
    }

    public DimTypeBean getDimTypeById(long id) {
        return DimTypeCacheHelper.get().getDimTypeById(id);
    }

    /**
     * The model's business models, keyed by business model id.
     */
    public Map<Long, BizModelBean> getBizModelMap() {
        return bizModelMap;
    }

    /**
     * Null when the model has no dimension with this id.
     */
    public DimensionBean getDimensionById(long id) {
        return dimensionMap.get(id);
    }
}
