/*
 * Swaps a member's display order with its neighbour under the same parent in the same view, once
 * the operation transaction ends. For each entity it re-reads the stored row, lists the siblings
 * sorted by dseq, and picks the one just before it for "move_up" or just after it for any other
 * key. It then loads both rows, plus every row in the same view group whose refmember points at
 * either of them, and swaps their dseq values. After all entities are handled, the member cache of
 * each collected dimension is invalidated.
 */
package kd.epm.epbs.opplugin.model.member;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.opplugin.model.member.validator.MemberMoveValidator;

/**
 * 移动成员
 */
public class MemberMoveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The validator runs before the transaction, so the swap logic below only sees rows that
        // passed it.
        e.addValidator(new MemberMoveValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);

        DynamicObject[] dataEntities = e.getDataEntities();
        // Dimension ids are collected during the loop and only invalidated after every entity has
        // been reordered; a dimension shared by several entities is added once per entity.
        List<Long> dimensionIds = new ArrayList<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            Long id = dataEntity.getLong("id");
            // The stored row is queried again to get its dimension, view, view group (view.parent)
            // and parent, which the entity passed in may not carry.
            DynamicObject member = QueryServiceHelper.queryOne(
                    this.billEntityType.getName(), "dimension,view,view.parent,parent",
                    new QFilter[]{new QFilter("id", "=", id)});
            Long viewId = member.getLong("view");
            dimensionIds.add(member.getLong("dimension"));

            Long parentId = member.getLong("parent");
            QFilter qFilter = new QFilter("view", "=", viewId);
            qFilter.and("parent", "=", parentId);
            // Siblings are the rows with the same view and parent, sorted ascending by dseq, so a
            // list position matches display order.
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(
                    this.billEntityType.getName(), "id,dseq,level",
                    new QFilter[]{qFilter}, "dseq");
            int index = 0;
            for (int i = 0; i < dynamicObjects.size(); i++) {
                DynamicObject dynamicObject = dynamicObjects.get(i);
                if (Objects.equals(dynamicObject.getLong("id"), id)) {
                    index = i;
                    break;
                }
            }
            int next;
            // Example: siblings with dseq 3, 5, 8 and the member at index 1; "move_up" gives next
            // 0, and any other key gives next 2. At index 0 with "move_up", or at the last index
            // when moving down, the move is rejected.
            if ("move_up".equals(e.getOperationKey())) {
                next = index - 1;
                if (next < 0) {
                    throw new KDBizException(ResManager.loadKDString("当前行已经是该层次第一行。",
                            "MemberMoveOp_1", "epm-epbs-opplugin"));
                }
            } else {
                next = index + 1;
                if (next >= dynamicObjects.size()) {
                    throw new KDBizException(ResManager.loadKDString("当前行已经是该层次最后一行。",
                            "MemberMoveOp_2", "epm-epbs-opplugin"));
                }
            }

            DynamicObject thisMember = dynamicObjects.get(index);
            DynamicObject nextMember = dynamicObjects.get(next);
            // 交换位置
            List<Long> ids = Arrays.asList(nextMember.getLong("id"), thisMember.getLong("id"));
            // Filtering by view group and by refmember or id makes rows that reference the two
            // swapped members move with them, so linked trees keep the same order.
            QFilter refFilter = new QFilter("viewgp", "=", member.get("view.parent"));
            refFilter.and(new QFilter("refmember", "in", ids).or("id", "in", ids));
            DynamicObject[] members = BusinessDataServiceHelper.load(this.billEntityType.getName(),
                    "id,dseq,refmember", new QFilter[]{refFilter});
            long nextMemberId = nextMember.getLong("id");
            long thisMemberId = thisMember.getLong("id");
            // The variable names are crossed on purpose: each side takes the other's dseq.
            // Example: this member has dseq 5 and the previous one has 3; rows tied to this member
            // get 3, and rows tied to the previous one get 5.
            int nextMemberSeq = thisMember.getInt("dseq");
            int thisMemberSeq = nextMember.getInt("dseq");
            for (DynamicObject memberObj : members) {
                long refMemberId = memberObj.getLong("refmember.id");
                long memberId = memberObj.getLong("id");
                if (Objects.equals(refMemberId, thisMemberId) || Objects.equals(memberId, thisMemberId)) {
                    // 换到下一条的顺序
                    memberObj.set("dseq", thisMemberSeq);
                } else if (Objects.equals(refMemberId, nextMemberId) || Objects.equals(memberId, nextMemberId)) {
                    // 换到上一条的顺序
                    memberObj.set("dseq", nextMemberSeq);
                }
            }
            // Each entity's swap is saved before the next entity is processed, so later entities
            // query sibling orders that already include earlier swaps.
            SaveServiceHelper.save(members);


        }

        // Cache invalidation waits until every swap is saved, so stale member order is not served
        // from cache.
        for (Long dimensionId : dimensionIds) {
            // 清除成员缓存
            EpbsMemberCacheHelper.invalidate(dimensionId);
        }
    }
}
