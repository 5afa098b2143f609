/*
 * Deletes models. It registers ModelDeleteValidator for the operation. After the delete
 * transaction ends, it removes dependent data in this order: dimensions through a full delete
 * operation, then business domains, entity-range refs and the model rows by direct deletes, and
 * finally model permissions. Each entity key is resolved through the model cache.
 */
package kd.epm.epbs.opplugin.bd.model;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.epm.epbs.business.permission.model.ModelPermHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.OperationResultUtil;
import kd.epm.epbs.opplugin.bd.model.validator.ModelDeleteValidator;

public class ModelDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {

        super.onAddValidators(e);

        e.addValidator(new ModelDeleteValidator());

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
            // The primary key values of the deleted models are used in every filter below.
            List<Object> ids = Arrays.stream(dataEntities).map(DataEntityBase::getPkValue).collect(Collectors.toList());
            if (ids.size() > 0) {

                // Only the first model's cache is loaded, so every metadata lookup for the whole
                // batch goes through that one model's cache.
                EpbsModelCache modelCache = EpbsModelCacheHelper.get(Long.parseLong(ids.get(0).toString()));

                {
                    // 删除维度
                    QFilter filter = new QFilter("model", "in", ids);
                    // Collects the ids of every dimension belonging to any of the deleted models.
                    List<Long> idList = QueryServiceHelper.query(modelCache.getMetaDataEntity("epbs_dimension"), "id", new QFilter[]{filter}).stream().map(c -> c.getLong("id")).collect(Collectors.toList());
                    if (idList != null && idList.size() > 0) {
                        OperateOption option = OperateOption.create();
                        // Sets the variable valid to "0" on the option passed to the nested
                        // dimension delete.
                        option.setVariableValue("valid", "0");
                        // Dimensions are removed by executing the delete operation on their
                        // entity, not by a direct row delete like the other steps.
                        OperationResult operationResult = OperationServiceHelper.executeOperate("delete", modelCache.getMetaDataEntity("epbs_dimension"), idList.toArray(), option);
                        // A failed dimension delete is handed to
                        // OperationResultUtil.throwOperationResult before any of the later deletes
                        // run.
                        if (!operationResult.isSuccess()) {
                            OperationResultUtil.throwOperationResult(operationResult);
                        }
                    }
                }

                // 删除业务领域
                DeleteServiceHelper.delete(modelCache.getMetaDataEntity("epbs_businessdomain"), new QFilter("model", "in", ids).toArray());

                // 删除模型上的实体范围

                DeleteServiceHelper.delete(modelCache.getMetaDataEntity("epbs_dimmodelref"), new QFilter("model", "in", ids).toArray());

                // 删除模型

                QFilter filter = new QFilter("id", "in", ids);
                // The model rows are deleted only after their dimensions, domains and refs have
                // been removed.
                DeleteServiceHelper.delete(modelCache.getMetaDataEntity("epbs_model"), filter.toArray());

                // 删除模型权限
                ModelPermHelper.delete(ids.stream().map(a -> IDUtils.toLong(a)).collect(Collectors.toList()));

            }
        }

    }

}
