// Stand-in for the platform's kd.bos.param.ParameterWriter: stores the bill parameters of an entity.
package kd.bos.param;

import java.util.Map;

public class ParameterWriter {
    public static void saveBillParameter(String entityNumber, Map<String, Object> params) {
    }
}
