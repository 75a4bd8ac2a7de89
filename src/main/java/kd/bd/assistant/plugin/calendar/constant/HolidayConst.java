/*
 * Shared string keys for the calendar holiday forms. They cover the resource project name and the
 * public holiday entity. They also name its fixed-date, appointed-day and fixed-week variants,
 * plus holiday and month fields, the save operation, the entry grid, a permission item and an F7
 * click key.
 */
package kd.bd.assistant.plugin.calendar.constant;

public class HolidayConst {
    /**
     * Same project name that WorkingTimeFormPlugin passes literally to ResManager.loadKDString.
     */
    public static final String PROJECT_NAME = "bos-i18nbd-formplugin";
    /**
     * 公共假期
     */
    public static final String PUBLIC_HOLIDAY = "public_holiday";

    /**
     * 假期-固定日期
     */
    public static final String HOLIDAY_FIXED_DATE = "public_holiday_fixeddate";

    /**
     * 假期-指定日期
     */
    public static final String HOLIDAY_APPOINT_DATE = "public_holiday_appointday";

    /**
     * 假期-指定星期
     */
    public static final String HOLIDAY_FIXED_WEEK = "public_holiday_fixedweek";

    /**
     * 假期类型
     */
    public static final String HOLIDAY_TYPE = "holiday_type";

    /**
     * 假期
     */
    public static final String HOLIDAY = "holiday";

    /**
     * 月份
     */
    public static final String MONTH = "month";

    /**
     * 日期
     */
    public static final String DAY_OF_MONTH = "dayofmonth";

    /**
     * 保存
     */
    public static final String SAVE = "save";

    /**
     * 分录
     */
    public static final String ENTRY_ENTITY = "entryentity";

    public static final String WORKING_TIME = "working_time";

    /**
     * 新增工作时间权限项
     */
    public static final String PERM_ITEM_NEW = "47156aff000000ac";

    public static final String F7_CLICK_METHOD = "click";
}
