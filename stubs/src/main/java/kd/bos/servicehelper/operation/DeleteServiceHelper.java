// Stand-in for the platform's kd.bos.servicehelper.operation.DeleteServiceHelper: deletes records through the stand-in ORM.
package kd.bos.servicehelper.operation;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;

public class DeleteServiceHelper {
    public static int delete(MainEntityType type, Object[] pks) {
        return ORM.create().delete(type, pks);
    }
}
