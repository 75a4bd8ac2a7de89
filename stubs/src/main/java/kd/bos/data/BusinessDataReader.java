// Stand-in for the platform's kd.bos.data.BusinessDataReader: loads stored records by pk or filter (the database issue fills this in).
package kd.bos.data;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public final class BusinessDataReader {
    private BusinessDataReader() {
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return new LinkedHashMap<>();
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return new LinkedHashMap<>();
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        return new LinkedHashMap<>();
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type, Boolean loadReferenceData) {
        return new DynamicObject[0];
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return null;
    }
}
