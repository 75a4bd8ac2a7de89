// Stand-in for the platform's kd.bos.servicehelper.operation.SaveServiceHelper: saves (insert or update) data objects.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;

public class SaveServiceHelper {
    public static void save(DynamicObject[] dataEntities) {
    }

    public static void update(DynamicObject[] dataEntities) {
    }

    public static void update(DynamicObject dataEntity) {
    }
}
