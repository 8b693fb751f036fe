/*
 * Stand-in for the host platform's record loading, over the stand-in store. Every field of a
 * record is answered, whatever fields are asked for.
 */
package kd.bos.servicehelper;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return RecordStore.records(entityName).stream()
                .filter(record -> Arrays.stream(filters).allMatch(f -> f.test(record)))
                .toArray(DynamicObject[]::new);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        DynamicObject[] found = load(entityName, "id", new QFilter[]{new QFilter("id", "=", pk)});
        return found.length == 0 ? null : found[0];
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }
}
