/*
 * Rejects deletion of business-domain records. The record numbered Default_Business_Domain is
 * always refused. Any other record is refused while the epbs_bizmodel entity of its model still
 * has rows pointing at it through businessdomainid. The owning model is read back from the
 * database so the model cache can resolve that per-model entity.
 */
package kd.epm.epbs.opplugin.model.bizmodel.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

public class BizDomainDeleteValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // The default domain is matched by its number field, and continue skips the reference
            // lookup because the row already has an error.
            if("Default_Business_Domain".equals(dataEntity.getString("number"))){
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("不允许删除默认业务模型。", "BizDomainDeleteValidator_1", "epm-epbs-opplugin", new Object[0]));
                continue;
            }
            Object pkValue = dataEntity.getPkValue();
            DynamicObject domain = QueryServiceHelper.queryOne(this.getEntityKey(), "model", new QFilter("id", "=", pkValue).toArray());
            // The model cache maps the base entity name to this model's own metadata entity, which
            // the existence check below queries.
            EpbsModelCache modelCache = EpbsModelCacheHelper.get(domain.getLong("model"));
            QFilter qFilter = new QFilter("businessdomainid","=",pkValue);
            if(QueryServiceHelper.exists(modelCache.getMetaDataEntity("epbs_bizmodel"),qFilter.toArray())){
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("业务模型下存在其他模型，不允许删除。", "BizDomainDeleteValidator_2", "epm-epbs-opplugin", new Object[0]));
            }
        }
    }
}
