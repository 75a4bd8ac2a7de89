package kd.bd.assistant.plugin.calendar.model;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * One time slot of a working-hours record. Start and end are seconds since midnight, as the
 * working-hours form stores them; duration is in hours.
 */
public class WorkingHoursEntry implements Serializable {
    /**
     * 开始时间
     */
    private Integer startTime;

    /**
     * 结束时间
     */
    private Integer endTime;

    /**
     * 时长
     */
    private BigDecimal duration;

    public WorkingHoursEntry() {}

    public WorkingHoursEntry(Integer startTime, Integer endTime, BigDecimal duration) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.duration = duration;
    }

    public Integer getStartTime() {
        return startTime;
    }

    public void setStartTime(Integer startTime) {
        this.startTime = startTime;
    }

    public Integer getEndTime() {
        return endTime;
    }

    public void setEndTime(Integer endTime) {
        this.endTime = endTime;
    }

    public BigDecimal getDuration() {
        return duration;
    }

    public void setDuration(BigDecimal duration) {
        this.duration = duration;
    }
}
