// Stand-in for the platform's kd.bos.schedule.server.JobDispatcherProxy: creates and deletes scheduler jobs and plans.
package kd.bos.schedule.server;

import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.PlanInfo;

public class JobDispatcherProxy {
    /**
     * Returns the id of the created job.
     */
    public String createJob(JobInfo jobInfo) {
        return null;
    }

    public void deleteJob(String jobId) {
    }

    /**
     * Returns the id of the created plan.
     */
    public String createPlan(PlanInfo planInfo) {
        return null;
    }

    public void deletePlan(String planId) {
    }
}
