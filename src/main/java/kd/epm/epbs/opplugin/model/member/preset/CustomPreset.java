/*
 * Gives a custom dimension its preset members by delegating entirely to the interface default
 * createNone, so it gets only the single None member under the root.
 */
package kd.epm.epbs.opplugin.model.member.preset;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.epm.epbs.common.model.bean.DimTypeBean;

public class CustomPreset implements IMemberPreset {
    @Override
    public void createPreset(DynamicObject viewObj, DimTypeBean dimTypeBean, DynamicObject rootMember, OperateOption option, OperationResult operationResult) {
        createNone(viewObj, dimTypeBean, rootMember, option, operationResult);
    }
}
