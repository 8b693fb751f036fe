/*
 * Receives, checks and ranks the order pool's orders for the calculation steps. Each builder call
 * runs one part on the builder's orders (OrderReceiver, OrderChecker, OrderPriority, below), and
 * build() hands the orders on through getOrders().
 */
package kd.mmc.mps.mservice.orderpool;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.mps.mservice.orderpool.priority.OrderDatePriorityCalculator;

/**
 * One list runs through the builder: receiveOrders or setOrders supplies it, the check and
 * priority calls mark, rank and save those same records in place, and build() wraps the list as it
 * stands.
 */
public class OrderManager {

    private static final String ORDER_ENTITY = "mps_orderpoolmodel";

    private static final String DATA_SOURCE_ENTITY = "mps_orderdatasource";

    private static final String CHECK_SCHEME_ENTITY = "mps_checkscheme";

    private static final String PRIORITY_MODEL_ENTITY = "msplan_priority_model";

    private final List<DynamicObject> orders;

    private OrderManager(List<DynamicObject> orders) {
        this.orders = orders;
    }

    public List<DynamicObject> getOrders() {
        return orders;
    }

    /**
     * The first argument of each call names the part that does the work; this module has one
     * part of each kind.
     */
    public static class OrderManagerBuilder {

        /**
         * Starts empty, so a check or ranking call before any orders are set still loads its
         * scheme or model but marks no order.
         */
        private List<DynamicObject> orders = new ArrayList<>();

        public OrderManagerBuilder setOrders(List<DynamicObject> orders) {
            this.orders = orders;
            return this;
        }

        /**
         * Replaces any list set before with newly received orders, which are not saved yet.
         */
        public OrderManagerBuilder receiveOrders(String receiverName, Set<Long> dataSourceIds) {
            orders = OrderReceiver.receive(dataSourceIds);
            return this;
        }

        /**
         * Uses the plan's ordercheckscheme and writes ordercheckresult and orderabnormalinfo;
         * checkData does the same with productcheckscheme and the product fields.
         */
        public OrderManagerBuilder checkOrders(String checkerName, DynamicObject runPlan) {
            OrderChecker.check(orders, runPlan, "ordercheckscheme", "order");
            return this;
        }

        public OrderManagerBuilder checkData(String checkerName, DynamicObject runPlan) {
            OrderChecker.check(orders, runPlan, "productcheckscheme", "product");
            return this;
        }

        public OrderManagerBuilder calPriority(String priorityName, Long priorityModelId) {
            OrderPriority.calculate(orders, priorityModelId);
            return this;
        }

        public OrderManager build() {
            return new OrderManager(orders);
        }
    }

    /**
     * 订单接收：数据源指定来源实体及字段映射（sourcefield → targetfield），来源实体的每条记录生成一张订单池订单（未保存）。
     */
    private static class OrderReceiver {

        /**
         * Data sources are read in the set's iteration order, and an id with no data source record
         * is skipped.
         */
        static List<DynamicObject> receive(Set<Long> dataSourceIds) {
            List<DynamicObject> received = new ArrayList<>();
            for (Long dataSourceId : dataSourceIds) {
                DynamicObject dataSource = BusinessDataServiceHelper.loadSingle(dataSourceId, DATA_SOURCE_ENTITY);
                if (dataSource == null) {
                    continue;
                }
                List<DynamicObject> mappings = dataSource.getDynamicObjectCollection("entryentity");
                // id always heads the field list because each order keeps its source record's id;
                // mappings no and kind give "id,no,kind".
                String fields = mappings.stream().map(m -> m.getString("sourcefield")).collect(Collectors.joining(",", "id,", ""));
                // Each record of the source entity, read without a filter, becomes one order: with
                // no→orderno, source {id 7, no A1} yields orderno A1, sourcebillid 7 and the data
                // source's id.
                for (DynamicObject source : BusinessDataServiceHelper.load(dataSource.getString("sourceentity"), fields, new QFilter[0])) {
                    DynamicObject order = new DynamicObject(MetadataServiceHelper.getDataEntityType(ORDER_ENTITY));
                    for (DynamicObject mapping : mappings) {
                        order.set(mapping.getString("targetfield"), source.get(mapping.getString("sourcefield")));
                    }
                    order.set("datasource", dataSourceId);
                    order.set("sourcebillid", source.getLong("id"));
                    received.add(order);
                }
            }
            return received;
        }
    }

    /**
     * 订单/数据检查：检查方案的每行指定一个必须填写的订单字段（checkfield）。
     * 结果写入 {prefix}checkresult（是否通过）与 {prefix}abnormalinfo（未通过的字段），并保存订单。
     */
    private static class OrderChecker {

        static void check(List<DynamicObject> orders, DynamicObject runPlan, String schemeField, String prefix) {
            DynamicObject scheme = BusinessDataServiceHelper.loadSingle(runPlan.getLong(schemeField + ".id"), CHECK_SCHEME_ENTITY);
            List<String> checkFields = scheme.getDynamicObjectCollection("entryentity").stream()
                    .map(row -> row.getString("checkfield")).collect(Collectors.toList());
            for (DynamicObject order : orders) {
                // Collects each blank check field in the scheme's row order: with checks orderno
                // and ordertype, an order with an empty orderno and no ordertype gets
                // "orderno,ordertype" and false, and one that passes gets "" and true.
                String failed = checkFields.stream().filter(f -> StringUtils.isBlank(order.getString(f)))
                        .collect(Collectors.joining(","));
                order.set(prefix + "checkresult", failed.isEmpty());
                order.set(prefix + "abnormalinfo", failed);
            }
            SaveServiceHelper.save(orders.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 按优先级模型排序：模型分录的 fieldflag 按行序依次比较。
     */
    private static class OrderPriority {

        static void calculate(List<DynamicObject> orders, Long priorityModelId) {
            DynamicObject model = BusinessDataServiceHelper.loadSingle(priorityModelId, PRIORITY_MODEL_ENTITY);
            // The chain starts from a compare that calls every pair equal, so the first non-blank
            // fieldflag is the first real key; with no such row all orders tie and, as List.sort
            // is stable, keep their list order.
            Comparator<DynamicObject> comparator = (a, b) -> 0;
            for (DynamicObject row : model.getDynamicObjectCollection("entryentity")) {
                String fieldFlag = row.getString("fieldflag");
                if (!StringUtils.isBlank(fieldFlag)) {
                    // Later rows only break ties: with grade then d, orders (grade 1, d 03-02),
                    // (grade 2, d 03-01) and (grade 1, no d) rank 1, 3 and 2.
                    comparator = comparator.thenComparing(OrderDatePriorityCalculator.byField(fieldFlag));
                }
            }
            OrderDatePriorityCalculator.rankAndSave(orders, comparator);
        }
    }
}
