/*
 * Carries one working plan as a plain serializable bean of header values and three lists, built
 * either by the full constructor or by the empty one plus setters, with no validation, defaults or
 * derived values; serializing a plan also serializes every element of its non-null lists, so those
 * elements must be serializable too.
 */
package kd.bd.assistant.plugin.calendar.model;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

/**
 * Serializable holder for one calendar working plan as the resource service returns it: header
 * fields, the working-time cards, the public holidays and the specific dates.
 */
public class WorkingPlan implements Serializable {
    /**
     * 编码
     */
    private String number;

    /**
     * 名称
     */
    private LocaleString name;

    /**
     * 描述
     */
    private LocaleString description;

    /**
     * 开始日期
     */
    private Date startDate;

    /**
     * 结束日期
     */
    private Date endDate;

    /**
     * 国家或区域id
     */
    private Long countryId;

    /**
     * 工作时间卡片
     */
    private List<WorkingTimeCard> workingTimeCardList;

    /**
     * 公共假期
     */
    private List<PublicHoliday> publicHolidayList;

    /**
     * 特殊日期
     */
    private List<SpecificDateEntry> specificDateEntryList;

    /**
     * Leaves all fields null, the three lists included, so code reading a list from a plan built
     * this way must set it first or check for null.
     */
    public WorkingPlan() {}

    /**
     * Keeps the given list references without copying them.
     */
    public WorkingPlan(String number, LocaleString name, LocaleString description, Date startDate, Date endDate,
                       Long countryId, List<WorkingTimeCard> workingTimeCardList,
                       List<PublicHoliday> publicHolidayList, List<SpecificDateEntry> specificDateEntryList) {
        this.number = number;
        this.name = name;
        this.description = description;
        this.startDate = startDate;
        this.endDate = endDate;
        this.countryId = countryId;
        this.workingTimeCardList = workingTimeCardList;
        this.publicHolidayList = publicHolidayList;
        this.specificDateEntryList = specificDateEntryList;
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

    public LocaleString getDescription() {
        return description;
    }

    public void setDescription(LocaleString description) {
        this.description = description;
    }

    /**
     * Returns the stored Date object itself; since java.util.Date is mutable, changing the
     * returned object changes this plan's start date.
     */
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

    /**
     * Boxed, so null stands for no country rather than 0, and unboxing it then throws.
     */
    public Long getCountryId() {
        return countryId;
    }

    public void setCountryId(Long countryId) {
        this.countryId = countryId;
    }

    /**
     * Returns the held list itself: adding or removing cards through it changes this plan, and it
     * is null until set.
     */
    public List<WorkingTimeCard> getWorkingTimeCardList() {
        return workingTimeCardList;
    }

    public void setWorkingTimeCardList(List<WorkingTimeCard> workingTimeCardList) {
        this.workingTimeCardList = workingTimeCardList;
    }

    public List<PublicHoliday> getPublicHolidayList() {
        return publicHolidayList;
    }

    public void setPublicHolidayList(List<PublicHoliday> publicHolidayList) {
        this.publicHolidayList = publicHolidayList;
    }

    public List<SpecificDateEntry> getSpecificDateEntryList() {
        return specificDateEntryList;
    }

    /**
     * Replaces the reference only; passing null drops the entries instead of emptying a list the
     * plan may share with a caller.
     */
    public void setSpecificDateEntryList(List<SpecificDateEntry> specificDateEntryList) {
        this.specificDateEntryList = specificDateEntryList;
    }
}
