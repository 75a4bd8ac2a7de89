/*
 * Serializable holder for a working-time schedule: code, localized name, schedule start date,
 * cycle mode and its WorkingTimeEntry rows. The cycle mode is a string code such as the "A" that
 * WorkingTimeFormPlugin treats as its one-row-per-weekday layout. Fields are plain getters and
 * setters with no validation.
 */
package kd.bd.assistant.plugin.calendar.model;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

public class WorkingTime implements Serializable {
    /**
     * 编码
     */
    private String number;

    /**
     * 工作时间名称
     */
    private LocaleString name;

    /**
     * 排班起始日期
     */
    private Date startDate;

    /**
     * 周期模式
     */
    private String cycleMode;

    /**
     * Day rows of the schedule, stored as the list given rather than copied.
     */
    private List<WorkingTimeEntry> workingTimeEntryList;

    public WorkingTime() {}

    /**
     * startDate is a mutable Date kept by reference, so changing that Date later also changes this
     * schedule.
     */
    public WorkingTime(String number, LocaleString name, Date startDate, String cycleMode, List<WorkingTimeEntry> workingTimeEntryList) {
        this.number = number;
        this.name = name;
        this.startDate = startDate;
        this.cycleMode = cycleMode;
        this.workingTimeEntryList = workingTimeEntryList;
    }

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

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public String getCycleMode() {
        return cycleMode;
    }

    public void setCycleMode(String cycleMode) {
        this.cycleMode = cycleMode;
    }

    public List<WorkingTimeEntry> getWorkingTimeEntryList() {
        return workingTimeEntryList;
    }

    public void setWorkingTimeEntryList(List<WorkingTimeEntry> workingTimeEntryList) {
        this.workingTimeEntryList = workingTimeEntryList;
    }
}
