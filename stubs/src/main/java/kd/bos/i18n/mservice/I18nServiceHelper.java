// Stand-in for the platform's kd.bos.i18n.mservice.I18nServiceHelper: computes the cross rates reachable from given exchange rates.
package kd.bos.i18n.mservice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class I18nServiceHelper {
    /**
     * Each map holds exctable, orgcur, cur, effectdate, expirydate, excval and computationrules.
     */
    public static List<Map<String, Object>> getCrossRateByIds(List<Long> ratePks) {
        return new ArrayList<>();
    }
}
