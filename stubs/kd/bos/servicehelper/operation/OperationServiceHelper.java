package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.stub.Store;

/**
 * Stand-in for the host's operation service: creates the plug-ins the metadata registers for the
 * entity and operation, runs the validators (an entity with an error drops out), then the
 * transaction events around the default action. Default action: save saves, enable/disable set
 * "enable" and save; other keys have none. An exception fails the result and puts the store back as
 * it stood when the call began, as the host's operation transaction does; a nested call undoes only
 * its own changes.
 */
public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] dataEntities,
                                                 OperateOption option) {
        OperationResult result = new OperationResult();
        OperateOption operateOption = option == null ? OperateOption.create() : option;
        BasedataEntityType type = Store.type(entityNumber);
        Map<String, Map<Long, Map<String, Object>>> snapshot = Store.snapshot();
        try {
            List<DynamicObject> objects = new ArrayList<>();
            for (Object dataEntity : dataEntities) {
                DynamicObject obj = dataEntity instanceof DynamicObject ? (DynamicObject) dataEntity
                        : Store.load(entityNumber, dataEntity, true);
                if (obj != null) {
                    objects.add(obj);
                }
            }
            if (objects.isEmpty()) {
                return result;
            }
            JSONObject operation = type.getOperation(operationKey);
            String operationName = operation == null ? operationKey : operation.getString("name");
            List<AbstractOperationServicePlugIn> plugIns = new ArrayList<>();
            JSONArray classes = operation == null ? new JSONArray() : operation.getJSONArray("plugins");
            for (int i = 0; i < classes.size(); i++) {
                AbstractOperationServicePlugIn plugIn = (AbstractOperationServicePlugIn) Class.forName(classes.getString(i))
                        .getDeclaredConstructor().newInstance();
                plugIn.initialize(type, result);
                plugIns.add(plugIn);
            }
            AddValidatorsEventArgs validatorsArgs = new AddValidatorsEventArgs();
            // Only onAddValidators and the four transaction events below reach the plug-ins here.
            // Platform events such as onPreparePropertys are never called.
            plugIns.forEach(p -> p.onAddValidators(validatorsArgs));
            for (AbstractValidator validator : validatorsArgs.getValidators()) {
                ExtendedDataEntity[] extended = objects.stream().map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new);
                validator.initialize(extended, entityNumber, operationKey, operationName, operateOption, new ValidateContext(type));
                validator.validate();
                for (Map.Entry<ExtendedDataEntity, List<String>> error : validator.getValidateResult().getErrors().entrySet()) {
                    for (String message : error.getValue()) {
                        OperateErrorInfo errorInfo = new OperateErrorInfo();
                        errorInfo.setMessage(message);
                        result.addErrorInfo(errorInfo);
                    }
                    result.setSuccess(false);
                    objects.remove(error.getKey().getDataEntity());
                }
                if (objects.isEmpty()) {
                    return result;
                }
            }
            DynamicObject[] data = objects.toArray(new DynamicObject[0]);
            plugIns.forEach(p -> p.beforeExecuteOperationTransaction(new BeforeOperationArgs(operationKey, data)));
            plugIns.forEach(p -> p.beginOperationTransaction(new BeginOperationTransactionArgs(operationKey, data)));
            if ("enable".equals(operationKey) || "disable".equals(operationKey)) {
                for (DynamicObject obj : data) {
                    obj.set("enable", "enable".equals(operationKey) ? "1" : "0");
                }
            }
            // Only save, enable and disable have a default action here. Platform operations such
            // as delete, submit or audit do nothing in this stub beyond their plug-ins' events.
            if ("save".equals(operationKey) || "enable".equals(operationKey) || "disable".equals(operationKey)) {
                SaveServiceHelper.save(data);
            }
            plugIns.forEach(p -> p.endOperationTransaction(new EndOperationTransactionArgs(operationKey, data)));
            plugIns.forEach(p -> p.afterExecuteOperationTransaction(new AfterOperationArgs(operationKey, data)));
            for (DynamicObject obj : data) {
                result.addSuccessPkId(obj.getPkValue());
            }
        } catch (Exception e) {
            Store.restore(snapshot);
            result.setSuccess(false);
            result.setMessage(e.getMessage());
        }
        return result;
    }
}
