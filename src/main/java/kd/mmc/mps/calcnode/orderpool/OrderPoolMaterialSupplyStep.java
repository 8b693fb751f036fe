/*
 * Runs the material supply-and-demand calculation as one step of an order pool run. It reads the
 * run log and run plan, takes the assessment scheme and business plan from the first promise
 * entry, and starts the assessment through a dispatched business service. It then polls that
 * service's own log until the log leaves the running status. On each poll, new assessment log
 * entries are copied into the run log as sub-steps sequenced "stepIdx-n", placed after this step's
 * entry, and saved. Every outcome writes a message onto the step's main entry, and the finally
 * block always passes the failure flag to the last-step reset.
 */
package kd.mmc.mps.calcnode.orderpool;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mps.common.util.OrderPoolUtils;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;
import kd.mpscmm.msplan.mservice.service.mrp.step.ICalcStep;

/**
 * 物料供需计算步骤
 */
public class OrderPoolMaterialSupplyStep implements ICalcStep {

    private static final Log log = LogFactory.getLog(OrderPoolMaterialSupplyStep.class);

    private static final String ASS_RUN_LOG_ENTITY = "mrp_assmaterial_log";
    /**
     * Polling every 5 seconds with a one-hour cap means at most about 720 loads of the assessment
     * log before the loop returns whatever status it last saw.
     */
    private static final long POLL_INTERVAL_MS = 5000L;
    private static final long MAX_WAIT_MS = 60 * 60 * 1000L;
    /**
     * Only "D" keeps the poll loop going; any other status ends it, and doWork treats only "A" as
     * success.
     */
    private static final String CALC_STATUS_RUNNING = "D";
    private static final String CALC_STATUS_SUCCESS = "A";

    /**
     * Field names on the assessment log's entry rows; the run log's entry fields use the same
     * literals, written directly in syncAssSubSteps.
     */
    private static final String ASS_ENTRY = "entryentity";
    private static final String ASS_ENTRY_SEQ = "entrystepseq";
    private static final String ASS_ENTRY_NAME = "entrystepname";
    private static final String ASS_ENTRY_RESULT = "entryresult";
    private static final String ASS_ENTRY_DATA_AMOUNT = "entryprocessdata";
    private static final String ASS_ENTRY_CALC_TIME = "entryoperatmin";
    private static final String ASS_ENTRY_DETAIL = "entrydetailmsg";
    private static final String ASS_ENTRY_ASSOCIATE_FORM = "associateform";
    private static final String ASS_ENTRY_ASSOCIATE_DATA_LINK = "associatedatalink";

    /**
     * 执行订单池运算方案物料供需计算
     */
    @Override
    public String doWork(ExecutionEnv env, int stepIdx) {
        // Empty string is returned when there is no run log or run plan, and no step entry is
        // touched in that case.
        String result = "";
        DynamicObject runlog = OrderPoolUtils.loadRunLog(env.getLogEntityNumber(), env.getCtxId());
        if (runlog == null) {
            return result;
        }
        if (OrderPoolUtils.isStepNeedSkip(runlog, this.getClass().getName())) {
            return ResManager.loadKDString("本次运行不需要执行此步骤，已跳过。", "OrderPoolMaterialSupplyStep_0", "mmc-mps-mservice-calcnode");
        }

        String planEntity = runlog.getString("plangramentity");
        Long planId = runlog.getLong("plangram");
        DynamicObject runPlan = null;
        // Read in the finally block; it stays false on success and on the missing-scheme skip, so
        // both count as normal completion for the last-step reset.
        boolean stepFailed = false;
        try {
            runPlan = OrderPoolUtils.loadRunPlan(planEntity, planId);
            if (runPlan == null) {
                return result;
            }
            DynamicObject org = runPlan.getDynamicObject("createorg");
            // Falls back to 0 when the plan has no creating org, and that 0 is passed to the
            // service as is.
            Long orgId = (org != null) ? org.getLong("id") : 0L;

            DynamicObjectCollection promiseEntry = runPlan.getDynamicObjectCollection("promisepentry");
            Long matSupplySchemeId = null;
            Long supBizPlanId = null;
            // Only the first promise entry is used; any further rows are ignored.
            if (promiseEntry != null && !promiseEntry.isEmpty()) {
                matSupplySchemeId = promiseEntry.get(0).getLong("materialassplan.id");
                supBizPlanId = promiseEntry.get(0).getLong("supbizplan.id");
            }
            // A missing or zero id for either value skips the step; the message is recorded but
            // the step is not marked failed.
            if (matSupplySchemeId == null || matSupplySchemeId == 0L
                    || supBizPlanId == null || supBizPlanId == 0L) {
                result = ResManager.loadKDString("未设置物料评估方案或供应评估业务方案，当前步骤跳过执行。", "OrderPoolMaterialSupplyStep_6", "mmc-mps-mservice-calcnode");
                updateMainStepLog(stepIdx, runlog, result, 0);
                return result;
            }

            // The returned map carries a status ("B" means startup failed), an optional errorMsg
            // and the logId of the assessment log to poll.
            Map<String, Object> assResult = (Map<String, Object>) DispatchServiceHelper.invokeBizService(
                    "mmc", "mrp", "IAssRunnerService", "assStarter",
                    new Object[]{orgId, matSupplySchemeId, env.getCtxId(), supBizPlanId});

            // A null map is not treated as a startup failure here; it falls through to the missing
            // logId check below.
            if (assResult != null && "B".equals(assResult.get("status"))) {
                String errorMsg = assResult.get("errorMsg") != null ? assResult.get("errorMsg").toString() : "";
                result = String.format(ResManager.loadKDString("物料供需计算启动失败：%s", "OrderPoolMaterialSupplyStep_3", "mmc-mps-mservice-calcnode"), errorMsg);
                updateMainStepLog(stepIdx, runlog, result, 0);
                throw new RuntimeException(result);
            }

            // The logId value is cast directly to Long.
            Long assLogId = (assResult != null && assResult.containsKey("logId"))
                    ? (Long) assResult.get("logId") : null;
            if (assLogId == null) {
                result = ResManager.loadKDString("物料供需计算启动异常：未返回运算日志ID。", "OrderPoolMaterialSupplyStep_4", "mmc-mps-mservice-calcnode");
                updateMainStepLog(stepIdx, runlog, result, 0);
                throw new RuntimeException(result);
            }

            // A null return (log gone or wait interrupted) or a status still "D" after timeout
            // fails the step here.
            String calcStatus = pollAndSyncAssLog(assLogId, stepIdx, runlog);
            if (!CALC_STATUS_SUCCESS.equals(calcStatus)) {
                result = ResManager.loadKDString("物料供需计算异常终止。", "OrderPoolMaterialSupplyStep_5", "mmc-mps-mservice-calcnode");
                updateMainStepLog(stepIdx, runlog, result, 0);
                throw new RuntimeException(result);
            }

            result = ResManager.loadKDString("物料供需计算完成。", "OrderPoolMaterialSupplyStep_1", "mmc-mps-mservice-calcnode");
            updateMainStepLog(stepIdx, runlog, result, 0);
            return result;
        } catch (RuntimeException re) {
            stepFailed = true;
            throw re;
        } catch (Exception e) {
            stepFailed = true;
            log.error("物料供需计算异常", e);
            result = String.format(ResManager.loadKDString("物料供需计算异常：%s", "OrderPoolMaterialSupplyStep_2", "mmc-mps-mservice-calcnode"), e.getMessage());
            updateMainStepLog(stepIdx, runlog, result, 0);
            throw new RuntimeException(result, e);
        } finally {
            // Runs on every exit, including the early return for a missing run plan, where runPlan
            // is still null.
            OrderPoolUtils.resetRunStatusIfLastStep(env, runlog, runPlan, stepFailed);
        }
    }

    /**
     * 轮询检查物料供需运算日志状态，并增量同步运算分录到主日志
     */
    private String pollAndSyncAssLog(Long assLogId, int stepIdx, DynamicObject runlog) {
        long startTime = System.currentTimeMillis();
        // Entries are re-synced only when the count grows; because sync matches rows by sequence,
        // re-syncing the whole collection updates existing sub-steps instead of duplicating them.
        int lastSyncedEntryCount = 0;

        while (true) {
            DynamicObject assLog = BusinessDataServiceHelper.loadSingle(
                    assLogId, ASS_RUN_LOG_ENTITY);
            if (assLog == null) {
                log.error("供应评估运算日志不存在, logId=" + assLogId);
                return null;
            }
            String assLogNumber = assLog.getString("number");
            DynamicObjectCollection assEntries = assLog.getDynamicObjectCollection(ASS_ENTRY);

            // Example: the first poll sees 3 entries, so all 3 are synced and the count becomes 3;
            // a later poll still at 3 writes nothing even if row results changed; a poll at 5
            // re-syncs all 5.
            if (assEntries != null && assEntries.size() > lastSyncedEntryCount) {
                syncAssSubSteps(assEntries, stepIdx, runlog, assLogNumber);
                lastSyncedEntryCount = assEntries.size();
            }

            String status = assLog.getString("calculatestatus");
            if (!CALC_STATUS_RUNNING.equals(status)) {
                // A final sync on completion picks up result changes on rows that arrived after
                // the entry count stopped growing.
                if (assEntries != null && !assEntries.isEmpty()) {
                    syncAssSubSteps(assEntries, stepIdx, runlog, assLogNumber);
                }
                return status;
            }
            // The timeout is checked after the status check, so a log that finishes at the cap
            // still returns its final status.
            if (System.currentTimeMillis() - startTime > MAX_WAIT_MS) {
                log.error("等待供应评估运算日志完成超时, logId=" + assLogId);
                return status;
            }
            try {
                Thread.sleep(POLL_INTERVAL_MS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the null return makes doWork fail the step.
                Thread.currentThread().interrupt();
                log.error("等待供应评估运算日志被中断, logId=" + assLogId);
                return null;
            }
        }
    }

    /**
     * 将供应评估运算日志的运算分录逐条同步到订单池运算日志的运算分录中
     */
    private void syncAssSubSteps(DynamicObjectCollection assEntries, int stepIdx,
                                DynamicObject runlog, String assLogNumber) {
        DynamicObjectCollection runlogEntries = runlog.getDynamicObjectCollection("entryentity");
        // Computed once before the loop and advanced after each insert so new sub-steps keep the
        // assessment log's order. Example: run log seqs [1,2,3], stepIdx 2, assessment seqs 1 and
        // 2 give [1,2,2-1,2-2,3].
        int insertPos = findInsertPosition(runlogEntries, stepIdx);
        for (int i = 0; i < assEntries.size(); i++) {
            DynamicObject assEntry = assEntries.get(i);
            String assOriginalSeq = assEntry.getString(ASS_ENTRY_SEQ);
            // For example, step 4 with assessment seq "3" yields "4-3", the key used to find this
            // row again on later syncs.
            String subStepSeq = stepIdx + "-" + assOriginalSeq;
            DynamicObject subStep = findEntryBySeq(runlogEntries, subStepSeq);
            if (subStep == null) {
                subStep = new DynamicObject(runlogEntries.getDynamicObjectType());
                subStep.set("entrystepseq", subStepSeq);
                runlogEntries.add(insertPos, subStep);
                insertPos++;
            }
            subStep.set("entrystepname", assEntry.getString(ASS_ENTRY_NAME));
            subStep.set("entryresult", assEntry.getString(ASS_ENTRY_RESULT));
            subStep.set("entryprocessdata", assEntry.get(ASS_ENTRY_DATA_AMOUNT));
            subStep.set("entryoperatmin", assEntry.get(ASS_ENTRY_CALC_TIME));
            subStep.set("entrydetailmsg", assEntry.getString(ASS_ENTRY_DETAIL));
            String assFormId = assEntry.getString(ASS_ENTRY_ASSOCIATE_FORM);
            // A non-empty form id gets the assessment log number appended after "|"; a null or
            // empty id is copied through unchanged.
            if (assFormId != null && !assFormId.isEmpty()) {
                subStep.set("associateform", assFormId + "|" + assLogNumber);
            } else {
                subStep.set("associateform", assFormId);
            }
        }
        // The whole run log is saved on every sync, so sub-step progress is persisted while the
        // assessment is still running.
        SaveServiceHelper.save(new DynamicObject[]{runlog});
    }

    /**
     * Linear scan returning the first entry whose seq matches, or null when none does.
     */
    private DynamicObject findEntryBySeq(DynamicObjectCollection entries, String seq) {
        for (DynamicObject entry : entries) {
            if (seq.equals(entry.getString("entrystepseq"))) {
                return entry;
            }
        }
        return null;
    }

    /**
     * 查找将新分录插入的位置：
     * <p>
     * 逻辑：找到最后一条与当前任务（stepIdx）相关的分录（即序号精确等于 stepIdx，
     * 或以 "stepIdx-" 开头的子步骤），将新分录插入到该相关分录之后；
     * 若当前任务尚无任何分录，则追加到列表末尾。
     *
     * @param entries 当前运行日志分录集合（不含本次新插入的分录）
     * @param stepIdx 当前步骤序号
     * @return 应插入的位置索引
     */
    private int findInsertPosition(DynamicObjectCollection entries, int stepIdx) {
        // The trailing dash makes "2-" match sub-steps of step 2 but not "12" or "20".
        String parentPrefix = stepIdx + "-";
        int lastRelatedPos = -1;
        for (int i = 0; i < entries.size(); i++) {
            String seq = entries.get(i).getString("entrystepseq");
            if (seq != null && (seq.equals(String.valueOf(stepIdx)) || seq.startsWith(parentPrefix))) {
                lastRelatedPos = i;
            }
        }
        if (lastRelatedPos >= 0) {
            return lastRelatedPos + 1;
        }
        // With no entry related to this step, new sub-steps are appended at the end.
        return entries.size();
    }

    /**
     * Writes only to an existing entry whose seq equals stepIdx; if none exists, nothing is
     * changed or saved. Every call here passes a timeCost of 0.
     */
    private void updateMainStepLog(int stepIdx, DynamicObject runlog, String message, long timeCost) {
        DynamicObjectCollection entryentity = runlog.getDynamicObjectCollection("entryentity");
        List<DynamicObject> list = entryentity.stream()
                .filter(d -> String.valueOf(stepIdx).equals(d.getString("entrystepseq")))
                .collect(Collectors.toList());
        if (!list.isEmpty()) {
            DynamicObject stepEntry = list.get(0);
            stepEntry.set("entrydetailmsg", message);
            stepEntry.set("entryoperatmin", timeCost);
            SaveServiceHelper.update(new DynamicObject[]{runlog});
        }
    }
}
