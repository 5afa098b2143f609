/*
 * Completes a member-tree delete after the main transaction. Each selected member is expanded to
 * itself plus its descendants in the same view, and those tree rows are deleted. Base members that
 * no tree row still uses are then deleted together with their property values. Parents that lose
 * their last child are flagged as leaves, the dimension's member cache is invalidated, and each
 * business model holding that dimension drops the deleted member numbers. modelId and dimensionId
 * keep the last row's values and baseMemberModel keeps the first row's, so all selected members
 * are treated as one dimension of one model.
 */
package kd.epm.epbs.opplugin.model.member;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.model.bizmodel.BizModelInitHelper;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelDimBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.cache.DimTypeCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.opplugin.model.member.validator.MemberDeleteValidator;

public class MemberDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new MemberDeleteValidator());

    }


    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);

    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);

        DynamicObject[] dataEntities = e.getDataEntities();
        if (dataEntities == null || dataEntities.length <= 0) {
            return;
        }

        // 所有id集合
        Set<Object> pks = Arrays.stream(dataEntities).map(DataEntityBase::getPkValue).collect(Collectors.toSet());

        QFilter qFilter = new QFilter("id", "in", pks);
        // dimension.dtypeid reads the dimension type through the reference, and that type names
        // the entity that holds the base members.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(billEntityType.getName(), "id,model,dimension,dimension.dtypeid,view,longnumber,parent", qFilter.toArray());

        String baseMemberModel = null;
        List<DynamicObject> allMembers = new ArrayList<>(10);
        List<Long> parentIds = new ArrayList<>(dynamicObjects.size());
        long modelId = 0L;
        long dimensionId = 0L;
        for (DynamicObject dynamicObject : dynamicObjects) {
            // Only the first row's dimension type is looked up; later rows reuse it.
            if (baseMemberModel == null) {
                baseMemberModel = DimTypeCacheHelper.get().getDimTypeById(dynamicObject.getLong("dimension.dtypeid")).getBaseMemberModel();
            }

            modelId = dynamicObject.getLong("model");
            long viewId = dynamicObject.getLong("view");
            dimensionId = dynamicObject.getLong("dimension");
            parentIds.add(dynamicObject.getLong("parent"));
            String longNumber = dynamicObject.getString("longnumber");

            DynamicObjectCollection childWithSelf = getChildWithSelf(viewId, dynamicObject.getLong("id"), longNumber);
            allMembers.addAll(childWithSelf);
        }

        // Collects the numbers of every removed tree member for the business-model storage cleanup
        // at the end; it stays empty when nothing was found.
        Set<String> treeMemberNumbers = new HashSet<>(allMembers.size());

        if (!allMembers.isEmpty()) {
            Set<Long> baseMemberIds = new HashSet<>(allMembers.size());
            Set<Long> treeMemberIds = new HashSet<>(allMembers.size());
            for (DynamicObject memberDy : allMembers) {
                treeMemberNumbers.add(memberDy.getString("number"));
                baseMemberIds.add(memberDy.getLong("member"));
                treeMemberIds.add(memberDy.getLong("id"));
            }

            // Tree rows are deleted first so that the following query sees only surviving rows
            // that still point at each base member.
            DeleteServiceHelper.delete(billEntityType, treeMemberIds.toArray(new Long[0]));

            // 只删除不再被其他树成员引用的基础成员
            DynamicObjectCollection baseMembers = QueryServiceHelper.query(billEntityType.getName(), "member", new QFilter("member", "in", baseMemberIds).toArray());
            // Example: if base members 5 and 6 were used and a surviving tree row still has member
            // 6, only 5 is deleted.
            baseMemberIds.removeAll(baseMembers.stream().map(o -> o.getLong("member")).collect(Collectors.toSet()));

            if (!baseMemberIds.isEmpty() && baseMemberModel != null) {
                // Property values keyed by memberid are removed together with their base members,
                // in the model's own epbs_membpropval entity.
                DeleteServiceHelper.delete(baseMemberModel, new QFilter("id", "in", baseMemberIds).toArray());
                EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
                DeleteServiceHelper.delete(modelCache.getMetaDataEntity("epbs_membpropval"), new QFilter("memberid", "in", baseMemberIds).toArray());
            }
        }

        // 更新追踪层级叶子节点
        DynamicObject[] parents = BusinessDataServiceHelper.load(billEntityType.getName(), "id,isleaf", new QFilter("id", "in", parentIds).toArray());
        DynamicObjectCollection childs = QueryServiceHelper.query(billEntityType.getName(), "parent", new QFilter("parent", "in", parentIds).toArray());
        Set<Long> parentSet = childs.stream().map(o -> o.getLong("parent")).collect(Collectors.toSet());
        for (DynamicObject parent : parents) {
            long id = parent.getLong("id");
            // A parent with no remaining child row becomes a leaf; parents that still have
            // children keep their current flag.
            if (!parentSet.contains(id)) {
                parent.set("isleaf", true);
            }
        }
        SaveServiceHelper.save(parents);

        // The cache is invalidated only after the tree rows are deleted and the leaf flags are
        // saved, and only for the last dimension seen.
        EpbsMemberCacheHelper.invalidate(dimensionId);

        EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
        Map<Long, BizModelBean> bizModelMap = modelCache.getBizModelMap();
        for (Map.Entry<Long, BizModelBean> bizModelBeanEntry : bizModelMap.entrySet()) {
            // 删除业务模型数据
            BizModelBean bizModelBean = bizModelBeanEntry.getValue();

            // 判断是否业务模型包含维度
            Map<Long, BizModelDimBean> dimMap = bizModelBean.getDimMap();
            if (dimMap.containsKey(dimensionId)) {
                // 包含，说明业务模型对应存储表有此维度列，删除此维度成员对应列
                DimensionBean dimension = modelCache.getDimensionById(dimensionId);
                // Only business models whose dimension map includes this dimension are touched.
                // The dimension number identifies the column, and treeMemberNumbers gives the
                // member values to drop.
                BizModelInitHelper.batchDropDimensionMembers(modelId, bizModelBean.getId(), dimension.getNumber(), treeMemberNumbers);
            }
        }
    }

    /**
     * Returns id, member and number for the given member and for the rows in the view whose
     * longnumber starts with longNumber followed by "!". For example, longNumber A!B matches A!B!C
     * but not A!BC.
     */
    public DynamicObjectCollection getChildWithSelf(long viewId, long memberId, String longNumber) {
        QFilter qFilter = new QFilter("view", "=", viewId).and("longnumber", "like", longNumber + "!%").or("id", "=", memberId);
        return QueryServiceHelper.query(billEntityType.getName(), "id,member,number", qFilter.toArray());
    }

}
