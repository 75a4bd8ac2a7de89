// Stand-in for the platform's kd.bos.schedule.api.RepeatModeEnum: how a schedule plan repeats.
package kd.bos.schedule.api;

public enum RepeatModeEnum {
    NONE
}
