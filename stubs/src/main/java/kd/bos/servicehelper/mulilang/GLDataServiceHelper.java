// Stand-in for the platform's kd.bos.servicehelper.mulilang.GLDataServiceHelper: fills missing default-locale texts of multilang fields.
package kd.bos.servicehelper.mulilang;

import java.util.List;

public class GLDataServiceHelper {
    public static String getDefaultLocaleId() {
        return null;
    }

    public static void repairData(String entityNumber, List<String> fields, String localeId, boolean flag) {
    }
}
