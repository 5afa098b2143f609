/*
 * Builds a three-level preset tree for a data-type dimension: Budget and Actual under the root,
 * DataEntry and BgControl under Actual, and Occupation and Execute under BgControl. Each level is
 * saved as its own batch before the next level is built, because the children read their parent's
 * id from the member objects of the previous level. Any unsuccessful save is rethrown, which stops
 * the remaining levels. getDynamicObject builds every member, and makes it a reference when a
 * non-reference member with the same number already exists in the dimension.
 */
package kd.epm.epbs.opplugin.model.member.preset;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.epm.epbs.common.enums.model.AggoprtEnum;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.util.OperationResultUtil;
import kd.epm.epbs.opplugin.model.member.MemberSaveOp;

public class DataTypePreset implements IMemberPreset {

    /**
     * These are the member numbers used below; BgControl is the parent of the third level, and
     * Occupation and Execute are its two children.
     */
    public static final String Occupation = "Occupation";
    public static final String Execute = "Execute";
    public static final String BgControl = "BgControl";

    @Override
    public void createPreset(DynamicObject viewObj, DimTypeBean dimTypeBean, DynamicObject rootMember, OperateOption option, OperationResult operationResult) {
        DynamicObject dimension = viewObj.getDynamicObject("dimension");
        String memberTreeModel = dimTypeBean.getMemberTreemodel();

        // Top-level members get AggoprtEnum.SKIP and every deeper member gets ADD.
        Long parentId = rootMember.getLong("id");
        // 一级节点
        DynamicObject budgetMember = getDynamicObject(AggoprtEnum.SKIP, "Budget", ResManager.loadKDString("预算数", "DataTypePreset_1",
                "epm-epbs-opplugin", new Object[0]), "ViewSaveOP_Budget", parentId, viewObj, dimension, memberTreeModel);
        DynamicObject actualMember = getDynamicObject(AggoprtEnum.SKIP, "Actual", ResManager.loadKDString("实际数", "DataTypePreset_2",
                "epm-epbs-opplugin", new Object[0]), "ViewSaveOP_Actual", parentId, viewObj, dimension, memberTreeModel);
        // Level one must be saved first, because the level-two members take actualMember's id as
        // their parent.
        OperationResult operationResultLv1 = OperationServiceHelper.executeOperate("save", memberTreeModel,
                new DynamicObject[]{budgetMember, actualMember},
                option);
        if (!operationResultLv1.isSuccess()) {
            OperationResultUtil.throwOperationResult(operationResultLv1);
        }

        // 二级节点
        DynamicObject dataEntryMember = getDynamicObject(AggoprtEnum.ADD, "DataEntry", ResManager.loadKDString("实际数录入", "DataTypePreset_3",
                "epm-epbs-opplugin", new Object[0]), "ViewSaveOP_DataEntry", actualMember.getLong("id"),
                viewObj, dimension, memberTreeModel);
        // BgControl is the parent of the third level, so its id is read only after this batch has
        // been saved.
        DynamicObject bgControlMember = getDynamicObject(AggoprtEnum.ADD, BgControl, ResManager.loadKDString("预算控制", "DataTypePreset_4",
                "epm-epbs-opplugin", new Object[0]), "ViewSaveOP_bgControl", actualMember.getLong("id"), viewObj, dimension, memberTreeModel);
        OperationResult operationResultLv2 = OperationServiceHelper.executeOperate("save", memberTreeModel,
                new DynamicObject[]{ dataEntryMember, bgControlMember },
                option);
        if (!operationResultLv2.isSuccess()) {
            OperationResultUtil.throwOperationResult(operationResultLv2);
        }

        // 三级节点
        DynamicObject occupationMember = getDynamicObject(AggoprtEnum.ADD, Occupation, ResManager.loadKDString("占用", "DataTypePreset_5",
                "epm-epbs-opplugin", new Object[0]), "ViewSaveOP_Occupation", bgControlMember.getLong("id"), viewObj, dimension, memberTreeModel);
        DynamicObject executeMember = getDynamicObject(AggoprtEnum.ADD, Execute, ResManager.loadKDString("执行", "DataTypePreset_6",
                "epm-epbs-opplugin", new Object[0]), "ViewSaveOP_Execute", bgControlMember.getLong("id"), viewObj, dimension, memberTreeModel);
        // This is the final level; a failure here throws after the first two batches have already
        // been submitted.
        OperationResult operationResultLv3 = OperationServiceHelper.executeOperate("save", memberTreeModel,
                new DynamicObject[]{ occupationMember, executeMember },
                option);
        if (!operationResultLv3.isSuccess()) {
            OperationResultUtil.throwOperationResult(operationResultLv3);
        }
    }

    /**
     * Same lookup-then-build as the currency preset, but aggregation and parent are parameters
     * here, and the name is resolved through getLocaleString from the resource id with desc as the
     * default text. For example, Occupation is built with ADD under BgControl's id. If the
     * dimension already holds a reftype "0" member numbered Occupation, the new member becomes a
     * reference to it.
     */
    private static DynamicObject getDynamicObject(AggoprtEnum aggoprtEnum, String number, String desc, String resourceId, Long parentId,
                                                  DynamicObject viewObj, DynamicObject dimension, String memberTreeModel) {
        QFilter qFilter = new QFilter("dimension", "=", dimension.get("id"));
        qFilter.and("number", "=", number)
                .and("reftype", "=", "0");
        DynamicObject memberDb = BusinessDataServiceHelper.loadSingle(memberTreeModel, "id,member",
                qFilter.toArray());
        DynamicObject member = MemberSaveOp.newMemberCustomAggoprt(aggoprtEnum, viewObj, number,
                ResManager.getLocaleString(desc, resourceId, "epm-epbs-opplugin"), parentId, memberTreeModel);
        MemberPresetUtils.fillMemberNotNull(memberDb,member);
        return member;
    }
}
