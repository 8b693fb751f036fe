/*
 * Runs each order pool step through doWork as the calc engine does, on small data seeded into the
 * stand-in store, and checks the records and run log entries it leaves; then the rules the steps
 * rest on: a failed save, the skip tag, _bizIds, the priority step's skips, a failed assessment
 * start and the run status reset.
 */
package kd.mmc.mps.calcnode.orderpool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alibaba.fastjson.JSON;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.RecordStore;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;
import kd.mpscmm.msplan.mservice.service.mrp.step.ICalcStep;

class OrderPoolStepsTest {

    private static final String PKG = "kd.mmc.mps.calcnode.orderpool.";

    /**
     * The position in this list plus one is the step index passed to run, and the log entry
     * sequence: resetRunStatusIfLastStep takes subList(currentStepIdx, size), so index 1 for the
     * get data step covers only the four steps after it.
     */
    private static final List<String> ALL_STEPS = Arrays.asList(PKG + "OrderPoolGetDataStep", PKG + "OrderPoolDataCheckStep",
            PKG + "OrderPoolOrderCheckStep", PKG + "OrderPoolPriorityStep", PKG + "OrderPoolMaterialSupplyStep");

    /**
     * What a step answers when the run log's needrunsteps_tag names other steps but not this one.
     */
    private static final String SKIPPED = "本次运行不需要执行此步骤，已跳过。";

    /** Three orders of org 100 and one of org 200. */
    private static final String ORDERS = ",'mps_orderpoolmodel':[{'id':1,'org':100,'orderno':'X','lot':'L'},"
            + "{'id':2,'org':100,'orderno':'','lot':'L'},{'id':3,'org':100,'lot':'L','orderno':'Z'},{'id':4,'org':200}]";

    /**
     * A new directory for each test, so every test seeds its own data file.
     */
    @TempDir
    Path dir;

    /** A run log (id 1, entries "1" to "5") with the tag, a running plan of org 100 with the fields, and the entities. */
    private void seed(String tag, String plan, String entities) throws Exception {
        // The tag's quotes are made double before toJSONString so they come out escaped inside the
        // string value; left single, the replace below would turn them into bare quotes and break
        // the JSON. An empty tag gives "", so every step runs. Plan and entity fragments each
        // start with a comma because they are appended after fields already written.
        String json = "{'log':[{'id':1,'plangramentity':'plan','plangram':1,'needrunsteps_tag':" + JSON.toJSONString(tag.replace('\'', '"'))
                + ",'entryentity':[{'entrystepseq':'1'},{'entrystepseq':'2'},{'entrystepseq':'3'},{'entrystepseq':'4'},{'entrystepseq':'5'}]}],"
                + "'plan':[{'id':1,'runstatus':'B','createorg':{'id':100}" + plan + "}]" + entities + "}";
        Path file = dir.resolve("data.json");
        Files.write(file, json.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
        RecordStore.open(file);
    }

    /**
     * stepIdx is both the environment's current index and the doWork argument, matching the entry
     * sequence "1" to "5" in the seeded log.
     */
    private static String run(ICalcStep step, int stepIdx) {
        ExecutionEnv env = new ExecutionEnv("log", 1L, ALL_STEPS);
        env.setCurrentStepIdx(stepIdx);
        return step.doWork(env, stepIdx);
    }

    /**
     * Reloads the log on each call so it sees what the step saved; null when no entry has that
     * sequence.
     */
    private static DynamicObject entry(String seq) {
        return BusinessDataServiceHelper.loadSingle(1L, "log").getDynamicObjectCollection("entryentity").stream()
                .filter(e -> seq.equals(e.getString("entrystepseq"))).findFirst().orElse(null);
    }

    /**
     * Every stored order, read with no filter; field joins one value per order with "|", and an
     * absent value shows as "null".
     */
    private static List<DynamicObject> orders() {
        return Arrays.asList(BusinessDataServiceHelper.load("mps_orderpoolmodel", "id", new QFilter[0]));
    }

    private static String field(String name) {
        return orders().stream().map(o -> o.getString(name)).collect(Collectors.joining("|"));
    }

    private static String runStatus() {
        return BusinessDataServiceHelper.loadSingle(1L, "plan").getString("runstatus");
    }

    @Test
    void getDataStepReceivesOneOrderPerSourceRecord() throws Exception {
        // Source 7 has no kind, so its reqtype falls to the default A, while source 8 maps kind B;
        // org 100 matches the plan's createorg.
        seed("", ",'billinitstatus':'C','deliverleadtime':3,'warningdays':2,'datasourceids':[{'fbasedataid':{'id':11}}]",
                ",'mps_orderdatasource':[{'id':11,'sourceentity':'src','entryentity':[{'sourcefield':'no','targetfield':'orderno'},"
                        + "{'sourcefield':'kind','targetfield':'reqtype'}]}],'src':[{'id':7,'no':'A1'},{'id':8,'no':'A2','kind':'B'}]");
        assertEquals("获取订单池数据2行。", run(new OrderPoolGetDataStep(), 1));
        assertEquals("A1|A2", field("orderno"));
        assertEquals("7|8", field("sourcebillid"));
        assertEquals("11|11", field("datasource"));
        assertEquals("100|100", field("org"));
        assertEquals("C|C", field("billstatus"));
        assertEquals("3|3", field("deliverleadtime"));
        assertEquals("2|2", field("warningdays"));
        assertEquals("A|B", field("reqtype"));
        assertEquals(2L, entry("1").getLong("entryprocessdata"));
    }

    @Test
    void getDataStepFailsWhenTheOrdersCannotBeSaved() throws Exception {
        // The mandatory field record makes orderno required, and source 8 has no value for it, so
        // the save fails: no order is stored and the failed step puts the plan back to A.
        seed("", ",'datasourceids':[{'fbasedataid':{'id':11}}]", ",'mps_orderdatasource':[{'id':11,'sourceentity':'src',"
                + "'entryentity':[{'sourcefield':'no','targetfield':'orderno'}]}],'src':[{'id':7,'no':'A1'},{'id':8}],"
                + "'bos_mandatoryfield':[{'entitynumber':'mps_orderpoolmodel','fieldname':'orderno'}]");
        RuntimeException e = assertThrows(RuntimeException.class, () -> run(new OrderPoolGetDataStep(), 1));
        assertEquals("订单池数据保存失败\n字段 orderno 必须填写。", e.getMessage());
        assertEquals(0, orders().size());
        assertEquals("A", runStatus());
    }

    @Test
    void dataCheckStepMarksEachOrderOfTheOrg() throws Exception {
        // Orders 1 and 3 have orderno and lot, order 2 has an empty orderno, and order 4 belongs
        // to org 200 and is left unmarked, so 3 are checked.
        seed("", ",'productcheckscheme':{'id':21}", ORDERS + ",'mps_checkscheme':[{'id':21,'entryentity':[{'checkfield':'orderno'},{'checkfield':'lot'}]}]");
        assertEquals("生成数据检查完成，共检查3条数据。", run(new OrderPoolDataCheckStep(), 2));
        assertEquals("true|false|true|null", field("productcheckresult"));
        assertEquals("|orderno||null", field("productabnormalinfo"));
        assertEquals(3L, entry("2").getLong("entryprocessdata"));
    }

    @Test
    void orderCheckStepMarksEachOrderOfTheOrg() throws Exception {
        // No order has ordertype, so all three fail, and order 2 also fails orderno.
        seed("", ",'ordercheckscheme':{'id':21}", ORDERS + ",'mps_checkscheme':[{'id':21,'entryentity':[{'checkfield':'orderno'},{'checkfield':'ordertype'}]}]");
        assertEquals("订单检查完成，共检查3条订单。", run(new OrderPoolOrderCheckStep(), 3));
        assertEquals("false|false|false|null", field("ordercheckresult"));
        assertEquals("ordertype|orderno,ordertype|ordertype|null", field("orderabnormalinfo"));
        assertEquals("订单检查完成，共检查3条订单。", entry("3").getString("entrydetailmsg"));
    }

    @Test
    void priorityStepRanksInRangeOrdersByDateAndByModel() throws Exception {
        // The doubled backslash leaves \' in the Java text, which the quote replace in seed turns
        // into an escaped quote inside the JSON string; the range qty > 0 leaves out order 4,
        // which keeps priority 9.
        String range = ",'lgpriorityrange_tag':'{\\'filterCondition\\':{\\'filterRow\\':[{\\'fieldName\\':\\'qty\\',\\'compareType\\':\\'>\\',\\'value\\':0}]}}'";
        String data = ",'mps_orderpoolmodel':[{'id':1,'org':100,'qty':5,'d':'2026-03-02','grade':1},{'id':2,'org':100,'qty':5,'d':'2026-03-01','grade':2},"
                + "{'id':3,'org':100,'qty':5,'grade':1},{'id':4,'org':100,'qty':0,'d':'2026-01-01','priority':9}],"
                + "'msplan_priority_model':[{'id':31,'entryentity':[{'fieldflag':'grade'},{'fieldflag':'d'}]}]";
        // Mode 1 ranks by date field d: 03-01 first, 03-02 second, the undated order last, giving
        // "2|1|3|9".
        seed("", ",'prioritymode':'1','datefieldmark':'d'" + range, data);
        assertEquals("优先级计算完成，共处理3条订单。", run(new OrderPoolPriorityStep(), 4));
        assertEquals("2|1|3|9", field("priority"));

        // Seeding again restores the same starting data, so mode 2 ranks from scratch by the model
        // (grade, then d).
        seed("", ",'prioritymode':'2','prioritymodel':{'id':31}" + range, data);
        run(new OrderPoolPriorityStep(), 4);
        assertEquals("1|3|2|9", field("priority"));
        assertEquals(3L, entry("4").getLong("entryprocessdata"));
    }

    @Test
    void materialSupplyStepPutsAssessmentSubStepsAfterItsEntryOnce() throws Exception {
        seed("", ",'promisepentry':[{'materialassplan':{'id':41},'supbizplan':{'id':51}}]",
                ORDERS + ",'mrp_materialassplan':[{'id':41,'number':'M'}]");
        assertEquals("物料供需计算完成。", run(new OrderPoolMaterialSupplyStep(), 2));
        // The second run checks that the sub-step entries 2-1 and 2-2 are inserted after entry 2
        // only once.
        run(new OrderPoolMaterialSupplyStep(), 2);
        List<String> seqs = BusinessDataServiceHelper.loadSingle(1L, "log").getDynamicObjectCollection("entryentity")
                .stream().map(e -> e.getString("entrystepseq")).collect(Collectors.toList());
        assertEquals(Arrays.asList("1", "2", "2-1", "2-2", "3", "4", "5"), seqs);
        assertEquals(3L, entry("2-1").getLong("entryprocessdata"));
        assertEquals("mps_orderpoolmodel|M-1", entry("2-1").getString("associateform"));
        assertNull(entry("2-2").getString("associateform"));
        assertEquals("物料供需计算完成。", entry("2").getString("entrydetailmsg"));
    }

    @Test
    void stepLeftOutOfTagIsSkippedAndMissingCheckSchemeRecordsZero() throws Exception {
        // The tag names only the data check and order check steps, so the get data and priority
        // steps answer SKIPPED; the two check steps run but find no scheme on the plan and record
        // 0.
        seed("{'" + ALL_STEPS.get(1) + "':1,'" + ALL_STEPS.get(2) + "':1}", "", ORDERS);
        assertEquals(SKIPPED, run(new OrderPoolGetDataStep(), 1));
        assertEquals(SKIPPED, run(new OrderPoolPriorityStep(), 4));
        assertEquals("运行方案未配置生产数据检查方案，当前步骤跳过执行。", run(new OrderPoolDataCheckStep(), 2));
        assertEquals("运行方案未配置订单检查方案，当前步骤跳过执行。", run(new OrderPoolOrderCheckStep(), 3));
        assertEquals(0L, entry("2").getLong("entryprocessdata"));
        assertEquals("运行方案未配置订单检查方案，当前步骤跳过执行。", entry("3").getString("entrydetailmsg"));
        // A skipped step leaves its log entry's message empty.
        assertNull(entry("4").getString("entrydetailmsg"));
    }

    @Test
    void bizIdsPickOrdersAndMalformedOnesWidenToTheOrg() throws Exception {
        String schemes = ORDERS + ",'mps_checkscheme':[{'id':21,'entryentity':[{'checkfield':'lot'}]}]";
        String plan = ",'ordercheckscheme':{'id':21},'productcheckscheme':{'id':21}";
        String steps = "{'" + ALL_STEPS.get(1) + "':1,'" + ALL_STEPS.get(2) + "':1,";
        // _bizIds rides in the tag next to the step keys; 1 and '1' pick the same order and 4 is
        // picked despite its org, so 2 orders are checked: order 1 has a lot and passes, order 4
        // has none and fails.
        seed(steps + "'_bizIds':[1,'1',4]}", plan, schemes);
        run(new OrderPoolDataCheckStep(), 2);
        run(new OrderPoolOrderCheckStep(), 3);
        assertEquals(2L, entry("2").getLong("entryprocessdata"));
        assertEquals(2L, entry("3").getLong("entryprocessdata"));
        assertEquals("true|null|null|false", field("ordercheckresult"));

        // A value that is not a number, 'x', drops the id list, and the steps check all three
        // orders of org 100.
        seed(steps + "'_bizIds':[1,'x']}", plan, schemes);
        run(new OrderPoolDataCheckStep(), 2);
        run(new OrderPoolOrderCheckStep(), 3);
        assertEquals(3L, entry("2").getLong("entryprocessdata"));
        assertEquals(3L, entry("3").getLong("entryprocessdata"));
    }

    @Test
    void priorityStepSkipsWithoutModeOrRange() throws Exception {
        String range = ",'lgpriorityrange_tag':'{\\'filterCondition\\':{\\'filterRow\\':[{\\'fieldName\\':\\'qty\\',\\'compareType\\':\\'%s\\',\\'value\\':0}]}}'";
        // Each case leaves priority 7 untouched: mode 3 means no priority, 9 is unknown even with
        // a range, and both a blank range and the compare "like", which cannot be built into a
        // filter, count as an unset range.
        String[][] cases = {
                {",'prioritymode':'3'", "优先级应用模式为不应用，跳过优先级计算。"},
                {",'prioritymode':'9'" + String.format(range, ">"), "优先级应用模式无法识别，跳过优先级计算。"},
                {",'prioritymode':'1','lgpriorityrange_tag':' '", "优先级计算范围未设置，跳过优先级计算。"},
                {",'prioritymode':'1'" + String.format(range, "like"), "优先级计算范围未设置，跳过优先级计算。"}};
        for (String[] c : cases) {
            seed("", c[0], ",'mps_orderpoolmodel':[{'id':1,'org':100,'qty':5,'priority':7}]");
            assertEquals(c[1], run(new OrderPoolPriorityStep(), 4));
            assertEquals(c[1], entry("4").getString("entrydetailmsg"));
            assertEquals("7", field("priority"));
        }
    }

    @Test
    void failedAssessmentStartFailsTheStepAndResetsTheRunStatus() throws Exception {
        // Assessment plan 99 is not seeded, so starting the step fails; its message goes to entry
        // 1 and the plan is put back to A.
        seed("", ",'promisepentry':[{'materialassplan':{'id':99},'supbizplan':{'id':51}}]", "");
        RuntimeException e = assertThrows(RuntimeException.class, () -> run(new OrderPoolMaterialSupplyStep(), 1));
        assertEquals("物料供需计算启动失败：物料评估方案不存在：99", e.getMessage());
        assertEquals(e.getMessage(), entry("1").getString("entrydetailmsg"));
        assertEquals("A", runStatus());
    }

    @Test
    void runStatusIsResetAfterTheLastStepThatRuns() throws Exception {
        // The tag names steps 0 and 1. Run at index 1, the later steps include the data check
        // step, which is not skipped, so status stays B; at index 2 every later step is skipped,
        // so the plan is put back to A.
        seed("{'" + ALL_STEPS.get(0) + "':1,'" + ALL_STEPS.get(1) + "':1}", "", "");
        run(new OrderPoolGetDataStep(), 1);
        assertEquals("B", runStatus());
        run(new OrderPoolDataCheckStep(), 2);
        assertEquals("A", runStatus());
    }
}
