/*
 * Stand-in for the host platform's filter builder: ANDs the condition's rows into one QFilter,
 * and throws on a compare type that QFilter does not know.
 */
package kd.bos.entity.filter;

import java.util.Map;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {

    private final FilterCondition condition;

    private QFilter qFilter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.condition = condition;
    }

    public void buildFilter() {
        QFilter built = null;
        for (Map<String, Object> row : condition.getFilterRow()) {
            QFilter rowFilter = new QFilter((String) row.get("fieldName"), (String) row.get("compareType"), row.get("value"));
            built = built == null ? rowFilter : built.and(rowFilter);
        }
        qFilter = built;
    }

    public QFilter getQFilter() {
        return qFilter;
    }
}
