/*
 * Maintains scheduler jobs and plans that run kd.bd.assistant.task.ExrateSyncTask for
 * exchange-rate sync entries. For each entry, createSyncPlan builds a job whose parameters come
 * from the entry, then a plan that runs that job on the entry's cron between its start and end
 * times. Both carry the number bos_i18nbd_ plus the entry id, which is how existing ones are
 * found, replaced or deleted. updateSyncPlan diffs the old and new entry lists to decide which to
 * recreate and which to delete. Separately, the public createPlan(Map) keeps a single retry job
 * and a one-day plan whose run time advances through CRON_MAP on each call.
 */
package kd.bd.assistant.plugin.util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.schedule.api.RepeatModeEnum;
import kd.bos.schedule.server.JobDispatcherProxy;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/***
 *同步计划工具类
 *
 */
public class SyncPlanUtil {
    private static final String DATA_SOURCE="datasource";
    private static final String TYPE="type";
    private static final String MSG="msg";
    private static final String NAME="name";
    private static final String NOTIFY_TYPE="notifyType";
    private static final String NOTIFY_USER="notifyuser";
    private static final String SNOTIFY_TYPE="snotifytype";
    private static final String NUMBER="number";
    private static final String EXRATE_TABLE="exratetable";
    public static final String START_TIME="starttime";
    public static final String END_TIME="endtime";
    public static final String CRON="cron";
    public static final String ID="id";
    private static final String CURR_PAIR="currpair";
    private static final String FBASEDATAID="fbasedataid";

    /**
     * Maps the time part of the retry cron (seconds, minutes, hours, each followed by a space) to
     * the next retry time, giving the sequence 9:40, 9:50, 10:00, 10:10, 10:40, 11:10, 11:40.
     * 11:40 has no successor, so createPlan falls back to 9:40 after it.
     */
    private static final Map<String,String> CRON_MAP=new HashMap<>();
    static{
        CRON_MAP.put("0 40 9 ","0 50 9 ");
        CRON_MAP.put("0 50 9 ","0 0 10 ");
        CRON_MAP.put("0 0 10 ","0 10 10 ");
        CRON_MAP.put("0 10 10 ","0 40 10 ");
        CRON_MAP.put("0 40 10 ","0 10 11 ");
        CRON_MAP.put("0 10 11 ","0 40 11 ");
    }

    /**
     * 重试作业任务创建同步作业
     * @param jobDispatcherProxy 作业任务代理
     * @param params 同步作业参数
     */
    private static String createJob(JobDispatcherProxy jobDispatcherProxy,Map<String,Object> params) {
        // A fixed number keeps a single retry job; an existing one is looked up so it can be
        // deleted and replaced below.
        String jobNumber="sync_job_retry_001";
        DynamicObject jobObj = BusinessDataServiceHelper.loadSingle("sch_job", "id", new QFilter[]{
                new QFilter("number", "=", jobNumber)
        });
        // Removes the notify type from the caller's own map, so the retry job runs without it and
        // the caller sees the removal as well.
        params.remove(NOTIFY_TYPE);
        JobInfo jobInfo = new JobInfo();
        jobInfo.setParams(params);
        jobInfo.setAppId("cts");
        jobInfo.setJobType(JobType.BIZ);
        String name = ResManager.loadKDString("自动获取外部汇率任务(重试)", "SyncPlanUtil_4", "bos-i18nbd-formplugin");
        jobInfo.setName(name);
        jobInfo.setNumber(jobNumber);
        jobInfo.setTaskClassname("kd.bd.assistant.task.ExrateSyncTask");
        jobInfo.setEnable(true);
        // The old id is set on the new JobInfo before the old job is deleted and the new one
        // created.
        if(jobObj!=null){
            String jobId = jobObj.getString(ID);
            jobInfo.setId(jobId);
            jobDispatcherProxy.deleteJob(jobId);
        }
        return jobDispatcherProxy.createJob(jobInfo);


    }

    /**
     * 创建重试作业计划
     * @param params  传递给作业的参数
     */
    public static void createPlan(Map<String,Object> params) {
        JobDispatcherProxy jobDispatcherProxy = new JobDispatcherProxy();

        String planNumber="sync_plan_retry_001";
        // The job is created or replaced before the time check below, so even a call that returns
        // early leaves the retry job updated.
        String jobId = createJob(jobDispatcherProxy,params);

        DynamicObject planObj = BusinessDataServiceHelper.loadSingle("sch_schedule", "id,status,plan", new QFilter[]{
                new QFilter("number", "=", planNumber)
        });
        PlanInfo schedule = new PlanInfo();

        Calendar startCalendar = Calendar.getInstance();
        Calendar quarterPastNine = Calendar.getInstance();
        quarterPastNine.set(Calendar.HOUR_OF_DAY,9);
        quarterPastNine.set(Calendar.MINUTE,15);
        quarterPastNine.set(Calendar.SECOND,0);
        //如果当前时间小于今天的9:15就直接返回
        if(startCalendar.before(quarterPastNine)){
            return;
        }
        int year =  startCalendar.get(Calendar.YEAR);
        int month =  startCalendar.get(Calendar.MONTH)+1;
        int date =  startCalendar.get(Calendar.DATE);
        // The plan window runs from midnight today to midnight tomorrow, so the retry fires only
        // on today's date.
        startCalendar.set(Calendar.HOUR_OF_DAY,0);
        startCalendar.set(Calendar.MINUTE,0);
        startCalendar.set(Calendar.SECOND,0);
        Calendar endCalendar = Calendar.getInstance();
        endCalendar.add(Calendar.DATE,1);
        endCalendar.set(Calendar.HOUR_OF_DAY,0);
        endCalendar.set(Calendar.MINUTE,0);
        endCalendar.set(Calendar.SECOND,0);

        String name = ResManager.loadKDString("自动获取外部汇率计划(重试)", "SyncPlanUtil_3", "bos-i18nbd-formplugin");
        schedule.setName(name);
        // No repeat mode: timing comes only from the cron expression, which is pinned to today's
        // day, month and year.
        schedule.setRepeatMode(RepeatModeEnum.NONE);
        schedule.setStartTime(startCalendar);
        schedule.setEndTime(endCalendar);
        schedule.setNumber(planNumber);
        schedule.setJobId(jobId);
        schedule.setEnable(true);
        // Fields are unpadded numbers, e.g. day 5 of month 3 gives "5 3 ? " followed by the year,
        // and the same string is stripped from the stored cron below.
        String dayPart=date+" "+month+" "+"?"+" "+year;//日 月 ? 年
        String initCron="0 40 9 "+dayPart;//第一次从9:40开始进行定时
        if(planObj==null){
            schedule.setCronExpression(initCron);
            jobDispatcherProxy.createPlan(schedule);
        }else{

            String oldCron=planObj.getString("plan");
            //如果不是当天的定时计划，更新计划线程为当天的
            oldCron=oldCron.replace(dayPart,"");

            // Trace: a stored plan of "0 50 9 " plus today's dayPart strips to "0 50 9 ", maps to
            // "0 0 10 " and becomes "0 0 10 " plus dayPart. A plan from another day keeps its old
            // date, finds no entry and restarts at 9:40 today, as does one already at 11:40.
            String newcron=CRON_MAP.get(oldCron);
            if(newcron!=null){
                newcron=newcron+dayPart;
            }else{
                newcron=initCron;
            }
            schedule.setCronExpression(newcron);
            // The old plan is deleted and a new one created rather than edited in place.
            jobDispatcherProxy.deletePlan(planObj.getString(ID));
            jobDispatcherProxy.createPlan(schedule);
        }

    }

    /**
     * 创建job
     */
    private static String createJob(JobDispatcherProxy jobDispatcherProxy,DynamicObject bosPlan) {
        // Parameters come from the entry: the exchange-rate table number and name, data source,
        // type, and the currency pair numbers read from each pair row's base data object.
        Map<String,Object> params=new HashMap<>();
        DynamicObject exrateDyn = bosPlan.getDynamicObject(EXRATE_TABLE);
        Object exrateNum = exrateDyn.getString(NUMBER);
        Object exrateName = exrateDyn.getString(NAME);
        String datasource=bosPlan.getString(DATA_SOURCE);
        String typeStr=bosPlan.getString(TYPE);
        String snotifyType = bosPlan.getString(SNOTIFY_TYPE);
        DynamicObject notifyUserObj=bosPlan.getDynamicObject(NOTIFY_USER);
        DynamicObjectCollection currPairDyns=bosPlan.getDynamicObjectCollection(CURR_PAIR);
        List<String> currpair = currPairDyns.stream().map(t -> t.getDynamicObject(FBASEDATAID).getString(NUMBER)).collect(Collectors.toList());
        //参数列表
        params.put(DATA_SOURCE,datasource);
        params.put(EXRATE_TABLE,exrateNum);
        params.put(TYPE,typeStr);
        params.put(NAME,exrateName);//汇率表名称
        params.put(CURR_PAIR,currpair);//货币对
        // Added only when set, so the task sees the key absent rather than mapped to null.
        if(snotifyType!=null){
            params.put(NOTIFY_TYPE,snotifyType);//消息通知方式
        }
        // Without a configured notify user, the id of the current request user is sent instead.
        if(notifyUserObj!=null){
            params.put(NOTIFY_USER,notifyUserObj.getPkValue());
        }else{
            Long currUserId = RequestContext.get().getCurrUserId();
            params.put(NOTIFY_USER,currUserId);
        }

        String msg = String.format(ResManager.loadKDString("%1$s(%2$s)：自动获取外部汇率任务", "SyncPlanUtil_0", "bos-i18nbd-formplugin"), exrateDyn.getString(NAME), exrateNum);
        params.put(MSG, msg);
        // The job and the plan of an entry share this number, which lets deletePlanAndJob find
        // both with one value.
        String jobNumber = "bos_i18nbd_" + bosPlan.getString(ID);
        DynamicObject jobObj = BusinessDataServiceHelper.loadSingle("sch_job", "", new QFilter[]{
                new QFilter("number", "=", jobNumber)
        });
        JobInfo jobInfo = new JobInfo();
        jobInfo.setParams(params);
        jobInfo.setAppId("cts");
        jobInfo.setJobType(JobType.BIZ);
        // The job runs as user id 1, independent of the notify user.
        jobInfo.setRunByUserId(1L);
        String name = String.format(ResManager.loadKDString("自动获取外部汇率任务(%s)", "SyncPlanUtil_2", "bos-i18nbd-formplugin"), exrateName);
        jobInfo.setName(name);
        jobInfo.setNumber(jobNumber);
        jobInfo.setTaskClassname("kd.bd.assistant.task.ExrateSyncTask");
        jobInfo.setEnable(true);

        // An existing job with this number is replaced: its id goes onto the new JobInfo, it is
        // deleted, then the new job is created and its id returned for the plan.
        if(jobObj!=null){
            String jobId = jobObj.getString(ID);
            jobInfo.setId(jobId);
            jobDispatcherProxy.deleteJob(jobId);
        }

        return jobDispatcherProxy.createJob(jobInfo);
    }


    /**
     * 创建同步定时计划
     * @param bosPlan 同步定时计划
     */
    private static void createPlan(String jobId, JobDispatcherProxy scheduleService,DynamicObject bosPlan) {
        DynamicObject exrateDyn = bosPlan.getDynamicObject(EXRATE_TABLE);
        Object exrateName = exrateDyn.getString(NAME);
        String planNumber = "bos_i18nbd_" + bosPlan.getString(ID);
        // Looked up by the same bos_i18nbd_ number, so saving an entry again replaces its plan
        // instead of adding a second one.
        DynamicObject planObj = BusinessDataServiceHelper.loadSingle("sch_schedule", "status", new QFilter[]{
                new QFilter("number", "=", planNumber)
        });
        PlanInfo schedule = new PlanInfo();

        Calendar starttime = Calendar.getInstance();
        // Start, end and cron are copied as stored on the entry, so its start and end dates must
        // be set before this runs.
        starttime.setTime(bosPlan.getDate(START_TIME));
        Calendar endtime = Calendar.getInstance();
        endtime.setTime(bosPlan.getDate(END_TIME));
        String cron = bosPlan.getString(CRON);
        String name = String.format(ResManager.loadKDString("自动获取外部汇率计划(%s)", "SyncPlanUtil_1", "bos-i18nbd-formplugin"), exrateName);
        schedule.setName(name);
        schedule.setStartTime(starttime);
        schedule.setEndTime(endtime);
        schedule.setCronExpression(cron);
        schedule.setNumber(planNumber);
        schedule.setJobId(jobId);
        schedule.setEnable(true);
        if(planObj==null){
            scheduleService.createPlan(schedule);
            return;
        }
        scheduleService.deletePlan(planObj.getString(ID));
        scheduleService.createPlan(schedule);
    }


    /**
     * 创建同步定时计划
     */
    public static void createSyncPlan(List<DynamicObject> tables) {
        JobDispatcherProxy scheduleService = new JobDispatcherProxy();
        // Job first, then plan, because the plan is bound to the id that the job call returns.
        tables.forEach(bosPlan -> {
            String jobId = createJob(scheduleService,bosPlan);
            createPlan(jobId,scheduleService,bosPlan);
        });
    }

    /**
     * 删除同步定时计划
     */
    private static void deletePlanAndJob(List<DynamicObject> deleteTables) {
        JobDispatcherProxy scheduleService = new JobDispatcherProxy();

        deleteTables.forEach(deleteExrateSyncEntry -> {
            // Plan and job are both searched with this one number, matching how createJob and the
            // private createPlan name them; either may be absent and is then skipped.
            String planNumber = "bos_i18nbd_" + deleteExrateSyncEntry.getString(ID);
            DynamicObject planObj = BusinessDataServiceHelper.loadSingle("sch_schedule", "status", new QFilter[]{
                    new QFilter("number", "=", planNumber)
            });
            DynamicObject jobObj = BusinessDataServiceHelper.loadSingle("sch_job", "", new QFilter[]{
                    new QFilter("number", "=", planNumber)
            });
            if(planObj!=null){
                scheduleService.deletePlan(planObj.getString(ID));
            }
            if(jobObj!=null){
                scheduleService.deleteJob(jobObj.getString(ID));
            }
        });

    }

    /**
     * 更新同步定时计划
     */
    public static void updateSyncPlan(List<DynamicObject> oldCollection,List<DynamicObject> exrateSyncEntry) {

        // Keyed by primary key; Collectors.toMap throws IllegalStateException if two old entries
        // share a key. The map shrinks below until only old entries missing from the new list
        // remain.
        Map<Object, DynamicObject> oldMap = oldCollection.stream().collect(Collectors.toMap(DataEntityBase::getPkValue, (v) -> {
            return v;
        }));
        List<DynamicObject> createTables=new ArrayList<kd.bos.dataentity.entity.DynamicObject>();
        exrateSyncEntry.forEach(newExrateSyncEntry -> {
           // Each new entry is either unmatched, and so created, or matched and removed from the
           // map, and then recreated only if isDifferent reports a change.
           DynamicObject oldExrateSyncEntry= oldMap.get(newExrateSyncEntry.getPkValue());
           if(oldExrateSyncEntry!=null){
               //如果新数据在汇率同步计划中，就将在旧集合中删除，那么最后剩下未被删除的就是需要将定时计划删除的
               oldMap.remove(newExrateSyncEntry.getPkValue());
               //判断新旧数据是否相等
               boolean different = isDifferent(oldExrateSyncEntry,newExrateSyncEntry);
               if(different){
                   //数据如果不相等，说明就有一项或者多项已经修改，都要更新定时计划
                   createTables.add(newExrateSyncEntry);
               }
           }else{

               //如果新数据不在汇率同步计划中，说明就需要创建定时计划
               createTables.add(newExrateSyncEntry);
           }

        });
        //如果集合中不为空，说明有需要新增定时计划的数据
        if(!createTables.isEmpty()){
            // Recreation goes through createSyncPlan, whose delete-then-create by number replaces
            // the job and plan of a changed entry.
            createSyncPlan(createTables);
        }

        Collection<DynamicObject> values = oldMap.values();
        //如果集合中不为空，说明有需要删除计划的数据
        if(!values.isEmpty()){
            //剩余的旧数据就是需要删除的数据
            deletePlanAndJob(new ArrayList<DynamicObject>(values));
        }
    }

    /**
     * 判断新旧数据是否有修改过
     * @param oldExrateSyncEntry 旧汇率同步计划
     * @param newExrateSyncEntry 新汇率同步计划
     */
    private static boolean isDifferent(DynamicObject oldExrateSyncEntry, DynamicObject newExrateSyncEntry) {
        // Reads every compared field of both entries up front, then returns true at the first
        // mismatch; the exchange-rate table is compared by primary key rather than as an object.
        Object newExrateTableId = newExrateSyncEntry.getDynamicObject(EXRATE_TABLE).getPkValue();
        String newDataSource = newExrateSyncEntry.getString(DATA_SOURCE);
        String newType = newExrateSyncEntry.getString(TYPE);
        String newCron = newExrateSyncEntry.getString(CRON);
        Date newStartTime = newExrateSyncEntry.getDate(START_TIME);
        Date newEndTime = newExrateSyncEntry.getDate(END_TIME);
        String newSnotifyType = newExrateSyncEntry.getString(SNOTIFY_TYPE);
        DynamicObject newNotifyUserObj = newExrateSyncEntry.getDynamicObject(NOTIFY_USER);
        DynamicObjectCollection newCurrPairDyns=newExrateSyncEntry.getDynamicObjectCollection(CURR_PAIR);

        Object oldExrateTableId = oldExrateSyncEntry.getDynamicObject(EXRATE_TABLE).getPkValue();
        String oldDataSource = oldExrateSyncEntry.getString(DATA_SOURCE);
        String oldType = oldExrateSyncEntry.getString(TYPE);
        String oldCron = oldExrateSyncEntry.getString(CRON);
        Date oldStartTime = oldExrateSyncEntry.getDate(START_TIME);
        Date oldEndTime = oldExrateSyncEntry.getDate(END_TIME);
        String oldSnotifyType = oldExrateSyncEntry.getString(SNOTIFY_TYPE);
        DynamicObject oldNotifyUserObj = oldExrateSyncEntry.getDynamicObject(NOTIFY_USER);
        DynamicObjectCollection oldCurrpairDyns = oldExrateSyncEntry.getDynamicObjectCollection(CURR_PAIR);

        //依次比较所有的数据一个个是否相同
        if(!newExrateTableId.equals(oldExrateTableId)){
            return true;
        }
        if(!newDataSource.equals(oldDataSource)){
            return true;
        }
        if(!newType.equals(oldType)){
            return true;
        }
        if(!newCron.equals(oldCron)){
            return true;
        }
        if(!newStartTime.equals(oldStartTime)){
            return true;
        }
        if(!newEndTime.equals(oldEndTime)){
            return true;
        }
        if(!newCurrPairDyns.equals(oldCurrpairDyns)){
            return true;
        }

        //新旧通知方式都不为空
        if(newSnotifyType!=null&&oldSnotifyType!=null){
            // Notify type counts as unchanged only when both values are null or both are equal
            // strings; one null and one set counts as a change.
            if(!newSnotifyType.equals(oldSnotifyType)){
                return true;
            }
        //新值不为空，旧值为空
        }else if(newSnotifyType!=null){
            return true;
        //旧值不为空
        }else if(oldSnotifyType!=null){
            return true;
        }
        //新值和旧值都不为空
        if(newNotifyUserObj!=null&&oldNotifyUserObj!=null){
            // Notify users are compared by primary key under the same null rules, and false comes
            // back only when every earlier check has passed.
            return !newNotifyUserObj.getPkValue().equals(oldNotifyUserObj.getPkValue());
        }
        if(newNotifyUserObj!=null){
            return true;
        }
        if(oldNotifyUserObj!=null){
            return true;
        }
        return false;


    }

}
