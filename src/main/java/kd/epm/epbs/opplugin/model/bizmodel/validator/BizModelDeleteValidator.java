/*
 * Blocks deletion of business models that are enabled or still referenced elsewhere. Each selected
 * row is re-read from the database by id, and rows no longer found are skipped. Rows with enable
 * set to "1" get an error. The remaining rows are passed to BizModelDeleteRefHelper, and its
 * message is placed into the error text.
 */
package kd.epm.epbs.opplugin.model.bizmodel.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.model.bizmodel.ref.BizModelDeleteRefHelper;
import kd.epm.epbs.business.model.bizmodel.ref.BizModelRefResult;

public class BizModelDeleteValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] extendedDataEntities = getDataEntities();
        if (extendedDataEntities == null) {
            return;
        }
        for (int i = 0; i < dataEntities.length; i++) {

            DynamicObject dot = dataEntities[i].getDataEntity();
            // The stored copy, not the submitted entity, decides the enable state and the owning
            // model id.
            DynamicObject bizModel = QueryServiceHelper.queryOne(this.getEntityKey(), "id,number,enable,name,model", new QFilter("id", "in", dot.getLong("id")).toArray());
            if (bizModel == null) {
                continue;
            }
            String bizModelName = bizModel.getString("name");
            // 启用的模型不能删除
            if ("1".equals(bizModel.getString("enable"))) {
                this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("模型”%s”已启用，不可删除。", "BizModelDeleteValidator_1", "epm-epbs-opplugin", new Object[0]), bizModelName));
                continue;
            }

            long id = bizModel.getLong("id");
            long modelid = bizModel.getLong("model");
            // The reference check needs both the business model id and its model id. A row fails
            // only when isHasRef is true, and getMsg becomes the text placed before the "cannot
            // delete" wording.
            BizModelRefResult refResult = BizModelDeleteRefHelper.getInstance(id, modelid).hasRef();
            if (refResult.isHasRef()) {
                this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("%s不允许删除。", "BizModelDeleteValidator_2", "epm-epbs-opplugin", new Object[0]), refResult.getMsg()));
            }
        }
    }

}
