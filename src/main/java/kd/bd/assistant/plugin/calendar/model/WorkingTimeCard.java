package kd.bd.assistant.plugin.calendar.model;

import java.io.Serializable;
import java.util.Date;

/**
 * One card row of a working plan: the working time used and the period it is valid for.
 */
public class WorkingTimeCard implements Serializable {
    /**
     * 工作时间
     */
    private WorkingTime workingTime;

    /**
     * 有效期开始日期
     */
    private Date startDate;

    /**
     * 有效期结束日期
     */
    private Date endDate;

    public WorkingTimeCard() {}

    public WorkingTimeCard(WorkingTime workingTime, Date startDate, Date endDate) {
        this.workingTime = workingTime;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public WorkingTime getWorkingTime() {
        return workingTime;
    }

    public void setWorkingTime(WorkingTime workingTime) {
        this.workingTime = workingTime;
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
}
