// Stand-in for the platform's kd.bos.i18n.api.workingplan.WorkingTime: Jackson-bindable DTO naming the working time a plan uses.
package kd.bos.i18n.api.workingplan;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class WorkingTime {
    private Long workingTimeId;

    public WorkingTime() {
    }

    public Long getWorkingTimeId() {
        return workingTimeId;
    }

    public void setWorkingTimeId(Long workingTimeId) {
        this.workingTimeId = workingTimeId;
    }
}
