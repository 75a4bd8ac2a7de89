// Stand-in for the platform's kd.bos.i18n.mservice.utils.WorkingPlanUtils: applies a working plan to a day and counts days between dates.
package kd.bos.i18n.mservice.utils;

import java.time.LocalDate;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class WorkingPlanUtils {
    /**
     * Result keys: valid, dateType, holidayName, holidaytype, workRangeList.
     */
    public static Map<String, Object> applyWorkingPlan(DynamicObject workingPlan, Calendar day) {
        return new HashMap<>();
    }

    /**
     * Calendar days from start to end (by date, time of day ignored); one more when inclusive.
     */
    public static int differentDays(Date start, Date end, boolean inclusive) {
        long days = toEpochDay(end) - toEpochDay(start);
        return (int) (inclusive ? days + 1 : days);
    }

    private static long toEpochDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return LocalDate.of(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH)).toEpochDay();
    }
}
