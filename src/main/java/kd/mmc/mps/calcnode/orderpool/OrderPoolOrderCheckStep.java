/*
 * Runs the automatic order check as a step of an order pool run. After loading the run log and
 * plan, it skips with a message when no order check scheme is configured. Otherwise it gathers
 * order ids from the run log's needrunsteps_tag JSON and loads orders by those ids, or by the
 * plan's creating org when none are given. The loaded orders go through an OrderManager builder
 * with the "OrderChecker" check, and the resulting count and a message are written to the step's
 * entry, which is created if missing. The finally block always passes the failure flag to the
 * last-step reset.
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
 * 订单自动检查步骤
 * <p>
 * 功能说明：
 * 通过 OrderChecker 对订单进行检查。
 * </p>
 */
public class OrderPoolOrderCheckStep implements ICalcStep {

    private static final Log log = LogFactory.getLog(OrderPoolOrderCheckStep.class);

    /**
     * 执行订单自动检查
     *
     * @param env     执行环境
     * @param stepIdx 步骤序号
     * @return 执行结果信息
     */
    @Override
    public String doWork(ExecutionEnv env, int stepIdx) {
        // Empty string is returned when the run log or run plan is missing, without writing any
        // step entry.
        String result = "";
        DynamicObject runlog = OrderPoolUtils.loadRunLog(env.getLogEntityNumber(), env.getCtxId());
        if (runlog == null) {
            return result;
        }
        if (OrderPoolUtils.isStepNeedSkip(runlog, this.getClass().getName())) {
            return ResManager.loadKDString("本次运行不需要执行此步骤，已跳过。", "OrderPoolOrderCheckStep_0", "mmc-mps-mservice-calcnode");
        }

        DynamicObject runPlan = null;
        // Only RuntimeExceptions set this flag, since no other exception type is caught.
        boolean stepFailed = false;
        try {
            String planEntity = runlog.getString("plangramentity");
            Long planId = runlog.getLong("plangram");
            runPlan = OrderPoolUtils.loadRunPlan(planEntity, planId);
            if (runPlan == null) {
                return result;
            }

            if (runPlan.getDynamicObject("ordercheckscheme") == null) {
                result = ResManager.loadKDString("运行方案未配置订单检查方案，当前步骤跳过执行。", "OrderPoolOrderCheckStep_3", "mmc-mps-mservice-calcnode");
                updateStepLog(stepIdx, runlog, 0, result);
                return result;
            }

            // A null result means no id filter, so the orders are loaded by creating org instead.
            Set<Long> bizIdSet = extractBizIdsFromNeedRunSteps(runlog);
            int checkedCount = countCheckOrders(runPlan, bizIdSet);

            result = String.format(ResManager.loadKDString("订单检查完成，共检查%s条订单。", "OrderPoolOrderCheckStep_2", "mmc-mps-mservice-calcnode"), checkedCount);
            updateStepLog(stepIdx, runlog, checkedCount, result);
            return result;
        } catch (RuntimeException re) {
            stepFailed = true;
            throw re;
        } finally {
            OrderPoolUtils.resetRunStatusIfLastStep(env, runlog, runPlan, stepFailed);
        }
    }

    /**
     * 按订单 ID 集合（为空时按创建组织）查询订单并执行检查，返回检查的订单数
     */
    public static int countCheckOrders(DynamicObject runPlan, Set<Long> bizIdSet) {
        DynamicObject org = runPlan.getDynamicObject("createorg");
        // Without a creating org, the query filters on org.id = 0.
        long orgId = (org != null) ? org.getLong("id") : 0L;

        String selectFields = "id,orderno,orderseq,ordertype,reqorg,lot,supplyorg,orderresourcecheck,ordercheckresult,orderabnormalinfo,ordercheckdetail,ordercheckdetailid";
        DynamicObject[] orders;
        // A null or empty id set takes the org query, so an empty _bizIds list checks every order
        // of the org rather than none.
        if (bizIdSet != null && !bizIdSet.isEmpty()) {
            orders = BusinessDataServiceHelper.load("mps_orderpoolmodel",
                    selectFields,
                    new QFilter[]{new QFilter("id", "in", bizIdSet)});
        } else {
            orders = BusinessDataServiceHelper.load("mps_orderpoolmodel",
                    selectFields,
                    new QFilter[]{new QFilter("org.id", "=", orgId)});
        }
        if (orders == null || orders.length == 0) {
            return 0;
        }

        OrderManager orderManager = new OrderManager.OrderManagerBuilder()
                .setOrders(Arrays.asList(orders))
                .checkOrders("OrderChecker", runPlan).build();
        // The reported count is the size of the manager's order list after the check, or 0 if that
        // list is null.
        return (orderManager.getOrders() != null) ? orderManager.getOrders().size() : 0;
    }

    /**
     * 从 needrunsteps_tag JSON 中提取订单 ID 集合
     * <p>
     * 提取 _bizIds 字段对应的值。
     */
    @SuppressWarnings("unchecked")
    private Set<Long> extractBizIdsFromNeedRunSteps(DynamicObject runlog) {
        // Any failure, such as malformed JSON or a non-numeric string id rejected by
        // Long.parseLong, is logged and yields null, which widens the query to the whole org.
        try {
            String needRunStepsJson = runlog.getString("needrunsteps_tag");
            if (needRunStepsJson == null || needRunStepsJson.isEmpty()) {
                return null;
            }
            Map<String, Object> map = JSON.parseObject(needRunStepsJson, Map.class);
            if (map == null || !map.containsKey("_bizIds")) {
                return null;
            }
            Object bizIdsObj = map.get("_bizIds");
            // Numbers and numeric strings are both accepted, e.g. [101,"102",101] gives {101,102};
            // other element types are skipped, and the LinkedHashSet drops duplicates in
            // first-seen order.
            if (!(bizIdsObj instanceof Collection)) {
                return null;
            }
            Set<Long> result = new LinkedHashSet<>();
            for (Object id : (Collection<Object>) bizIdsObj) {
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
     * Finds the main entry whose seq equals stepIdx, or adds one with that seq, then sets the
     * count and message and saves the run log.
     */
    private void updateStepLog(int stepIdx, DynamicObject runlog, int dataCount, String message) {
        DynamicObjectCollection entryentity = runlog.getDynamicObjectCollection("entryentity");
        List<DynamicObject> list = entryentity.stream()
                .filter(d -> String.valueOf(stepIdx).equals(d.getString("entrystepseq")))
                .collect(Collectors.toList());
        DynamicObject stepEntry;
        if (!list.isEmpty()) {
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
