// Stand-in for the platform's kd.bos.servicehelper.operation.SaveServiceHelper: writes objects through the stand-in ORM (new ones get ids, given ids are kept; update writes only the properties set).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] dataEntities) {
        return ORM.create().save(dataEntities);
    }

    /** Writes the properties set on each object over its stored record (a fresh object holding an id and a few values changes only those); an object not stored yet is saved. */
    public static void update(DynamicObject[] dataEntities) {
        DynamicObject[] merged = new DynamicObject[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject object = dataEntities[i];
            DynamicObject[] stored = object.getPkValue() == null ? new DynamicObject[0]
                    : ORM.create().load(new Object[]{object.getPkValue()}, object.getDynamicObjectType());
            merged[i] = stored.length == 0 ? object : stored[0];
            for (kd.bos.dataentity.metadata.IDataEntityProperty property : object.getDataEntityState().GetDirtyProperties()) {
                merged[i].putRaw(property.getName(), object.getRaw(property.getName()));
            }
            object.getDataEntityState().clearDirty();
        }
        ORM.create().save(merged);
    }

    public static void update(DynamicObject dataEntity) {
        update(new DynamicObject[]{dataEntity});
    }
}
