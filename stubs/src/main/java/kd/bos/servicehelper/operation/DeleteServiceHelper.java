// Stand-in for the platform's kd.bos.servicehelper.operation.DeleteServiceHelper: deletes data objects by primary key.
package kd.bos.servicehelper.operation;

import kd.bos.entity.MainEntityType;

public class DeleteServiceHelper {
    /**
     * Returns the number of deleted objects.
     */
    public static int delete(MainEntityType type, Object[] pks) {
        return 0;
    }
}
