/*
 * Declares the contract for dimension-specific preset member creation and supplies createNone, the
 * shared routine that adds one None member under the root. createNone derives the member's number
 * from the dimension's short number and its name from a localized pattern. It reuses an existing
 * non-reference member with that number as a reference target, then saves the member on its own
 * and rethrows any unsuccessful result.
 */
package kd.epm.epbs.opplugin.model.member.preset;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.util.OperationResultUtil;
import kd.epm.epbs.opplugin.model.member.MemberSaveOp;

public interface IMemberPreset {

    /**
     * 创建预设成员
     */
    void createPreset(DynamicObject viewObj, DimTypeBean dimTypeBean, DynamicObject rootMember, OperateOption option, OperationResult operationResult);


    /**
     * 版本、自定义维度等默认创建None成员
     */
    default void createNone(DynamicObject viewObj, DimTypeBean dimTypeBean, DynamicObject rootMember, OperateOption option, OperationResult operationResult) {
        DynamicObject dimension = viewObj.getDynamicObject("dimension");
        ILocaleString name = dimension.getLocaleString("name");
        String memberTreeModel = dimTypeBean.getMemberTreemodel();

        QFilter qFilter = new QFilter("dimension", "=", dimension.get("id"));
        // For example, a dimension with short number V yields the number VNone.
        String noneNumber = dimension.getString("shortnumber") + "None";
        qFilter.and("number", "=", noneNumber)
                .and("reftype", "=", "0");
        DynamicObject noneMemberDb = BusinessDataServiceHelper.loadSingle(memberTreeModel, "id,member",
                qFilter.toArray());
        String localeValue = name.getLocaleValue();
        // The dimension name is cut to its first 47 characters before formatting, so a
        // 60-character name contributes only 47 characters to the final member name.
        if (localeValue.length() > 47) {
            localeValue = localeValue.substring(0, 47);
        }
        // Unlike the other presets, this uses newMember, which takes no aggregation argument.
        DynamicObject noneMember = MemberSaveOp.newMember(viewObj, noneNumber, new LocaleString(String.format(ResManager.loadKDString("不区分%s", "IMemberPreset_1",
                        "epm-epbs-opplugin", new Object[0]), localeValue)), rootMember.getLong("id"),
                memberTreeModel);
        MemberPresetUtils.fillMemberNotNull(noneMemberDb,noneMember);
        operationResult = OperationServiceHelper.executeOperate("save", memberTreeModel,
                new DynamicObject[]{noneMember},
                option);
        if (!operationResult.isSuccess()) {
            OperationResultUtil.throwOperationResult(operationResult);
        }
    }
}
