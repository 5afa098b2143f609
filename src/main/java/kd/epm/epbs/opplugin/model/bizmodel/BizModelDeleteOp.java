/*
 * Delete operation plugin for business models. It registers BizModelDeleteValidator, and when the
 * transaction ends it removes the rows tied to the deleted models from the owning model's dynamic
 * tables. The order is relation entities, dimension references, the business model rows, then the
 * structure views with their members, property definitions and cubes, and last the caches.
 * deleteMembers runs once per view, before the views are deleted.
 */
package kd.epm.epbs.opplugin.model.bizmodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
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
import kd.epm.epbs.business.model.bizmodel.BizModelServiceHelper;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsPropCacheHelper;
import kd.epm.epbs.opplugin.model.bizmodel.validator.BizModelDeleteValidator;

public class BizModelDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new BizModelDeleteValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        if (dataEntities != null && dataEntities.length > 0) {
            // Primary keys of the entities in the operation; this one list filters every delete
            // below, on either the id or the bizmodel column.
            List<Object> ids = Arrays.stream(dataEntities).map(DataEntityBase::getPkValue).collect(Collectors.toList());
            if (!ids.isEmpty()) {
                // Reloads type, model, cubenumber and delflag because these objects are passed to
                // clearCubes; if no row is found, nothing below runs.
                DynamicObject[] bizModels = BusinessDataServiceHelper.load(this.billEntityType.getName(),
                        "type,model,cubenumber,delflag",
                        new QFilter("id", "in", ids).toArray());
                if (bizModels.length > 0) {
                    // Only the first row's model selects the cache, so every table below belongs
                    // to that model.
                    long modelId = bizModels[0].getLong("model.id");
                    // 清理动态表
                    EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
                    // 关联实体
                    DeleteServiceHelper.delete(modelCache.getMetaDataEntity("epbs_relationmodelentity"),
                            new QFilter("bizmodel", "in", ids).toArray());
                    // 维度引用
                    DeleteServiceHelper.delete(modelCache.getMetaDataEntity("epbs_dimmodelref"),
                            new QFilter("bizmodel", "in", ids).toArray());
                    // 业务模型
                    DeleteServiceHelper.delete(modelCache.getMetaDataEntity("epbs_bizmodel"),
                            new QFilter("id", "in", ids).toArray());
                    // Views are read before they are deleted, so their ids and dimensions are
                    // still available for member cleanup and cache invalidation.
                    DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(
                            modelCache.getMetaDataEntity("epbs_struct_view"),
                            "id,dimension,dimension.dtypeid",
                            new QFilter("bizmodel", "in", ids).toArray());
                    List<Long> dimensionIds = new ArrayList<>(dynamicObjects.size());
                    for (DynamicObject view : dynamicObjects) {
                        long viewId = view.getLong("id");
                        long dTypeId = view.getLong("dimension.dtypeid");
                        //清理视图下的成员
                        dimensionIds.add(view.getLong("dimension"));
                        // Clears this view's members while the view row still exists.
                        deleteMembers(modelCache, viewId, dTypeId);
                    }
                    // 视图
                    DeleteServiceHelper.delete(modelCache.getMetaDataEntity("epbs_struct_view"),
                            new QFilter("bizmodel", "in", ids).toArray());
                    // Property definitions of the deleted models are removed with the views.
                    DeleteServiceHelper.delete(modelCache.getMetaDataEntity("epbs_propertydefined"),
                            new QFilter("bizmodel", "in", ids).toArray());

                    // Cubes are cleared after the table rows are gone, using the reloaded business
                    // model objects and the owning model id.
                    BizModelServiceHelper.clearCubes(bizModels, modelId);

                    // Invalidation follows every delete, so the model cache and the member and
                    // property caches of each dimension seen in a view are rebuilt from the state
                    // after deletion; a dimension used by several views is invalidated once per
                    // view.
                    EpbsModelCacheHelper.invalidateModelKeyById(modelId);
                    for (Long dimensionId : dimensionIds) {
                        EpbsMemberCacheHelper.invalidate(dimensionId);
                        EpbsPropCacheHelper.invalidate(dimensionId);
                    }
                }
            }
        }
    }

    /**
     * Deletes the view's rows in the dimension type's member tree table. It then deletes the base
     * member rows, and their property values, of members that no other tree row still references.
     * For example, if view 7 holds members 101 and 102 and 102 also appears in another view's
     * tree, only 101 is removed from the base table and from epbs_membpropval.
     */
    private void deleteMembers(EpbsModelCache modelCache, long viewId, long dTypeId) {
        DimTypeBean dimType = modelCache.getDimTypeById(dTypeId);
        QFilter[] qFilters = new QFilter("view", "=", viewId).toArray();
        // The tree rows are read before they are deleted so their member ids are still known
        // afterwards.
        DynamicObjectCollection treeMembers = QueryServiceHelper.query(dimType.getMemberTreemodel(), "id,member", qFilters);
        DeleteServiceHelper.delete(dimType.getMemberTreemodel(), qFilters);
        Set<Long> baseMemberIds = treeMembers.stream().map(o -> o.getLong("member")).collect(Collectors.toSet());

        // Because this view's rows are already gone, any row found here references the member from
        // somewhere else, so that member is kept.
        DynamicObjectCollection baseMembers = QueryServiceHelper.query(dimType.getMemberTreemodel(), "member", new QFilter("member", "in", baseMemberIds).toArray());
        baseMemberIds.removeAll(baseMembers.stream().map(o -> o.getLong("member")).collect(Collectors.toSet()));
        // When every member is still referenced elsewhere, no base member or property value delete
        // is issued.
        if (!baseMemberIds.isEmpty()) {
            DeleteServiceHelper.delete(dimType.getBaseMemberModel(), new QFilter("id", "in", baseMemberIds).toArray());
            DeleteServiceHelper.delete(modelCache.getMetaDataEntity("epbs_membpropval"),
                    new QFilter("memberid", "in", baseMemberIds).toArray());
        }
    }

}
