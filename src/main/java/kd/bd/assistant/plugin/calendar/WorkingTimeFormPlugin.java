/*
 * Keeps a working-time form's entry grid consistent with its header. The grid has day, date type,
 * hours and summary columns. Changing the cycle mode clears the grid, and week mode "A" refills it
 * with seven weekday rows. Picking hours through F7 copies that choice into every empty
 * working-day row. Any hours change rewrites that row's summary through WorkingHelper. Toolbar
 * buttons add or delete rows and renumber day from seq. After data binding, summaries and week
 * labels are rebuilt and the model is marked unchanged.
 */
package kd.bd.assistant.plugin.calendar;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;

public class WorkingTimeFormPlugin extends AbstractFormPlugin implements AfterF7SelectListener {

    private static final String CYCLE_MODE = "cyclemode";
    //周期模式 每周每天
    private static final String CYCLE_MODE_WEEK = "A";
    /**
     * Entity and field keys passed to the model's getValue and setValue, and to the view's
     * getControl.
     */
    private static final String ENTRY_ENTITY = "entryentity";
    private static final String DATE_TYPE = "datetype";
    private static final String DAY = "day";
    private static final String SEQ = "seq";
    private static final String HOURS = "hours";
    private static final String SUMMARY = "summary";

    /**
     * Toolbar item keys that itemClick dispatches on.
     */
    private static final String BTN_ADD = "btnadd";
    private static final String BTN_DEL = "btndel";

    /**
     * Builds a new map from 1 to 7 to localized Monday through Sunday on each call. Callers look
     * up zero-based row i with key i + 1, so row 0 gets Monday.
     */
    public static Map<Integer, String> getWeek() {
        Map<Integer, String> week = new HashMap(10);
        week.put(1, ResManager.loadKDString("星期一", "WorkingTimeFormPlugin_1", "bos-i18nbd-formplugin", new Object[0]));
        week.put(2, ResManager.loadKDString("星期二", "WorkingTimeFormPlugin_2", "bos-i18nbd-formplugin", new Object[0]));
        week.put(3, ResManager.loadKDString("星期三", "WorkingTimeFormPlugin_3", "bos-i18nbd-formplugin", new Object[0]));
        week.put(4, ResManager.loadKDString("星期四", "WorkingTimeFormPlugin_4", "bos-i18nbd-formplugin", new Object[0]));
        week.put(5, ResManager.loadKDString("星期五", "WorkingTimeFormPlugin_5", "bos-i18nbd-formplugin", new Object[0]));
        week.put(6, ResManager.loadKDString("星期六", "WorkingTimeFormPlugin_6", "bos-i18nbd-formplugin", new Object[0]));
        week.put(7, ResManager.loadKDString("星期日", "WorkingTimeFormPlugin_7", "bos-i18nbd-formplugin", new Object[0]));

        return week;
    }

    @Override
    public void initialize() {
        // Subscribes to the toolbar so that itemClick receives btnadd and btndel.
        this.addItemClickListeners(new String[]{"advcontoolbarap"});
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The cast requires the hours field to be a BasedataEdit, or this throws
        // ClassCastException.
        BasedataEdit baseDataEdit = (BasedataEdit) this.getControl(HOURS);
        baseDataEdit.addAfterF7SelectListener(this);
    }


    @Override
    public void afterF7Select(AfterF7SelectEvent evt) {
        // The picked id comes from the chosen list row if there is one, otherwise from the first
        // typed input value. If neither exists, pkId stays null and nothing is filled.
        ListSelectedRow listSelectedRow = evt.getListSelectedRow();
        Object pkId = null;
        if (listSelectedRow != null) {
            pkId = listSelectedRow.getPrimaryKeyValue();
        } else if (evt.getInputValues().size() > 0) {
            pkId = evt.getInputValues().get(0);
        }
        Object value = this.getModel().getValue(DATE_TYPE);
        // The date type is read without a row index and must be a String holding an integer, or
        // parseInt throws. Any code other than 2 (half working day) allows the fill.
        if (!Objects.isNull(pkId) && !Objects.isNull(value) && DataType.HALF_WORKING_DAY.getCode() != Integer.parseInt((String) value)) {
            //将当前具有相同工时的班次的日期根据星期空位全填充
            EntryGrid entryGrid = (EntryGrid) this.getView().getControl(ENTRY_ENTITY);
            //找出所有entryentity行
            DynamicObject[] dataEntities = entryGrid.getEntryData().getDataEntitys();
            // Array position i is used as the model row index. Only rows with code 1 and no hours
            // are filled, so rows that already have hours keep them. For example, with Mon–Fri
            // working and only Tue empty, just Tue changes.
            for (int i = 0; i < dataEntities.length; i++) {
                int type = dataEntities[i].getInt(DATE_TYPE);
                if (DataType.WORKING_DAY.getCode() == type) {
                    if (dataEntities[i].get(HOURS) == null) {
                        this.getView().getModel().setValue(HOURS, pkId, i);
                    }
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first change in the change set is handled.
        Object newValue = e.getChangeSet()[0].getNewValue();

        //周期模式 清空分录  模式为 每周每天  自动填充一周时间
        if (CYCLE_MODE.equals(name)) {
            // Rows are always cleared before any refill, so switching modes never keeps stale
            // rows. Modes other than "A" leave the grid empty.
            this.getModel().deleteEntryData(ENTRY_ENTITY);
            if (CYCLE_MODE_WEEK.equals(newValue)) {
                batchCreateNewEntryRow();
            }
        }

        if (HOURS.equals(name)) {
            String summary = "";
            if (newValue != null) {
                // A null new value, meaning hours were cleared, leaves the summary empty rather
                // than stale.
                summary = WorkingHelper.formatHoursSummary(((DynamicObject) newValue).getLong("id"));
            }
            this.getModel().setValue(SUMMARY, summary, e.getChangeSet()[0].getRowIndex());
        }
    }


    /**
     * Creates 7 rows. Rows 0–4 (Monday–Friday) get code 1, working day. Rows 5–6 (i > 4, Saturday
     * and Sunday) get code 3, rest day. For example, i = 5 sets day to week.get(6), Saturday, with
     * code 3.
     */
    private void batchCreateNewEntryRow() {
        //一周的天数分录
        this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY, 7);
        Map<Integer, String> week = getWeek();
        for (int i = 0; i < week.size(); i++) {
            this.getModel().setValue(DAY, week.get(i + 1), i);
            if (i > 4) {
                this.getModel().setValue(DATE_TYPE, DataType.REST_DAY.getCode(), i);
            } else {
                this.getModel().setValue(DATE_TYPE, DataType.WORKING_DAY.getCode(), i);
            }
        }
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        // Keys other than the two buttons fall through with no action.
        switch (key) {
            // 增加分录行
            case BTN_ADD:
                addEntryRow();
                break;
            // 删除分录行
            case BTN_DEL:
                delEntryRow();
                break;
        }
    }

    /**
     * 删除entryrow
     */
    private void delEntryRow() {
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        IDataModel model = this.getView().getService(IDataModel.class);
        // A first index of -1 or an empty array means no selection. In that case a 3000 ms tip is
        // shown instead of deleting.
        int[] rowIndexes = proxy.getEntryState(ENTRY_ENTITY).getSelectedRows();
        if(rowIndexes.length>0&&rowIndexes[0]!=-1){
            model.deleteEntryRows(ENTRY_ENTITY, rowIndexes);
            // Renumbers the remaining rows so that day follows the new seq order.
            this.setDay();
        }else{
            this.getView().showTipNotification(ResManager.loadKDString("请选择一行进行操作。", "WorkingTimeFormPlugin_0", "bos-i18nbd-formplugin", new Object[0]), 3000);
        }
    }

    /**
     * 增加entryrow
     */
    private void addEntryRow() {
        IDataModel model = this.getView().getService(IDataModel.class);
        AbstractGrid grid = (AbstractGrid) this.getView().getControl(ENTRY_ENTITY);
        model.getDataEntity(true);
        // 返回行号
        int newRowKey = model.createNewEntryRow(ENTRY_ENTITY);
        grid.selectRows(newRowKey, true);

        //找出所有entryentity行
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl(ENTRY_ENTITY);
        DynamicObject[] dataEntities = entryGrid.getEntryData().getDataEntitys();
        // The new row's day is set to its own seq value.
        this.getModel().setValue(DAY, dataEntities[newRowKey].getInt(SEQ), newRowKey);
    }

    /**
     * Rewrites day in every row with that row's seq integer, replacing any weekday name.
     */
    private void setDay() {
        //找出所有entryentity行
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl(ENTRY_ENTITY);
        DynamicObject[] dataEntities = entryGrid.getEntryData().getDataEntitys();
        for (int i = 0; i < dataEntities.length; i++) {
            this.getModel().setValue(DAY, dataEntities[i].getInt(SEQ), i);
        }
    }


    /**
     * Codes compared against the datetype column: 1 is a working day, 2 is a half working day, 3
     * is a rest day.
     */
    public enum DataType {
        /**
         * 1-工作日
         */
        WORKING_DAY(1),

        /**
         * 2-半工作日
         */
        HALF_WORKING_DAY(2),

        /**
         * 3-休息日
         */
        REST_DAY(3);

        private final int code;

        DataType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        //填充工时明细，每周模式下填充星期
        DynamicObjectCollection collection = (DynamicObjectCollection) this.getModel().getValue(ENTRY_ENTITY);
        // In mode "A", row i is labeled week.get(i + 1). Rows past the seventh would get null.
        Object cycleMode = this.getModel().getValue(CYCLE_MODE);
        Map<Integer, String> week = getWeek();
        boolean isWeek = false;
        if (CYCLE_MODE_WEEK.equals(cycleMode)) {
            isWeek = true;
        }
        for (int i = 0; i < collection.size(); i++) {
            DynamicObject hours = collection.get(i).getDynamicObject(HOURS);
            if (hours != null) {
                // Summary is not stored data here, so it is recomputed from each row's hours id on
                // every bind.
                this.getModel().setValue(SUMMARY, WorkingHelper.formatHoursSummary(hours.getLong("id")), i);
            }
            if (isWeek) {
                this.getModel().setValue(DAY, week.get(i + 1), i);
            }
        }
        // Clears the dirty flag so that these derived writes do not count as user edits.
        this.getModel().setDataChanged(false);
    }
}
