/*
 * Stand-in for the host platform's operation service: the "save" operation that the steps call
 * saves the records and answers a successful result.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityNumber,
                                                 DynamicObject[] records, OperateOption option) {
        SaveServiceHelper.save(records);
        return new OperationResult();
    }
}
