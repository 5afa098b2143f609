/*
 * Validates enabling and disabling members. After the base edit checks, it reads each remaining
 * member's stored enable flag, its parent's enable flag and its reference type. It rejects the
 * operation when the member is already in the target state, when enabling under a disabled parent,
 * or when the member's reftype is REF. The operation key, "enable" or "disable", selects which
 * state conflicts.
 */
package kd.epm.epbs.opplugin.model.member.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.model.MemberRefTypeEnum;

/**
 * 成员启用/停用 校验器
 */
public class MemberEnableValidator extends BaseMemberEditValidator {

    @Override
    public void validate() {
        // The permission, deletion and root checks run first; the status checks below run for each
        // entity that passed them.
        super.validate();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (dataEntities != null) {
            for (ExtendedDataEntity e : dataEntities) {
                if (this.getValidateResult().getErrors().containsKey(e)) {
                    continue;
                }
                //检查成员信息
                DynamicObject dataEntity = e.getDataEntity();
                Object id = dataEntity.get("id");
                DynamicObject one = QueryServiceHelper.queryOne(this.getEntityKey(), "reftype,enable,parent.enable", new QFilter[]{
                        new QFilter("id", "=", id)
                });
                if (one != null) {
                    // Enabling an enabled member or disabling a disabled one is rejected. && binds
                    // tighter than ||, so the two cases stay separate.
                    if (one.getBoolean("enable") && this.getOperateKey().equals("enable") || (!one.getBoolean("enable") && this.getOperateKey().equals("disable"))) {
                        addErrorMessage(e, String.format(ResManager.loadKDString("成员状态不允许%s。", "MemberEnableValidator_1", "epm-epbs-opplugin"),getOperationName()));
                    } else if (!one.getBoolean("parent.enable") && this.getOperateKey().equals("enable")) {
                        addErrorMessage(e, ResManager.loadKDString("上级成员为禁用状态，不允许启用。", "MemberEnableValidator_2", "epm-epbs-opplugin"));
                    } else {
                        String refType = one.getString("reftype");
                        // A member whose reftype is REF is rejected, and the message directs the
                        // user to operate in the source view.
                        if (MemberRefTypeEnum.REF.getValue().equals(refType)) {
                            addErrorMessage(e, ResManager.loadKDString("只能在源视图对成员进行操作。", "MemberEnableValidator_3", "epm-epbs-opplugin"));
                        }
                    }
                }
            }
        }
    }


}
