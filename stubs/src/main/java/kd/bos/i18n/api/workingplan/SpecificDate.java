// Stand-in for the platform's kd.bos.i18n.api.workingplan.SpecificDate: Jackson-bindable DTO of a plan's specific date and its working-hours id.
package kd.bos.i18n.api.workingplan;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SpecificDate {
    private Long hours;

    public SpecificDate() {
    }

    public Long getHours() {
        return hours;
    }

    public void setHours(Long hours) {
        this.hours = hours;
    }
}
