// Stand-in for the platform's kd.bos.servicehelper.basedata.ExchangeRateService: the controlled exchange-rate precision of a currency pair.
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;

public class ExchangeRateService {
    /**
     * Null when the pair's precision is not controlled.
     */
    public static BigDecimal getExRatePrecision(Long currency1, Long currency2) {
        return null;
    }
}
