/*
 * Presets two members, DC and CNY, directly under the dimension's root member for a currency
 * dimension, and saves them together in one save operation. Each member is built by
 * getDynamicObject, which turns it into a reference when a non-reference member with the same
 * number already exists in that dimension. A failed save is rethrown as an exception.
 */
package kd.epm.epbs.opplugin.model.member.preset;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.epm.epbs.common.enums.model.AggoprtEnum;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.util.OperationResultUtil;
import kd.epm.epbs.opplugin.model.member.MemberSaveOp;

public class CurrencyPreset implements IMemberPreset{

    @Override
    public void createPreset(DynamicObject viewObj, DimTypeBean dimTypeBean, DynamicObject rootMember, OperateOption option, OperationResult operationResult) {
        DynamicObject dimension = viewObj.getDynamicObject("dimension");
        String memberTreeModel = dimTypeBean.getMemberTreemodel();

        DynamicObject dcMember = getDynamicObject("DC", ResManager.getLocaleString("默认币", "CurrencyPreset_1", "epm-epbs-opplugin"),
                viewObj, rootMember, dimension, memberTreeModel);

        DynamicObject cnyMember = getDynamicObject("CNY", ResManager.getLocaleString("人民币", "CurrencyPreset_2", "epm-epbs-opplugin"),
                viewObj, rootMember, dimension, memberTreeModel);

        // DC and CNY are saved in one batch, so the single check below covers both; an
        // unsuccessful result is thrown through OperationResultUtil.
        operationResult = OperationServiceHelper.executeOperate("save", memberTreeModel,
                new DynamicObject[]{ dcMember, cnyMember },
                option);
        if (!operationResult.isSuccess()) {
            OperationResultUtil.throwOperationResult(operationResult);
        }
    }

    /**
     * Searches the member tree model for a member of the same dimension with this number and
     * reftype "0", loading only id and member. The new member always hangs under the root with
     * AggoprtEnum.SKIP. If the search finds a match, fillMemberNotNull makes the new member a
     * reference to it instead of a fresh one.
     */
    private static DynamicObject getDynamicObject(String number, ILocaleString name, DynamicObject viewObj, DynamicObject rootMember, DynamicObject dimension, String memberTreeModel) {
        QFilter qFilter = new QFilter("dimension", "=", dimension.get("id"));
        qFilter.and("number", "=", number)
                .and("reftype", "=", "0");
        DynamicObject memberDb = BusinessDataServiceHelper.loadSingle(memberTreeModel, "id,member",
                qFilter.toArray());
        DynamicObject member = MemberSaveOp.newMemberCustomAggoprt(AggoprtEnum.SKIP, viewObj, number, name,
                rootMember.getLong("id"),memberTreeModel);
        MemberPresetUtils.fillMemberNotNull(memberDb,member);
        return member;
    }
}
