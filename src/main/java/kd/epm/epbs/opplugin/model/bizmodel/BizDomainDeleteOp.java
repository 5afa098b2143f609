/*
 * Delete operation plugin for business domains. It registers BizDomainDeleteValidator, and when
 * the transaction ends it deletes the domains and the dimension model references that point at
 * them. These deletes go through the metadata entities of the owning model's cache. It then
 * invalidates the cache key of each model found for the deleted domains.
 */
package kd.epm.epbs.opplugin.model.bizmodel;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.opplugin.model.bizmodel.validator.BizDomainDeleteValidator;

/**
 * @desc: 业务域删除操作
 */
public class BizDomainDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new BizDomainDeleteValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // Collects the ids of the domains in the operation; they filter both the model lookup and
        // the deletes below.
        List<Long> ids = new ArrayList<>(dataEntities.length);
        for (DynamicObject obj : dataEntities) {
            ids.add(obj.getLong("id"));
        }
        // Reads each domain's model by id from the operation's own entity; these rows give both
        // the cache used for the deletes and the model ids invalidated at the end.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(
                this.billEntityType.getName(),
                "model",
                new QFilter("id", "in", ids).toArray());
        if (!ids.isEmpty()) {
            // Only the first row's model is looked up, so every domain in the batch is deleted
            // through that model's epbs_businessdomain and epbs_dimmodelref entities.
            EpbsModelCache modelCache = EpbsModelCacheHelper.get(dynamicObjects.get(0).getLong(
                    "model"));

            DeleteServiceHelper.delete(modelCache.getMetaDataEntity("epbs_businessdomain"),
                    new QFilter("id", "in", ids).toArray());

            // References are matched on their businessdomain column, so each reference to a
            // deleted domain is removed with it.
            DeleteServiceHelper.delete(modelCache.getMetaDataEntity("epbs_dimmodelref"),
                    new QFilter("businessdomain", "in", ids).toArray());
        }
        // Invalidates once per queried row, so a model shared by several domains is invalidated
        // once for each of them.
        for (DynamicObject dynamicObject : dynamicObjects) {
            EpbsModelCacheHelper.invalidateModelKeyById(dynamicObject.getLong("model"));
        }
    }
}
