/*
 * Plain serializable bean with a no-argument constructor and setters, so it can be created empty
 * and filled field by field, or built at once through the three-argument constructor. Nothing
 * checks that the start date comes before the end date, and any field may stay null.
 */
package kd.bd.assistant.plugin.calendar.model;

import java.io.Serializable;
import java.util.Date;

import kd.bos.dataentity.entity.LocaleString;

/**
 * One appointed-day range of a public holiday: start date, end date and its text.
 */
public class PublicHolidayAppointDayEntry implements Serializable {
    /**
     * 开始日期
     */
    private Date startDate;

    /**
     * 结束日期
     */
    private Date endDate;

    /**
     * 说明
     */
    private LocaleString text;

    public PublicHolidayAppointDayEntry() {}

    /**
     * Keeps the given Date and LocaleString references as they are, without copying them.
     */
    public PublicHolidayAppointDayEntry(Date startDate, Date endDate, LocaleString text) {
        this.startDate = startDate;
        this.endDate = endDate;
        this.text = text;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public LocaleString getText() {
        return text;
    }

    public void setText(LocaleString text) {
        this.text = text;
    }
}
