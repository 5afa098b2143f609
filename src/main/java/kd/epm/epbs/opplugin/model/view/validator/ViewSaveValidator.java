/*
 * Validates dimension views on save: after the base save checks run, each new view is rejected
 * when its dimension already has a view with the same number.
 */
package kd.epm.epbs.opplugin.model.view.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.opplugin.model.BaseSaveValidator;

/**
 * desc: 维度视图保存校验器
 */

public class ViewSaveValidator extends BaseSaveValidator {


    @Override
    public void validate() {
        super.validate();
        ExtendedDataEntity[] entities = this.getDataEntities();
        for (ExtendedDataEntity entity : entities) {
            DynamicObject dataEntity = entity.getDataEntity();
            // 视图编码
            String number = dataEntity.getString("number");
            // 是否为新增数据
            boolean isNew = dataEntity.get("id") == null || !QueryServiceHelper.exists(this.getEntityKey(), dataEntity.get("id"));
            // A row counts as new when it has no id or its id has no stored row, so edits of saved
            // views skip the number check.
            if (isNew) {
                // 校验编码唯一
                DynamicObject dimension = dataEntity.getDynamicObject("dimension");
                QFilter qFilter = new QFilter("dimension", QCP.equals, dimension.getPkValue());
                qFilter.and("number", QCP.equals, number);
                // The match is by dimension and number together, so the same number under a
                // different dimension passes.
                if (QueryServiceHelper.exists(this.getEntityKey(), qFilter.toArray())) {
                    this.addErrorMessage(entity, String.format(ResManager.loadKDString("维度已存在编码为%s的视图。", "ViewSaveValidator_1", "epm-epbs-opplugin"), number));
                }
            }
        }
    }
}
