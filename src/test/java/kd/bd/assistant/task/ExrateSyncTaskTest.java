/*
 * Schedules the exchange-rate sync job by saving a sync row through the FX configuration form,
 * optionally backed by a ResourceServer serving given rates, runs it with Host.runJob, then checks
 * stored rates and message-center messages. Setup seeds the rate tables through ExRateSyncJobsTest
 * and keeps the first seeded object as the table; teardown stops any server and clears the
 * kd.resource system properties. Tests cover runs with rates, a run with none that schedules a
 * retry job, and a run without a resource setting.
 */
package kd.bd.assistant.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bd.assistant.plugin.basedata.ExRateSyncJobsTest;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.standin.Host;
import kd.bos.standin.ResourceServer;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * SYNC-3..5: the scheduled exchange-rate sync, its job stored by the FX configuration's save and run by the host's
 * scheduler, against the replacement resource server.
 */
class ExrateSyncTaskTest {
    /**
     * Set only when a test serves rates; stop checks it for null.
     */
    private ResourceServer server;
    private Object table;

    @BeforeEach
    void start() {
        Host.start(1L);
        // The first seeded object is used as the sync row's table and later loaded as
        // bd_exratetable.
        table = ExRateSyncJobsTest.seed()[0];
    }

    @AfterEach
    void stop() {
        if (server != null) {
            server.stop();
        }
        // Cleared after every test so a resource setting from one test does not reach the next;
        // SYNC_5 needs none set.
        for (String key : new String[]{"url", "publickey", "thirdcode", "accountid"}) {
            System.clearProperty("kd.resource." + key);
        }
    }

    /** Serves the rates, saves a sync row of T1 (notify user 2) through the FX configuration; gives its job number. */
    private String schedule(String type, String rates) throws Exception {
        // With null rates no server is started or configured, which is how SYNC_5 runs without the
        // resource setting.
        if (rates != null) {
            server = new ResourceServer(rates, "[]", "secret");
            server.configure();
        }
        FormView form = ExRateSyncJobsTest.turnOnSync();
        ExRateSyncJobsTest.addRow(form, table, type, 2L);
        form.invokeOperation("donothing");
        // The first number from ExRateSyncJobsTest.numbers() is taken as the job this row created.
        return ExRateSyncJobsTest.numbers().get(0);
    }

    private static List<String> contents() {
        List<String> contents = new ArrayList<>();
        for (MessageInfo message : MessageCenterServiceHelper.getMessages()) {
            contents.add(message.getContent());
        }
        return contents;
    }

    @Test
    void SYNC_3_todaysRatesOfTheListedPairsAreSavedOnceAndTheUserIsTold() throws Exception {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        String today = day.format(new Date());
        // Five rates are served: three FX_003 rates for today, one FX_003 USD rate of an older
        // date, and one FX_009 EUR rate for today.
        String job = schedule("0", "[" + rate("FX_003", "USD", "7.12", today) + "," + rate("FX_003", "EUR", "7.80", today)
                + "," + rate("FX_003", "GBP", "9.10", today) + "," + rate("FX_003", "USD", "7.00", "2024-01-02") + ","
                + rate("FX_009", "EUR", "7.90", today) + "]");
        Host.runJob(job);
        // Running the job twice checks that rates saved on the first run are not saved again.
        Host.runJob(job);

        List<String> saved = new ArrayList<>();
        for (DynamicObject rate : BusinessDataServiceHelper.load("bd_exrate_tree", "", null, "excval asc")) {
            saved.add(rate.getDynamicObject("orgcur").getString("number") + " " + rate.getBigDecimal("excval")
                    .stripTrailingZeros().toPlainString() + " " + rate.getString("datasource") + " " + day.format(rate.getDate("effectdate")));
        }
        // Sorted by excval, the tree holds only USD 7.12 and EUR 7.8, both from FX_003 and dated
        // today; GBP is not stored.
        assertEquals("[USD 7.12 FX_003 " + today + ", EUR 7.8 FX_003 " + today + "]", saved.toString());
        // First run: 3 fetched, 2 saved, 1 skipped; second run: 3 fetched, 0 saved, 3 skipped.
        assertEquals(Arrays.asList("T1(T1)：自动获取外部汇率任务成功。获取3条数据，成功保存2条数据，跳过1条数据。",
                "T1(T1)：自动获取外部汇率任务成功。获取3条数据，成功保存0条数据，跳过3条数据。"), contents());
        MessageInfo message = MessageCenterServiceHelper.getMessages().get(0);
        assertEquals("自动获取外部汇率任务(T1)", message.getTitle());
        // The message goes by email to user 2, the user given to addRow.
        assertEquals(Collections.singletonList(2L), message.getUserIds());
        assertEquals("email", message.getNotifyType());

        // with expiry dates on, a stored period around today's is an overlap too
        DynamicObject t1 = BusinessDataServiceHelper.loadSingle(table, "bd_exratetable");
        t1.set("expirydate", true);
        DynamicObject[] stored = BusinessDataServiceHelper.load("bd_exrate_tree", "", null);
        for (DynamicObject rate : stored) {
            rate.set("effectdate", "2000-01-01");
            rate.set("expirydate", "2099-12-31");
        }
        SaveServiceHelper.save(stored);
        SaveServiceHelper.save(new DynamicObject[]{t1});
        Host.runJob(job);
        // The third run's message is the third in the center and still saves none.
        assertEquals("T1(T1)：自动获取外部汇率任务成功。获取3条数据，成功保存0条数据，跳过3条数据。", contents().get(2));
    }

    private static String rate(String group, String cur, String rate, String date) {
        return "{\"group\":\"" + group + "\",\"originalCur\":\"" + cur + "\",\"targetCur\":\"CNY\",\"rate\":" + rate
                + ",\"quotationDate\":\"" + date + "\"}";
    }

    @Test
    void SYNC_4_noRatesTodayScheduleSameDayRetries() throws Exception {
        // The cron part is taken before and after the runs; if they differ, the clock crossed
        // 09:15 or midnight, and the test is skipped instead of failing.
        String expected = retryCron();
        Host.runJob(schedule("0", "[]"));
        Host.runJob("sync_job_retry_001");
        Assumptions.assumeTrue(expected.equals(retryCron()), "the clock crossed 09:15 or midnight");

        // Both runs without rates send the retry message.
        assertEquals(Collections.nCopies(2, "T1(T1)：自动获取外部汇率任务未获取到有效数据，进入补偿重试机制。"), contents());
        DynamicObject job = BusinessDataServiceHelper.loadSingle("sch_job", "", new QFilter[]{
                new QFilter("number", "=", "sync_job_retry_001")});
        assertEquals("kd.bd.assistant.task.ExrateSyncTask", job.getString("taskclassname"));
        // The retry job's params carry no notifyType.
        assertFalse(JSON.parseObject(job.getString("params")).containsKey("notifyType"));
        DynamicObject plan = BusinessDataServiceHelper.loadSingle("sch_schedule", "", new QFilter[]{
                new QFilter("number", "=", "sync_plan_retry_001")});
        if (expected.isEmpty()) {
            // Before 09:15 no retry plan is created.
            assertNull(plan);
        } else {
            // the second run moves the retry from 9:40 to 9:50 today
            assertEquals("0 50 9 " + expected, plan.getString("plan"));
            assertEquals(job.getPkValue(), plan.getDynamicObject("job").getPkValue());
        }
    }

    /** The day part of today's retry cron ("D M ? YYYY"), or "" before 09:15, when the code schedules no retry. */
    private static String retryCron() {
        Calendar now = Calendar.getInstance();
        // Minutes since midnight are compared with 9 * 60 + 15 = 555; at 09:14 the value is 554,
        // so the result is empty.
        boolean early = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) < 9 * 60 + 15;
        // Calendar.MONTH is zero-based, hence the + 1.
        return early ? "" : now.get(Calendar.DATE) + " " + (now.get(Calendar.MONTH) + 1) + " ? " + now.get(Calendar.YEAR);
    }

    @Test
    void SYNC_5_withoutTheResourceSettingTheUserIsToldItIsNotOpened() throws Exception {
        Host.runJob(schedule("0", null));
        assertEquals(Collections.singletonList("T1(T1)：自动获取外部汇率任务失败。原因：云资源应用未开通，请前往【资源中心】-【应用密钥申请】界面提交云资源密钥开通申请。"),
                contents());
        // Nothing reaches the rate tree when the resource application is not opened.
        assertEquals(0, BusinessDataServiceHelper.load("bd_exrate_tree", "id", null).length);
    }
}
