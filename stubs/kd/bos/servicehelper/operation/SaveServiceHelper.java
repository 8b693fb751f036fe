/*
 * Stand-in for the host platform's save service: writes records to the stand-in store.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.RecordStore;

public class SaveServiceHelper {

    public static void save(DynamicObject[] records) {
        for (DynamicObject record : records) {
            RecordStore.save(record);
        }
    }

    public static void update(DynamicObject[] records) {
        save(records);
    }
}
