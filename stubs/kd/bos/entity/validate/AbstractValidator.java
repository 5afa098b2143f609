package kd.bos.entity.validate;

import java.util.ArrayList;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

/** Stand-in for the host's validator base class; the host fills it before validate(). */
public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities;
    protected ValidateContext validateContext;
    private String entityKey;
    private String operateKey;
    private String operationName;
    private OperateOption option;
    private final ValidateResult validateResult = new ValidateResult();

    public abstract void validate();

    public void initialize(ExtendedDataEntity[] dataEntities, String entityKey, String operateKey,
                           String operationName, OperateOption option, ValidateContext validateContext) {
        this.dataEntities = dataEntities;
        this.entityKey = entityKey;
        this.operateKey = operateKey;
        this.operationName = operationName;
        this.option = option;
        this.validateContext = validateContext;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        validateResult.getErrors().computeIfAbsent(dataEntity, k -> new ArrayList<>()).add(message);
    }

    public String getEntityKey() {
        return entityKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getOperationName() {
        return operationName;
    }

    public OperateOption getOption() {
        return option;
    }

    public ValidateResult getValidateResult() {
        return validateResult;
    }
}
