/*
 * Serializable data holder for one public holiday: its code, localized name and description,
 * country or region id, and the data for its date rule. Depending on the rule, the date is given
 * by month and day of month, by week of month and day of week, or by a list of appointed-day
 * entries. It also links a holiday class, a work-day type and a WorkingHours time period, plus
 * free-text extend rules. Every field is read and written through plain getters and setters with
 * no checks, so any field may be null until set.
 */
package kd.bd.assistant.plugin.calendar.model;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

/**
 * The shown WorkingHours is Serializable too. Any field holding a non-serializable object would
 * make Java serialization of this holiday fail.
 */
public class PublicHoliday implements Serializable {
    /**
     * 公共假期代码
     */
    private String number;

    /**
     * 公共假期名称
     */
    private LocaleString name;

    /**
     * 描述
     */
    private LocaleString description;

    /**
     * 公共假期类型
     */
    private String type;

    /**
     * 国家或区域id
     */
    private Long countryId;

    /**
     * 假期 - 月份
     */
    private String month;

    /**
     * 假期 - 指定星期月份
     */
    private String weekOfMonth;

    /**
     * 假期 - 假期名称
     */
    private String holiday;

    /**
     * 假期类型
     */
    private HolidayClass holidayClass;

    /**
     * 指定日期 - 指定月份
     */
    private String dayOfMonth;

    /**
     * 工作日类型
     */
    private String holidayType;

    /**
     * 工作时间段
     */
    private WorkingHours timePeriod;

    /**
     * 指定星期 - 指定星期
     */
    private String dayOfWeek;

    /**
     * 扩展规则
     */
    private String extendRules;

    /**
     * 指定日期 - 指定日期
     */
    private List<PublicHolidayAppointDayEntry> appointDayEntryList;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public LocaleString getDescription() {
        return description;
    }

    public void setDescription(LocaleString description) {
        this.description = description;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * A boxed Long, so null means no country or region has been set.
     */
    public Long getCountryId() {
        return countryId;
    }

    public void setCountryId(Long countryId) {
        this.countryId = countryId;
    }

    /**
     * Month, week of month, day of month and day of week are all kept as strings, so callers must
     * parse them.
     */
    public String getMonth() {
        return month;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public String getWeekOfMonth() {
        return weekOfMonth;
    }

    public void setWeekOfMonth(String weekOfMonth) {
        this.weekOfMonth = weekOfMonth;
    }

    public String getHoliday() {
        return holiday;
    }

    public void setHoliday(String holiday) {
        this.holiday = holiday;
    }

    public HolidayClass getHolidayClass() {
        return holidayClass;
    }

    public void setHolidayClass(HolidayClass holidayClass) {
        this.holidayClass = holidayClass;
    }

    public String getDayOfMonth() {
        return dayOfMonth;
    }

    public void setDayOfMonth(String dayOfMonth) {
        this.dayOfMonth = dayOfMonth;
    }

    public String getHolidayType() {
        return holidayType;
    }

    public void setHolidayType(String holidayType) {
        this.holidayType = holidayType;
    }

    public WorkingHours getTimePeriod() {
        return timePeriod;
    }

    /**
     * Stores the given WorkingHours reference itself, so later changes to that object show through
     * this holiday.
     */
    public void setTimePeriod(WorkingHours timePeriod) {
        this.timePeriod = timePeriod;
    }

    public String getDayOfWeek() {
        return dayOfWeek;
    }

    public void setDayOfWeek(String dayOfWeek) {
        this.dayOfWeek = dayOfWeek;
    }

    public String getExtendRules() {
        return extendRules;
    }

    public void setExtendRules(String extendRules) {
        this.extendRules = extendRules;
    }

    public List<PublicHolidayAppointDayEntry> getAppointDayEntryList() {
        return appointDayEntryList;
    }

    /**
     * Keeps the caller's list, not a copy. Adding to or clearing that list afterward changes this
     * holiday's appointed days too.
     */
    public void setAppointDayEntryList(List<PublicHolidayAppointDayEntry> appointDayEntryList) {
        this.appointDayEntryList = appointDayEntryList;
    }
}
