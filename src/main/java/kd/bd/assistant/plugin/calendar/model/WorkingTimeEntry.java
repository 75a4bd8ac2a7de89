/*
 * Serializable holder for one schedule row: a day label, a date-type code kept as a string, and
 * the WorkingHours assigned to that day.
 */
package kd.bd.assistant.plugin.calendar.model;

import java.io.Serializable;

public class WorkingTimeEntry implements Serializable {
    /**
     * 星期
     */
    private String day;

    /**
     * 工作时间类型
     * 1表示工作日
     * 2表示半工作日
     * 3表示休息日
     */
    private String dateType;
    /**
     * 工时
     */
    private WorkingHours workingHours;

    public WorkingTimeEntry() {}

    /**
     * dateType is the string form of the codes 1, 2 or 3 that WorkingTimeFormPlugin.DataType
     * defines as ints. Nothing here checks the value, and workingHours may be null.
     */
    public WorkingTimeEntry(String day, String dateType, WorkingHours workingHours) {
        this.day = day;
        this.dateType = dateType;
        this.workingHours = workingHours;
    }

    public String getDay() {
        return day;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public String getDateType() {
        return dateType;
    }

    public void setDateType(String dateType) {
        this.dateType = dateType;
    }

    public WorkingHours getWorkingHours() {
        return workingHours;
    }

    public void setWorkingHours(WorkingHours workingHours) {
        this.workingHours = workingHours;
    }
}
