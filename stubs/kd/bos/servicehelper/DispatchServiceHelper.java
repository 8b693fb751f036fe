/*
 * Stand-in for the host platform's service dispatch, serving the one service the steps call: the
 * material assessment starter (IAssRunnerService.assStarter). It answers status "B" when the
 * assessment scheme is not in the store; otherwise it writes a finished mrp_assmaterial_log
 * record whose entry rows tell what it was asked, and answers its logId.
 */
package kd.bos.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        if (!"IAssRunnerService".equals(serviceName) || !"assStarter".equals(methodName)) {
            throw new UnsupportedOperationException(serviceName + "." + methodName);
        }
        Object orgId = params[0];
        Object schemeId = params[1];
        Map<String, Object> answer = new HashMap<>();
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId, "mrp_materialassplan");
        if (scheme == null) {
            answer.put("status", "B");
            answer.put("errorMsg", "物料评估方案不存在：" + schemeId);
            return answer;
        }
        int orderCount = BusinessDataServiceHelper.load("mps_orderpoolmodel", "id",
                new QFilter[]{new QFilter("org.id", "=", orgId)}).length;
        DynamicObject assLog = new DynamicObject(MetadataServiceHelper.getDataEntityType("mrp_assmaterial_log"));
        assLog.set("number", scheme.getString("number") + "-" + params[2]);
        assLog.set("calculatestatus", "A");
        DynamicObjectCollection rows = assLog.getDynamicObjectCollection("entryentity");
        addRow(rows, "1", "读取订单池", orderCount, "mps_orderpoolmodel", "组织 " + orgId + " 的订单池订单");
        addRow(rows, "2", "物料供需评估", orderCount, null, "供应评估业务方案 " + params[3]);
        SaveServiceHelper.save(new DynamicObject[]{assLog});
        answer.put("status", "A");
        answer.put("logId", assLog.getLong("id"));
        return answer;
    }

    private static void addRow(DynamicObjectCollection rows, String seq, String name, int count, String form, String detail) {
        DynamicObject row = rows.addNew();
        row.set("entrystepseq", seq);
        row.set("entrystepname", name);
        row.set("entryresult", "A");
        row.set("entryprocessdata", count);
        row.set("entryoperatmin", 0L);
        row.set("entrydetailmsg", detail);
        row.set("associateform", form);
    }
}
