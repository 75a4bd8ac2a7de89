// Stand-in for the platform's kd.bos.schedule.server.JobDispatcherProxy: creates and deletes scheduler jobs and plans as sch_job / sch_schedule rows (params as JSON, the plan's cron in `plan`), which the host's scheduler runs (kd.bos.standin.ScheduleHost).
package kd.bos.schedule.server;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.Converter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class JobDispatcherProxy {
    /**
     * Stores the job (under its given id when it has one) and returns its id.
     */
    public String createJob(JobInfo jobInfo) {
        DynamicObject job = BusinessDataServiceHelper.newDynamicObject("sch_job");
        if (jobInfo.getId() != null && !jobInfo.getId().isEmpty()) {
            job.set("id", Converter.toLong(jobInfo.getId()));
        }
        job.set("number", jobInfo.getNumber());
        job.set("name", jobInfo.getName());
        job.set("appid", jobInfo.getAppId());
        job.set("jobtype", jobInfo.getJobType() == null ? null : jobInfo.getJobType().name());
        job.set("taskclassname", jobInfo.getTaskClassname());
        job.set("params", JSON.toJSONString(jobInfo.getParams()));
        job.set("enable", jobInfo.isEnable());
        job.set("runbyuserid", jobInfo.getRunByUserId());
        SaveServiceHelper.save(new DynamicObject[]{job});
        return job.getPkValue().toString();
    }

    public void deleteJob(String jobId) {
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("sch_job"), new Object[]{jobId});
    }

    /**
     * Stores the plan of its job and returns its id.
     */
    public String createPlan(PlanInfo planInfo) {
        DynamicObject plan = BusinessDataServiceHelper.newDynamicObject("sch_schedule");
        plan.set("number", planInfo.getNumber());
        plan.set("name", planInfo.getName());
        plan.set("job", Converter.toLong(planInfo.getJobId()));
        plan.set("plan", planInfo.getCronExpression());
        plan.set("repeatmode", planInfo.getRepeatMode() == null ? null : planInfo.getRepeatMode().name());
        plan.set("starttime", planInfo.getStartTime() == null ? null : planInfo.getStartTime().getTime());
        plan.set("endtime", planInfo.getEndTime() == null ? null : planInfo.getEndTime().getTime());
        plan.set("status", planInfo.isEnable() ? "1" : "0");
        SaveServiceHelper.save(new DynamicObject[]{plan});
        return plan.getPkValue().toString();
    }

    public void deletePlan(String planId) {
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("sch_schedule"), new Object[]{planId});
    }
}
