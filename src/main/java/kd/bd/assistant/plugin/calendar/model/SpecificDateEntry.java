package kd.bd.assistant.plugin.calendar.model;

import java.io.Serializable;
import java.util.Date;

import kd.bos.dataentity.entity.LocaleString;

/**
 * One specific-date row of a working plan: a date range, its day type, a description and the
 * optional working hours.
 */
public class SpecificDateEntry implements Serializable {
    /**
     * 日期
     */
    private Date date;

    /**
     * 结束日期
     */
    private Date endDate;

    /**
     * 日期类型
     * 1表示工作日
     * 2表示半工作日
     * 3表示休息日
     */
    private String dateType;

    /**
     * 特殊说明
     */
    private LocaleString specialDesc;

    /**
     * 工时
     */
    private WorkingHours hours;

    public SpecificDateEntry() {}

    public SpecificDateEntry(Date date, Date endDate, String dateType, LocaleString specialDesc, WorkingHours hours) {
        this.date = date;
        this.endDate = endDate;
        this.dateType = dateType;
        this.specialDesc = specialDesc;
        this.hours = hours;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getDateType() {
        return dateType;
    }

    public void setDateType(String dateType) {
        this.dateType = dateType;
    }

    public LocaleString getSpecialDesc() {
        return specialDesc;
    }

    public void setSpecialDesc(LocaleString specialDesc) {
        this.specialDesc = specialDesc;
    }

    /**
     * Null when the specific date carries no working hours.
     */
    public WorkingHours getHours() {
        return hours;
    }

    public void setHours(WorkingHours hours) {
        this.hours = hours;
    }
}
