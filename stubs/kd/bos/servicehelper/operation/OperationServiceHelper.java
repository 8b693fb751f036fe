/*
 * Stand-in for the host platform's operation service: the "save" operation that the steps call
 * checks the entity's mandatory fields (the store's `bos_mandatoryfield` rows, `entitynumber` and
 * `fieldname`) and answers their errors without saving; else it saves the records.
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityNumber,
                                                 DynamicObject[] records, OperateOption option) {
        List<IOperateInfo> errors = new ArrayList<>();
        for (DynamicObject mandatory : BusinessDataServiceHelper.load("bos_mandatoryfield", "fieldname",
                new QFilter[]{new QFilter("entitynumber", "=", entityNumber)})) {
            String field = mandatory.getString("fieldname");
            for (DynamicObject record : records) {
                if (StringUtils.isBlank(record.getString(field))) {
                    errors.add(() -> "字段 " + field + " 必须填写。");
                }
            }
        }
        if (errors.isEmpty()) {
            SaveServiceHelper.save(records);
        }
        return new OperationResult(errors);
    }
}
