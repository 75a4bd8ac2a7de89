// Stand-in for the platform's kd.bos.dataentity.serialization.SerializationUtils: JSON text of values (DynamicObjects as flat maps with their id, dates as their milliseconds, multilang as locale maps) and back.
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public final class SerializationUtils {
    private SerializationUtils() {
    }

    public static String toJsonString(Object value) {
        return JSON.toJSONString(plain(value));
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }

    public static <T> List<T> fromJsonStringToList(String json, Class<T> type) {
        return JSON.parseArray(json, type);
    }

    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject row = (DynamicObject) value;
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("id", row.getPkValue());
            if (row.getDynamicObjectType() != null) {
                for (IDataEntityProperty property : row.getDynamicObjectType().getProperties()) {
                    Object field = row.get(property.getName());
                    map.put(property.getName(), field instanceof DynamicObject ? ((DynamicObject) field).getPkValue() : plain(field));
                }
            }
            return map;
        }
        if (value instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put(entry.getKey(), plain(entry.getValue()));
            }
            return map;
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object item : (Collection<?>) value) {
                list.add(plain(item));
            }
            return list;
        }
        return value;
    }
}
