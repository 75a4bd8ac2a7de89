// Stand-in for the platform's kd.bos.servicehelper.parameter.SystemParamServiceHelper: reads a bill parameter of an entity from the parameter store (bos_billparameter, written by ParameterWriter); an unset parameter is Boolean.FALSE.
package kd.bos.servicehelper.parameter;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class SystemParamServiceHelper {
    public static Object getBillParameter(String entityNumber, String paramKey) {
        DynamicObject[] stored = ORM.create().load("bos_billparameter", new QFilter[]{
            new QFilter("entitynumber", "=", entityNumber), new QFilter("paramkey", "=", paramKey)}, null, 1);
        return stored.length == 0 ? Boolean.FALSE : JSON.parse(stored[0].getString("paramvalue"));
    }
}
