package kd.bd.assistant.plugin.calendar.enums;

/**
 * Weekdays of the postponement rules of a fixed-date holiday. The code is the one-digit weekday
 * number used in the stored extendrules ("302" → code 3, rule "02"), 1 = Monday … 7 = Sunday, as in
 * WorkingTimeFormPlugin.getWeek. The value is the stored value of the dayofweek combo of the
 * public_holiday_fixeddate entry; it is the code written as a string.
 */
public enum Week {
    /**
     * 星期一
     */
    MONDAY(1, "1"),

    /**
     * 星期二
     */
    TUESDAY(2, "2"),

    /**
     * 星期三
     */
    WEDNESDAY(3, "3"),

    /**
     * 星期四
     */
    THURSDAY(4, "4"),

    /**
     * 星期五
     */
    FRIDAY(5, "5"),

    /**
     * 星期六
     */
    SATURDAY(6, "6"),

    /**
     * 星期日
     */
    SUNDAY(7, "7");

    /**
     * 星期编码
     */
    private final int code;

    /**
     * 下拉项值
     */
    private final String value;

    Week(int code, String value) {
        this.code = code;
        this.value = value;
    }

    public int getCode() {
        return code;
    }

    public String getValue() {
        return value;
    }

    /**
     * Returns the combo value of the weekday with this code, or null for a code outside 1..7.
     */
    public static String getValueByCode(int code) {
        for (Week week : values()) {
            if (week.code == code) {
                return week.value;
            }
        }
        return null;
    }

    /**
     * Returns the weekday whose combo value equals the given value, or null when none does.
     */
    public static Week get(String value) {
        for (Week week : values()) {
            if (week.value.equals(value)) {
                return week;
            }
        }
        return null;
    }
}
