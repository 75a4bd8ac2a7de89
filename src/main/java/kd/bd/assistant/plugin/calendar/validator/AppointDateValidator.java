/*
 * Checks that each data entity has at least one entry row, that every row has both a start and an
 * end date, and that no row's range overlaps the range of any earlier row. Each failure throws
 * KDBizException instead of adding a message, so checking stops at the first bad row and later
 * rows and entities are not examined.
 */
package kd.bd.assistant.plugin.calendar.validator;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bd.assistant.plugin.util.PublicHolidayUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;

/**
 * 指定日期校验器 <br />
 * 
 *
 */
public class AppointDateValidator extends AbstractValidator {

    private static final String ENTRY_ENTITY = "entryentity";

    private static final String START_DATE = "startdate";

    private static final String END_DATE = "enddate";

    /**
     * 执行校验
     */
    @Override
    public void validate() {
        // Every data entity is checked, and each of its entry rows holds one date range.
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            DynamicObjectCollection collection = dynamicObject.getDynamicObjectCollection(ENTRY_ENTITY);
            if (collection.isEmpty()) {
                throw new KDBizException(
                    ResManager.loadKDString("请选择日期范围。", "AppointDateValidator_0", "bos-i18nbd-formplugin"));
            }
            // Row numbers start at 1 and key the map of ranges already accepted, so each row is
            // compared only against the rows above it and never against itself.
            int index = 1;
            Map<Integer, Map<String, Date>> rowRangeMap = new HashMap<>(16);

            for (DynamicObject object : collection) {
                this.checkProperty(index++, object, rowRangeMap);
            }
        }
    }

    private void checkProperty(int index, DynamicObject object, Map<Integer, Map<String, Date>> rowRangeMap) {
        Date startdate = object.getDate(START_DATE);
        Date enddate = object.getDate(END_DATE);
        if (startdate == null || enddate == null) {
            throw new KDBizException(String
                .format(ResManager.loadKDString("第%s行：日期范围不能为空。", "AppointDateValidator_1", "bos-i18nbd-formplugin"), index));
        }
        // For example, if rows 1 and 2 hold days 1–10 and 5–15, checking row 2 finds an overlap
        // with entry 1 and throws with the row text "1、2".
        for (Map.Entry<Integer, Map<String, Date>> entry : rowRangeMap.entrySet()) {
            Integer k = entry.getKey();
            Map<String, Date> v = entry.getValue();
            if (Boolean.TRUE.equals(
                PublicHolidayUtil.checkTimesHasOverlap(v.get(START_DATE), v.get(END_DATE), startdate, enddate))) {
                throw new KDBizException(String.format(
                    ResManager.loadKDString("第%s行: 日期范围不能有重叠。", "AppointDateValidator_2", "bos-i18nbd-formplugin"),
                    k + "、" + index));
            }
        }
        // A range is stored only after it passes both checks, and any failure throws, so the map
        // never holds a row with a missing date or an overlap.
        Map<String, Date> dateRange = new HashMap<>(16);
        dateRange.put(START_DATE, startdate);
        dateRange.put(END_DATE, enddate);
        rowRangeMap.put(index, dateRange);
    }

}
