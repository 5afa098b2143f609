/*
 * Blocks deletion of dimension views and view groups. For each entity being deleted, it reads the
 * saved row's parent, model, dimension and group flag, then applies either the group rules or the
 * view rules. A group may not be the dimension's last group and may not still have children. A
 * view may not be the dimension's last view, and may not be referenced by dimension-model
 * references or relation-model entities. Errors are added per entity, and the reference lookups
 * use entity names resolved through the cache of the view's model.
 */
package kd.epm.epbs.opplugin.model.view.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

/**
 * desc:维度视图删除校验器
 */

public class ViewDeleteValidator extends AbstractValidator {


    @Override
    public void validate() {
        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            Object pkValue = dataEntity.getPkValue();
            // 选项valid为0时不校验
            String valid = this.getOption().getVariableValue("valid","1");
            if ("0".equals(valid)){
                return;
            }
            // Reads the saved row by primary key; only these four fields are used by the rules
            // below.
            DynamicObject dynamicObject = QueryServiceHelper.queryOne(this.getEntityKey(), "parent,model,dimension,isgroup", new QFilter("id", QCP.equals, pkValue).toArray());

            Object dimension = dynamicObject.get("dimension");

            if (dynamicObject.getBoolean("isgroup")) {
                // The "id <> pkValue" term excludes the row itself, so exists answers whether
                // another group of the same dimension remains; a dimension with exactly one group
                // always fails here.
                QFilter qFilter = new QFilter("dimension", QCP.equals, dimension).and("id", "<>", pkValue)
                        .and("isgroup", QCP.equals, true);

                if (!QueryServiceHelper.exists(this.getEntityKey(), qFilter.toArray())) {
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("不允许删除唯一视图组。", "ViewDeleteValidator_1", "epm-epbs-opplugin"));
                } else if (QueryServiceHelper.exists(this.getEntityKey(), new QFilter("parent", QCP.equals, pkValue).toArray())) {
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("视图组下存在视图，请删除视图后再删除视图组。", "ViewDeleteValidator_2", "epm-epbs-opplugin"));
                }
            } else {
                // Mirrors the group branch but counts only non-group views, so deleting the last
                // view fails and its references are never looked up.
                QFilter qFilter = new QFilter("dimension", QCP.equals, dimension).and("id", "<>", pkValue)
                        .and("isgroup", QCP.equals, false);
                if (!QueryServiceHelper.exists(this.getEntityKey(), qFilter.toArray())) {
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("不允许删除唯一视图。", "ViewDeleteValidator_3", "epm-epbs-opplugin"));
                } else {
                    // The view's model id selects the model cache, which maps the logical entity
                    // names to the entities actually queried.
                    EpbsModelCache modelCache = EpbsModelCacheHelper.get(dynamicObject.getLong("model"));
                    DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(modelCache.getMetaDataEntity("epbs_dimmodelref"),
                            "businessdomain.number,businessdomain.name,bizmodel.number,bizmodel.name",
                            new QFilter("dimviews.view", QCP.equals, pkValue).toArray());
                    // Each reference adds its own message. The business domain is shown as "number
                    // name" when it has a name; otherwise the business model is shown when it has
                    // a name. A row with neither adds nothing.
                    for (DynamicObject dimRef : dynamicObjects) {
                        String domainName = dimRef.getString("businessdomain.name");
                        if (StringUtils.isNotEmpty(domainName)) {
                            domainName = dimRef.getString("businessdomain.number") + " " + domainName;
                            this.addErrorMessage(extendedDataEntity,
                                    String.format(ResManager.loadKDString("视图被业务模型“%s”引用，不允许删除。", "ViewDeleteValidator_4", "epm-epbs-opplugin"), domainName));
                            continue;
                        }
                        String bizModelName = dimRef.getString("bizmodel.name");
                        if (StringUtils.isNotEmpty(bizModelName)) {
                            bizModelName = dimRef.getString("bizmodel.number") + " " + bizModelName;
                            this.addErrorMessage(extendedDataEntity,
                                    String.format(ResManager.loadKDString("视图被多维模型“%s“引用，不允许删除。", "ViewDeleteValidator_5", "epm-epbs-opplugin"), bizModelName));
                        }
                    }

                    // Finds relation-model entities whose dimension-member rows point at this
                    // view; each one found adds a message naming its business model and its own
                    // number and name.
                    DynamicObject[] refs = BusinessDataServiceHelper.load(
                            modelCache.getMetaDataEntity("epbs_relationmodelentity"),
                            "id,bizmodel.name,bizmodel.number,number,name",
                            new QFilter("dimmembers.view", QCP.in, pkValue).toArray());
                    for (DynamicObject object: refs){
                        String bizModelName = object.getString("bizmodel.number") + " " +object.getString("bizmodel.name");
                        String fieldName = object.getString("number") + " " +object.getString("name");
                        this.addErrorMessage(extendedDataEntity,
                                String.format(ResManager.loadKDString("视图被关系模型“%1$s“的字段“%2$s“引用，不允许删除。", "ViewDeleteValidator_6", "epm-epbs-opplugin")
                        , bizModelName, fieldName));
                    }
                }
            }
        }
    }
}
