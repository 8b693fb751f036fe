/*
 * Runs the production data check over order-pool records for one calculation run. doWork loads the
 * run log from the environment context and returns early if there is none or if the log marks this
 * step as skipped. It then loads the run plan and stops with a zero-count entry when no check
 * scheme is configured. Otherwise it reads an optional `_bizIds` list from the log's
 * `needrunsteps_tag` JSON, and countCheckData loads those orders, or every order of the plan's
 * creating org, and hands them to the OrderManager checker. The resulting count is written to this
 * step's entry in the run log.
 */
package kd.mmc.mps.calcnode.orderpool;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mps.common.util.OrderPoolUtils;
import kd.mmc.mps.mservice.orderpool.OrderManager;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;
import kd.mpscmm.msplan.mservice.service.mrp.step.ICalcStep;

/**
 * 订单池 - 数据检查步骤
 */
public class OrderPoolDataCheckStep implements ICalcStep {

    private static final Log log = LogFactory.getLog(OrderPoolDataCheckStep.class);

    @Override
    public String doWork(ExecutionEnv env, int stepIdx) {
        // An empty string is what the caller gets when no run log or run plan exists.
        String result = "";

        DynamicObject runlog = OrderPoolUtils.loadRunLog(env.getLogEntityNumber(), env.getCtxId());
        // Without a run log there is nothing to skip, record or reset, so this return comes before
        // the try block and resetRunStatusIfLastStep is never called.
        if (runlog == null) {
            return result;
        }

        if (OrderPoolUtils.isStepNeedSkip(runlog, this.getClass().getName())) {
            return ResManager.loadKDString("本次运行不需要执行此步骤，已跳过。", "OrderPoolDataCheckStep_0", "mmc-mps-mservice-calcnode", new Object[0]);
        }

        DynamicObject runPlan = null;
        // This flag is set only when a RuntimeException escapes, so the finally block can tell a
        // failure from a normal or early return.
        boolean stepFailed = false;

        try {
            runPlan = OrderPoolUtils.loadRunPlan(runlog.getString("plangramentity"), runlog.getLong("plangram"));
            if (runPlan == null) {
                // Returning here still runs the finally block, with runPlan null and stepFailed
                // false.
                return result;
            }

            // 检查数据检查方案是否配置
            if (runPlan.getDynamicObject("productcheckscheme") == null) {
                result = ResManager.loadKDString("运行方案未配置生产数据检查方案，当前步骤跳过执行。", "OrderPoolDataCheckStep_3", "mmc-mps-mservice-calcnode", new Object[0]);
                // Records 0 processed rows plus the message, so the run log shows why this step
                // did nothing.
                updateStepLog(stepIdx, runlog, 0, result);
                return result;
            }

            // 从 _bizIds 中提取主键ID
            Set<Long> bizIdSet = extractBizIdsFromNeedRunSteps(runlog);

            int checkedCount = countCheckData(runPlan, bizIdSet);

            // 输出结果与日志
            result = String.format(ResManager.loadKDString("生成数据检查完成，共检查%s条数据。", "OrderPoolDataCheckStep_2", "mmc-mps-mservice-calcnode", new Object[0]), checkedCount);
            updateStepLog(stepIdx, runlog, checkedCount, result);
        } catch (RuntimeException re) {
            stepFailed = true;
            // The exception is rethrown so the caller sees the failure, while finally still
            // reports stepFailed as true.
            throw re;
        } finally {
            // 若此步骤为最后一步，则复位运行状态
            OrderPoolUtils.resetRunStatusIfLastStep(env, runlog, runPlan, stepFailed);
        }

        return result;
    }

    /**
     * Returns the size of the built OrderManager's order list, or 0 when nothing was loaded or
     * that list is null.
     */
    public static int countCheckData(DynamicObject runPlan, Set<Long> bizIdSet) {
        // 获取当前组织ID
        DynamicObject org = runPlan.getDynamicObject("createorg");
        // A plan without createorg gives orgId 0, so the fallback filter then matches only orders
        // with org.id equal to 0.
        long orgId = org != null ? org.getLong("id") : 0;

        DynamicObject[] orders;

        // 优先按主键ID (from _bizIds) 精确加载需要检查的订单
        if (bizIdSet != null && !bizIdSet.isEmpty()) {
            orders = BusinessDataServiceHelper.load("mps_orderpoolmodel", "id,orderno,orderseq,ordertype,reqorg,lot,supplyorg,productresourcecheck,productcheckresult,productabnormalinfo,productcheckdetail,productcheckdetailid",
                new QFilter[]{new QFilter("id", "in", bizIdSet)});
        } else {
            // 回退：按组织加载全部订单
            orders = BusinessDataServiceHelper.load("mps_orderpoolmodel", "id,orderno,orderseq,ordertype,reqorg,lot,supplyorg,productresourcecheck,productcheckresult,productabnormalinfo,productcheckdetail,productcheckdetailid",
                new QFilter[]{new QFilter("org.id", "=", orgId)});
        }

        if (orders == null || orders.length == 0) {
            return 0;
        }

        // 执行数据检查
        OrderManager orderManager = new OrderManager.OrderManagerBuilder()
            .setOrders(Arrays.asList(orders))
            .checkData("DataChecker", runPlan)
            .build();

        // The count comes from the manager's list after checkData, not from the loaded array.
        return orderManager.getOrders() != null ? orderManager.getOrders().size() : 0;
    }

    /**
     * 从 needrunsteps_tag 中解析 _bizIds，获取需要检查的业务数据主键ID集合。
     */
    @SuppressWarnings("unchecked")
    private Set<Long> extractBizIdsFromNeedRunSteps(DynamicObject runlog) {
        // Any parse error is logged and turned into null, so the step checks the whole org instead
        // of failing. This includes a NumberFormatException from an id string such as "abc".
        try {
            String needRunStepsJson = runlog.getString("needrunsteps_tag");
            if (needRunStepsJson == null || needRunStepsJson.isEmpty()) {
                return null;
            }
            // Example: {"_bizIds":[101,"202"]} yields {101, 202}, and a value that is not a
            // collection, such as "_bizIds":"101", yields null.
            Map<String, Object> map = JSON.parseObject(needRunStepsJson, Map.class);
            if (map == null || !map.containsKey("_bizIds")) {
                return null;
            }
            Object bizIdsObj = map.get("_bizIds");
            if (!(bizIdsObj instanceof Collection)) {
                return null;
            }
            // LinkedHashSet keeps first-seen order and drops repeats, so [5,"5",7] gives {5, 7}.
            Set<Long> result = new LinkedHashSet<>();
            for (Object id : (Collection<?>) bizIdsObj) {
                if (id instanceof Number) {
                    result.add(((Number) id).longValue());
                } else if (id instanceof String) {
                    result.add(Long.parseLong((String) id));
                }
            }
            return result;
        } catch (Exception e) {
            log.error("解析 needrunsteps_tag 中的 _bizIds 失败", e);
            return null;
        }
    }

    /**
     * Finds the entry whose `entrystepseq` equals stepIdx in string form, creating it if absent.
     * It sets the count and message and saves the whole run log at once.
     */
    private void updateStepLog(int stepIdx, DynamicObject runlog, int dataCount, String message) {
        DynamicObjectCollection entryentity = runlog.getDynamicObjectCollection("entryentity");
        List<DynamicObject> list = entryentity.stream().filter(o -> String.valueOf(stepIdx).equals(o.getString("entrystepseq"))).collect(Collectors.toList());

        DynamicObject stepEntry;
        if (!list.isEmpty()) {
            // If several entries share the sequence, only the first is updated.
            stepEntry = list.get(0);
        } else {
            stepEntry = entryentity.addNew();
            stepEntry.set("entrystepseq", String.valueOf(stepIdx));
        }

        stepEntry.set("entryprocessdata", dataCount);
        stepEntry.set("entrydetailmsg", message);
        SaveServiceHelper.update(new DynamicObject[]{runlog});
    }
}
