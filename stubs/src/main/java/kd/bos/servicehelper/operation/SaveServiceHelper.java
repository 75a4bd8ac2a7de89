// Stand-in for the platform's kd.bos.servicehelper.operation.SaveServiceHelper: writes objects through the stand-in ORM (new ones get ids, given ids are kept).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] dataEntities) {
        return ORM.create().save(dataEntities);
    }

    public static void update(DynamicObject[] dataEntities) {
        ORM.create().save(dataEntities);
    }

    public static void update(DynamicObject dataEntity) {
        update(new DynamicObject[]{dataEntity});
    }
}
