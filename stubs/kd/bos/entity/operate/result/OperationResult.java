package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the host's operation result. */
public class OperationResult {

    private boolean success = true;
    private String message;
    private final List<OperateErrorInfo> errorInfos = new ArrayList<>();
    private final List<Object> successPkIds = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void addErrorInfo(OperateErrorInfo errorInfo) {
        errorInfos.add(errorInfo);
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return errorInfos;
    }

    public void addSuccessPkId(Object pk) {
        successPkIds.add(pk);
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }
}
