/*
 * Blocks deleting members that are preset or whose subtree is still referenced. For each entity it
 * reads the stored source type, model and dimension, and gets the dimension's member cache. It
 * then collects the member with all its descendants and asks MemberRefHelper whether any of those
 * ids is in use. The validPreset option, default "1", turns the preset rule on; any other value
 * lets preset members go through to the reference check.
 */
package kd.epm.epbs.opplugin.model.member.validator;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.model.memberref.MemberRefHelper;
import kd.epm.epbs.business.model.memberref.MemberRefResult;
import kd.epm.epbs.common.enums.model.MemberSourceTypeEnum;
import kd.epm.epbs.common.model.bean.BaseBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;

/**
 * 成员删除校验器
 */
public class MemberDeleteValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (dataEntities != null) {
            for (ExtendedDataEntity e : dataEntities) {
                //检查成员信息
                DynamicObject dataEntity = e.getDataEntity();

                // Only the value "1" enables the preset check below.
                String validPreset = getOption().getVariableValue("validPreset", "1");
                Object id = dataEntity.getPkValue();
                DynamicObject one = QueryServiceHelper.queryOne(this.getEntityKey(), "member.sourcetype,model,dimension", new QFilter[]{
                        new QFilter("id", "=", dataEntity.getPkValue())
                });

                //不允许删除预置成员
                if ("1".equals(validPreset) && MemberSourceTypeEnum.PRESET.getValue().equals(one.getString("member.sourcetype"))) {
                    addErrorMessage(e, ResManager.loadKDString("不允许删除预置成员。", "MemberDeleteValidator_1", "epm-epbs-opplugin"));
                } else {

                    long modelId = one.getLong("model");
                    long dimension = one.getLong("dimension");
                    EpbsMemberCache memberCache = EpbsMemberCacheHelper.get(modelId, dimension);

                    // Deleting a member covers its whole subtree, so every descendant is checked
                    // as well.
                    List<MemberBean> beans = memberCache.getAllChildIncludeSelf((Long) id);

                    // This throws instead of adding an error. One oversized subtree, for example
                    // 60001 members, therefore stops validation of the whole batch.
                    if (beans.size() > 60000) {
                        throw new KDBizException(ResManager.loadKDString("不支持一次删除60000个以上成员。", "MemberDeleteValidator_3", "epm-epbs-opplugin"));
                    }

                    List<Long> beanIds = beans.stream().map(BaseBean::getId).collect(Collectors.toList());
                    // The result message describes the reference and is placed in front of the
                    // not-allowed text.
                    MemberRefResult memberRefResult = MemberRefHelper.getInstance(modelId, dimension).hasRef(beanIds);
                    if (memberRefResult.isHasRef()) {
                        addErrorMessage(e, String.format(ResManager.loadKDString("%s不允许删除。", "MemberDeleteValidator_2", "epm-epbs-opplugin"), memberRefResult.getMsg()));
                    }
                }


            }
        }
    }
}
