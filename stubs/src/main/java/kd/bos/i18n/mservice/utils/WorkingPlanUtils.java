// Stand-in for the platform's kd.bos.i18n.mservice.utils.WorkingPlanUtils: applies a working plan (as its form holds it) to a day — its cards' working times, public holidays and specific dates — and counts days between dates.
package kd.bos.i18n.mservice.utils;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class WorkingPlanUtils {
    private static final int REST_DAY = 3;
    private static final int HOLIDAY = 4;

    /**
     * The plan on one day: valid (the day lies in the plan's validity and in a card's validity, whose working time
     * has rows), dateType (1 work, 2 half work, 3 rest, 4 holiday), holidayName and holidaytype (true: half-day
     * holiday, its time period gives the ranges), workRangeList (the day's working hours as startTime/endTime
     * seconds after midnight). The card's working time gives the day's row: cycle mode "A" by weekday (row 1 is
     * Monday), any other mode cycles its rows from its start date (else the card's). A public holiday of the plan
     * falling on the day makes it a holiday; a specific date covering the day overrides both.
     */
    public static Map<String, Object> applyWorkingPlan(DynamicObject workingPlan, Calendar day) {
        LocalDate date = toLocalDate(day.getTime());
        Map<String, Object> result = new HashMap<>();
        result.put("valid", false);
        result.put("dateType", 0);
        result.put("holidayName", "");
        result.put("holidaytype", false);
        result.put("workRangeList", new ArrayList<HashMap<String, Integer>>());
        if (!within(date, workingPlan.getDate("startdate"), workingPlan.getDate("enddate"))) {
            return result;
        }
        DynamicObject dayRow = null;
        for (DynamicObject card : workingPlan.getDynamicObjectCollection("cardentryentity")) {
            DynamicObject workingTime = card.getDynamicObject("workingtime");
            if (workingTime != null && within(date, card.getDate("validity_startdate"), card.getDate("validity_enddate"))) {
                dayRow = dayRow(workingTime, date, card.getDate("validity_startdate"));
                break;
            }
        }
        if (dayRow == null) {
            return result;
        }
        result.put("valid", true);
        setDay(result, dayRow.getInt("datetype"), dayRow.getDynamicObject("hours"));
        for (DynamicObject row : workingPlan.getDynamicObjectCollection("entryentity2")) {
            DynamicObject holiday = row.getDynamicObject("holiday1");
            if (holiday != null && isHoliday(holiday, date)) {
                boolean halfDay = "2".equals(holiday.getString("holidaytype"));
                setDay(result, HOLIDAY, halfDay ? holiday.getDynamicObject("timeperiod") : null);
                result.put("holidayName", holiday.getString("name"));
                result.put("holidaytype", halfDay);
                break;
            }
        }
        for (DynamicObject row : workingPlan.getDynamicObjectCollection("entryentity1")) {
            Date end = row.getDate("enddate1") != null ? row.getDate("enddate1") : row.getDate("date1");
            if (row.getDate("date1") != null && within(date, row.getDate("date1"), end)) {
                setDay(result, row.getInt("datetype1"), row.getDynamicObject("hours1"));
                result.put("holidayName", "");
                result.put("holidaytype", false);
            }
        }
        return result;
    }

    /** The working-time row of the day, or null when the working time has none. */
    private static DynamicObject dayRow(DynamicObject workingTime, LocalDate date, Date cardStart) {
        List<DynamicObject> rows = workingTime.getDynamicObjectCollection("entryentity");
        if (rows.isEmpty()) {
            return null;
        }
        if ("A".equals(workingTime.getString("cyclemode"))) {
            int index = date.getDayOfWeek().getValue() - 1;
            return index < rows.size() ? rows.get(index) : null;
        }
        Date start = workingTime.getDate("startdate") != null ? workingTime.getDate("startdate") : cardStart;
        long days = date.toEpochDay() - toLocalDate(start).toEpochDay();
        return rows.get((int) Math.floorMod(days, (long) rows.size()));
    }

    private static void setDay(Map<String, Object> result, int dateType, DynamicObject hours) {
        List<HashMap<String, Integer>> ranges = new ArrayList<>();
        if (hours != null && dateType != REST_DAY) {
            for (DynamicObject row : hours.getDynamicObjectCollection("entryentity")) {
                if (row.getInt("starttime") >= 0 && row.getInt("endtime") >= 0) {
                    HashMap<String, Integer> range = new HashMap<>();
                    range.put("startTime", row.getInt("starttime"));
                    range.put("endTime", row.getInt("endtime"));
                    ranges.add(range);
                }
            }
        }
        result.put("dateType", dateType);
        result.put("workRangeList", ranges);
    }

    /**
     * Type 1 (fixed date): the month and one of the days of month ("1" or ",1,2"); a single day moves by its
     * postponement rule ("602": falling on a Saturday, two days later). Type 2: one of its appointed ranges.
     * Type 3 (fixed week): the n-th given weekday (1 Monday … 7 Sunday) of the month.
     */
    private static boolean isHoliday(DynamicObject holiday, LocalDate date) {
        String type = holiday.getString("type");
        if ("2".equals(type)) {
            for (DynamicObject range : holiday.getDynamicObjectCollection("entryentity")) {
                if (range.getDate("startdate") != null && within(date, range.getDate("startdate"), range.getDate("enddate"))) {
                    return true;
                }
            }
            return false;
        }
        int month = holiday.getInt("month");
        if ("3".equals(type)) {
            return date.getMonthValue() == month && date.getDayOfWeek().getValue() == holiday.getInt("dayofweek")
                    && (date.getDayOfMonth() - 1) / 7 + 1 == holiday.getInt("weekofmonth");
        }
        if (!"1".equals(type)) {
            return false;
        }
        List<Integer> days = new ArrayList<>();
        for (String part : String.valueOf(holiday.getString("dayofmonth")).split(",")) {
            if (part.trim().matches("\\d+")) {
                days.add(Integer.parseInt(part.trim()));
            }
        }
        if (days.size() != 1) {
            return date.getMonthValue() == month && days.contains(date.getDayOfMonth());
        }
        for (int year = date.getYear() - 1; year <= date.getYear(); year++) {
            if (days.get(0) > LocalDate.of(year, month, 1).lengthOfMonth()) {
                continue;
            }
            LocalDate fixed = LocalDate.of(year, month, days.get(0));
            for (String rule : String.valueOf(holiday.getString("extendrules")).split(",")) {
                if (rule.trim().matches("\\d{2,}") && Integer.parseInt(rule.trim().substring(0, 1)) == fixed.getDayOfWeek().getValue()) {
                    fixed = fixed.plusDays(Integer.parseInt(rule.trim().substring(1)));
                    break;
                }
            }
            if (fixed.equals(date)) {
                return true;
            }
        }
        return false;
    }

    private static boolean within(LocalDate date, Date start, Date end) {
        return start != null && end != null && !date.isBefore(toLocalDate(start)) && !date.isAfter(toLocalDate(end));
    }

    /**
     * Calendar days from start to end (by date, time of day ignored); one more when inclusive.
     */
    public static int differentDays(Date start, Date end, boolean inclusive) {
        long days = toEpochDay(end) - toEpochDay(start);
        return (int) (inclusive ? days + 1 : days);
    }

    private static long toEpochDay(Date date) {
        return toLocalDate(date).toEpochDay();
    }

    private static LocalDate toLocalDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return LocalDate.of(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH));
    }
}
