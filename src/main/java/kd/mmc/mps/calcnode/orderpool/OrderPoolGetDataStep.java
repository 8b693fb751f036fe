/*
 * Pulls orders from the run plan's data sources into the order pool as one calculation step.
 * doWork loads the run log and returns a skip message when the log marks this step as skipped. It
 * then loads the run plan, receives orders from the plan's data-source ids through OrderManager,
 * and stamps them with the plan's org and initial bill status. It fills lead time, warning days
 * and the default requirement type, then saves them with the `save` operation, failing when the
 * save fails. It records the received count on this step's log entry, and
 * resetRunStatusIfLastStep runs in finally whenever a run log exists.
 */
package kd.mmc.mps.calcnode.orderpool;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mps.common.util.OrderPoolUtils;
import kd.mmc.mps.mservice.orderpool.OrderManager;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;
import kd.mpscmm.msplan.mservice.service.mrp.step.ICalcStep;

/**
 * 订单池获取业务数据节点。计算服务。
 */
public class OrderPoolGetDataStep implements ICalcStep {

    private static final Log log = LogFactory.getLog(OrderPoolGetDataStep.class);

    @Override
    public String doWork(ExecutionEnv env, int stepIdx) {
        // An empty string is returned when the run log is null or the plan has no data-source ids.
        String result = "";

        DynamicObject runlog = OrderPoolUtils.loadRunLog(env.getLogEntityNumber(), env.getCtxId());
        // A null run log skips both the skip check and the whole body, so no reset happens for it.
        if (runlog != null && OrderPoolUtils.isStepNeedSkip(runlog, this.getClass().getName())) {
            return ResManager.loadKDString("本次运行不需要执行此步骤，已跳过。", "OrderPoolGetDataStep_0", "mmc-mps-mservice-calcnode", new Object[0]);
        }

        DynamicObject runPlan = null;
        boolean stepFailed = false;

        if (runlog != null) {
            // The plan is loaded before the try, so the finally block always receives it.
            runPlan = OrderPoolUtils.loadRunPlan(runlog.getString("plangramentity"), runlog.getLong("plangram"));
            try {
                Set<Long> dataSourceIds = OrderPoolUtils.getDataSourceIds(runPlan);
                // With no data-source ids nothing is received and the step entry is untouched, but
                // finally still runs.
                if (!dataSourceIds.isEmpty()) {
                    // 接收订单
                    OrderManager orderManager = new OrderManager.OrderManagerBuilder().receiveOrders("OrderReceiver", dataSourceIds).build();

                    // 设置组织字段
                    DynamicObject createOrg = runPlan.getDynamicObject("createorg");
                    if (createOrg != null) {
                        // The org goes onto each in-memory order before saving, which is the
                        // `org.id` the data-check step filters on when it gets no `_bizIds`.
                        Long createOrgId = createOrg.getLong("id");
                        for (DynamicObject order : orderManager.getOrders()) {
                            order.set("org", createOrgId);
                        }
                    }

                    // 设置单据状态
                    String billInitStatus = runPlan.getString("billinitstatus");
                    // A null or empty plan status leaves each order's billstatus as received.
                    if (billInitStatus != null && !billInitStatus.isEmpty()) {
                        for (DynamicObject order : orderManager.getOrders()) {
                            order.set("billstatus", billInitStatus);
                        }
                    }

                    // 填充交付提前期
                    OrderPoolUtils.fillDeliverLeadTime(orderManager.getOrders(), runPlan);

                    // 填充预警天数
                    OrderPoolUtils.fillWarningDays(orderManager.getOrders(), runPlan);

                    // 填充需求类型默认值
                    OrderPoolUtils.fillDefaultReqType(orderManager.getOrders());

                    // 保存订单到数据库（从数据源接收的原始订单）
                    if (!orderManager.getOrders().isEmpty()) {
                        DynamicObject[] orderArr = orderManager.getOrders().toArray(new DynamicObject[0]);
                        OperationResult saveResult = 
                            OperationServiceHelper.executeOperate("save", "mps_orderpoolmodel", orderArr,
                                                                   OperateOption.create());
                        // A failed save is logged and thrown, so the step fails.
                        if (!saveResult.isSuccess()) {
                            StringBuilder sb = new StringBuilder();
                            sb.append(ResManager.loadKDString("订单池数据保存失败", "OrderPoolGetDataStep_2", "mmc-mps-mservice-calcnode", new Object[0]));
                            if (saveResult.getAllErrorOrValidateInfo() != null) {
                                for (IOperateInfo info : saveResult.getAllErrorOrValidateInfo()) {
                                    sb.append("\n").append(info.getMessage());
                                }
                            }
                            log.error(sb.toString());
                            throw new RuntimeException(sb.toString());
                        }
                    }

                    // 输出结果与日志
                    updateStepLog(stepIdx, runlog, orderManager);
                    result = ResManager.loadKDString("获取订单池数据%s行。", "OrderPoolGetDataStep_1", "mmc-mrp-common", new Object[0]);
                    // The count is the size of the received list, all of them saved.
                    result = String.format(result, orderManager.getOrders().size());
                }
            } catch (RuntimeException re) {
                // The exception is rethrown after flagging so finally can pass the failure to the
                // reset.
                stepFailed = true;
                throw re;
            } finally {
                // 若此步骤为最后一步，则复位运行状态
                OrderPoolUtils.resetRunStatusIfLastStep(env, runlog, runPlan, stepFailed);
            }
        }
        return result;
    }

    /**
     * Only an existing entry whose `entrystepseq` matches stepIdx in string form is updated and
     * saved. If no entry matches, nothing is written.
     */
    private void updateStepLog(int stepIdx, DynamicObject runlog, OrderManager om) {
        DynamicObjectCollection entryentity = runlog.getDynamicObjectCollection("entryentity");
        List<DynamicObject> list = entryentity.stream().filter(o -> String.valueOf(stepIdx).equals(o.getString("entrystepseq"))).collect(Collectors.toList());
        if (!list.isEmpty()) {
            DynamicObject stepEntry = list.get(0);
            stepEntry.set("entryprocessdata", om.getOrders().size());
            SaveServiceHelper.update(new DynamicObject[]{runlog});
        }
    }

}
