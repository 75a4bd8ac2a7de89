/*
 * Drives the working-plan jobs through the host against a resource server that serves the plans
 * from calendar/working-plans.json. Before each test the host is started, the server is configured
 * and one country and two orgs are seeded. Many tests first pull plan CN2099 through the sync
 * dialog, which also creates the working time WT-STD, the hours H-DAY and the holidays the plan
 * uses. The tests then cover the plan form's cards, holiday and org pickers, preview and save
 * validation, plus the holiday sync dialogs. Rights are granted to user 1 on org 100 with
 * PermissionServiceHelper.grant.
 */
package kd.bd.assistant.plugin.calendar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bd.assistant.Seed;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Html;
import kd.bos.form.control.Label;
import kd.bos.form.control.WorkCalendar;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.standin.Host;
import kd.bos.standin.ResourceServer;

/**
 * Working-plan jobs CAL-12..23: the plan list, its sync wizard against the resource service (plans served from
 * calendar/working-plans.json), the plan form with its card page and preview, the save validation and the public
 * holiday picker.
 */
class WorkingPlanJobsTest {
    /**
     * One server is shared by all tests in the class; it is created once before them and stopped
     * after them.
     */
    private static ResourceServer server;

    @BeforeAll
    static void serve() throws IOException {
        // The \A delimiter makes next() return the whole resource as a single token, so the server
        // gets the full JSON text.
        try (Scanner in = new Scanner(WorkingPlanJobsTest.class.getResourceAsStream("/calendar/working-plans.json"), "UTF-8")) {
            server = new ResourceServer("[]", in.useDelimiter("\\A").next(), "secret");
        }
    }

    @AfterAll
    static void stop() {
        server.stop();
        // The kd.resource.url property is cleared along with stopping the server, since the sync
        // reads the service through it, as CAL_14 shows.
        System.clearProperty("kd.resource.url");
    }

    @BeforeEach
    void start() {
        Host.start(1L);
        // Reapplied for every test after Host.start, so each test starts with the service
        // reachable, even after CAL_14 clears kd.resource.url partway through.
        server.configure();
        // Country 1000001 (CN) matches the countryId in the JSON used by CAL_21 and the country of
        // the appointed holidays. Orgs 100 and 200 are used by the plan helper and the grants.
        Seed.save("bd_country", "id", 1000001L, "number", "CN", "name", "中国");
        Seed.save("bos_org", "id", 100L, "number", "O100", "name", "总部");
        Seed.save("bos_org", "id", 200L, "number", "O200", "name", "分部");
    }

    /** The user syncs the given remote plans through the sync dialog; gives the stored plan of the first. */
    private static DynamicObject sync(String... numbers) {
        FormView dialog = Host.open("working_plan_sync");
        List<Integer> rows = new ArrayList<>();
        for (String number : numbers) {
            // Finds each number's row in the dialog by its position in the number column. A number
            // the server does not list gives -1.
            rows.add(column(dialog.getModel().getEntryEntity("entryentity"), "number").indexOf(number));
        }
        Host.selectRows(dialog, "entryentity", rows.stream().mapToInt(Integer::intValue).toArray());
        Host.click(dialog, "btnok");
        // Found again by number after the dialog closes, so the result is the stored plan and not
        // a dialog row.
        return one("working_plan", numbers[0]);
    }

    /**
     * Returns null for no match and for more than one match, so a non-null result also means the
     * number is unique.
     */
    private static DynamicObject one(String entity, String number) {
        DynamicObject[] found = BusinessDataServiceHelper.load(entity, "", new QFilter[]{new QFilter("number", "=", number)});
        return found.length == 1 ? found[0] : null;
    }

    /**
     * Turns each row's field into text for assertions: basedata gives its number, a date gives
     * yyyy-MM-dd, and anything else goes through String.valueOf, so null becomes "null".
     */
    private static List<String> column(List<DynamicObject> rows, String field) {
        List<String> values = new ArrayList<>();
        for (DynamicObject row : rows) {
            Object value = row.get(field);
            values.add(value instanceof DynamicObject ? ((DynamicObject) value).getString("number")
                    : value instanceof java.util.Date ? new SimpleDateFormat("yyyy-MM-dd").format(value) : String.valueOf(value));
        }
        return values;
    }

    /**
     * Saves a plan directly, with one org row in the multi-select orgid, whose value is set
     * through fbasedataid.
     */
    private static DynamicObject plan(String number, Long org, String enable) {
        DynamicObject plan = BusinessDataServiceHelper.newDynamicObject("working_plan");
        plan.set("number", number);
        plan.set("enable", enable);
        plan.getDynamicObjectCollection("orgid").addNew().set("fbasedataid", org);
        SaveServiceHelper.save(new DynamicObject[]{plan});
        return plan;
    }

    @Test
    void CAL_12_listItemsOpenWorkingTimeAndHoursLists() {
        ListView list = Host.openList("working_plan");
        Host.itemClick(list, "openformworkingtime", null);
        Host.itemClick(list, "openformworkinghours", null);
        // Both items open lists in new main tabs, in click order: working time first, then working
        // hours.
        assertEquals(2, list.getChildren().size());
        for (int i = 0; i < 2; i++) {
            FormView tab = list.getChildren().get(i);
            assertTrue(tab instanceof ListView);
            assertEquals(i == 0 ? "working_time" : "working_hours", ((ListShowParameter) tab.getFormShowParameter()).getBillFormId());
            assertEquals(ShowType.MainNewTabPage, tab.getFormShowParameter().getOpenStyle().getShowType());
        }
    }

    @Test
    void CAL_13_enableNeedsRightsInThePlansOrgs() {
        Object p1 = plan("P1", 100L, "0").getPkValue();
        Object p2 = plan("P2", 200L, "0").getPkValue();
        // Rights are granted on org 100 only. Enabling P1 and P2 together fails on P2, and neither
        // plan changes ("[0, 0]").
        PermissionServiceHelper.grant(1L, "working_plan", "4730fc5d000000ac", 100L);
        ListView list = Host.openList("working_plan");
        list.getBillList().select(p1, p2);
        list.invokeOperation("enable");
        assertEquals("[error: 没有启用工作日计划P2的权限，请联系管理员。]", list.getNotifications().toString());
        assertEquals("[0, 0]", column(java.util.Arrays.asList(BusinessDataServiceHelper.load("working_plan", "enable",
                new QFilter[0], "number asc")), "enable").toString());

        list.getBillList().select(p1);
        list.invokeOperation("enable");
        assertEquals("1", BusinessDataServiceHelper.loadSingle(p1, "working_plan").getString("enable"));
        // The granted item covers enabling only, so disabling P1 fails even on org 100.
        list.invokeOperation("disable");
        assertEquals("error: 没有禁用工作日计划P1的权限，请联系管理员。", list.getNotifications().get(1));
    }

    @Test
    void CAL_14_syncWizardAgreesSyncsAndReports() {
        ListView list = Host.openList("working_plan");
        Host.itemClick(list, "tblsync", null);
        FormView agreement = Host.lastChild(list);
        assertEquals("working_plan_agreement", agreement.getFormShowParameter().getFormId());
        assertEquals(ShowType.Modal, agreement.getFormShowParameter().getOpenStyle().getShowType());
        // Closing the agreement without agreeing opens no sync dialog, so the list keeps one
        // child.
        assertTrue(agreement.<Html>getControl("htmlap").getContent().startsWith("<p style=\"text-indent: 2em\">同步示例公司预置的工作日计划"));
        Host.close(agreement);
        assertEquals(1, list.getChildren().size());

        Host.itemClick(list, "tblsync", null);
        // Agreeing does not close the agreement. The sync dialog appears only once the agreement
        // is closed.
        Host.click(Host.lastChild(list), "btnok");
        assertFalse(Host.lastChild(list).isClosed());
        Host.close(Host.lastChild(list));
        FormView dialog = Host.lastChild(list);
        assertEquals("working_plan_sync", dialog.getFormShowParameter().getFormId());
        Host.selectRows(dialog, "entryentity", 0);
        Host.click(dialog, "btnok");
        assertTrue(dialog.isClosed());
        assertEquals("[success: 已成功同步工作日计划。]", list.getNotifications().toString());
        // The plan is stored, and the list is refreshed with it as the first row.
        assertNotNull(one("working_plan", "CN2099"));
        assertEquals("CN2099", list.getBillList().getListModel().getQueryResult().getCollection().get(0)
                .getString("number"));

        // With kd.resource.url gone, the same steps end in an error notification; it is at index
        // 1, after the earlier success.
        System.clearProperty("kd.resource.url");
        Host.itemClick(list, "tblsync", null);
        Host.click(Host.lastChild(list), "btnok");
        Host.close(Host.lastChild(list));
        Host.click(Host.lastChild(list), "btnok");
        assertEquals("error: 工作日计划同步失败，请联系管理员。", list.getNotifications().get(1));
    }

    @Test
    void CAL_15_syncDialogListsTheRemotePlans() {
        FormView dialog = Host.open("working_plan_sync");
        List<DynamicObject> rows = dialog.getModel().getEntryEntity("entryentity");
        // Rows keep the served order. US2099 has no country, which column renders as "null".
        assertEquals("[CN2099, CN2100, CN2020, US2099]", column(rows, "number").toString());
        assertEquals("[中国工作日计划, 中国2100年工作日计划, 中国2020年工作日计划, 美国工作日计划]", column(rows, "name").toString());
        assertEquals("[CN, CN, CN, null]", column(rows, "country").toString());
        assertEquals("[2098-01-01, 2100-01-01, 2020-01-01, 2099-01-01]", column(rows, "startdate").toString());
        assertEquals("[2099-12-31, 2100-12-31, 2020-12-31, 2099-12-31]", column(rows, "enddate").toString());
    }

    @Test
    void CAL_16_syncCreatesPlansWithWhatTheyUseOnceAndUpdatesByNumber() {
        // Syncing two plans creates the working time, hours and holiday class they share only
        // once. Each plan keeps its own holiday rows: CN2099 has CN-NY and CN-ND, CN2100 only
        // CN-NY.
        DynamicObject cn2099 = sync("CN2099", "CN2100");
        DynamicObject cn2100 = one("working_plan", "CN2100");
        DynamicObject hours = one("working_hours", "H-DAY");
        DynamicObject workingTime = one("working_time", "WT-STD");
        assertEquals("09:00-12:00,13:00-18:00", hours.getString("hourssummary"));
        // The working time has weekday rows 1 to 5 on H-DAY and no hours on the two weekend rows.
        assertEquals("[H-DAY, H-DAY, H-DAY, H-DAY, H-DAY, null, null]",
                column(workingTime.getDynamicObjectCollection("entryentity"), "hours").toString());
        for (DynamicObject plan : new DynamicObject[]{cn2099, cn2100}) {
            assertEquals(workingTime.getPkValue(), plan.getDynamicObjectCollection("cardentryentity").get(0)
                    .getDynamicObject("workingtime").getPkValue());
            assertEquals("CN", plan.getDynamicObject("countryid").getString("number"));
        }
        assertEquals("[CN-NY, CN-ND]", column(cn2099.getDynamicObjectCollection("entryentity2"), "holiday1").toString());
        assertEquals("[CN-NY]", column(cn2100.getDynamicObjectCollection("entryentity2"), "holiday1").toString());
        assertEquals("[H-DAY]", column(cn2099.getDynamicObjectCollection("entryentity1"), "hours1").toString());
        assertEquals("LEGAL", one("public_holiday", "CN-ND").getDynamicObject("holidayclass").getString("number"));
        assertEquals("[2099-10-01]", column(one("public_holiday_appointday", "CN-ND").getDynamicObjectCollection("entryentity"),
                "startdate").toString());

        // A local rename followed by a resync brings the served name back, so plans are matched by
        // number and overwritten.
        cn2099.set("name", "改名");
        SaveServiceHelper.save(new DynamicObject[]{cn2099});
        sync("CN2099");
        assertEquals("中国工作日计划", one("working_plan", "CN2099").getString("name"));
        for (String entity : new String[]{"working_plan", "working_time", "working_hours", "public_holiday", "int_holidayclass"}) {
            // After both syncs the store holds 2 plans and 2 public holidays, but 1 working time,
            // 1 hours and 1 class, so no duplicates were made.
            assertEquals(entity.equals("working_plan") || entity.equals("public_holiday") ? 2 : 1,
                    BusinessDataServiceHelper.load(entity, "id", new QFilter[0]).length, entity);
        }
    }

    private static FormView openPlan(Object pk) {
        return Host.openBill("working_plan", pk);
    }

    @Test
    void CAL_17_planOpensWithTheCardsWorkingTimeAndOnlyWithRightsForEdit() {
        DynamicObject plan = sync("CN2099");
        // A second working time, WT-2 with cyclemode B and a single day row using H-DAY, is added
        // to the plan as card 1. The plan also gets org 100, where the edit right is granted
        // below.
        DynamicObject shift = Seed.save("working_time", "number", "WT-2", "name", "两班", "cyclemode", "B");
        DynamicObject row = shift.getDynamicObjectCollection("entryentity").addNew();
        row.set("day", "1");
        row.set("datetype", "2");
        row.set("hours", one("working_hours", "H-DAY").getPkValue());
        SaveServiceHelper.save(new DynamicObject[]{shift});
        DynamicObject card = plan.getDynamicObjectCollection("cardentryentity").addNew();
        card.set("workingtime", shift.getPkValue());
        plan.getDynamicObjectCollection("orgid").addNew().set("fbasedataid", 100L);
        SaveServiceHelper.save(new DynamicObject[]{plan});

        // Without rights on the plan's org the form opens read-only; with the grant it opens for
        // edit.
        assertEquals(OperationStatus.VIEW, openPlan(plan.getPkValue()).getStatus());
        PermissionServiceHelper.grant(1L, "working_plan", "0=KX5+QVF5+R", 100L);
        FormView bill = openPlan(plan.getPkValue());
        assertEquals(OperationStatus.EDIT, bill.getStatus());
        // The entry shows card 0's week, with weekdays labelled, workdays as type 1 and weekend
        // days as type 3. The summary joins the periods with ";", where the hours summary used
        // ",".
        List<DynamicObject> shown = bill.getModel().getEntryEntity("entryentity");
        assertEquals("[星期一, 星期二, 星期三, 星期四, 星期五, 星期六, 星期日]", column(shown, "day").toString());
        assertEquals("[1, 1, 1, 1, 1, 3, 3]", column(shown, "datetype").toString());
        assertEquals("09:00-12:00;13:00-18:00", bill.getModel().getValue("summary", 0));
        assertEquals("09:00-12:00;13:00-18:00", bill.getModel().getValue("summary1", 0));
        assertFalse(bill.getVisible("cardentryfixrowap1"));

        // Clicking card 1 swaps the entry to WT-2's single day. Pointing that card at WT-STD
        // brings back the seven days.
        Host.entryRowClick(bill, "cardentryentity", 1);
        assertEquals("[1]", column(bill.getModel().getEntryEntity("entryentity"), "day").toString());
        assertEquals("[2]", column(bill.getModel().getEntryEntity("entryentity"), "datetype").toString());
        Host.setValue(bill, "workingtime", one("working_time", "WT-STD").getPkValue(), 1);
        assertEquals(7, bill.getModel().getEntryRowCount("entryentity"));
        // An end date before the start date makes the save fail, and the shown entry keeps its
        // seven rows.
        Host.setValue(bill, "enddate", Date.valueOf("2000-01-01"));
        assertFalse(bill.invokeOperation("save").isSuccess());
        assertEquals(7, bill.getModel().getEntryRowCount("entryentity"));
    }

    @Test
    void CAL_18_holidayPickerOffersUnusedHolidaysInRangeAndCountry() {
        DynamicObject plan = sync("CN2099");
        Seed.save("bd_country", "id", 1000002L, "number", "US", "name", "美国");
        // The candidates are CN-MAY (in range, China), CN-OLD (2090, out of range), US-JUL (other
        // country) and ANY (a fixed-week holiday with no country).
        Object may = appointed("CN-MAY", 1000001L, "2099-05-01").getPkValue();
        appointed("CN-OLD", 1000001L, "2090-05-01");
        appointed("US-JUL", 1000002L, "2099-07-04");
        Seed.save("public_holiday_fixedweek", "number", "ANY", "name", "母亲节", "month", "5");
        FormView bill = openPlan(plan.getPkValue());
        // newholiday adds row 2 after the synced CN-NY and CN-ND. The picker offers only CN-MAY
        // and ANY, leaving out the out-of-range, other-country and already-used holidays.
        bill.invokeOperation("newholiday");
        assertEquals("[CN-MAY, ANY]", column(Host.openF7(bill, "holiday1", 2), "number").toString());
        Host.pickF7(bill, "holiday1", 2, may);
        // Viewing the picked holiday opens its appointed-day form read-only.
        Host.viewF7Detail(bill, "holiday1", 2);
        FormView detail = Host.lastChild(bill);
        assertEquals("public_holiday_appointday", detail.getFormShowParameter().getFormId());
        assertEquals(OperationStatus.VIEW, detail.getStatus());
        assertEquals("CN-MAY", detail.getModel().getValue("number"));

        // Moving the start date to 06-01 removes the CN-MAY row (05-01) and posts a tip naming the
        // change.
        Host.setValue(bill, "startdate", Date.valueOf("2099-06-01"));
        assertEquals("[tip: 工作日计划“有效期”变更，不在“有效期”内的公共假期已删除,请查看。]", bill.getNotifications().toString());
        assertEquals("[CN-NY, CN-ND]", column(bill.getModel().getEntryEntity("entryentity2"), "holiday1").toString());

        PermissionServiceHelper.grant(1L, "working_plan", "47150e89000000ac", 100L);
        // The org picker lists only O100, the org the new grant covers.
        assertEquals("[O100]", column(Host.openF7(bill, "orgid", -1), "number").toString());

        // With holidays filled in, opening the country picker first asks to delete them and
        // returns no rows. After Yes the countries are listed, and picking US leaves no holiday
        // rows.
        assertTrue(Host.openF7(bill, "countryid", -1).isEmpty());
        assertEquals("确定删除已填写的公共假期？", bill.getConfirm().message);
        Host.answerConfirm(bill, MessageBoxResult.Yes);
        assertEquals("[CN, US]", column(bill.<BasedataEdit>getControl("countryid").getF7List(), "number").toString());
        Host.pickF7(bill, "countryid", -1, 1000002L);
        assertEquals(0, bill.getModel().getEntryRowCount("entryentity2"));
    }

    /**
     * Saves an appointed holiday for one country with a single one-day range.
     */
    private static DynamicObject appointed(String number, Long country, String day) {
        DynamicObject holiday = BusinessDataServiceHelper.newDynamicObject("public_holiday_appointday");
        holiday.set("number", number);
        holiday.set("countryid", country);
        DynamicObject range = holiday.getDynamicObjectCollection("entryentity").addNew();
        range.set("startdate", Date.valueOf(day));
        range.set("enddate", Date.valueOf(day));
        SaveServiceHelper.save(new DynamicObject[]{holiday});
        return holiday;
    }

    @Test
    void CAL_19_cardPageEditsAndAddsCards() {
        DynamicObject plan = sync("CN2099");
        FormView bill = openPlan(plan.getPkValue());
        // Editing opens the card page on card 0 (WT-STD). Its end date is shortened to 2098-12-31,
        // so a new card can cover 2099.
        Host.click(bill, "editbutton");
        FormView edit = Host.lastChild(bill);
        assertEquals("working_time_editpage", edit.getFormShowParameter().getFormId());
        assertEquals("WT-STD", ((DynamicObject) edit.getModel().getValue("workingtime")).getString("number"));
        Host.setValue(edit, "validity_enddate", Date.valueOf("2098-12-31"));
        Host.click(edit, "btnok");
        assertTrue(edit.isClosed());

        Host.click(bill, "addbutton");
        FormView add = Host.lastChild(bill);
        // The add page gets row index -1 and opens with no working time. After OK, the entry shows
        // the new card's seven days.
        assertEquals((Object) (-1), add.getFormShowParameter().getCustomParam("cardentryentityrowindex"));
        assertNull(add.getModel().getValue("workingtime"));
        Host.setValue(add, "workingtime", one("working_time", "WT-STD").getPkValue());
        Host.setValue(add, "validity_startdate", Date.valueOf("2099-01-01"));
        Host.setValue(add, "validity_enddate", Date.valueOf("2099-12-31"));
        Host.click(add, "btnok");
        assertEquals(7, bill.getModel().getEntryRowCount("entryentity"));
        // The save keeps the plan's primary key and stores both cards with their validity ranges.
        assertTrue(bill.invokeOperation("save").isSuccess());
        List<DynamicObject> cards = one("working_plan", "CN2099").getDynamicObjectCollection("cardentryentity");
        assertEquals("[2098-01-01, 2099-01-01]", column(cards, "validity_startdate").toString());
        assertEquals("[2098-12-31, 2099-12-31]", column(cards, "validity_enddate").toString());
        assertEquals(plan.getPkValue(), one("working_plan", "CN2099").getPkValue());
    }

    @Test
    void CAL_20_previewShowsTheYearAndTheChosenDay() {
        FormView bill = openPlan(sync("CN2099").getPkValue());
        bill.invokeOperation("preview");
        FormView preview = Host.lastChild(bill);
        // The preview opens on 2098, the plan's first year, with preyear hidden. Stepping to 2099,
        // the last year, hides nextyear instead.
        assertEquals((Object) 2098, preview.getModel().getValue("year"));
        assertFalse(preview.getVisible("preyear"));
        Host.click(preview, "nextyear");
        WorkCalendar calendar = preview.getControl("workcalendarap");
        assertEquals(2099, calendar.getShownYear());
        assertTrue(preview.getVisible("preyear"));
        assertFalse(preview.getVisible("nextyear"));
        assertEquals("2099", preview.<Label>getControl("yearlabel").getText());
        Map<String, String> types = new TreeMap<>();
        // Collects date → type for every shown day of 2099: 365 entries, read back through a
        // sorted map.
        calendar.getShownData().forEach(day -> types.put(day.get("workDate"), day.get("dateType")));
        assertEquals(365, types.size());
        assertEquals("[3, 1, 4, 4]", java.util.Arrays.asList(types.get("2099-01-01"), types.get("2099-01-02"),
                types.get("2099-01-03"), types.get("2099-01-04")).toString());
        // The synced holiday run marks 10-01..10-07 as type 3, with 09-27 and 10-08 as type 1.
        assertEquals("1 3 3 1", types.get("2099-09-27") + " " + types.get("2099-10-01") + " " + types.get("2099-10-07") + " "
                + types.get("2099-10-08"));

        // Clicking the calendar with no date selected only posts a tip.
        Host.click(preview, "workcalendarap");
        assertEquals("[tip: 请选择日期。]", preview.getNotifications().toString());
        calendar.selectDates("2099-10-02");
        Host.click(preview, "workcalendarap");
        // A holiday date sets the holiday flag and names the holiday in the label.
        assertEquals(Boolean.TRUE, preview.getModel().getValue("holiday"));
        assertEquals("全天假日: 国庆节", preview.<Label>getControl("lab_holiday").getText());
        calendar.selectDates("2099-09-28");
        Host.click(preview, "workcalendarap");
        assertEquals(Boolean.FALSE, preview.getModel().getValue("holiday"));
        assertEquals(Boolean.TRUE, preview.getModel().getValue("workdate"));
        // A workday lists its periods one per line, "start ~ end", separated by \r\n.
        assertEquals("09:00 ~ 12:00\r\n13:00 ~ 18:00", preview.<Label>getControl("worktimelabel").getText());
        assertEquals("2099-09-28", preview.<Label>getControl("datelabel").getText());
    }

    /**
     * Saves with the plan JSON and an optional plan type passed as operation variables. A null
     * type leaves workingPlanType unset, which CAL_21 uses to save without "add".
     */
    private static OperationResult save(FormView bill, String workingPlanStr, String type) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("workingPlanStr", workingPlanStr);
        if (type != null) {
            option.setVariableValue("workingPlanType", type);
        }
        return bill.invokeOperation("save", option);
    }

    /**
     * Flattens every validation message of the result into one list string, giving "[]" when there
     * are none.
     */
    private static String errors(OperationResult result) {
        List<String> messages = new ArrayList<>();
        result.getValidateResult().getValidateErrors().values().forEach(v -> v.getAllErrorInfo().forEach(e -> messages.add(e.getMessage())));
        return messages.toString();
    }

    @Test
    void CAL_21_saveValidatesThePlan() {
        FormView bill = openPlan(null);
        Host.setValue(bill, "number", "NEW");
        Host.setValue(bill, "startdate", Date.valueOf("2099-12-31"));
        Host.setValue(bill, "enddate", Date.valueOf("2099-01-01"));
        // An end date before the start date yields one validation error, and no plan NEW is
        // stored.
        OperationResult result = save(bill, "{\"countryId\":0,\"specificDateList\":[]}", "add");
        assertFalse(result.isSuccess());
        assertEquals("[工作日计划有效期结束日期应大于等于开始日期。]", errors(result));
        assertNull(one("working_plan", "NEW"));
    }

    @Test
    void CAL_21_hoursAlreadyOnThePlanMayBeDisabledLater() {
        DynamicObject plan = sync("CN2099");
        DynamicObject hours = one("working_hours", "H-DAY");
        hours.set("enable", "0");
        SaveServiceHelper.save(new DynamicObject[]{hours});
        // The JSON names the synced plan and refers to the now-disabled H-DAY hours in its
        // specific dates.
        String json = "{\"id\":" + plan.getPkValue() + ",\"countryId\":1000001,\"specificDateList\":[{\"hours\":"
                + hours.getPkValue() + "}]}";
        FormView bill = openPlan(plan.getPkValue());
        Host.setValue(bill, "name", "改名");
        // Without a type the disabled hours pass and the rename is stored; with "add" the same
        // hours are rejected.
        assertEquals("[]", errors(save(bill, json, null)));
        assertEquals("改名", one("working_plan", "CN2099").getString("name"));
        assertEquals("[工作时段已禁用。]", errors(save(bill, json, "add")));

        // Card 0 now ends mid-year, and a new exception row 1 (09-26..09-27) is a rest day that
        // still has hours. The save reports three errors in order: the card ranges no longer add
        // up to the plan's validity, the exception dates repeat, and a rest day must have no
        // hours.
        Host.setValue(bill, "validity_enddate", Date.valueOf("2099-06-30"), 0);
        bill.invokeOperation("newspecialdate");
        Host.setValue(bill, "date1", Date.valueOf("2099-09-26"), 1);
        Host.setValue(bill, "enddate1", Date.valueOf("2099-09-27"), 1);
        Host.setValue(bill, "datetype1", "3", 1);
        Host.setValue(bill, "hours1", hours.getPkValue(), 1);
        assertEquals("[工作日模式的日期间隔累加后不等于工作日计划的有效期，请修改。, 例外日期重复。, 例外日期的日期类型为休息日，则工作时段必须为空。]",
                errors(save(bill, json, null)));
    }

    @Test
    void CAL_22_holidaySyncDisclaimerAgrees() {
        FormView form = Host.open("work_calendar_sync_agreement");
        assertTrue(form.<Html>getControl("htmlap").getContent().startsWith("<p style=\"text-indent: 2em\">同步示例公司预置的公共假期。"));
        // Agreeing returns TRUE but leaves the form open; in CAL_14 the form is closed by the
        // caller.
        Host.click(form, "btnok");
        assertEquals(Boolean.TRUE, form.getReturnData());
        assertFalse(form.isClosed());
    }

    @Test
    void CAL_23_holidayPickerReturnsTheChosenPlansDays() {
        FormView form = Host.open("work_calendar_sync");
        List<DynamicObject> rows = form.getModel().getEntryEntity("entryentity");
        // Only the two CN plans are offered here, named by their holiday year.
        assertEquals("[CN2099, CN2100]", column(rows, "number").toString());
        assertEquals("[2099年公共假期, 2100年公共假期]", column(rows, "name").toString());
        assertEquals("[CN, CN]", column(rows, "country").toString());
        Host.selectRows(form, "entryentity", 0);
        Host.click(form, "btnok");
        assertTrue(form.isClosed());
        // The returned map carries a status and, under data, the chosen plan's dates with their
        // types. It goes through a TreeMap so the string compares in date order.
        Map<?, ?> result = (Map<?, ?>) form.getReturnData();
        assertEquals("success", result.get("status"));
        assertEquals("{2099-09-27=1, 2099-10-01=3, 2099-10-02=3, 2099-10-03=3, 2099-10-04=3, 2099-10-05=3, 2099-10-06=3, "
                + "2099-10-07=3}", new TreeMap<>((Map<?, ?>) result.get("data")).toString());
    }
}
