package kd.epm.epbs.business.model.bizmodel.ref;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

/**
 * Finds what still refers to a business model before it is deleted: relation-model fields of
 * other business models that point at it.
 */
public class BizModelDeleteRefHelper {

    private final long bizModelId;

    private final long modelId;

    private BizModelDeleteRefHelper(long bizModelId, long modelId) {
        this.bizModelId = bizModelId;
        this.modelId = modelId;
    }

    /**
     * A new helper for each check. It holds only the two ids.
     */
    public static BizModelDeleteRefHelper getInstance(long bizModelId, long modelId) {
        return new BizModelDeleteRefHelper(bizModelId, modelId);
    }

    /**
     * The message names the first referencing business model and its field, and is meant to be
     * followed by a "not allowed to delete" text.
     */
    public BizModelRefResult hasRef() {
        // The relation-model field entity is resolved through the model cache, so the query runs
        // on the entity set for this model.
        String entity = EpbsModelCacheHelper.get(modelId).getMetaDataEntity("epbs_relationmodelentity");
        // Fields of the business model itself are deleted with it and do not count.
        QFilter filter = new QFilter("refbizmodel", "=", bizModelId).and("bizmodel", "!=", bizModelId);
        // Only one referencing field is fetched, so the message never names more than one.
        DynamicObject field = QueryServiceHelper.queryOne(entity, "number,name,bizmodel.number,bizmodel.name",
                filter.toArray());
        if (field == null) {
            return new BizModelRefResult(false, null);
        }
        // Number and name are joined by a space, for example "BM01 Sales".
        String bizModelName = field.getString("bizmodel.number") + " " + field.getString("bizmodel.name");
        String fieldName = field.getString("number") + " " + field.getString("name");
        // %1$s is the business model and %2$s the field. The text ends in a comma so the refusal
        // can follow it.
        return new BizModelRefResult(true, String.format(ResManager.loadKDString("模型被多维模型“%1$s”的字段“%2$s”引用，",
                "BizModelDeleteRefHelper_1", "epm-epbs-opplugin"), bizModelName, fieldName));
    }
}
