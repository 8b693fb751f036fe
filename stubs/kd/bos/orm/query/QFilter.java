/*
 * Stand-in for the host platform's query filter: a field, a compare and a value, and the filters
 * ANDed to it. Numbers compare as numbers whatever their Java type; a record without the field
 * matches no compare. The stand-in store calls test() on each record.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private static final List<String> COMPARES = Arrays.asList("=", "!=", ">", ">=", "<", "<=", "in");

    private final String property;

    private final String cp;

    private final Object value;

    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        if (!COMPARES.contains(cp)) {
            throw new IllegalArgumentException("unknown compare: " + cp);
        }
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter other) {
        ands.add(other);
        return this;
    }

    public boolean test(DynamicObject record) {
        Object actual = record.get(property);
        boolean matches;
        if (actual == null || value == null) {
            matches = false;
        } else if ("in".equals(cp)) {
            matches = ((Collection<?>) value).stream().anyMatch(v -> compare(actual, v) == 0);
        } else {
            int c = compare(actual, value);
            matches = "=".equals(cp) ? c == 0 : "!=".equals(cp) ? c != 0 : ">".equals(cp) ? c > 0
                    : ">=".equals(cp) ? c >= 0 : "<".equals(cp) ? c < 0 : c <= 0;
        }
        return matches && ands.stream().allMatch(f -> f.test(record));
    }

    private static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        return a.toString().compareTo(b.toString());
    }
}
