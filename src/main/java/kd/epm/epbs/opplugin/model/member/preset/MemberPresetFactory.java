/*
 * Chooses the preset strategy for a dimension by comparing its type with the DimTypeEnum values,
 * creating a fresh implementation for each call and passing all arguments through unchanged.
 * Version and Custom both end with the single None member, while Currency and DataType get their
 * own member sets. Scenario, or any type that matches no branch, gets no preset members.
 */
package kd.epm.epbs.opplugin.model.member.preset;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.DimTypeBean;

public class MemberPresetFactory {

    public static void doCreatePreset(DynamicObject viewObj, DimTypeBean dimTypeBean, DynamicObject rootMember, OperateOption option, OperationResult operationResult) {

        if (DimTypeEnum.Version.getValue().equals(dimTypeBean.getType())) {
            new VersionPreset().createPreset(viewObj, dimTypeBean, rootMember, option, operationResult);

        } else if (DimTypeEnum.Currency.getValue().equals(dimTypeBean.getType())) {
            new CurrencyPreset().createPreset(viewObj, dimTypeBean, rootMember, option, operationResult);

        } else if (DimTypeEnum.Scenario.getValue().equals(dimTypeBean.getType())){
            // 场景维度不预置成员
        }else if (DimTypeEnum.Custom.getValue().equals(dimTypeBean.getType())) {
           new CustomPreset().createPreset(viewObj, dimTypeBean, rootMember, option, operationResult);
        } else if (DimTypeEnum.DataType.getValue().equals(dimTypeBean.getType())) {
            new DataTypePreset().createPreset(viewObj, dimTypeBean, rootMember, option, operationResult);
        }
    }

}
