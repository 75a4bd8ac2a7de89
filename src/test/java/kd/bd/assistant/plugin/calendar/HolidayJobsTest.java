/*
 * Drives the public-holiday jobs through the host: the holiday list with its type picker, the
 * appointed-day, fixed-date and fixed-week forms, the holiday-class F7, and the save checks. The
 * picker's choice decides which type form opens. The tests read the shared public_holiday entity
 * to see what each type form saved, including the type code it wrote (2 for appointed days, 3 for
 * fixed weeks). Saves either pass, stop at a confirm that needs an answer, or throw a
 * KDBizException with the validation message, and the tests check that nothing is stored in the
 * failing cases.
 */
package kd.bd.assistant.plugin.calendar;

import static kd.bd.assistant.Seed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Host;

/**
 * Public-holiday jobs CAL-1..9, started as the platform starts them: the public-holiday list, the type picker, the
 * three holiday forms with their F7, toolbar, confirm and save operation.
 */
class HolidayJobsTest {

    /**
     * Runs before every test, so each one starts from Host.start(1L).
     */
    @BeforeEach
    void start() {
        Host.start(1L);
    }

    /**
     * Loads one field from every row of the entity in id order and returns the values as strings.
     * Reading public_holiday this way shows the rows saved through any of the type forms.
     */
    private static List<String> stored(String entity, String field) {
        List<String> values = new ArrayList<>();
        for (DynamicObject row : BusinessDataServiceHelper.load(entity, field, new QFilter[0], "id asc")) {
            values.add(row.getString(field));
        }
        return values;
    }

    /**
     * Counts the rows of the list's current query result, which CAL_1 uses to tell whether the
     * list has been refreshed.
     */
    private static int listRows(ListView list) {
        return list.getBillList().getListModel().getQueryResult().getCollection().size();
    }

    /**
     * Builds an unsaved appointed-day bill whose ranges come as start/end pairs, adding one entry
     * row per pair. A null start leaves that row's start blank, and calling it with no ranges
     * gives a bill with no rows. For example, ("A", "2024-10-01", "2024-10-02", null,
     * "2024-10-05") gives row 0 complete and row 1 without a start. An odd count would index past
     * the array at ranges[i + 1].
     */
    private static FormView appointDay(String name, String... ranges) {
        FormView bill = Host.openBill("public_holiday_appointday", null);
        Host.setValue(bill, "name", name);
        for (int i = 0; i < ranges.length; i += 2) {
            Host.itemClick(bill, "btnadd", null);
            Host.setValue(bill, "startdate", ranges[i] == null ? null : Date.valueOf(ranges[i]), i / 2);
            Host.setValue(bill, "enddate", Date.valueOf(ranges[i + 1]), i / 2);
        }
        return bill;
    }

    @Test
    void CAL_1_newHolidayOpensTheChosenTypeFormAndRefreshesTheList() {
        ListView list = Host.openList("public_holiday");
        Host.itemClick(list, "tblnew", null);
        FormView picker = Host.lastChild(list);
        assertEquals("holiday_type", picker.getFormShowParameter().getFormId());
        assertEquals(ShowType.Modal, picker.getFormShowParameter().getOpenStyle().getShowType());

        // Confirming with no type chosen keeps the picker open and posts a tip.
        Host.click(picker, "btnok");
        assertEquals("[tip: 请选择假期。]", picker.getNotifications().toString());
        assertFalse(picker.isClosed());

        // Choosing "2" makes the picker open the appointed-day form.
        Host.setValue(picker, "radiogroupfield", "2");
        Host.click(picker, "btnok");
        assertTrue(picker.isClosed());
        FormView bill = Host.lastChild(list);
        assertEquals("public_holiday_appointday", bill.getFormShowParameter().getFormId());
        Host.setValue(bill, "name", "国庆节");
        Host.itemClick(bill, "btnadd", null);
        Host.setValue(bill, "startdate", Date.valueOf("2024-10-01"), 0);
        Host.setValue(bill, "enddate", Date.valueOf("2024-10-07"), 0);
        Host.click(bill, "save");
        // The list is not refreshed when the bill saves, only when the bill closes, so the count
        // goes from 0 to 1.
        assertEquals(0, listRows(list));

        Host.close(bill);
        assertEquals(1, listRows(list));
        assertEquals("[2]", stored("public_holiday", "type").toString());
    }

    @Test
    void CAL_2_numberLinkOpensTheHolidayInItsTypeForm() {
        // The holiday is saved straight into the fixed-week entity. The list still reaches it
        // through the number link, which opens it in its own type form, modal, with its month
        // loaded.
        Object pk = save("public_holiday_fixedweek", "number", "MD", "name", "母亲节", "month", "5").getPkValue();
        ListView list = Host.openList("public_holiday");
        assertEquals("bos_list", list.getFormShowParameter().getFormId());
        Host.hyperLinkClick(list, "number", pk);

        FormView bill = Host.lastChild(list);
        assertEquals("public_holiday_fixedweek", bill.getFormShowParameter().getFormId());
        assertEquals(ShowType.Modal, bill.getFormShowParameter().getOpenStyle().getShowType());
        assertEquals("5", bill.getModel().getValue("month"));

        // This toolbar item opens the holiday-class list in a new main tab rather than as a modal.
        Host.itemClick(list, "toholidayclasslist", null);
        FormView classList = Host.lastChild(list);
        assertTrue(classList instanceof ListView);
        assertEquals(ShowType.MainNewTabPage, classList.getFormShowParameter().getOpenStyle().getShowType());
    }

    @Test
    void CAL_3_holidayClassFormOpensModal() {
        FormView form = Host.openBill("int_holidayclass", null);
        assertEquals(ShowType.Modal, form.getFormShowParameter().getOpenStyle().getShowType());
    }

    @Test
    void CAL_4_holidayClassPickerOffersClassesOfNoCountryAndTheChosenOne() {
        // Classes with no country are offered whatever the country. A chosen country adds its own
        // classes, and switching to another country clears a class that belongs to the old one.
        Object cn = save("bd_country", "number", "CN", "name", "中国").getPkValue();
        Object us = save("bd_country", "number", "US", "name", "美国").getPkValue();
        save("int_holidayclass", "number", "ALL", "name", "通用");
        Object cnClass = save("int_holidayclass", "number", "CNC", "name", "中国假期", "country", cn).getPkValue();
        save("int_holidayclass", "number", "USC", "name", "美国假期", "country", us);
        FormView bill = Host.openBill("public_holiday_fixedweek", null);
        assertEquals("[ALL]", numbers(Host.openF7(bill, "holidayclass", -1)));

        Host.setValue(bill, "countryid", cn);
        assertEquals("[ALL, CNC]", numbers(Host.openF7(bill, "holidayclass", -1)));
        Host.pickF7(bill, "holidayclass", -1, cnClass);
        assertEquals("CNC", ((DynamicObject) bill.getModel().getValue("holidayclass")).getString("number"));

        Host.setValue(bill, "countryid", us);
        assertNull(bill.getModel().getValue("holidayclass"));
    }

    private static String numbers(List<DynamicObject> rows) {
        List<String> numbers = new ArrayList<>();
        rows.forEach(row -> numbers.add(row.getString("number")));
        return numbers.toString();
    }

    @Test
    void CAL_5_fixedDateRulesAreSavedAsExtendRulesAndReopenOnce() {
        FormView bill = Host.openBill("public_holiday_fixeddate", null);
        Host.setValue(bill, "name", "春节");
        Host.setValue(bill, "month", "2");
        // The day list follows the month: February offers 29 days ending at "29", and April offers
        // 30 in CAL_5_severalDaysDropTheRules.
        assertEquals(29, bill.<ComboEdit>getControl("dayofmonth").getComboItems().size());
        assertEquals("29", bill.<ComboEdit>getControl("dayofmonth").getComboItems().get(28).getValue());
        Host.setValue(bill, "dayofmonth", "1");
        // A single day of month shows the extend-rule panel advconap.
        assertTrue(bill.getVisible("advconap"));
        // One-character values add an entry row and set its dayofweek on the new last row.
        // Two-character values set that row's rule, since row -1 falls on the row just added. The
        // pairs 6/"02" and 7/"01" are saved as "602,701", dayofweek followed by rule,
        // comma-joined.
        for (String rule : new String[]{"6", "02", "7", "01"}) {
            if (rule.length() == 1) {
                bill.invokeOperation("newentry");
                Host.setValue(bill, "dayofweek", rule, bill.getModel().getEntryRowCount("entryentity") - 1);
            } else {
                Host.setValue(bill, "rule", rule, -1);
            }
        }
        Host.click(bill, "save");
        DynamicObject holiday = BusinessDataServiceHelper.loadSingle(bill.getModel().getDataEntity().getPkValue(),
                "public_holiday_fixeddate");
        assertEquals("2月1日", holiday.getString("holiday"));
        assertEquals("602,701", holiday.getString("extendrules"));

        // Reopening rebuilds exactly the two entry rows from extendrules. Editing row 1 to "03"
        // gives "603"→"703", and reopening again still shows two rows, not four.
        FormView reopened = Host.openBill("public_holiday_fixeddate", holiday.getPkValue());
        assertEquals(2, reopened.getModel().getEntryRowCount("entryentity"));
        assertEquals("7", reopened.getModel().getValue("dayofweek", 1));
        Host.setValue(reopened, "rule", "03", 1);
        Host.click(reopened, "save");
        assertEquals("[602,703]", stored("public_holiday_fixeddate", "extendrules").toString());
        assertEquals(2, Host.openBill("public_holiday_fixeddate", holiday.getPkValue()).getModel()
                .getEntryRowCount("entryentity"));

        // Rule "06" on the Sunday row is rejected as an overlap, and the stored rules stay
        // "602,703".
        Host.setValue(reopened, "rule", "06", 1);
        KDBizException overlap = assertThrows(KDBizException.class, () -> reopened.invokeOperation("save"));
        assertEquals("顺延规则存在重叠，请检查顺延规则。", overlap.getMessage());
        assertEquals("[602,703]", stored("public_holiday_fixeddate", "extendrules").toString());
    }

    @Test
    void CAL_5_severalDaysDropTheRules() {
        FormView bill = Host.openBill("public_holiday_fixeddate", null);
        Host.setValue(bill, "month", "4");
        assertEquals(30, bill.<ComboEdit>getControl("dayofmonth").getComboItems().size());
        Host.setValue(bill, "dayofmonth", "4");
        bill.invokeOperation("newentry");
        Host.setValue(bill, "extendrules", "601");
        // Choosing several days (",4,5") clears the entry rows and extendrules and hides the rule
        // panel.
        Host.setValue(bill, "dayofmonth", ",4,5");
        assertEquals(0, bill.getModel().getEntryRowCount("entryentity"));
        assertNull(bill.getModel().getValue("extendrules"));
        assertFalse(bill.getVisible("advconap"));
    }

    @Test
    void CAL_6_fixedWeekSaveNamesTheHoliday() {
        FormView bill = Host.openBill("public_holiday_fixedweek", null);
        Host.setValue(bill, "name", "母亲节");
        Host.setValue(bill, "month", "5");
        Host.setValue(bill, "weekofmonth", "2");
        Host.setValue(bill, "dayofweek", "7");
        Host.click(bill, "save");
        // The fixed-week holiday text is built as month, week number and dayofweek, e.g. 5/2/7 →
        // "5月第2个7", and the shared row gets type 3.
        assertEquals("[5月第2个7]", stored("public_holiday_fixedweek", "holiday").toString());
        assertEquals("[3]", stored("public_holiday", "type").toString());
    }

    @Test
    void CAL_7_appointedDateRowsAreAddedAndDeleted() {
        FormView bill = Host.openBill("public_holiday_appointday", null);
        // Deleting with no row selected only posts a tip.
        Host.itemClick(bill, "btndel", null);
        assertEquals("[tip: 请选择一行进行操作。]", bill.getNotifications().toString());

        Host.itemClick(bill, "btnadd", null);
        Host.itemClick(bill, "btnadd", null);
        Host.setValue(bill, "startdate", Date.valueOf("2024-05-01"), 0);
        assertEquals(2, bill.getModel().getEntryRowCount("entryentity"));
        // The delete removes the second, just-added row, so row 0 keeps its start date.
        Host.itemClick(bill, "btndel", null);
        assertEquals(1, bill.getModel().getEntryRowCount("entryentity"));
        assertEquals(Date.valueOf("2024-05-01"), bill.getModel().getValue("startdate", 0));
    }

    @Test
    void CAL_8_duplicateNameAsksBeforeSaving() {
        // A holiday with the same name already exists, so the next save must ask before writing.
        save("public_holiday_fixedweek", "name", "母亲节", "holiday", "5月第2个7", "month", "5", "weekofmonth", "2",
                "dayofweek", "7");
        FormView bill = Host.openBill("public_holiday_fixedweek", null);
        Host.setValue(bill, "name", "母亲节");
        Host.setValue(bill, "month", "6");
        Host.setValue(bill, "weekofmonth", "2");
        Host.setValue(bill, "dayofweek", "7");
        Host.click(bill, "save");
        assertEquals("存在相同名称的公共假期，确定保存？", bill.getConfirm().message);
        assertEquals(1, stored("public_holiday", "name").size());

        // Cancel stores nothing. Saving again and answering Yes stores the second holiday despite
        // the duplicate name.
        Host.answerConfirm(bill, MessageBoxResult.Cancel);
        assertEquals(1, stored("public_holiday", "name").size());
        Host.click(bill, "save");
        Host.answerConfirm(bill, MessageBoxResult.Yes);
        assertEquals("[5月第2个7, 6月第2个7]", stored("public_holiday", "holiday").toString());
    }

    @Test
    void CAL_8_sameDateOrBothAreNamedInTheConfirm() {
        // Stored directly, with the range 10-01..10-07.
        DynamicObject stored = BusinessDataServiceHelper.newDynamicObject("public_holiday_appointday");
        stored.set("name", "国庆节");
        DynamicObject range = stored.getDynamicObjectCollection("entryentity").addNew();
        range.set("startdate", Date.valueOf("2024-10-01"));
        range.set("enddate", Date.valueOf("2024-10-07"));
        SaveServiceHelper.save(new DynamicObject[]{stored});

        // The range touches the stored one only on 10-07, and that shared day alone is enough to
        // count as the same dates.
        FormView other = appointDay("中秋节", "2024-10-07", "2024-10-08");
        Host.click(other, "save");
        assertEquals("存在相同日期配置的公共假期，确定保存？", other.getConfirm().message);
        FormView same = appointDay("国庆节", "2024-09-30", "2024-10-01");
        Host.click(same, "save");
        assertEquals("存在相同名称和相同日期配置的公共假期，确定保存？", same.getConfirm().message);
        // Resaving the stored holiday itself raises no confirm, so it is not compared with its own
        // row.
        FormView edited = Host.openBill("public_holiday_appointday", stored.getPkValue());
        Host.click(edited, "save");
        assertNull(edited.getConfirm());
    }

    @Test
    void CAL_9_appointedDateSaveNeedsRanges() {
        // With no date rows, the save throws and nothing reaches public_holiday.
        FormView bill = appointDay("国庆节");
        KDBizException empty = assertThrows(KDBizException.class, () -> Host.click(bill, "save"));
        assertEquals("请选择日期范围。", empty.getMessage());
        assertTrue(stored("public_holiday", "name").isEmpty());
    }

    @Test
    void CAL_9_rangesMustBeCompleteAndApart() {
        // The blank start in the second pair is reported as row 2.
        KDBizException blank = assertThrows(KDBizException.class,
                () -> Host.click(appointDay("A", "2024-10-01", "2024-10-02", null, "2024-10-05"), "save"));
        assertEquals("第2行：日期范围不能为空。", blank.getMessage());
        // Rows 2 and 3 share 10-06 and are reported together. Row C's ranges meet without sharing
        // a day (10-02 then 10-03), and that is accepted.
        KDBizException overlap = assertThrows(KDBizException.class, () -> Host.click(appointDay("B",
                "2024-10-01", "2024-10-02", "2024-10-05", "2024-10-06", "2024-10-06", "2024-10-08"), "save"));
        assertEquals("第2、3行: 日期范围不能有重叠。", overlap.getMessage());
        Host.click(appointDay("C", "2024-10-01", "2024-10-02", "2024-10-03", "2024-10-04"), "save");
        assertEquals("[C]", stored("public_holiday", "name").toString());
        // D is valid and E has no ranges. Saving both in one operation throws, and neither is
        // stored.
        DynamicObject[] two = {appointDay("D", "2024-11-01", "2024-11-02").getModel().getDataEntity(),
            appointDay("E").getModel().getDataEntity()};
        assertThrows(KDBizException.class, () -> OperationServiceHelper.executeOperate("save", "public_holiday_appointday", two, null));
        assertEquals("[C]", stored("public_holiday", "name").toString());
    }
}
