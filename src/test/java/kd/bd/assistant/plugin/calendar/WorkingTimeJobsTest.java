/*
 * Drives the working-hours and working-time bills through their forms and checks what the form
 * logic derives from each edit. CAL-10 fills time rows given in seconds of the day, reads the
 * hours total after each change, saves to get the text summary, and deletes a row. CAL-11 seeds a
 * working-hours record, picks it into week-mode rows and reopens after changing it; a second test
 * adds and deletes numbered rows.
 */
package kd.bd.assistant.plugin.calendar;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Host;

/** Working hours and working time jobs CAL-10, CAL-11, started through their forms. */
class WorkingTimeJobsTest {

    @BeforeEach
    void start() {
        Host.start(1L);
    }

    /**
     * Appends an entry row and fills its times; the new row is always the last, so its index is
     * the row count minus one.
     */
    private static void row(FormView bill, int start, int end) {
        bill.invokeOperation("newentry");
        int row = bill.getModel().getEntryRowCount("entryentity") - 1;
        Host.setValue(bill, "starttime", start, row);
        Host.setValue(bill, "endtime", end, row);
    }

    private static BigDecimal hours(FormView bill) {
        // BigDecimal.equals also compares scale, so trailing zeros are stripped to let a total
        // like 8.50 match 8.5.
        return ((BigDecimal) bill.getModel().getValue("hours")).stripTrailingZeros();
    }

    @Test
    void CAL_10_rowDurationsSumToHoursAndSaveWritesTheSummary() {
        FormView bill = Host.openBill("working_hours", null);
        assertEquals(ShowType.Modal, bill.getFormShowParameter().getOpenStyle().getShowType());
        bill.invokeOperation("newentry");
        Host.setValue(bill, "starttime", 32400, 0);
        // With only a start time the duration is zero; compareTo ignores scale, so any zero
        // passes.
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) bill.getModel().getValue("duration", 0)));
        Host.setValue(bill, "endtime", 63000, 0);
        // 32400 to 63000 seconds is 9:00 to 17:30, which gives 8.5 hours.
        assertEquals(new BigDecimal("8.5"), hours(bill));
        // 79200 to 21600 runs from 22:00 past midnight to 6:00, so 2 + 6 = 8 hours, and the total
        // becomes 8.5 + 8 = 16.5.
        row(bill, 79200, 21600);
        assertEquals(new BigDecimal("16.5"), hours(bill));

        Host.setValue(bill, "number", "D1");
        bill.invokeOperation("save");
        assertEquals("09:00-17:30,22:00-06:00",
                BusinessDataServiceHelper.loadSingle(bill.getModel().getDataEntity().getPkValue(), "working_hours")
                        .getString("hourssummary"));

        Host.selectRows(bill, "entryentity", 0);
        bill.invokeOperation("deleteentry");
        // Deleting row 0 leaves only the 8-hour overnight row.
        assertEquals(new BigDecimal("8"), hours(bill));
    }

    private static List<String> rows(FormView bill, String field) {
        List<String> values = new ArrayList<>();
        for (DynamicObject row : bill.getModel().getEntryEntity("entryentity")) {
            Object value = row.get(field);
            // Base data references show as their number; other values go through String.valueOf,
            // so an empty reference shows as null.
            values.add(value instanceof DynamicObject ? ((DynamicObject) value).getString("number") : String.valueOf(value));
        }
        return values;
    }

    @Test
    void CAL_11_weekModeRowsAreFilledFromTheHoursPicked() {
        DynamicObject day = BusinessDataServiceHelper.newDynamicObject("working_hours");
        day.set("number", "DAY");
        day.set("hourssummary", "09:00-12:00,13:00-18:00");
        SaveServiceHelper.save(new DynamicObject[]{day});

        FormView bill = Host.openBill("working_time", null);
        Host.setValue(bill, "cyclemode", "A");
        // Mode A fills seven weekday rows: five of date type 1 and the two weekend rows of type 3.
        assertEquals("[星期一, 星期二, 星期三, 星期四, 星期五, 星期六, 星期日]", rows(bill, "day").toString());
        assertEquals("[1, 1, 1, 1, 1, 3, 3]", rows(bill, "datetype").toString());

        Host.setValue(bill, "datetype", "3", 2);
        Host.pickF7(bill, "hours", 0, day.getPkValue());
        // The pick into row 0 reaches every row of date type 1; type 3 rows, including row 2 just
        // changed, stay empty.
        assertEquals("[DAY, DAY, null, DAY, DAY, null, null]", rows(bill, "hours").toString());
        assertEquals("09:00-12:00;13:00-18:00", bill.getModel().getValue("summary", 4));
        assertEquals("", bill.getModel().getValue("summary", 2));

        Host.setValue(bill, "number", "WT");
        bill.invokeOperation("save");
        day.set("hourssummary", "08:00-12:00");
        SaveServiceHelper.save(new DynamicObject[]{day});
        FormView reopened = Host.openBill("working_time", bill.getModel().getDataEntity().getPkValue());
        // The reopened bill shows the record's changed summary, not the one present when the bill
        // was saved.
        assertEquals("08:00-12:00", reopened.getModel().getValue("summary", 1));
    }

    @Test
    void CAL_11_rowsAreAddedAndDeletedByPosition() {
        FormView bill = Host.openBill("working_time", null);
        Host.setValue(bill, "cyclemode", "B");
        Host.itemClick(bill, "btndel", null);
        assertEquals("[tip: 请选择一行进行操作。]", bill.getNotifications().toString());

        for (int i = 0; i < 3; i++) {
            Host.itemClick(bill, "btnadd", null);
        }
        // In mode B each added row is numbered by its position; after deleting row 0 the two left
        // read 1 and 2.
        assertEquals("[1, 2, 3]", rows(bill, "day").toString());
        Host.selectRows(bill, "entryentity", 0);
        Host.itemClick(bill, "btndel", null);
        assertEquals("[1, 2]", rows(bill, "day").toString());
    }
}
