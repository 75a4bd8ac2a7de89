// Stand-in for the platform's kd.bos.schedule.api.JobType: the kind of a scheduled job.
package kd.bos.schedule.api;

public enum JobType {
    BIZ
}
