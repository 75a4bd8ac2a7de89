// Stand-in for the platform's kd.bos.param.ParameterWriter: stores the bill parameters of an entity in the parameter store (bos_billparameter, one row per parameter, the value as JSON).
package kd.bos.param;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class ParameterWriter {
    public static void saveBillParameter(String entityNumber, Map<String, Object> params) {
        for (Map.Entry<String, Object> param : params.entrySet()) {
            DynamicObject[] stored = ORM.create().load("bos_billparameter", new QFilter[]{
                new QFilter("entitynumber", "=", entityNumber), new QFilter("paramkey", "=", param.getKey())}, null, 1);
            DynamicObject row = stored.length > 0 ? stored[0]
                    : new DynamicObject(EntityMetadataCache.getDataEntityType("bos_billparameter"));
            row.set("entitynumber", entityNumber);
            row.set("paramkey", param.getKey());
            row.set("paramvalue", JSON.toJSONString(param.getValue()));
            ORM.create().save(new DynamicObject[]{row});
        }
    }
}
