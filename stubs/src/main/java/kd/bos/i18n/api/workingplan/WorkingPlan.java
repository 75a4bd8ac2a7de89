// Stand-in for the platform's kd.bos.i18n.api.workingplan.WorkingPlan: Jackson-bindable working-plan DTO (id, country, working times, specific dates).
package kd.bos.i18n.api.workingplan;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A Jackson-bound working plan holding its id, country, working times and specific dates, ignoring
 * unknown JSON properties.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class WorkingPlan {
    private Long id;
    private Long countryId;
    private List<WorkingTime> workingTimeList;
    private List<SpecificDate> specificDateList;

    public WorkingPlan() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getCountryId() {
        return countryId;
    }

    public void setCountryId(Long countryId) {
        this.countryId = countryId;
    }

    public List<WorkingTime> getWorkingTimeList() {
        return workingTimeList;
    }

    public void setWorkingTimeList(List<WorkingTime> workingTimeList) {
        this.workingTimeList = workingTimeList;
    }

    public List<SpecificDate> getSpecificDateList() {
        return specificDateList;
    }

    public void setSpecificDateList(List<SpecificDate> specificDateList) {
        this.specificDateList = specificDateList;
    }
}
