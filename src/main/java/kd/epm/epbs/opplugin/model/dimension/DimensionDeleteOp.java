/*
 * Runs after the dimension delete transaction. It removes the structure views attached to the
 * selected dimensions, then deletes the dimension rows in the model-specific epbs_dimension
 * entity, and finally drops the model cache entry. The view deletion runs as a nested delete
 * operation with option valid set to "0", the same option name that DimensionDeleteValidator reads
 * to skip its checks. The model id is taken from the first queried row, so all selected dimensions
 * are handled as belonging to one model.
 */
package kd.epm.epbs.opplugin.model.dimension;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.OperationResultUtil;
import kd.epm.epbs.opplugin.model.dimension.validator.DimensionDeleteValidator;

/**
 * 维度删除操作插件
 */
public class DimensionDeleteOp extends AbstractOperationServicePlugIn {

	@Override
	public void onAddValidators(final AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		// Registers the reference validator so that referenced dimensions are rejected before the
		// transaction runs.
		e.addValidator(new DimensionDeleteValidator());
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
		List<Object> ids = Arrays.stream(dataEntities).map(DataEntityBase::getPkValue).collect(Collectors.toList());
		if (ids.size() <= 0) {
			return;
		}
		for (DynamicObject obj : dataEntities) {
			ids.add(obj.getLong("id"));
		}
		// The model column is read back by id because the per-model entity names used below depend
		// on it.
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(billEntityType.getName(), "model", new QFilter("id", "in", ids).toArray());
		if(ids.isEmpty() || dynamicObjects.isEmpty()){
			return;
		}
		// 默认同一个模型
		long modelId = dynamicObjects.get(0).getLong("model");
		EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);

		QFilter filter = new QFilter("dimension", "in", ids);
		// Structure views are found by their dimension column, matching any of the collected ids.
		List<Long> idList = QueryServiceHelper.query(modelCache.getMetaDataEntity("epbs_struct_view"),
						"id", new QFilter[]{ filter })
				.stream().map(c -> c.getLong("id")).collect(Collectors.toList());

		// 删除数据
		if (idList != null && idList.size() > 0) {
			OperateOption option = OperateOption.create();
			option.setVariableValue("valid", "0");

			// The delete runs against the model's own epbs_struct_view entity, and a failed result
			// is handed to OperationResultUtil.throwOperationResult rather than ignored.
			OperationResult operationResult = OperationServiceHelper.executeOperate("delete", modelCache.getMetaDataEntity("epbs_struct_view"), idList.toArray(), option);
			if (!operationResult.isSuccess()) {
				OperationResultUtil.throwOperationResult(operationResult);
			}
		}

		filter = new QFilter("id", "in", ids);
		DeleteServiceHelper.delete(modelCache.getMetaDataEntity("epbs_dimension"), filter.toArray());
		// This runs last, so the cached model is dropped only after both deletes have run.
		EpbsModelCacheHelper.invalidateModelKeyById(modelId);
	}
}
