/*
 * Stand-in for the host platform's operation service: the "save" operation saves the records;
 * any other operation fails with a message.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityNumber,
                                                 DynamicObject[] records, OperateOption option) {
        OperationResult result = new OperationResult();
        if ("save".equals(operationKey)) {
            SaveServiceHelper.save(records);
        } else {
            result.getAllErrorOrValidateInfo().add(() -> "unknown operation: " + operationKey);
        }
        return result;
    }
}
