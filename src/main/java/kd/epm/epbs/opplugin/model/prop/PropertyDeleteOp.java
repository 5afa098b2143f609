/*
 * Operation plug-in for deleting property definitions. It registers PropertyDeleteValidator so
 * each selected entity is checked first. Before the operation transaction it deletes the
 * defined-value rows that point at the selected properties, and then the properties themselves.
 * The model is read from the first selected entity, and that model's cache supplies the metadata
 * of the value entity.
 */
package kd.epm.epbs.opplugin.model.prop;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.opplugin.model.prop.validator.PropertyDeleteValidator;

public class PropertyDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new PropertyDeleteValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        if (dataEntities.length > 0) {
            DynamicObject dataEntity = dataEntities[0];
            // Reloads the first entity by primary key with model, dimension and propvalues so
            // model_id can be read; only this first entity's model is used for the whole batch.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(dataEntity.getDynamicObjectType().getName(), "model,dimension,propvalues", new QFilter("id", "=", dataEntity.getPkValue()).toArray());
            long modelId = dynamicObject.getLong("model_id");
            EpbsModelCache modelCache =   EpbsModelCacheHelper.get(modelId);
            // Ids are taken from every selected entity and feed both the IN filter below and the
            // final delete.
            List<Long> ids = Arrays.stream(dataEntities).map(o->o.getLong("id")).collect(Collectors.toList());
            //删除属性定义值
            DeleteServiceHelper.delete(modelCache.getMetaDataEntity("epbs_propertydefinedvalue"), new QFilter[]{new QFilter("property", "in", ids)});

            // Child value rows are removed first, then the properties by primary key using the
            // first entity's type.
            DeleteServiceHelper.delete(dataEntities[0].getDataEntityType(), ids.toArray());
        }
    }
}
