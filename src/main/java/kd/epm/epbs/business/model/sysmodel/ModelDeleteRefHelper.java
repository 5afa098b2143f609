package kd.epm.epbs.business.model.sysmodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

/**
 * Finds what still refers to a model before it is deleted: its business models.
 */
public class ModelDeleteRefHelper {

    private final long modelId;

    private ModelDeleteRefHelper(long modelId) {
        this.modelId = modelId;
    }

    public static ModelDeleteRefHelper getInstance(long modelId) {
        return new ModelDeleteRefHelper(modelId);
    }

    /**
     * The message names the first business model of the model, and is meant to be followed by a
     * "not allowed to delete" text.
     */
    public ModelRefResult hasRef() {
        // The business model entity is resolved for this model through the cache.
        String bizModelEntity = EpbsModelCacheHelper.get(modelId).getMetaDataEntity("epbs_bizmodel");
        // Any business model of the model blocks deletion. Only the first one found is named.
        DynamicObject bizModel = QueryServiceHelper.queryOne(bizModelEntity, "number,name",
                new QFilter("model", "=", modelId).toArray());
        if (bizModel == null) {
            return new ModelRefResult(false, null);
        }
        // Number and name are joined by a space, for example "BM01 Sales".
        String name = bizModel.getString("number") + " " + bizModel.getString("name");
        return new ModelRefResult(true, String.format(ResManager.loadKDString("模型被多维模型“%s”引用，",
                "ModelDeleteRefHelper_1", "epm-epbs-opplugin"), name));
    }
}
