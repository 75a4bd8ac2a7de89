// Stand-in for the platform's kd.bos.servicehelper.parameter.SystemParamServiceHelper: reads a bill parameter of an entity.
package kd.bos.servicehelper.parameter;

public class SystemParamServiceHelper {
    public static Object getBillParameter(String entityNumber, String paramKey) {
        return null;
    }
}
