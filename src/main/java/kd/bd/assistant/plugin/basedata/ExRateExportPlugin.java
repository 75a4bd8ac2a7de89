package kd.bd.assistant.plugin.basedata;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.DecimalProp;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.basedata.ExchangeRateService;

public class ExRateExportPlugin extends AbstractListPlugin {
    /**
     * For each exported row, widens the scale of excval and indirectexrate to the currency pair's
     * precision when the value has fewer decimals. It never narrows. Example: precision 6 and
     * value 1.25 (scale 2) set the scale to 6. The rows share one type, so its scale is set after
     * the rows, to the largest that a row widens to and no less than any row's own decimals.
     */
    public void afterQueryOfExport(AfterQueryOfExportEvent e) {
        DynamicObject[] queryValues = e.getQueryValues();
        int exrateScale = -1;
        int indirectScale = -1;
        int exrateDecimals = 0;
        int indirectDecimals = 0;

        for (DynamicObject queryValue : queryValues) {
            BigDecimal exrate = null;
            BigDecimal indirectExrate = null;
            DynamicObject orgcur = null;
            DynamicObject cur = null;
            if (queryValue.containsProperty("excval")) {
                exrate = queryValue.getBigDecimal("excval");
                exrateDecimals = exrate == null ? exrateDecimals : Math.max(exrateDecimals, exrate.scale());
            }

            if (queryValue.containsProperty("indirectexrate")) {
                indirectExrate = queryValue.getBigDecimal("indirectexrate");
                indirectDecimals = indirectExrate == null ? indirectDecimals : Math.max(indirectDecimals, indirectExrate.scale());
            }

            if (queryValue.containsProperty("orgcur")) {
                orgcur = queryValue.getDynamicObject("orgcur");
            }

            if (queryValue.containsProperty("cur")) {
                cur = queryValue.getDynamicObject("cur");
            }

            // Rows missing either currency keep their scale unchanged.
            if (orgcur != null && cur != null) {
                Object sourceCurId = orgcur.getPkValue();
                Object targetCurId = cur.getPkValue();
                // Primary keys are converted through toString so that any numeric key type becomes
                // a Long.
                BigDecimal exRatePrecision = ExchangeRateService.getExRatePrecision(Long.valueOf(sourceCurId.toString()), Long.valueOf(targetCurId.toString()));
                if (exRatePrecision != null) {
                    // The scale goes to the property of the rows' type after the loop; the
                    // BigDecimal value itself is not modified.
                    if (exrate != null && exrate.scale() < exRatePrecision.intValue()) {
                        exrateScale = Math.max(exrateScale, exRatePrecision.intValue());
                    }

                    if (indirectExrate != null && indirectExrate.scale() < exRatePrecision.intValue()) {
                        indirectScale = Math.max(indirectScale, exRatePrecision.intValue());
                    }
                }
            }
        }
        if (exrateScale >= 0) {
            ((DecimalProp)queryValues[0].getDynamicObjectType().getProperty("excval")).setScale(Math.max(exrateScale, exrateDecimals));
        }
        if (indirectScale >= 0) {
            ((DecimalProp)queryValues[0].getDynamicObjectType().getProperty("indirectexrate")).setScale(Math.max(indirectScale, indirectDecimals));
        }

    }
}
