/*
 * Serializable holder for a working-hours definition: code, localized name, hours, a text summary
 * of those hours, and a list of WorkingHoursEntry detail rows. The no-argument constructor leaves
 * every field null for setter-based filling. The full constructor sets all five at once.
 */
package kd.bd.assistant.plugin.calendar.model;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

public class WorkingHours implements Serializable {
    /**
     * 编码
     */
    private String number;

    /**
     * 名称
     */
    private LocaleString name;

    /**
     * 工时
     */
    private String hours;

    /**
     * 工时明细
     */
    private String hoursSummary;

    /**
     * Detail rows of this definition, kept as the list passed in rather than copied.
     */
    private List<WorkingHoursEntry> workingHoursEntryList;

    public WorkingHours() {}

    /**
     * Arguments come in the order number, name, hours, summary, entries. Hours and summary are
     * both strings, so swapping them still compiles.
     */
    public WorkingHours(String number, LocaleString name, String hours, String hoursSummary, List<WorkingHoursEntry> workingHoursEntryList) {
        this.number = number;
        this.name = name;
        this.hours = hours;
        this.hoursSummary = hoursSummary;
        this.workingHoursEntryList = workingHoursEntryList;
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

    public String getHours() {
        return hours;
    }

    public void setHours(String hours) {
        this.hours = hours;
    }

    public String getHoursSummary() {
        return hoursSummary;
    }

    public void setHoursSummary(String hoursSummary) {
        this.hoursSummary = hoursSummary;
    }

    public List<WorkingHoursEntry> getWorkingHoursEntryList() {
        return workingHoursEntryList;
    }

    public void setWorkingHoursEntryList(List<WorkingHoursEntry> workingHoursEntryList) {
        this.workingHoursEntryList = workingHoursEntryList;
    }
}
