/*
 * Runs the order priority step of a calculation plan. It loads the run log and the plan, and it
 * stops early with a recorded message when the mode, range or needed field is not set. Otherwise
 * it loads in-scope order pool records for the plan's creating org and passes them either to a
 * date-based calculator or to an order manager driven by a priority model. Each outcome message
 * and processed count is written to the run log entry whose step sequence matches the step index.
 * Once the try block is entered, the finally block passes the run status to OrderPoolUtils with a
 * failure flag.
 */
package kd.mmc.mps.calcnode.orderpool;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.mps.common.util.OrderPoolUtils;
import kd.mmc.mps.mservice.orderpool.OrderManager;
import kd.mmc.mps.mservice.orderpool.priority.OrderDatePriorityCalculator;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;
import kd.mpscmm.msplan.mservice.service.mrp.step.ICalcStep;

/**
 * 计算方案中的订单优先级计算
 *
 */
public class OrderPoolPriorityStep implements ICalcStep {

    /**
     * Used only when building the scope filter throws; the error is logged and the step is skipped
     * instead of failing.
     */
    private static final Log log = LogFactory.getLog(OrderPoolPriorityStep.class);

    /**
     * Compared with the plan's prioritymode value; any value other than these three reaches the
     * unrecognised-mode branch in doWork.
     */
    private static final String PRIORITY_MODE_ORDER_DATE = "1";

    private static final String PRIORITY_MODE_BY_MODEL = "2";

    private static final String PRIORITY_MODE_NONE = "3";

    @Override
    public String doWork(ExecutionEnv env, int stepIdx) {
        // Stays empty when the run log or run plan cannot be loaded; in those cases no step log
        // entry is written.
        String result = "";


        // 1、载入运行日志
        DynamicObject runlog = OrderPoolUtils.loadRunLog(env.getLogEntityNumber(), env.getCtxId());
        if (runlog == null) {
            return result;
        }
		// This check runs before the try, so a skipped step never reaches resetRunStatusIfLastStep
		// and writes no step log entry.
		if (OrderPoolUtils.isStepNeedSkip(runlog, this.getClass().getName())) {
			return ResManager.loadKDString("本次运行不需要执行此步骤，已跳过。", "OrderPoolPriorityStep_0",
					"mmc-mps-mservice-calcnode");
		}
        // Declared outside the try so the finally block can still pass it; it is null if loading
        // the plan failed or returned nothing.
        DynamicObject runPlan = null;
        boolean stepFailed = false;
        try {

            // 2、载入计算方案
            runPlan = OrderPoolUtils.loadRunPlan(runlog.getString("plangramentity"), runlog.getLong("plangram"));
            if (runPlan == null) {
                return result;
            }


            // 3、判断优先级计算模式 1订单日期 2按照优先级模型 3不应用
            String priorityMode = runPlan.getString("prioritymode");
            // Mode 3 records a processed count of 0 and returns before the range JSON is read.
            if (PRIORITY_MODE_NONE.equals(priorityMode)) {
                result = ResManager.loadKDString("优先级应用模式为不应用，跳过优先级计算。", "OrderPoolPriorityStep_1", "mmc-mps-mservice-calcnode");
                updateStepLog(stepIdx, runlog, 0, result);
                return result;
            }

            // 4、获取运算范围, 根据范围条件构建过滤器
            String calcRangeJson = runPlan.getString("lgpriorityrange_tag");
            if (StringUtils.isBlank(calcRangeJson)) {
                result = ResManager.loadKDString("优先级计算范围未设置，跳过优先级计算。", "OrderPoolPriorityStep_5", "mmc-mps-mservice-calcnode");
                updateStepLog(stepIdx, runlog, 0, result);
                return result;
            }
            // A null result covers both a condition with no filter part and a filter build error,
            // so both report the same message as a blank range.
            QFilter scopeFilter = buildScopeFilter(calcRangeJson);
            if (scopeFilter == null) {
                result = ResManager.loadKDString("优先级计算范围未设置，跳过优先级计算。", "OrderPoolPriorityStep_5", "mmc-mps-mservice-calcnode");
                updateStepLog(stepIdx, runlog, 0, result);
                return result;
            }

            // 5、获取订单组织
            DynamicObject org = runPlan.getDynamicObject("createorg");
            // A missing org becomes 0, so loadOrders then queries for org.id equal to 0.
            long orgId = org != null ? org.getLong("id") : 0L;

            // 6、根据优先级计算模式计算优先级
            if (PRIORITY_MODE_ORDER_DATE.equals(priorityMode)) {
                // 按订单日期计算优先级
                result = calcByOrderDate(runPlan, orgId, scopeFilter, stepIdx, runlog);
            } else if (PRIORITY_MODE_BY_MODEL.equals(priorityMode)) {
                // 按优先级模型计算优先级
                result = calcByPriorityModel(runPlan, orgId, scopeFilter, stepIdx, runlog);
            } else {
                result = ResManager.loadKDString("优先级应用模式无法识别，跳过优先级计算。", "OrderPoolPriorityStep_7", "mmc-mps-mservice-calcnode");
                updateStepLog(stepIdx, runlog, 0, result);
            }
        } catch (RuntimeException re) {
            // Only a RuntimeException sets the flag; it is rethrown unchanged after the finally
            // block reports the failure.
            stepFailed = true;
            throw re;
        } finally {
			OrderPoolUtils.resetRunStatusIfLastStep(env, runlog, runPlan, stepFailed);
        }

        return result;
    }

    /**
     * 按订单日期计算优先级
     *
     * @param runPlan      计算方案
     * @param orgId        组织ID
     * @param scopeFilter  运算范围过滤条件
     * @param stepIdx      步骤序号
     * @param runlog       运行日志
     * @return 执行结果信息
     */
    private String calcByOrderDate(DynamicObject runPlan, long orgId, QFilter scopeFilter,
                                   int stepIdx, DynamicObject runlog) {
        // 获取订单日期字段标识
        String dateFieldMark = runPlan.getString("datefieldmark");
        // A null or empty date field mark skips the step with a count of 0, because the date
        // calculator has no field to sort on.
        if (dateFieldMark == null || dateFieldMark.isEmpty()) {
            String result = ResManager.loadKDString("订单日期字段未设置，跳过优先级计算。", "OrderPoolPriorityStep_6", "mmc-mps-mservice-calcnode");
            updateStepLog(stepIdx, runlog, 0, result);
            return result;
        }

        // 构建查询字段
        String selectFields = String.join(",", "id", "priority", "orderstatus", "orderqty", dateFieldMark);

        // 载入订单数据
        DynamicObject[] orders = loadOrders(orgId, scopeFilter, selectFields);
        // loadOrders never returns null, so a length check is enough here.
        if (orders.length == 0) {
            String result = ResManager.loadKDString("未找到符合条件的订单数据，跳过优先级计算。", "OrderPoolPriorityStep_3", "mmc-mps-mservice-calcnode");
            updateStepLog(stepIdx, runlog, 0, result);
            return result;
        }

        // 调用按日期计算优先级工具
        OrderDatePriorityCalculator.calAndSave(Arrays.asList(orders), dateFieldMark);

        // The reported count is the number of loaded orders, not the number whose priority
        // actually changed.
        String result = String.format(ResManager.loadKDString("优先级计算完成，共处理%s条订单。", "OrderPoolPriorityStep_4", "mmc-mps-mservice-calcnode"), orders.length);
        updateStepLog(stepIdx, runlog, orders.length, result);
        return result;
    }

    /**
     * 按优先级模型计算优先级
     *
     * @param runPlan      计算方案
     * @param orgId        组织ID
     * @param scopeFilter  运算范围过滤条件
     * @param stepIdx      步骤序号
     * @param runlog       运行日志
     * @return 执行结果信息
     */
    private String calcByPriorityModel(DynamicObject runPlan, long orgId, QFilter scopeFilter,
                                       int stepIdx, DynamicObject runlog) {
        // 获取优先级模型
        Long priorityModelId = runPlan.getLong("prioritymodel.id");
        // A zero id means no model is configured; the Long is unboxed for this comparison.
        if (priorityModelId == 0L) {
            String result = ResManager.loadKDString("优先级模型未设置，跳过优先级计算。", "OrderPoolPriorityStep_2", "mmc-mps-mservice-calcnode");
            updateStepLog(stepIdx, runlog, 0, result);
            return result;
        }

        // 获取优先级模型用到的字段标识
        DynamicObject priorityModel = BusinessDataServiceHelper.loadSingle(priorityModelId, "msplan_priority_model", "entryentity, entryentity.fieldflag");
        DynamicObjectCollection entryRows = priorityModel.getDynamicObjectCollection("entryentity");
        StringBuilder selectBuilder = new StringBuilder();
        // The fixed columns come first and each non-blank field flag is appended; for example,
        // flags a, empty, b give "id,priority,orderstatus,a,b".
        selectBuilder.append("id").append(",").append("priority").append(",").append("orderstatus");
        for (DynamicObject entryRow : entryRows) {
            String fieldFlag = entryRow.getString("fieldflag");
            if (fieldFlag != null && !fieldFlag.isEmpty()) {
                selectBuilder.append(",").append(fieldFlag);
            }
        }

        // 载入订单数据
        DynamicObject[] orders = loadOrders(orgId, scopeFilter, selectBuilder.toString());
        if (orders.length == 0) {
            String result = ResManager.loadKDString("未找到符合条件的订单数据，跳过优先级计算。", "OrderPoolPriorityStep_3", "mmc-mps-mservice-calcnode");
            updateStepLog(stepIdx, runlog, 0, result);
            return result;
        }

        // 调用订单管理器计算优先级
        new OrderManager.OrderManagerBuilder()
                .setOrders(Arrays.asList(orders))
                .calPriority("OrderPriority", priorityModelId)
                .build();

        String result = String.format(ResManager.loadKDString("优先级计算完成，共处理%s条订单。", "OrderPoolPriorityStep_4", "mmc-mps-mservice-calcnode"), orders.length);
        updateStepLog(stepIdx, runlog, orders.length, result);
        return result;
    }

    /**
     * 载入订单数据
     *
     * @param orgId        组织ID
     * @param scopeFilter  运算范围过滤条件
     * @param selectFields 查询字段
     * @return 订单数据数组
     */
    private DynamicObject[] loadOrders(long orgId, QFilter scopeFilter, String selectFields) {
        // The org condition is always applied. The scope filter is combined with AND when present,
        // although doWork never calls this with a null scope.
        QFilter combinedFilter = new QFilter("org.id", "=", orgId);
        if (scopeFilter != null) {
            combinedFilter = combinedFilter.and(scopeFilter);
        }
        DynamicObject[] orders = BusinessDataServiceHelper.load(
                "mps_orderpoolmodel",
                selectFields,
                new QFilter[]{combinedFilter});
        // An empty array replaces null so that callers can test the length directly.
        if (orders == null) {
            return new DynamicObject[0];
        }
        return orders;
    }

    /**
     * 根据范围条件构建过滤器
     *
     * @param calcRangeJson 过滤条件json字符串
     * @return 过滤器
     */
    private QFilter buildScopeFilter(String calcRangeJson) {
        // Only the filter condition part of the deserialized CRCondition is used; the rest of the
        // object is ignored.
        CRCondition crCondition = SerializationUtils.fromJsonString(calcRangeJson, CRCondition.class);
        if (crCondition != null && crCondition.getFilterCondition() != null) {
            FilterCondition filterCondition = crCondition.getFilterCondition();
            // Fields in the condition are resolved against the same entity that loadOrders
            // queries, so the range must refer to order pool fields.
            MainEntityType entityType = MetadataServiceHelper.getDataEntityType("mps_orderpoolmodel");
            FilterBuilder fb = new FilterBuilder(entityType, filterCondition);
            try {
                // A build error is logged and turned into null, so an invalid range skips the step
                // instead of failing it.
                fb.buildFilter();
            } catch (Exception e) {
                log.error("构建优先级计算范围过滤条件失败", e);
                return null;
            }
            return fb.getQFilter();
        }
        return null;
    }

    /**
     * 更新步骤日志
     *
     * @param stepIdx    步骤序号
     * @param runlog     运行日志
     * @param dataCount  处理数据量
     * @param message    详细信息
     */
    private void updateStepLog(int stepIdx, DynamicObject runlog, int dataCount, String message) {
        // The entry is matched by comparing entrystepseq with stepIdx as a decimal string; for
        // example, stepIdx 3 matches "3".
        DynamicObjectCollection entryentity = runlog.getDynamicObjectCollection("entryentity");
        List<DynamicObject> list = entryentity.stream()
                .filter(o -> (String.valueOf(stepIdx)).equals(o.getString("entrystepseq")))
                .collect(Collectors.toList());
        // Only the first matching entry is updated. If no entry matches, nothing is changed or
        // saved.
        if (!list.isEmpty()) {
            DynamicObject stepEntry = list.get(0);
            stepEntry.set("entryprocessdata", dataCount);
            stepEntry.set("entrydetailmsg", message);
            // The whole run log is saved at once, so each message is persisted even when the
            // caller returns right after.
            SaveServiceHelper.update(new DynamicObject[] {runlog});
        }
    }
}
