// Stand-in for the platform's kd.bos.servicehelper.BusinessDataServiceHelper: loads, creates and saves business data objects (the ORM entry point).
package kd.bos.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return new DynamicObject[0];
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return new DynamicObject[0];
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy,
                                       int top) {
        return new DynamicObject[0];
    }

    public static DynamicObject[] load(Object[] pkArray, DynamicObjectType type) {
        return new DynamicObject[0];
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return null;
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        return null;
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        return null;
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return null;
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return null;
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return null;
    }

    /**
     * Keyed by primary key.
     */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return new HashMap<>();
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties,
                                                           QFilter[] filters) {
        return new HashMap<>();
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pkArray, String entityName) {
        return new HashMap<>();
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return null;
    }

    public static void save(DynamicObjectType type, DynamicObject[] dataEntities) {
    }
}
