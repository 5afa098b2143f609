/*
 * Rejects deleting any model that ModelDeleteRefHelper reports as still referenced. Each entity is
 * checked by its id with one helper call. On a hit, the helper's message is placed in front of the
 * localized "not allowed to delete" text and attached as one error to that entity.
 */
package kd.epm.epbs.opplugin.bd.model.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.epm.epbs.business.model.sysmodel.ModelDeleteRefHelper;
import kd.epm.epbs.business.model.sysmodel.ModelRefResult;

public class ModelDeleteValidator extends AbstractValidator {
    @Override
    public void validate() {

        ExtendedDataEntity[] extendedDataEntities = getDataEntities();
        if (extendedDataEntities != null) {
            for (int i = 0; i < dataEntities.length; ++i) {
                DynamicObject dot = dataEntities[i].getDataEntity();

                //模型删除校验
                ModelRefResult refResult = ModelDeleteRefHelper.getInstance(dot.getLong("id")).hasRef();
                if(refResult.isHasRef()){
                    addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("%s不允许删除。",
                            "ModelDeleteValidator_1",
                            "epm-epbs-opplugin"), refResult.getMsg()));
                }
            }
        }
    }
}
