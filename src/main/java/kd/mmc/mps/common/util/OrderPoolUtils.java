/*
 * Run-wide helpers that every order pool step calls: loading the run log and the run plan, the
 * needrunsteps_tag skip rule, filling received orders from the plan, and putting the plan's run
 * status back to idle after the last step that runs or after a failed step.
 */
package kd.mmc.mps.common.util;

import com.alibaba.fastjson.JSON;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;

public class OrderPoolUtils {

    /**
     * 运行状态：A 空闲，B 运行中
     */
    private static final String RUN_STATUS_IDLE = "A";

    /**
     * 需求类型默认值
     */
    private static final String DEFAULT_REQ_TYPE = "A";

    public static DynamicObject loadRunLog(String logEntityNumber, long ctxId) {
        return BusinessDataServiceHelper.loadSingle(ctxId, logEntityNumber);
    }

    /**
     * A blank needrunsteps_tag runs every step; otherwise its keys are the class names of the
     * steps to run, and any other step is skipped.
     */
    public static boolean isStepNeedSkip(DynamicObject runlog, String stepClassName) {
        String needRunSteps = runlog.getString("needrunsteps_tag");
        return !StringUtils.isBlank(needRunSteps) && !JSON.parseObject(needRunSteps).containsKey(stepClassName);
    }

    public static DynamicObject loadRunPlan(String planEntity, Long planId) {
        if (StringUtils.isBlank(planEntity) || planId == null || planId == 0L) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(planId, planEntity);
    }

    /**
     * 运行方案所选数据源（多选字段 datasourceids）的主键
     */
    public static Set<Long> getDataSourceIds(DynamicObject runPlan) {
        Set<Long> ids = new LinkedHashSet<>();
        if (runPlan != null) {
            for (DynamicObject row : runPlan.getDynamicObjectCollection("datasourceids")) {
                long id = row.getLong("fbasedataid.id");
                if (id != 0L) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }

    public static void fillDeliverLeadTime(List<DynamicObject> orders, DynamicObject runPlan) {
        orders.forEach(order -> order.set("deliverleadtime", runPlan.get("deliverleadtime")));
    }

    public static void fillWarningDays(List<DynamicObject> orders, DynamicObject runPlan) {
        orders.forEach(order -> order.set("warningdays", runPlan.get("warningdays")));
    }

    public static void fillDefaultReqType(List<DynamicObject> orders) {
        for (DynamicObject order : orders) {
            if (StringUtils.isBlank(order.getString("reqtype"))) {
                order.set("reqtype", DEFAULT_REQ_TYPE);
            }
        }
    }

    /**
     * The calling step is the last one when every later step of the run is skipped.
     */
    public static void resetRunStatusIfLastStep(ExecutionEnv env, DynamicObject runlog, DynamicObject runPlan, boolean stepFailed) {
        if (runPlan == null) {
            return;
        }
        List<String> steps = env.getStepClassNames();
        boolean lastStep = steps.subList(env.getCurrentStepIdx(), steps.size()).stream()
                .allMatch(step -> isStepNeedSkip(runlog, step));
        if (lastStep || stepFailed) {
            runPlan.set("runstatus", RUN_STATUS_IDLE);
            SaveServiceHelper.save(new DynamicObject[]{runPlan});
        }
    }
}
