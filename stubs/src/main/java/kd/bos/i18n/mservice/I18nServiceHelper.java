// Stand-in for the platform's kd.bos.i18n.mservice.I18nServiceHelper: computes the cross rates reachable from given exchange rates: for each configured cross pair (bd_exrate_cross entries) of a rate's table, the two legs against the table's pivot currency give orgcur→cur = rate(orgcur→pivot) / rate(cur→pivot).
package kd.bos.i18n.mservice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class I18nServiceHelper {
    private static final String CROSS_SOURCE = "FX_002";

    /**
     * Each map holds exctable, orgcur, cur (Long), effectdate, expirydate ("yyyy-MM-dd" or null), excval (String)
     * and computationrules. A given rate is one leg; the other leg is the table's enabled, not computed rate of the
     * other currency against the pivot in force on the given rate's effective date. The cross rate takes the given
     * rate's dates.
     */
    public static List<Map<String, Object>> getCrossRateByIds(List<Long> ratePks) {
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        DynamicObject[] crossConfigs = BusinessDataServiceHelper.load("bd_exrate_cross", "", null);
        DynamicObject[] rates = BusinessDataServiceHelper.load("bd_exrate_tree", "",
                new QFilter[]{new QFilter("id", "in", ratePks)});
        for (DynamicObject rate : rates) {
            DynamicObject table = rate.getDynamicObject("exctable");
            DynamicObject pivot = table == null ? null : table.getDynamicObject("cur");
            if (pivot == null || CROSS_SOURCE.equals(rate.getString("datasource"))) {
                continue;
            }
            Long pivotId = id(pivot);
            Long orgcur = id(rate.getDynamicObject("orgcur"));
            Long cur = id(rate.getDynamicObject("cur"));
            Long leg = pivotId.equals(cur) ? orgcur : pivotId.equals(orgcur) ? cur : null;
            if (leg == null || leg.equals(pivotId)) {
                continue;
            }
            BigDecimal legToPivot = toPivot(rate, pivotId);
            for (DynamicObject config : crossConfigs) {
                for (DynamicObject entry : config.getDynamicObjectCollection("bd_exrate_crossentry")) {
                    DynamicObject entryTable = entry.getDynamicObject("exratetable");
                    if (entryTable == null || !id(entryTable).equals(id(table)) || entry.getDynamicObject("orgcur") == null
                            || entry.getDynamicObject("targetcur") == null) {
                        continue;
                    }
                    Long from = id(entry.getDynamicObject("orgcur"));
                    Long to = id(entry.getDynamicObject("targetcur"));
                    Long other = leg.equals(from) ? to : leg.equals(to) ? from : null;
                    if (other == null || other.equals(pivotId) || other.equals(leg)) {
                        continue;
                    }
                    DynamicObject otherRate = rateInForce(id(table), other, pivotId, rate.getDate("effectdate"));
                    if (otherRate == null) {
                        continue;
                    }
                    BigDecimal otherToPivot = toPivot(otherRate, pivotId);
                    BigDecimal fromToPivot = leg.equals(from) ? legToPivot : otherToPivot;
                    BigDecimal toToPivot = leg.equals(from) ? otherToPivot : legToPivot;
                    if (fromToPivot.signum() == 0 || toToPivot.signum() == 0) {
                        continue;
                    }
                    Map<String, Object> cross = new HashMap<>();
                    cross.put("exctable", id(table));
                    cross.put("orgcur", from);
                    cross.put("cur", to);
                    cross.put("effectdate", format(rate.getDate("effectdate")));
                    cross.put("expirydate", format(rate.getDate("expirydate")));
                    cross.put("excval", fromToPivot.divide(toToPivot, 10, RoundingMode.HALF_UP).toPlainString());
                    String pivotNumber = pivot.getString("number");
                    cross.put("computationrules", number(entry, "orgcur") + "/" + pivotNumber + "÷"
                            + number(entry, "targetcur") + "/" + pivotNumber);
                    result.put(from + "-" + to + "-" + id(table) + "-" + cross.get("effectdate"), cross);
                }
            }
        }
        return new ArrayList<>(result.values());
    }

    /** How many pivot units one unit of the rate's non-pivot currency is worth. */
    private static BigDecimal toPivot(DynamicObject rate, Long pivotId) {
        BigDecimal excval = rate.getBigDecimal("excval");
        if (pivotId.equals(id(rate.getDynamicObject("cur")))) {
            return excval;
        }
        BigDecimal indirect = rate.getBigDecimal("indirectexrate");
        if (indirect != null && indirect.signum() != 0) {
            return indirect;
        }
        return excval == null || excval.signum() == 0 ? BigDecimal.ZERO
                : BigDecimal.ONE.divide(excval, 10, RoundingMode.HALF_UP);
    }

    /** The latest enabled, not computed rate of the table between the currency and the pivot (either direction) in force on the day. */
    private static DynamicObject rateInForce(Long tableId, Long currency, Long pivotId, Date day) {
        QFilter pair = new QFilter("orgcur", "=", currency).and("cur", "=", pivotId)
                .or(new QFilter("orgcur", "=", pivotId).and("cur", "=", currency));
        DynamicObject[] found = BusinessDataServiceHelper.load("bd_exrate_tree", "", new QFilter[]{
            new QFilter("exctable", "=", tableId), new QFilter("enable", "=", "1"),
            new QFilter("datasource", "!=", CROSS_SOURCE), pair, new QFilter("effectdate", "<=", day)},
                "effectdate desc");
        for (DynamicObject rate : found) {
            Date expiry = rate.getDate("expirydate");
            if (expiry == null || !expiry.before(day)) {
                return rate;
            }
        }
        return null;
    }

    private static Long id(DynamicObject object) {
        return ((Number) object.getPkValue()).longValue();
    }

    private static String number(DynamicObject entry, String key) {
        return entry.getDynamicObject(key).getString("number");
    }

    private static String format(Date date) {
        return date == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }
}
