// Stand-in for the platform's kd.bos.servicehelper.QueryServiceHelper: read-only queries giving flat rows, and existence checks.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    /**
     * Flat rows; a reference field reads as the referenced id.
     */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return new DynamicObjectCollection();
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        return null;
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return false;
    }

    public static boolean exists(String entityName, Object pk) {
        return false;
    }
}
