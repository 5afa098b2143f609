/*
 * Saves period members. It runs the whole base member save first, then copies the start and end
 * year, month and day from each row onto its base member and saves those base members again. Both
 * the base validator and the period validator are registered. Member caches of the rows'
 * dimensions are invalidated right after that second save.
 */
package kd.epm.epbs.opplugin.model.member;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.opplugin.model.member.validator.PeriodMemberSaveValidator;

/**
 * 时间成员保存
 */
public class PeriodMemberSaveOp extends MemberSaveOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The period validator is added after the general member validator, so both checks run.
        e.addValidator(new PeriodMemberSaveValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // The parent step must run first: it creates or reloads each base member, sets member_id
        // on new rows and saves them, so the load below can find them.
        super.beforeExecuteOperationTransaction(e);
        // 时间成员类型数据
        DynamicObject[] dynamicObjects = e.getDataEntities();
        if (dynamicObjects == null) {
            return;
        }
        DynamicObject[] members = new DynamicObject[dynamicObjects.length];
        List<Long> dimensionIds = new ArrayList<>(dynamicObjects.length);
        for (int i = 0; i < dynamicObjects.length; i++) {
            DynamicObject dynamicObject = dynamicObjects[i];
            // A dimension shared by several rows is added once per row and invalidated that many
            // times.
            dimensionIds.add(dynamicObject.getLong("dimension_id"));

            BasedataProp memberProperty = (BasedataProp) this.billEntityType.getProperty("member");
            // Loads the base member just saved by the parent step so the date fields are applied
            // to its stored state.
            DynamicObject baseMember = BusinessDataServiceHelper.loadSingle(
                    dynamicObject.getLong("member_id"), memberProperty.getBaseEntityId());
            baseMember.set("startyear", dynamicObject.get("startyear"));
            baseMember.set("startmonth", dynamicObject.get("startmonth"));
            baseMember.set("startday", dynamicObject.get("startday"));
            baseMember.set("endyear", dynamicObject.get("endyear"));
            baseMember.set("endmonth", dynamicObject.get("endmonth"));
            baseMember.set("endday", dynamicObject.get("endday"));
            members[i] = baseMember;
        }
        SaveServiceHelper.save(members);
        // The parent's endOperationTransaction invalidates these dimensions again and also
        // refreshes the OLAP base.
        for (Long dimensionId : dimensionIds) {
            // 清除成员缓存
            EpbsMemberCacheHelper.invalidate(dimensionId);
        }
    }

}
