/*
 * Checks whether members can receive a new child. Each entity's own id is treated as the parent
 * under which a member is added, and MemberAddNewValidUtil decides using the model and dimension
 * caches. The caches are resolved once, from the first entity whose stored member is found, and
 * are reused for the rest of the batch. The public check method is also called by the save
 * validator for newly saved members.
 */
package kd.epm.epbs.opplugin.model.member.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.business.model.view.valid.MemberAddNewValidUtil;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.IDUtils;

/**
 * 成员新增校验器
 */
public class MemberAddNewValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        //检查成员信息
        if (dataEntities != null) {
            EpbsModelCache modelCache = null;
            EpbsMemberCache memberCache = null;
            for (ExtendedDataEntity e : dataEntities) {
                DynamicObject dataEntity = e.getDataEntity();
                if (modelCache == null || memberCache == null) {
                    // Loading happens only while a cache is still unset. If the first member is
                    // missing, the next entity tries again.
                    DynamicObject one = BusinessDataServiceHelper.loadSingleFromCache(dataEntity.getLong("id"), this.getEntityKey(), "number, model,dimension,view,enable,isleaf,level");
                    if (one == null) {
                        addErrorMessage(e, ResManager.loadKDString("成员不存在。", "MemberAddNewValidator_1", "epm-epbs-opplugin"));
                        continue;
                    }
                    long model = one.getLong("model_id");
                    modelCache = EpbsModelCacheHelper.get(model);
                    //当前成员所属维度缓存
                    long dimension = one.getLong("dimension_id");
                    memberCache = EpbsMemberCacheHelper.get(model, dimension);
                }
                //上级成员
                Long parentId = dataEntity.getLong("id");
                // Preset checking is always on in this path. The save validator passes its own
                // flag instead.
                String msg = this.check(modelCache, memberCache, parentId, true);
                if (msg != null) {
                    addErrorMessage(e, msg);
                }
            }

        }
    }

    /**
     * @param parentId      上级成员id
     * @param checkIspreset 是否检查预置成员
     */
    public String check(EpbsModelCache modelCache, EpbsMemberCache memberCache, Long parentId, boolean checkIspreset) {
        // When IDUtils.isNotNull rejects the id, for example a null parent, the new member is
        // root-level and nothing is checked.
        if (!IDUtils.isNotNull(parentId)) {
            // 根级成员，跳过校验
            return null;
        }
        // 检查成员是否可以添加下级节点
        return MemberAddNewValidUtil.check(modelCache, memberCache, parentId, checkIspreset);
    }
}
