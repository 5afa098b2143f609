/*
 * Applies enable or disable to members after the transaction, choosing by operation key. Enable
 * touches only the selected member, while disable spreads to all of its descendants in the same
 * view. Rows in the view group that reference any affected member through refmember get the same
 * enable value. Every touched dimension has its member cache invalidated at the end. Each member
 * is handled in its own round of query, load and save.
 */
package kd.epm.epbs.opplugin.model.member;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.opplugin.model.member.validator.MemberEnableValidator;

/**
 * 成员启用/禁用
 */
public class MemberEnableOp extends AbstractOperationServicePlugIn {


    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new MemberEnableValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);

        DynamicObject[] dataEntities = e.getDataEntities();

        List<Long> dimensionIds = new ArrayList<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            Object id = dataEntity.get("id");

            // Reads back the model, dimension, view and longnumber, plus the view's parent, which
            // is matched against viewgp below.
            DynamicObject member = QueryServiceHelper.queryOne(billEntityType.getName(), "model,dimension,view,view.parent,longnumber", new QFilter[]{new QFilter("id", "=", id)});
            long modelId = member.getLong("model");
            long dimensionId = member.getLong("dimension");
            long viewId = member.getLong("view");
            dimensionIds.add(member.getLong("dimension"));
            long viewGpId = member.getLong("view.parent");
            String longNumber = member.getString("longnumber");

            EpbsMemberCache epbsMemberCache = EpbsMemberCacheHelper.get(modelId, dimensionId);
            // The cached subtree size is checked before loading. A member whose subtree, including
            // itself, holds more than 60000 members is refused with an exception; exactly 60000
            // passes.
            List<MemberBean> allChildIncludeSelf = epbsMemberCache.getAllChildIncludeSelf((Long) id);
            if (allChildIncludeSelf.size() > 60000) {
                throw new KDBizException(ResManager.loadKDString("不支持一次禁用60000个以上成员。", "MemberEnableOp_1", "epm-epbs-opplugin", new Object[0]));
            }

            // Any operation key other than "enable" is treated as disable.
            boolean enable = "enable".equals(e.getOperationKey());

            QFilter qFilter;
            // 如果是禁用， 把自身+所有子成员都禁用
            if (!enable) {
                // Example: disabling A!B also disables A!B!C and A!B!C!D in the same view, while
                // enabling A!B changes only A!B itself.
                qFilter = new QFilter("view", "=", viewId).and("longnumber", "like", longNumber + "!%").or("id", "=", id);
            } else {
                qFilter = new QFilter("id", "=", id);
            }

            DynamicObject[] allMembers = BusinessDataServiceHelper.load(billEntityType.getName(), "id,enable", qFilter.toArray());
            Set<Long> childWithSelfIds = Arrays.stream(allMembers).map(o -> o.getLong("id")).collect(Collectors.toSet());

            // Reference rows are searched across the whole view group, not just this view, so rows
            // referencing an affected member follow its new state.
            QFilter refFilter = new QFilter("viewgp", "=", viewGpId).and("refmember", "in", childWithSelfIds);
            DynamicObject[] refMembers = BusinessDataServiceHelper.load(billEntityType.getName(), "id,enable", refFilter.toArray());

            // Both arrays are merged into one so that a single save call writes them all.
            DynamicObject[] saveObjs = new DynamicObject[allMembers.length + refMembers.length];

            for (int i = 0; i < allMembers.length; i++) {
                // enable is stored as the string "1" or "0".
                allMembers[i].set("enable", enable ? "1" : "0");
                saveObjs[i] = allMembers[i];
            }
            for (int i = 0; i < refMembers.length; i++) {
                refMembers[i].set("enable", enable ? "1" : "0");
                saveObjs[allMembers.length + i] = refMembers[i];
            }
            SaveServiceHelper.save(saveObjs);
        }

        // Invalidation waits until all members are saved; the same dimension id may appear more
        // than once in the list.
        for (Long dimensionId : dimensionIds) {
            // 使缓存失效
            EpbsMemberCacheHelper.invalidate(dimensionId);
        }

    }
}
