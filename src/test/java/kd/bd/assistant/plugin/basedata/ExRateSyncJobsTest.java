/*
 * Drives external rate sync through the FX configuration form. seed stores a user, currencies,
 * three currency pairs and tables T1 and T2; turnOnSync switches sync on and accepts the protocol
 * child form; addRow appends and fills a sync row. Saving the form through its donothing operation
 * is expected to keep one scheduler job and one schedule per stored sync row. numbers derives
 * their numbers from the stored rows, and stored looks them up.
 */
package kd.bd.assistant.plugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bd.assistant.Seed;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Html;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Host;

/**
 * Exchange-rate sync jobs SYNC-1 and SYNC-2, through the FX configuration form (bd_exrate_config): turning external
 * sync on with its agreement, and the scheduler jobs and plans its save keeps, one per sync row.
 */
public class ExRateSyncJobsTest {
    /**
     * Primary keys of tables T1 and T2, from seed.
     */
    private Object t1;
    private Object t2;

    /** User 2, currencies USD, EUR, CNY (and the pairs of USD, EUR and GBP to CNY), tables T1 and T2 quoted in CNY. */
    public static Object[] seed() {
        // User 2 becomes the notify user of SYNC_1's first row.
        Seed.save("bos_user", "id", 2L, "number", "u2", "name", "张三");
        Object cny = Seed.save("bd_currency", "number", "CNY", "name", "人民币", "enable", "1").getPkValue();
        Seed.save("bd_currency", "number", "USD", "name", "美元", "enable", "1");
        Seed.save("bd_currency", "number", "EUR", "name", "欧元", "enable", "1");
        // New sync rows take all three stored pairs, as the job params show, GBP/CNY included
        // though no GBP currency is stored.
        for (String pair : new String[]{"USD/CNY", "EUR/CNY", "GBP/CNY"}) {
            Seed.save("bd_exrate_currpair", "number", pair);
        }
        return new Object[]{table("T1", cny), table("T2", cny)};
    }

    private static Object table(String number, Object cny) {
        return Seed.save("bd_exratetable", "number", number, "name", number, "cur", cny, "enable", "1").getPkValue();
    }

    /** The user opens the FX configuration and turns external sync on, agreeing to the protocol. */
    public static FormView turnOnSync() {
        FormView form = Host.openBill("bd_exrate_config", null);
        Host.setValue(form, "exratesync", true);
        // Accepting the protocol child keeps sync on; closing it instead turns sync off again, as
        // SYNC_2 shows.
        Host.lastChild(form).invokeOperation("donothing");
        return form;
    }

    /** Adds a sync row (all currency pairs by default) of a table, sync type "0" (today) or "1" (last month). */
    public static void addRow(FormView form, Object table, String type, Object notifyUser) {
        form.invokeOperation("newsyncentry");
        // The new row is the last entry, so its index is size - 1.
        int row = form.getModel().getEntryEntity("exratesync_entry").size() - 1;
        Host.setValue(form, "exratetable", table, row);
        Host.setValue(form, "datasource", "FX_003", row);
        Host.setValue(form, "type", type, row);
        Host.setValue(form, "starttime", "2024-01-01", row);
        Host.setValue(form, "endtime", "2099-12-31", row);
        Host.setValue(form, "snotifytype", "email", row);
        Host.setValue(form, "notifyuser", notifyUser, row);
    }

    /** The scheduler number of each stored sync row ("bos_i18nbd_" + entry id). */
    public static List<String> numbers() {
        List<String> numbers = new ArrayList<>();
        // Reads the first stored configuration and throws if none is stored; order follows the
        // stored entry collection.
        for (DynamicObject row : BusinessDataServiceHelper.load("bd_exrate_config", "", null)[0]
                .getDynamicObjectCollection("exratesync_entry")) {
            numbers.add("bos_i18nbd_" + row.getPkValue());
        }
        return numbers;
    }

    static DynamicObject stored(String entity, String number) {
        // Returns the record with that number, or null, as SYNC_1 expects after a row's job and
        // schedule are removed.
        return BusinessDataServiceHelper.loadSingle(entity, "", new QFilter[]{new QFilter("number", "=", number)});
    }

    @BeforeEach
    void start() {
        Host.start(1L);
        Object[] tables = seed();
        t1 = tables[0];
        t2 = tables[1];
    }

    @Test
    void SYNC_1_configSaveKeepsAJobAndPlanPerSyncRow() {
        FormView form = turnOnSync();
        addRow(form, t1, "0", 2L);
        addRow(form, t2, "1", null);
        // Invoking donothing on the configuration form saves it, as the success notification
        // shows.
        form.invokeOperation("donothing");
        assertEquals("success: 保存成功。", form.getNotifications().get(0));
        List<String> numbers = numbers();
        DynamicObject job = stored("sch_job", numbers.get(0));
        assertEquals("kd.bd.assistant.task.ExrateSyncTask", job.getString("taskclassname"));
        // The params are reparsed and written with sorted keys so the comparison does not depend
        // on key order.
        assertEquals("{\"currpair\":[\"USD/CNY\",\"EUR/CNY\",\"GBP/CNY\"],\"datasource\":\"FX_003\",\"exratetable\":\"T1\","
                + "\"msg\":\"T1(T1)：自动获取外部汇率任务\",\"name\":\"T1\",\"notifyType\":\"email\",\"notifyuser\":2,\"type\":\"0\"}",
                JSON.toJSONString(JSON.parseObject(job.getString("params")), com.alibaba.fastjson.serializer.SerializerFeature.MapSortField));
        assertEquals(1L, job.getLong("runbyuserid"));
        DynamicObject plan = stored("sch_schedule", numbers.get(0));
        assertEquals("0 30 9 * * ?", plan.getString("plan"));
        assertEquals(job.getPkValue(), plan.getDynamicObject("job").getPkValue());
        // Type 0 plans daily at 09:30 and type 1 at 06:00 on the first of each month, in Quartz
        // cron form.
        assertEquals("0 0 6 1 * ?", stored("sch_schedule", numbers.get(1)).getString("plan"));
        // The second row had no notify user; its params carry 1, the id given to Host.start.
        assertEquals(1, JSON.parseObject(stored("sch_job", numbers.get(1)).getString("params")).getIntValue("notifyuser"));
        assertEquals(1, BusinessDataServiceHelper.load("bd_exratesync_guide", "id", null).length);

        // T1's row goes to last month's rates, T2's row is removed
        Host.setValue(form, "type", "1", 0);
        Host.selectRows(form, "exratesync_entry", 1);
        form.invokeOperation("deletesyncentry");
        form.invokeOperation("donothing");
        // Only row 0's number remains. Its job keeps its primary key while its schedule is a new
        // record, and the deleted row's job and schedule are gone.
        assertEquals(numbers.subList(0, 1), numbers());
        assertEquals(job.getPkValue(), stored("sch_job", numbers.get(0)).getPkValue());
        DynamicObject replan = stored("sch_schedule", numbers.get(0));
        assertEquals("0 0 6 1 * ?", replan.getString("plan"));
        assertNotEquals(plan.getPkValue(), replan.getPkValue());
        assertNull(stored("sch_job", numbers.get(1)));
        assertNull(stored("sch_schedule", numbers.get(1)));
        assertEquals(1, BusinessDataServiceHelper.load("sch_schedule", "id", null).length);
    }

    @Test
    void SYNC_1_checks_oneRulePerTableAndMinuteCron() {
        FormView form = turnOnSync();
        addRow(form, t1, "0", null);
        // Two rows for T1 break the one-rule-per-table check.
        addRow(form, t1, "1", null);
        form.invokeOperation("donothing");
        assertEquals("tip: 每个汇率表只能配置一条自动同步规则，请修改。", form.getNotifications().get(0));

        Host.setValue(form, "exratetable", t2, 1);
        Host.setValue(form, "type", null, 1);
        // A cron firing every second is refused as finer than a minute, and neither a job nor the
        // configuration is stored.
        Host.setValue(form, "cron", "* * * * * ?", 1);
        form.invokeOperation("donothing");
        assertEquals("error: \"cron表达式\"的周期设置仅支持分钟级别，请修改。", form.getNotifications().get(1));
        assertEquals(0, BusinessDataServiceHelper.load("sch_job", "id", null).length);
        assertEquals(0, BusinessDataServiceHelper.load("bd_exrate_config", "id", null).length);
    }

    @Test
    void SYNC_2_syncNeedsTheAgreementAndStaysOnWithSyncRows() {
        FormView form = Host.openBill("bd_exrate_config", null);
        // Switching sync on opens the bd_exratesync_protocol form first.
        Host.setValue(form, "exratesync", true);
        FormView protocol = Host.lastChild(form);
        assertEquals("bd_exratesync_protocol", protocol.getFormShowParameter().getFormId());
        assertTrue(((Html) protocol.getControl("htmlap")).getContent().startsWith("<p style=\"text-indent: 2em\">示例软件提供了"));
        Host.close(protocol);
        assertEquals(Boolean.FALSE, form.getModel().getValue("exratesync"));

        Host.setValue(form, "exratesync", true);
        protocol = Host.lastChild(form);
        protocol.invokeOperation("donothing");
        assertTrue(protocol.isClosed());
        // Accepting the agreement shows the sync entry.
        assertEquals(Boolean.TRUE, form.getModel().getValue("showexratesyncentry"));

        form.invokeOperation("newsyncentry");
        // With a sync row present, sync can't be turned off and stays on.
        Host.setValue(form, "exratesync", false);
        assertEquals("[tip: “自动同步配置”已存在，不能关闭“外部汇率同步”。]", form.getNotifications().toString());
        assertEquals(Boolean.TRUE, form.getModel().getValue("exratesync"));
        assertEquals(2, form.getChildren().size());
    }
}
