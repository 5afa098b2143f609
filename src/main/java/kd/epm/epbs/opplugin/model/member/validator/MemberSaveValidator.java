/*
 * Validates a batch of members being saved, using the model and dimension from the first entity
 * for the whole batch. The permission check runs once, and its message is attached to every
 * entity. Each entity then passes through a chain that stops at its first failure: the base number
 * format, a further number check on the number and the display number, and, for members not yet
 * stored, a case-insensitive duplicate check and the add-new check on its parent. Stored members
 * are recognised by querying all submitted ids in one query.
 */
package kd.epm.epbs.opplugin.model.member.validator;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.model.view.valid.MemberSaveValidUtil;
import kd.epm.epbs.common.enums.model.MemberSourceTypeEnum;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.IDUtils;

/**
 * 成员保存校验器
 */
public class MemberSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // Only "1" turns on preset checking in the parent check below.
        String validPreset = getOption().getVariableValue("validPreset", "1");
        if (dataEntities != null) {
            DynamicObject dataEntity = dataEntities[0].getDataEntity();
            long model = dataEntity.getLong("model_id");
            long dimension = dataEntity.getLong("dimension_id");
            String appPkId = AppMetadataCache.getAppInfo(this.validateContext.getBillEntityType().getAppId()).getId();
            // A throwaway BaseMemberEditValidator is used only for its permission method; null
            // means allowed.
            String permCheckMsg = new BaseMemberEditValidator().checkPermission(model, appPkId);
            // Entities without a usable id are left out of the lookup of stored rows.
            List<Long> ids = Arrays.stream(dataEntities).filter(o -> IDUtils.isNotNull(o.getDataEntity().getLong("id"))).map(o -> o.getDataEntity().getLong("id")).collect(Collectors.toList());
            DynamicObjectCollection mems = QueryServiceHelper.query(this.getEntityKey(), "id,number,name,view", new QFilter("id", "in", ids).toArray());
            // Maps stored ids to rows so the loop can tell an update from an insert.
            Map<Long, DynamicObject> existsMap = new HashMap<>(mems.size());
            for (DynamicObject mem : mems) {
                long memId = mem.getLong("id");
                existsMap.put(memId, mem);
            }
            EpbsModelCache modelCache = EpbsModelCacheHelper.get(model);
            Set<String> newNumbers = new HashSet<>(dataEntities.length);
            for (ExtendedDataEntity e : dataEntities) {
                dataEntity = e.getDataEntity();
                // The permission error does not stop the other checks, so an entity can collect
                // several messages.
                if (permCheckMsg != null) {
                    this.addErrorMessage(e, permCheckMsg);
                }
                String number = dataEntity.getString("number");
                String msg = MemberSaveValidUtil.checkBaseNumber(number);
                if (msg != null) {
                    this.addErrorMessage(e, msg);
                } else {
                    // Preset members skip the checks in checkRetain and the duplicate check.
                    boolean ispreset = MemberSourceTypeEnum.PRESET.getValue().equals(dataEntity.getString("sourcetype"));
                    msg = this.checkRetain(number, ispreset);
                    if (msg != null) {
                        this.addErrorMessage(e, msg);
                    } else {
                        String showNumber = dataEntity.getString("shownumber");
                        // An empty display number falls back to the number, so the second check
                        // always has a value to test.
                        if (StringUtils.isEmpty(showNumber)) {
                            showNumber = number;
                        }
                        msg = this.checkRetain(showNumber, ispreset);
                        if (msg != null) {
                            this.addErrorMessage(e, msg);
                        } else {
                            // An id that is null or missing from the stored rows marks a new
                            // member. Existing members are not rechecked for duplicate numbers.
                            boolean isNew = dataEntity.get("id") == null || !existsMap.containsKey(dataEntity.getLong("id"));
                            if (isNew) {
                                //新增时，才去校验编码是否重复
                                EpbsMemberCache memberCache = EpbsMemberCacheHelper.get(model, dimension);
                                // 检查编码是否重复，预置成员跳过
                                if (!ispreset) {
                                    Map<Long, MemberBean> memberMap = memberCache.getMemberMap();
                                    // The match ignores case, so "Abc" conflicts with "ABC", and
                                    // it scans every member cached for the dimension and the new
                                    // members before this one in the batch.
                                    if (memberMap.values().stream().anyMatch(m -> m.getNumber().equalsIgnoreCase(number))
                                            || !newNumbers.add(dataEntity.getLong("dimension_id") + "!" + number.toUpperCase())) {
                                        // Example: saving "abc" twice in one batch. The first adds
                                        // the key dimensionId!ABC to newNumbers; the second fails
                                        // to add it and gets this error.
                                        this.addErrorMessage(e, String.format(ResManager.loadKDString("已存在编码(不区分大小写)为%s的成员。", "MemberSaveValidator_1", "epm-epbs-opplugin"), number));
                                        // continue skips the parent check, so a duplicate gets
                                        // only this message.
                                        continue;
                                    }
                                }
                                //新增需要做校验
                                MemberAddNewValidator memberAddNewValidator = new MemberAddNewValidator();
                                Object parent = dataEntity.get("parent");
                                //因为引用的上级是个动态对象要转换。
                                if (parent instanceof DynamicObject){
                                    // A parent loaded as a reference object is replaced by its id.
                                    // The cast below then expects a Long or null.
                                    parent = ((DynamicObject) parent).get("id");
                                }
                                // A null parent means a root-level member, which check accepts
                                // without further tests.
                                msg = memberAddNewValidator.check(modelCache,memberCache, (Long) parent, "1".equals(validPreset));
                                if (msg != null) {
                                    this.addErrorMessage(e, msg);
                                }
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Returns MemberSaveValidUtil's message for non-preset numbers and null for preset ones.
     */
    private String checkRetain(String number, boolean ispreset) {
        if (!ispreset) {
            return MemberSaveValidUtil.checkNumber(number);
        }
        return null;
    }
}
