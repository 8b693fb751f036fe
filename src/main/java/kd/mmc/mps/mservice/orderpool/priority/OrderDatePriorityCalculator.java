/*
 * Ranks orders and saves the rank into `priority` (1 first). calAndSave ranks by one date field,
 * earliest first and orders without a date last; OrderManager ranks by a priority model's fields
 * through the same byField and rankAndSave.
 */
package kd.mmc.mps.mservice.orderpool.priority;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class OrderDatePriorityCalculator {

    public static void calAndSave(List<DynamicObject> orders, String dateField) {
        rankAndSave(orders, byField(dateField));
    }

    /**
     * Ascending by the field, empty values last; numbers compare as numbers.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Comparator<DynamicObject> byField(String field) {
        return Comparator.comparing(order -> order.get(field), Comparator.nullsLast((a, b) ->
                a instanceof Number && b instanceof Number
                        ? new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()))
                        : ((Comparable) a).compareTo(b)));
    }

    public static void rankAndSave(List<DynamicObject> orders, Comparator<DynamicObject> comparator) {
        List<DynamicObject> ranked = new ArrayList<>(orders);
        ranked.sort(comparator);
        for (int i = 0; i < ranked.size(); i++) {
            ranked.get(i).set("priority", i + 1);
        }
        SaveServiceHelper.save(ranked.toArray(new DynamicObject[0]));
    }
}
