/*
 * Deletes views together with their member trees once the operation's transaction ends. Each view
 * is re-read for its model, dimension and dimension type. The root members of its tree are then
 * removed through a delete operation, and a failed result is thrown. After that, model caches are
 * cleared, the view records are deleted by primary key, and the member caches of their dimensions
 * are invalidated.
 */
package kd.epm.epbs.opplugin.model.view;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.cache.DimTypeCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.OperationResultUtil;
import kd.epm.epbs.opplugin.model.view.validator.ViewDeleteValidator;

/**
 * 删除视图
 *
 */
public class ViewDeleteOP extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        // Registers ViewDeleteValidator as the only validator for this operation.
        args.addValidator(new ViewDeleteValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);

        DynamicObject[] dataEntities = e.getDataEntities();

        // Collected here and invalidated only after the views are gone; views sharing a dimension
        // add the same id more than once.
        List<Long> dimensionIds = new ArrayList<>(dataEntities.length);
        final Set<Long> modelSet = new HashSet<>( 16);
        for (DynamicObject viewObj : dataEntities) {
            long viewId = viewObj.getLong("id");
            // The view is queried again by id, so model, dimension and the dimension's type id
            // come in one call instead of from fields on the passed entity.
            DynamicObject view = QueryServiceHelper.queryOne(viewObj.getDataEntityType().getName(),
                "model,dimension,dimension.dtypeid", new QFilter[]{new QFilter("id", "=", viewId)});
            modelSet.add(view.getLong("model"));

            dimensionIds.add(view.getLong("dimension"));

            DimTypeBean dimTypeBean = DimTypeCacheHelper.get()
                .getDimTypeById(view.getLong("dimension.dtypeid"));
            // 主动删除视图的根节点成员
            String memberTreeModel = dimTypeBean.getMemberTreemodel();
            // Only level 1 members, that is, the view's root, are loaded for deletion.
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(memberTreeModel, "id",
                new QFilter("view", "=", viewId).and("level", "=", 1).toArray());

            // Same option values the save plug-ins use for member operations.
            OperateOption option = OperateOption.create();
            option.setVariableValue("validPreset", "0");
            option.setVariableValue("ishasright", String.valueOf(true));

            OperationResult operationResult = OperationServiceHelper.executeOperate("delete",
                memberTreeModel, dynamicObjects, option);
            // A failed delete is thrown as an exception, which stops the remaining views and the
            // view deletion below.
            if (!operationResult.isSuccess()) {
                OperationResultUtil.throwOperationResult(operationResult);
            }
        }

        for (Long modelId : modelSet) {
            EpbsModelCacheHelper.invalidateModelKeyById(modelId);
        }

        // Members go before the views they reference. All views are deleted in one call using the
        // first entity's type, so the batch is taken to hold a single view type; an empty batch
        // skips this.
        if (dataEntities.length > 0) {
            IDataEntityType dataEntityType = dataEntities[0].getDataEntityType();
            DeleteServiceHelper.delete(dataEntityType,
                Arrays.stream(dataEntities).map(DynamicObject::getPkValue).toArray());
        }

        // Runs after the views are deleted, so member lookups rebuild without the removed trees.
        for (Long dimensionId : dimensionIds) {
            EpbsMemberCacheHelper.invalidate(dimensionId);
        }
    }
}
