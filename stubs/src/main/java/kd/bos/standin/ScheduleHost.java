// Stand-in helper (no platform class): the platform's scheduler — runs a job stored by JobDispatcherProxy (sch_job) as the scheduler does when its plan fires: a new instance of its task class, execute(RequestContext, the job's params), as the job's run-by user when it has one.
package kd.bos.standin;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class ScheduleHost {
    private ScheduleHost() {
    }

    /** Runs the stored job of this number; fails when there is none. */
    public static void runJob(String number) {
        DynamicObject job = BusinessDataServiceHelper.loadSingle("sch_job", "", new QFilter[]{new QFilter("number", "=", number)});
        if (job == null) {
            throw new IllegalStateException("no scheduled job " + number);
        }
        Map<String, Object> params = JSON.parseObject(job.getString("params"));
        RequestContext caller = RequestContext.get();
        RequestContext context = new RequestContext();
        long user = job.getLong("runbyuserid");
        context.setUserId(user != 0L ? String.valueOf(user) : caller.getUserId());
        context.setOrgId(caller.getOrgId());
        context.setTenantId(caller.getTenantId());
        context.setAccountId(caller.getAccountId());
        context.setLoginIP(caller.getLoginIP());
        RequestContext.set(context);
        try {
            ((AbstractTask) Host.newInstance(job.getString("taskclassname"))).execute(context, params);
        } finally {
            RequestContext.set(caller);
        }
    }
}
