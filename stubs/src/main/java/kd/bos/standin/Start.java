// Stand-in helper (no platform class): the README's start — the host with a few currencies, the bd_currency list, its "币种排序" (tblsort) form, one currency moved to the top, OK, and the saved sort codes printed.
package kd.bos.standin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Saves three currencies with sort codes 000 to 002, then opens the sort form from the list,
 * selects row 2, clicks tbl_top then btnok, and prints the stored currencies ordered by sortcode.
 */
public final class Start {
    private Start() {
    }

    public static void main(String[] args) {
        Host.start(1L);
        PermissionServiceHelper.grant(1L, "bd_currency_sort", "47150e89000000ac", null);
        String[][] currencies = {{"CNY", "人民币", "000"}, {"USD", "美元", "001"}, {"EUR", "欧元", "002"}};
        for (String[] values : currencies) {
            DynamicObject currency = BusinessDataServiceHelper.newDynamicObject("bd_currency");
            currency.set("number", values[0]);
            currency.set("name", values[1]);
            currency.set("sortcode", values[2]);
            currency.set("amtprecision", 2);
            SaveServiceHelper.save(new DynamicObject[]{currency});
        }
        ListView list = Host.openList("bd_currency");
        Host.itemClick(list, "tblsort", null);
        FormView sort = Host.lastChild(list);
        Host.selectRows(sort, "currencyentry", 2);
        Host.itemClick(sort, "tbl_top", null);
        Host.click(sort, "btnok");
        for (DynamicObject currency : BusinessDataServiceHelper.load("bd_currency", "number,name,sortcode",
                new QFilter[0], "sortcode asc")) {
            System.out.println(currency.getString("sortcode") + " " + currency.getString("number") + " "
                    + currency.getString("name"));
        }
    }
}
