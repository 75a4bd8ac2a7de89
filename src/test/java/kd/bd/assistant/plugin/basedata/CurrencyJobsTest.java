/*
 * Exercises the currency list, bill form, sort form and form import through Host as user 1,
 * asserting on notifications, child forms and stored bd_currency rows. The currency helper saves a
 * record whose name equals its number, and numbersBySortCode reads every currency back ordered by
 * sortcode as number:sortcode strings, so order and codes are checked in one comparison. The sort
 * tests need the query right on bd_currency_sort, and a new bill is stored only after its
 * precision confirmation is answered.
 */
package kd.bd.assistant.plugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.standin.Host;

/**
 * Currency jobs, started as the platform starts them: the bd_currency list and bill form, the sort form, the form import.
 */
class CurrencyJobsTest {

    @BeforeEach
    void start() {
        Host.start(1L);
    }

    /**
     * Saves through SaveServiceHelper without opening a bill form, so the seeded precision is
     * stored without any confirmation.
     */
    static DynamicObject currency(String number, String sortCode, int precision) {
        DynamicObject currency = BusinessDataServiceHelper.newDynamicObject("bd_currency");
        currency.set("number", number);
        currency.set("name", number);
        currency.set("sortcode", sortCode);
        currency.set("amtprecision", precision);
        SaveServiceHelper.save(new DynamicObject[]{currency});
        return currency;
    }

    /**
     * Sorting is on the sortcode string, so codes are zero-padded ("000", "001") to keep string
     * order equal to numeric order.
     */
    private static List<String> numbersBySortCode() {
        List<String> numbers = new ArrayList<>();
        for (DynamicObject currency : BusinessDataServiceHelper.load("bd_currency", "number,sortcode", new QFilter[0],
                "sortcode asc")) {
            numbers.add(currency.getString("number") + ":" + currency.getString("sortcode"));
        }
        return numbers;
    }

    @Test
    void CUR_1_sortFormOpensOnlyWithTheQueryRight() {
        ListView list = Host.openList("bd_currency");
        // Without the query right on bd_currency_sort, the sort button opens no child form and
        // names the missing right.
        Host.itemClick(list, "tblsort", null);
        assertTrue(list.getChildren().isEmpty());
        assertEquals("[error: 您没有“币种排序”的“查询”权限，请联系管理员。]", list.getNotifications().toString());

        PermissionServiceHelper.grant(1L, "bd_currency_sort", "47150e89000000ac", null);
        Host.itemClick(list, "tblsort", null);
        assertEquals("bd_currency_sort", Host.lastChild(list).getFormShowParameter().getFormId());
    }

    @Test
    void CUR_2_currenciesAreReorderedAndSaved() {
        // Seeded so that sortcode order is CNY, USD, EUR, which is the order the sort entry starts
        // in.
        currency("USD", "001", 2);
        currency("CNY", "000", 2);
        currency("EUR", "002", 2);
        PermissionServiceHelper.grant(1L, "bd_currency_sort", "47150e89000000ac", null);
        ListView list = Host.openList("bd_currency");
        Host.itemClick(list, "tblsort", null);
        FormView sort = Host.lastChild(list);
        assertEquals(3, sort.getModel().getEntryRowCount("currencyentry"));

        // With no row selected, tbl_top only prompts to choose a currency.
        Host.itemClick(sort, "tbl_top", null);
        assertEquals("[tip: 请先选择需要移动的币种。]", sort.getNotifications().toString());

        // Row indexes start at 0: moving row 2 (EUR) to the top gives EUR, CNY, USD, then moving
        // row 1 (CNY) down gives EUR, USD, CNY, and btnok rewrites the sortcodes 000, 001, 002 in
        // that order and closes the form.
        Host.selectRows(sort, "currencyentry", 2);
        Host.itemClick(sort, "tbl_top", null);
        Host.selectRows(sort, "currencyentry", 1);
        Host.itemClick(sort, "tbl_down", null);
        Host.click(sort, "btnok");

        assertTrue(sort.isClosed());
        assertEquals(Arrays.asList("EUR:000", "USD:001", "CNY:002"), numbersBySortCode());
    }

    @Test
    void CUR_3_precisionIsConfirmedOnFirstSaveThenLocked() {
        FormView bill = Host.openBill("bd_currency", null);
        Host.setValue(bill, "number", "JPY");
        Host.setValue(bill, "name", "日元");
        Host.setValue(bill, "amtprecision", 0);

        // The first save of a new currency stops at a confirmation and stores nothing until it is
        // answered Yes.
        bill.invokeOperation("save");
        assertEquals("金额精度保存后不允许修改，请注意。", bill.getConfirm().message);
        assertTrue(BusinessDataServiceHelper.load("bd_currency", "id", new QFilter[0]).length == 0);

        Host.answerConfirm(bill, MessageBoxResult.Yes);
        DynamicObject saved = BusinessDataServiceHelper.loadSingle("bd_currency",
                new QFilter("number", "=", "JPY").toArray());
        assertEquals(0, saved.getInt("amtprecision"));

        // Once stored, amtprecision is disabled on the bill and reopening shows no confirmation.
        FormView reopened = Host.openBill("bd_currency", saved.getPkValue());
        assertFalse(reopened.getEnable("amtprecision", -1));
        assertNull(reopened.getConfirm());
    }

    @Test
    void CUR_4_importCannotChangeAStoredPrecision() {
        currency("USD", "001", 2);
        Map<String, Object> option = new HashMap<>();
        option.put("importtype", "override");
        Map<String, Object> changed = new HashMap<>();
        changed.put("number", "USD");
        changed.put("amtprecision", "4");
        Map<String, Object> same = new HashMap<>();
        same.put("number", "USD");
        same.put("amtprecision", "2");
        same.put("sortcode", "009");

        // Override import with precision given as strings: the changed row would turn the stored 2
        // into 4 and is refused, while the same row keeps 2, so its new sortcode 009 is saved.
        List<List<String>> messages = Host.importRows("bd_currency", option, Arrays.asList(changed, same));

        assertEquals(Arrays.asList(Collections.singletonList("不能修改金额精度。"), Collections.emptyList()), messages);
        assertEquals(Collections.singletonList("USD:009"), numbersBySortCode());
    }
}
