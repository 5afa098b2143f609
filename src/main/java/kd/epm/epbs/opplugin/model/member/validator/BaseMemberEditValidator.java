/*
 * Validates edits to dimension members by re-reading each submitted member's stored row by id. It
 * checks that the row still exists, that the user holds the member-modify right on the member's
 * model, and that the member is not the root of a preset dimension. Checks stop at the first
 * failure, so each entity gets at most one error. The enable and move validators extend this class
 * through super.validate(), and the save validator calls checkPermission on its own.
 */
package kd.epm.epbs.opplugin.model.member.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.permission.model.ModelPermHelper;
import kd.epm.epbs.common.enums.model.MemberSourceTypeEnum;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

/**
 * 成员编辑校验器
 */
public class BaseMemberEditValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (dataEntities != null) {
            for (ExtendedDataEntity e : dataEntities) {
                //检查成员信息
                DynamicObject dataEntity = e.getDataEntity();
                Object id = dataEntity.get("id");
                String msg = checkEdit( id);
                if (msg != null) {
                    addErrorMessage(e, msg);
                }
            }
        }
    }

    /**
     * 检查权限，返回msg表示无权限
     */
    public String checkPermission(long modelId, String appPkId) {
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
        // The right is checked against the epbs_dimension_manager entity from the model cache and
        // the calling app's id; a null return from this method means the user is permitted.
        boolean hasPerm = ModelPermHelper.checkPermission(modelId, appPkId, modelCache.getMetaDataEntity("epbs_dimension_manager"), "49Y+E201HT1O");
        if (!hasPerm) {
            return ResManager.loadKDString("无“维度管理”的“维度成员修改”权限，请联系管理员。", "BaseMemberEditValidator_1", "epm-epbs-opplugin");
        }
        return null;
    }

    /**
     * 检查成员信息，返回msg表示存在问题
     */
    private String checkEdit(Object id) {
        // Model, source type and level come from the database, not from the submitted object. No
        // row means the member was removed.
        DynamicObject one = QueryServiceHelper.queryOne(this.getEntityKey(), "model,member.sourcetype,level", new QFilter[]{
                new QFilter("id", "=", id)
        });
        if (one != null) {
            long modelId = one.getLong("model");
            String appPkId = AppMetadataCache.getAppInfo(this.validateContext.getBillEntityType().getAppId()).getId();
            // Permission is checked first, so a user without the right sees that message even for
            // a preset root.
            String msg = checkPermission(modelId, appPkId);
            if (msg != null) {
                return msg;
            }
            String sourceType = one.getString("member.sourcetype");
            //不允许操作预置成员的根节点
            if (MemberSourceTypeEnum.PRESET.getValue().equals(sourceType) && one.getInt("level") == 1) {
                return String.format(ResManager.loadKDString("不允许%s根节点。", "BaseMemberEditValidator_2", "epm-epbs-opplugin"),getOperationName());
            }
        } else {
            return ResManager.loadKDString("成员已被删除。", "BaseMemberEditValidator_3", "epm-epbs-opplugin");
        }
        return null;
    }
}
