// Stand-in for the platform's kd.bos.servicehelper.basedata.ExchangeRateService: the controlled exchange-rate precision of a currency pair, read from the precision entries of the exchange-rate configuration (bd_exrate_config) when precision control is on.
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ExchangeRateService {
    /**
     * The precision of the config's int_precision_entry row holding the two currencies (either order); null when
     * the pair's precision is not controlled (no such row, or precision control off).
     */
    public static BigDecimal getExRatePrecision(Long currency1, Long currency2) {
        if (currency1 == null || currency2 == null) {
            return null;
        }
        DynamicObject[] configs = BusinessDataServiceHelper.load("bd_exrate_config", "int_precision_entry",
                new QFilter[]{new QFilter("precisioncontrol", "=", Boolean.TRUE)});
        for (DynamicObject config : configs) {
            for (DynamicObject row : config.getDynamicObjectCollection("int_precision_entry")) {
                DynamicObject first = row.getDynamicObject("currency1");
                DynamicObject second = row.getDynamicObject("currency2");
                if (first == null || second == null) {
                    continue;
                }
                long a = ((Number) first.getPkValue()).longValue();
                long b = ((Number) second.getPkValue()).longValue();
                if (a == currency1 && b == currency2 || a == currency2 && b == currency1) {
                    return BigDecimal.valueOf(row.getInt("precision"));
                }
            }
        }
        return null;
    }
}
