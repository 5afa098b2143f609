package kd.epm.epbs.common.util;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Turns a failed operation result into an exception.
 */
public class OperationResultUtil {

    /**
     * Throws a KDBizException whose message is the result's message followed by the messages of
     * its error infos, one a line, each text once.
     */
    public static void throwOperationResult(OperationResult operationResult) {
        // A linked set keeps first-seen order and drops repeats, so the same error on two rows
        // shows once.
        Set<String> messages = new LinkedHashSet<>();
        addMessage(messages, operationResult.getMessage());
        for (OperateErrorInfo errorInfo : operationResult.getAllErrorInfo()) {
            addMessage(messages, errorInfo.getMessage());
        }
        // Always throws, even when the result succeeded; with no messages the text is empty.
        throw new KDBizException(String.join("\n", messages));
    }

    private static void addMessage(Set<String> messages, String message) {
        // Null and empty messages are skipped, so the joined text has no blank lines.
        if (message != null && !message.isEmpty()) {
            messages.add(message);
        }
    }

    /**
     * Runs the operation and throws through throwOperationResult when it fails.
     */
    public static OperationResult executeOperate(String opKey, String entity, DynamicObject[] objs, OperateOption option) {
        OperationResult operationResult = OperationServiceHelper.executeOperate(opKey, entity, objs, option);
        if (!operationResult.isSuccess()) {
            throwOperationResult(operationResult);
        }
        return operationResult;
    }
}
