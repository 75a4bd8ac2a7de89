/*
 * Lets a user reorder every bd_currency record in an entry grid and save that order as sort codes.
 * When new data is created, all currencies are loaded by sortcode and then number, one per entry
 * row. Toolbar clicks move the selected rows up, down, to the top or to the bottom. The OK button
 * writes each row's position back as a zero-padded sort code, saves every currency and closes the
 * form. Closing refreshes the parent list so it shows the new order.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.collections4.map.HashedMap;

@SuppressWarnings("rawtypes")
public class CurrencySortPlugin extends AbstractFormPlugin {
    private static final String ENTITY_NAME = "bd_currency";
    /**
     * Key of the entry grid; it is used both for the model's entry rows and for the EntryGrid
     * control that reports the selection.
     */
    private static final String CURRENCYENTRY = "currencyentry";
    /**
     * The "number" column holds a currency reference, not text: rows are filled from a currency
     * id, and read back as a DynamicObject whose id is taken.
     */
    private static final String CURRENCYNUMBER = "number";
    private static final String CURRENCYSORTCODE = "sortcode";
    private static final String BTN_OK = "btnok";
    private static final String TOOLBAR = "toolbar";// 工具条
    private static final String TOOLBAR_TOP = "tbl_top";// 置顶
    private static final String TOOLBAR_UP = "tbl_up";// 上移
    private static final String TOOLBAR_DOWN = "tbl_down";// 下移
    private static final String TOOLBAR_BOTTOM = "tbl_bottom";// 置底

    @Override
    public void initialize() {
        this.addClickListeners(new String[] {BTN_OK});// 添加界面按钮事件监听

        this.addItemClickListeners(new String[] {TOOLBAR});// 添加工具条监听
    }

    @Override
    public void afterCreateNewData(final EventObject e) {
        // 加载币别数据
        this.loadCurrencyFromDB();
    }

    private void loadCurrencyFromDB() {
        // Loading ordered by sortcode and then number makes the first grid rows match the
        // currently saved order, with number breaking ties.
        DynamicObject[] currencies = BusinessDataServiceHelper.load(CurrencySortPlugin.ENTITY_NAME, "id,sortcode",
            new QFilter[] {}, "sortcode asc,number asc");
        if (null != currencies && currencies.length > 0) {
            for (int i = 0; i < currencies.length; i++) {
                // 创建分录行，并赋值币别
                final int newRow = this.getModel().createNewEntryRow(CURRENCYENTRY);
                // Sets the reference field from the id, so row i shows the i-th currency of the
                // sorted load.
                this.getModel().setValue(CURRENCYNUMBER, currencies[i].get("id"), newRow);
            }
        }
    }

    // 工具条点击事件监听
    @Override
    public void itemClick(final ItemClickEvent evt) {
        super.itemClick(evt);
        // 获取工具条点击标识
        final String itemKey = evt.getItemKey();
        // 获取表格币别分录列行数
        final int rowCount = this.getModel().getEntryRowCount(CurrencySortPlugin.CURRENCYENTRY);
        // With an empty grid there is nothing to move, and the selection is not checked.
        if (rowCount <= 0) {
            return;
        }
        final EntryGrid eg = (EntryGrid)this.getControl(CurrencySortPlugin.CURRENCYENTRY);
        final int[] selectRows = eg.getSelectRows();
        if ((null == selectRows) || (selectRows.length <= 0)) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请先选择需要移动的币种。", "CurrencySortPlugin_0", "bos-i18nbd-formplugin", new Object[0]));
            return;
        }
        switch (itemKey) {
            case TOOLBAR_TOP:
                // Top places the selected currencies from index 0 onward, ahead of all the others.
                this.sort(CURRENCYENTRY, eg.getSelectRows(), 0);
                break;
            case TOOLBAR_UP:
                this.getModel().moveEntryRowsUp(CURRENCYENTRY, eg.getSelectRows());
                break;
            case TOOLBAR_DOWN:
                this.getModel().moveEntryRowsDown(CURRENCYENTRY, eg.getSelectRows());
                break;
            case TOOLBAR_BOTTOM:
                // Bottom passes rowCount minus the selected count, for example 10 - 3 = 7, but
                // setTopBottom only checks whether this is zero; when every row is selected it is
                // 0, and the result is the same as for top.
                this.sort(CURRENCYENTRY, eg.getSelectRows(), rowCount - selectRows.length);
                break;
        }
    }

    private void sort(String entryEntity, int[] selectRows, int startIndex) {
        if (null == selectRows || selectRows.length <= 0) {
            return;
        }
        // Every row's currency id and every selected row's id are captured before the entries are
        // deleted, because deleting them loses the values; the selected ids keep the grid's
        // selection order.
        List<Long> currencyList = new ArrayList<>(this.getModel().getEntryRowCount(CURRENCYENTRY));
        for (int i = 0; i < this.getModel().getEntryRowCount(CURRENCYENTRY); i++) {
            currencyList
                .add(((DynamicObject)this.getModel().getValue(CURRENCYNUMBER, i)).getLong("id"));
        }
        List<Long> selCurrencyList = new ArrayList<>(selectRows.length);
        for (int i = 0; i < selectRows.length; i++) {
            selCurrencyList.add(
                ((DynamicObject)this.getModel().getValue(CURRENCYNUMBER, selectRows[i])).getLong("id"));
        }
        // 清除所有分录
        this.getModel().deleteEntryData(CURRENCYENTRY);
        // Recreates as many blank rows as before, so setTopBottom can fill indices 0 to n-1.
        this.getModel().batchCreateNewEntryRow(CURRENCYENTRY, currencyList.size());
        setTopBottom(startIndex, currencyList, selCurrencyList);
    }

    /**
     * Rebuilds the grid order. When startIndex is 0, the selected ids go first and then the rest
     * in their old order; otherwise the rest go first and the selected ids last. Example: rows
     * A,B,C,D with C,A selected give C,A,B,D for top and B,D,C,A for bottom.
     */
    private void setTopBottom(int startIndex, List<Long> currencyList, List<Long> selCurrencyList) {
        if (startIndex == 0) {
            for (int i = 0; i < selCurrencyList.size(); i++) {
                this.getModel().setValue(CURRENCYNUMBER, selCurrencyList.get(i), i);
            }
            int index = selCurrencyList.size();
            for (int i = 0; i < currencyList.size(); i++) {
                // contains compares Long values with equals, so each unselected id is written
                // exactly once; this check scans the list for every row.
                if (!selCurrencyList.contains(currencyList.get(i))) {
                    this.getModel().setValue(CURRENCYNUMBER, currencyList.get(i), index);
                    index++;
                }
            }
        } else {
            int index = 0;
            for (int i = 0; i < currencyList.size(); i++) {
                if (!selCurrencyList.contains(currencyList.get(i))) {
                    this.getModel().setValue(CURRENCYNUMBER, currencyList.get(i), index);
                    index++;
                }
            }
            for (int i = 0; i < selCurrencyList.size(); i++) {
                this.getModel().setValue(CURRENCYNUMBER, selCurrencyList.get(i), i + index);
            }
        }
    }

    /**
     * 保存按钮处理事件
     */
    @Override
    public void click(EventObject evt) {
        final Control c = (Control)evt.getSource();
        // The key is lowercased before it is matched against the lowercase BTN_OK constant.
        final String itemkey = c.getKey().toLowerCase();
        switch (itemkey) {
            case BTN_OK:
                // Saving comes before close, because closing runs beforeClosed, which refreshes
                // the parent list and should read the saved sort codes.
                this.save();
                this.getView().close();
                break;
        }
    }

    /**
     * Turns each row index into a three-character sort code: 5 becomes "005", 42 becomes "042" and
     * 123 becomes "123". Text order then matches row order up to index 999; from 1000 on the codes
     * grow longer.
     */
    private void save() {
        // map<currency,sortcode>
        @SuppressWarnings("unchecked")
        Map<String, String> map = new HashedMap();
        final int rowCount = this.getModel().getEntryRowCount(CURRENCYENTRY);
        for (int i = 0; i < rowCount; i++) {
            String sortCode = null;
            if (i < 100) {
                sortCode = "0" + String.valueOf(i);
                if (i < 10) {
                    sortCode = "0" + sortCode;
                }
            } else {
                sortCode = String.valueOf(i);
            }
            map.put(((DynamicObject)this.getModel().getValue(CURRENCYNUMBER, i)).getString("id"), sortCode);
        }
        // Reloads every currency with no filter. A currency that has no grid row gets null from
        // the map, so its sortcode is set to null.
        DynamicObject[] currencies =
            BusinessDataServiceHelper.load(CurrencySortPlugin.ENTITY_NAME, "id,sortcode", new QFilter[] {});
        if (currencies == null || currencies.length == 0) {
            return;
        }
        for (DynamicObject currency : currencies) {
            final String id = currency.getString("id");
            final String sortCode = map.get(id);
            currency.set(CurrencySortPlugin.CURRENCYSORTCODE, sortCode);
        }
        // All loaded currencies are saved together in one call.
        SaveServiceHelper.save(currencies);
    }

    /**
     * 返回父界面，并刷新
     */
    @Override
    public void beforeClosed(final BeforeClosedEvent e) {
        // The parent view is cast to ListView without a check, so this form must be opened from a
        // list.
        final ListView parentView = (ListView)this.getView().getParentView();
        parentView.refresh();
        // Sends the refreshed parent view's actions to the client so that the list updates on
        // screen.
        this.getView().sendFormAction(this.getView().getParentView());
    }
}
