/*
 * Compares preset country records with the system's country records and lists each difference as a
 * row whose update mode is update, insert or disable, with changed cells shown in red. On the sync
 * button, the selected rows are counted by mode and a confirmation form is shown. After the user
 * confirms, those rows are applied to the country data in one transaction, and a version log and
 * per-country detail logs are written. The inner data provider builds the comparison rows on every
 * page fetch and fills the page cache. That cache maps row id to mode and to changed columns, and
 * also holds the row count and the full compare list as JSON. The handlers read those entries, so
 * a page must be fetched before its rows can be counted, colored, synced or logged.
 */
package kd.bd.assistant.plugin.basedata;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bd.assistant.plugin.util.ExcelUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Serves as both the list plugin and the column listener for the billlistap list; it supplies its
 * own data provider, so rows come from an in-memory comparison rather than a direct query.
 */
public class CountryPresetListPlugin extends AbstractListPlugin implements CreateListColumnsListener {
    private static final Log logger = LogFactory.getLog(CountryPresetListPlugin.class);

    private static final String BD_COUNTRY_ENTITY = "bd_country";
    private static final String BD_COUNTRY_PRESET_ENTITY = "bd_country_preset_data";
    private static final String BD_PRESET_SYNC_RESULT = "bd_preset_sync_result";
    private static final String OPERATION_CONFIRM_ENTITY = "bd_operationconfirm";

    private static final String BTN_PRESET_DATA_SYNC = "btn_predata_sync";
    private static final String UPDATE_MODE = "updatemode";
    private static final String UPDATE = "update";
    private static final String INSERT = "insert";
    private static final String DISABLE = "disable";
    private static final String CELL_COLOR = "red";

    /**
     * The eight fields compared, copied and logged between preset and country records. Their order
     * matters in the sync update loop: id is copied before the number check, and a duplicate
     * number stops the loop before any later field is copied.
     */
    private static final List<String> compareFields = new ArrayList<>(13);

    private static final String ID = "id";
    private static final String MASTER_ID = "masterid";
    private static final String NUMBER = "number";
    private static final String NAME = "name";
    private static final String FULL_NAME = "fullname";
    private static final String AREA_CODE = "areacode";
    private static final String NUMERIC_CODE = "numericcode";
    private static final String TWO_COUNTRY_CODE = "twocountrycode";
    private static final String THREE_COUNTRY_CODE = "threecountrycode";
    private static final String IS_SYSTEM = "issystem";
    private static final String ENABLE = "enable";
    private static final String STATUS = "status";
    private static final String CREATE_TIME = "createtime";
    private static final String CREATOR_ID = "creator";
    private static final String MODIFY_TIME = "modifytime";
    private static final String MODIFIER = "modifier";
    private static final String CONTENT = "content";
    private static final String LIST_SIZE = "listSize";
    private static final String EMPTY = "Empty";
    /**
     * Page cache key suffixes appended to a row id; for row id 100, "100_cell" holds the JSON list
     * of changed columns and "100_mode" holds update, insert or disable.
     */
    private static final String CELL = "_cell";
    private static final String MODE = "_mode";
    private static final String PROJECT_NAME = "bos-i18nbd-formplugin";
    /**
     * Cache key for the JSON of the whole filtered comparison list; the detail logs are built from
     * it after a sync.
     */
    private static final String CACHE_COMPARE_LIST = "compare_list";

    private static final String CONFIRM_CALLBACK_ID = "confirmCallback";
    private static final String RET_CALLBACK_ID = "retCallback";
    private static final String SUCCESS_NUM = "successNum";
    private static final String FAILED_NUM = "failedNum";
    private static final String TEMP_FILE_URL = "url";

    private static final String SEPARATOR_ARROW = " -> ";
    private static final String SEPARATOR_SEMICOLON = ";";

    static {
        // Fills compareFields once per class load, in the order the update loop depends on.
        compareFields.add(ID);
        compareFields.add(NUMBER);
        compareFields.add(NAME);
        compareFields.add(FULL_NAME);
        compareFields.add(AREA_CODE);
        compareFields.add(NUMERIC_CODE);
        compareFields.add(TWO_COUNTRY_CODE);
        compareFields.add(THREE_COUNTRY_CODE);
    }

    @Override
    public void registerListener(EventObject e) {
        // Registers this plugin so createListColumns runs for the list's columns.
        BillList billList = getControl("billlistap");
        billList.addCreateListColumnsListener(this);
    }

    @Override
    public void createListColumns(BeforeCreateListColumnsArgs args) {
        // The updatemode value is computed in memory, not queried. Enabling ordering and filtering
        // on it keeps its header usable; getOrderByMode and getFiltersByMode then take those
        // requests out of the query.
        IListColumn column = args.getListColumn(UPDATE_MODE);
        if (column != null) {
            column.setBlankFieldCanOrderAndFilter(true);
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Swaps in the comparison provider so the list shows computed difference rows instead of
        // plain preset records.
        args.setListDataProvider(new CountryPresetListProvider());
    }

    @Override
    public void afterBindData(EventObject e) {
        BillList billList = getControl("billlistap");
        // The collection holds only the current page, so updateCellColor adds the page's start
        // offset to get absolute row indices.
        DynamicObjectCollection rowList = billList.getListModel().getQueryResult().getCollection();

        List<CellStyle> cellStyles = new ArrayList<>();
        updateCellColor(rowList, cellStyles);
        billList.setCellStyle(cellStyles);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        BillList billList = getControl("billlistap");
        String actionId = event.getActionId();
        if (CONFIRM_CALLBACK_ID.equals(actionId)) {
            Object returnData = event.getReturnData();
            // The confirmation form returns true only on confirm; the sync then uses whatever rows
            // are still selected.
            if (returnData != null && (boolean) returnData) {
                syncPresetCountryData(billList.getSelectedRows());
            }
        }
        // When the sync result form closes, clearing and refreshing makes getData recompute the
        // differences against the updated country data.
        if (RET_CALLBACK_ID.equals(actionId)) {
            billList.clearSelection();
            billList.refresh();
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();

        if (BTN_PRESET_DATA_SYNC.equals(evt.getItemKey())) {
            // With nothing selected, the user gets a tip and no confirmation form opens.
            if (selectedRows.size() == 0) {
                getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "CountryPresetListPlugin_0", PROJECT_NAME));
                return;
            }

            int update = 0;
            int insert = 0;
            int disable = 0;
            for (ListSelectedRow selectedRow : selectedRows) {
                // The mode comes from the page cache written by getData, so only rows from a page
                // that has been fetched carry a mode and are counted.
                String pkValue = selectedRow.getPrimaryKeyValue().toString();
                String value = getPageCache().get(pkValue + MODE);
                if (UPDATE.equals(value)) {
                    update++;
                }
                if (INSERT.equals(value)) {
                    insert++;
                }
                if (DISABLE.equals(value)) {
                    disable++;
                }
            }

            // Categories with a count of zero are left out of the confirmation text.
            String confirmTip = this.buildConfirmTip(update, insert, disable);
            HashMap<String, Object> map = new HashMap<String, Object>(10);
            map.put(CONTENT, confirmTip);
            showForm(OPERATION_CONFIRM_ENTITY, map, new CloseCallBack(this, CONFIRM_CALLBACK_ID));
        }
    }

    /**
     * Opens the form as a modal dialog and passes every map entry as a custom parameter; the
     * callback id decides which branch of closedCallBack handles the close.
     */
    private void showForm(String formId, Map<String, Object> customParam, CloseCallBack callBack) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        for (Map.Entry<String, Object> entry : customParam.entrySet()) {
            parameter.setCustomParam(entry.getKey(), entry.getValue());
        }
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(callBack);
        this.getView().showForm(parameter);
    }

    /**
     * Builds one line per non-zero count, each ended by <br/>, then a closing question. For
     * example, update=2, insert=0 and disable=1 give the update line and the disable line,
     * followed by the question.
     */
    private String buildConfirmTip(int update, int insert, int disable) {
        StringBuilder builder = new StringBuilder();
        if (update > 0) {
            builder.append(String.format(ResManager.loadKDString("更新数据%s条, 请确保更新内容不会影响业务单据数据;",
                    "CountryPresetListPlugin_1", PROJECT_NAME), update)).append("<br/>");
        }

        if (insert > 0) {
            builder.append(String.format(ResManager.loadKDString("新增数据%s条, 请确认您未自行增加过该批数据;",
                    "CountryPresetListPlugin_3", PROJECT_NAME), insert)).append("<br/>");
        }

        if (disable > 0) {
            builder.append(String.format(ResManager.loadKDString("禁用数据%s条, 数据将不再可用;",
                    "CountryPresetListPlugin_5", PROJECT_NAME), disable)).append("<br/>");
        }

        builder.append(ResManager.loadKDString("确定更新数据？", "CountryPresetListPlugin_7", PROJECT_NAME));

        return builder.toString();
    }

    /**
     * Sorts the selected rows into updates, inserts and disables by their cached mode, rejects
     * those whose number is already taken, writes the rest and their logs in one transaction, then
     * reports success or lists the failures.
     */
    private void syncPresetCountryData(ListSelectedRowCollection listSelectedRows) {
        // 需要更新的国家信息
        List<DynamicObject> objectsForUpdate = new ArrayList<>();
        // 需要新增的国家信息
        List<DynamicObject> objectsForInsert = new ArrayList<>();
        // 需要禁用的国家信息
        Set<String> pkIds = new HashSet<>();

        // Holds the number of every loaded country record; a preset number found here counts as a
        // duplicate for inserts and for updates that change the number.
        Set<Object> allCountryNumbers = new HashSet<>(16);
        List<List<String>> repeatNumbers = new ArrayList<>(16);

        // Keyed by country pk. A matched preset record shares its key with the country record,
        // because the provider pairs them by equal key.
        Map<Object, DynamicObject> countryAllNumber = this.getCountryAllNumber();
        for (Map.Entry<Object, DynamicObject> entry : countryAllNumber.entrySet()) {
            allCountryNumbers.add(entry.getValue().get(NUMBER));
        }
        // 获取预置数据的primaryKeyValue
        Object[] objects = listSelectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).distinct().toArray();
        // Loads the selected preset records in one call, keyed by pk; later lookups convert the
        // row key with Long.valueOf, so these keys are expected to be longs.
        Map<Object, DynamicObject> dynamicObjectMap = Arrays.stream(BusinessDataServiceHelper.load(objects, EntityMetadataCache.getDataEntityType(BD_COUNTRY_PRESET_ENTITY))).collect(Collectors.toMap(DataEntityBase::getPkValue, v -> v));
        for (ListSelectedRow selectedRow : listSelectedRows) {
            List<String> repeatCountry = new ArrayList<>(8);
            Object pkValue = selectedRow.getPrimaryKeyValue();
            String updateModel = getPageCache().get(pkValue + MODE);
            // A row with no cached mode was never on a fetched page and is skipped.
            if (updateModel == null) {
                continue;
            }
            // In the disable case the key belongs to a country record that is absent from the
            // preset set, so preObj goes unused there.
            DynamicObject preObj = dynamicObjectMap.get(Long.valueOf(pkValue.toString()));
            switch (updateModel) {
                case UPDATE:
                    // Loads the country record with the same key; its fields are overwritten in
                    // place and the record is saved only if no conflict is found.
                    DynamicObject dynamicObject = countryAllNumber.get(Long.valueOf(pkValue.toString()));
                    for (String field : compareFields) {
                        // A preset number that already exists and differs from this record's
                        // current number belongs to another country. Example: country 10 holds
                        // CN01, preset 10 holds CN02, and country 11 already holds CN02. The row
                        // is then recorded as [CN02, name] and the copying stops.
                        if (NUMBER.equals(field) && allCountryNumbers.contains(preObj.get(field))) {
                            if (!dynamicObject.getString(NUMBER).equals(preObj.getString(NUMBER))) {
                                repeatCountry.add(preObj.getString(NUMBER));
                                repeatCountry.add(preObj.getString(NAME));
                                repeatNumbers.add(repeatCountry);
                                break;
                            }
                        }
                        dynamicObject.set(field, preObj.get(field));
                    }
                    // Any conflict leaves repeatCountry non-empty, so that record is not saved.
                    if (repeatCountry.isEmpty()) {
                        objectsForUpdate.add(dynamicObject);
                    }
                    break;
                case INSERT:
                    String number = preObj.getString(NUMBER);
                    // An insert whose number already exists is recorded as a failure, and continue
                    // moves straight to the next selected row.
                    if (allCountryNumbers.contains(number)) {
                        repeatCountry.add(number);
                        repeatCountry.add(preObj.getString(NAME));
                        repeatNumbers.add(repeatCountry);
                        continue;
                    }
                    objectsForInsert.add(this.getCountryObjectForInsert(preObj));
                    break;
                case DISABLE:
                    // Disable keys are collected as strings for the SQL IN list.
                    pkIds.add(pkValue.toString());
                    break;
            }
        }
        // Every save, update and log write joins one transaction; on any exception it is marked
        // for rollback and the error is rethrown, so nothing partial is committed.
        try (TXHandle h = TX.required()) {
            try {
                // 版本号
                String versionId = (String) getView().getFormShowParameter().getCustomParam("versionId");
                // 全局 log 唯一id
                long versionLogId = DB.genGlobalLongId();
                // 保存版本log
                this.savePresetVersionLog(versionLogId, versionId);
                // 更新国家数据
                this.updateCountryData(objectsForUpdate);
                // 更新明细log
                this.insertLog(objectsForUpdate, versionLogId);
                // 新增国家数据
                this.insertCountryData(objectsForInsert);
                // 新增明细log
                this.insertLog(objectsForInsert, versionLogId);
                // 禁用国家数据
                this.disableCountryData(pkIds);
                // 禁用明细log
                this.saveCountryPresetVerLog(String.valueOf(versionLogId), new ArrayList<>(pkIds));
                // 更新预置数据版本表为已更新
                if (StringUtils.isNotBlank(versionId)) {
                    // Marks the preset version as applied, but only when the form was opened with
                    // a versionId parameter.
                    String sql = "UPDATE t_bd_preset_version set fisupdate = '1' where fid = ?";
                    DB.update(DBRoute.main, sql, new Object[]{Long.parseLong(versionId)});
                }
            } catch (Exception e) {
                h.markRollback();
                throw e;
            }
        }

        // Without conflicts, the user gets a five-second success tip and the list refreshes right
        // away.
        if (repeatNumbers.isEmpty()) {
            getView().showSuccessNotification(ResManager.loadKDString("同步成功。", "CountryPresetListPlugin_8", PROJECT_NAME), 5000);
            BillList billList = getControl("billlistap");
            billList.clearSelection();
            billList.refresh();
            return;
        }
        // With conflicts, the success count is updates plus inserts plus disables, and the failed
        // count is the number of conflict rows. The rows of [number, name] go to an Excel file
        // whose URL is passed to the result form.
        HashMap<String, Object> map = new HashMap<>(10);
        map.put(SUCCESS_NUM, (objectsForUpdate.size() + objectsForInsert.size() + pkIds.size()));
        map.put(FAILED_NUM, repeatNumbers.size());
        map.put(TEMP_FILE_URL, ExcelUtil.createExcel(repeatNumbers,
                ResManager.loadKDString("同步失败_国家预置数据", "CountryPresetListPlugin_9", PROJECT_NAME)));
        showForm(BD_PRESET_SYNC_RESULT, map, new CloseCallBack(this, RET_CALLBACK_ID));
    }

    /**
     * 获取国家基础所有编码
     */
    private Map<Object, DynamicObject> getCountryAllNumber() {
        // Loads every country record with no filter, limited to these columns; the same objects
        // are later edited and saved in the update case, and their numbers feed the duplicate
        // checks.
        String selectColumns = "id,number,name,fullname,areacode,twocountrycode,threecountrycode,numericcode,modifytime,modifier";
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(BD_COUNTRY_ENTITY, selectColumns, null);
        return Arrays.stream(dynamicObjects).collect(Collectors.toMap(DataEntityBase::getPkValue, e -> e));
    }

    /**
     * 更新国家数据
     */
    private void updateCountryData(List<DynamicObject> objectsForUpdate) {
        // Skips the save call when there is nothing to update.
        if (objectsForUpdate.size() > 0) {
            SaveServiceHelper.save(objectsForUpdate.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 新增国家数据
     */
    private void insertCountryData(List<DynamicObject> objectsForInsert) {
        if (objectsForInsert.size() > 0) {
            SaveServiceHelper.save(objectsForInsert.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 禁用国家数据
     */
    private void disableCountryData(Set<String> pkIds) {
        if (pkIds.size() > 0) {
            // Disables all collected ids in one statement, setting the enable flag to 0, the
            // disable date to now and the disabler to the current user.
            String sql = "UPDATE t_bd_country SET fenable = '0',fdisabledate = ?,fdisablerid = ? WHERE fid in (" + String.join(",", pkIds) + ")";
            DB.update(DBRoute.base, sql, new Object[]{TimeServiceHelper.now(), RequestContext.get().getCurrUserId()});
        }
    }

    private DynamicObject getCountryObjectForUpdate(String pkValue, Map<String, Object> map, Set<Object> allCountryNumbers,
                                                    List<List<String>> repeatNumbers, List<String> repeatCountry,
                                                    Map<String, DynamicObject> countryAllNumber) {

        DynamicObject dynamicObject = countryAllNumber.get(pkValue);
        if (dynamicObject == null) {
            return null;
        }
        String cellList = getPageCache().get(pkValue + CELL);
        if (cellList == null) {
            return null;
        }
        List<String> columns = SerializationUtils.fromJsonString(cellList, List.class);
        for (String column : columns) {
            String value = ((String) map.get(column)).split("->")[1];
            String s;
            if (EMPTY.equals(value.trim())) {
                s = " ";
            } else {
                s = value.trim();
            }
            if (NUMBER.equals(column) && allCountryNumbers.contains(s)) {
                repeatCountry.add(s);
                repeatCountry.add(dynamicObject.getString(NAME));
                repeatNumbers.add(repeatCountry);
                return null;
            }
            dynamicObject.set(column, s);
            dynamicObject.set(MODIFY_TIME, TimeServiceHelper.now());
            dynamicObject.set(MODIFIER, RequestContext.get().getCurrUserId());
        }
        return dynamicObject;
    }

    /**
     * Copies the compare fields into a new country record, including id, so the new record takes
     * the preset's key and matches it in later comparisons. masterid points to the preset, and the
     * record is created enabled, with status C and the system flag set.
     */
    private DynamicObject getCountryObjectForInsert(DynamicObject preObj) {
        DynamicObject dynamicObject = new DynamicObject(EntityMetadataCache.getDataEntityType(BD_COUNTRY_ENTITY), null);
        for (String field : compareFields) {
            dynamicObject.set(field, preObj.get(field));
        }
        dynamicObject.set(MASTER_ID, preObj.getPkValue());
        dynamicObject.set(CREATE_TIME, TimeServiceHelper.now());
        dynamicObject.set(CREATOR_ID, RequestContext.get().getCurrUserId());
        dynamicObject.set(ENABLE, BigDecimal.ONE.toString());
        dynamicObject.set(STATUS, "C");
        dynamicObject.set(IS_SYSTEM, BigDecimal.ONE.toString());
        return dynamicObject;
    }

    /**
     * 标记单元格变色
     */
    private void updateCellColor(DynamicObjectCollection rowList, List<CellStyle> cellStyles) {
        // Gives each row on the page a red style for every column listed in its cached _cell
        // entry; rows with no entry keep the default style.
        for (int i = 0; i < rowList.size(); i++) {
            String pkId = rowList.get(i).getString(ID);
            String value = getPageCache().get(pkId + CELL);
            if (value != null) {
                List<String> columns = SerializationUtils.fromJsonString(value, List.class);
                cellStyles.addAll(getCellStyle(this.getStartLine() + i, columns));
            }
        }
    }

    /**
     * The page index starts at 1. For example, page 3 with 20 rows gives offset 40, and pages 0
     * and 1 give 0.
     */
    private int getStartLine() {
        BillList billList = getControl("billlistap");
        AbstractGrid.GridState entryState = billList.getEntryState();
        if (entryState.getCurrentPageIndex() <= 1) {
            return 0;
        }
        return (entryState.getCurrentPageIndex() - 1) * entryState.getPageRows();
    }

    /**
     * Makes one red foreground style per column, all on the same row index.
     */
    private List<CellStyle> getCellStyle(Integer rowIndex, List<String> columns) {
        ArrayList<CellStyle> cellStyleList = new ArrayList<>();
        for (String column : columns) {
            CellStyle cellStyle = new CellStyle();
            cellStyle.setRow(rowIndex);
            cellStyle.setFieldKey(column);
            cellStyle.setForeColor(CELL_COLOR);
            cellStyleList.add(cellStyle);
        }
        return cellStyleList;
    }

    /**
     * Builds the full comparison list in memory on every fetch, applies the mode filter, caches
     * the results, then sorts by mode and cuts out the requested page.
     */
    class CountryPresetListProvider extends ListDataProvider {
        @Override
        public int getRealCount() {
            // Uses the size cached by the last getData; before the first fetch it falls back to
            // the default count.
            String listSize = CountryPresetListPlugin.this.getPageCache().get(LIST_SIZE);
            if (listSize != null) {
                return Integer.parseInt(listSize);
            }
            return super.getRealCount();
        }

        @Override
        @SuppressWarnings(value = "unchecked")
        public DynamicObjectCollection getData(int start, int limit) {

            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(BD_COUNTRY_PRESET_ENTITY);
            DynamicObjectCollection collections = new DynamicObjectCollection(dataEntityType, null);
            // 获取过滤条件
            List<QFilter> qFilters = getQFilters();
            // 获取差异化展示的条件
            List<String> qFiltersByMode = getFiltersByMode(qFilters);
            // 排序规则
            String orderByExpr = getOrderByExpr();

            // A sort on updatemode cannot go into the query, so getOrderByMode drops it there.
            String orderByMode = getOrderByMode(orderByExpr);

            // 获取其他需要比较的字段
            String selectFields = "id, number, twocountrycode, threecountrycode, numericcode, areacode, name, fullname, simplespell, description, enable";
            // 获取预置数据内容
            Map<Object, DynamicObject> preId2ObjectMap = Arrays.stream(BusinessDataServiceHelper.load(BD_COUNTRY_PRESET_ENTITY,
                            selectFields, null,orderByMode))
                    .collect(Collectors.toMap(DataEntityBase::getPkValue, v -> v));
            // 获取系统使用中的内容
            Map<Object, DynamicObject> id2ObjectMap = Arrays.stream(BusinessDataServiceHelper.load(BD_COUNTRY_ENTITY,
                            selectFields, new QFilter(IS_SYSTEM, "=", "1").toArray()))
                    .collect(Collectors.toMap(DataEntityBase::getPkValue, v -> v));
            // Preset records and system countries (issystem = 1) are each keyed by pk. A preset
            // with no system country of the same key becomes an insert row, one with differences
            // becomes an update row, and identical pairs are left out.
            for (Map.Entry<Object, DynamicObject> entry : preId2ObjectMap.entrySet()) {
                Object key = entry.getKey();
                DynamicObject presetObject = entry.getValue();
                DynamicObject object = id2ObjectMap.get(key);
                if (object == null) {
                    // 预设新增项
                    collections.add(toPresetEntity(presetObject, INSERT));
                    continue;
                }

                // 已有数据是否更新
                DynamicObject dynamicObject = toPresetEntityByModel(presetObject, object);
                // A null result means no compared field differs.
                if (dynamicObject != null) {
                    collections.add(dynamicObject);
                }
            }

            // 删除重复的
            id2ObjectMap.keySet().removeAll(preId2ObjectMap.keySet());
            // 标识为禁用
            for (Map.Entry<Object, DynamicObject> entry : id2ObjectMap.entrySet()) {
                // Removing the preset keys leaves the system countries that have no preset match;
                // only the enabled ones become disable rows.
                DynamicObject value = entry.getValue();
                if (value != null && value.getBoolean(ENABLE)) {
                    collections.add(toPresetEntity(value, DISABLE));
                }
            }

            // 执行差异化操作
            if (qFiltersByMode.size() > 0) {
                // The mode filter runs in memory because updatemode is not a queried column; a row
                // passes if its mode matches any requested value.
                collections = collections.stream()
                        .filter(e -> qFiltersByMode.contains(e.getString(UPDATE_MODE)))
                        .collect(Collectors.toCollection(DynamicObjectCollection::new));
            }
            // 缓存数据条数
            CountryPresetListPlugin.this.getPageCache().put(LIST_SIZE, Integer.toString(collections.size()));
            // The whole filtered list is cached for the detail logs. The page is then sorted by
            // mode text, so disable rows come before insert and then update, and start and limit
            // select the rows of the page.
            CountryPresetListPlugin.this.getPageCache().put(CACHE_COMPARE_LIST, SerializationUtils.toJsonString(collections));
            // 分页
            DynamicObjectCollection collect = collections.stream()
                    .sorted(Comparator.comparing(dy -> dy.getString(UPDATE_MODE))).skip(start).limit(limit)
                    .collect(Collectors.toCollection(DynamicObjectCollection::new));
            // Caches each page row's JSON under its id and its mode under id + _mode; these
            // entries are what itemClick and the sync read.
            for (DynamicObject object : collect) {
                String jsonString = SerializationUtils.toJsonString(object);
                CountryPresetListPlugin.this.getPageCache().put(object.getString(ID), jsonString);
                CountryPresetListPlugin.this.getPageCache().put(object.getString(ID) + MODE, object.getString(UPDATE_MODE));
            }
            // An empty page is replaced by an empty collection of the preset type.
            if (collect.isEmpty()) {
                collect = new DynamicObjectCollection(dataEntityType, null);
            }
            // The total shown to the list is the cached size of the filtered list, not the page
            // size.
            this.getQueryResult().setDataCount(this.getRealCount());
            this.getQueryResult().setCollection(collect);
            return collect;
        }
    }

    /**
     * For plain fields, a non-empty preset value that differs is shown as "old -> new", for
     * example areacode 86 vs 0086 gives "86 -> 0086"; an empty preset value never counts as a
     * change. For name and fullname, every language key except GLang is compared, and differing
     * entries are joined with ";". Changed columns are cached under id + _cell, and the row is
     * returned with mode update; otherwise the result is null.
     */
    @SuppressWarnings(value = "unchecked")
    private DynamicObject toPresetEntityByModel(DynamicObject preDy, DynamicObject dy) {

        DynamicObject presetEntityDy = new DynamicObject(EntityMetadataCache.getDataEntityType(BD_COUNTRY_PRESET_ENTITY));

        List<String> columns = new ArrayList<>();
        for (String column : compareFields) {
            if (!NAME.equals(column) && !FULL_NAME.equals(column)) {
                Object preset = preDy.get(column);
                Object obj = dy.get(column);
                presetEntityDy.set(column, preset);

                if (!ObjectUtils.isEmpty(preset) && !Objects.equals(preset, obj)) {
                    presetEntityDy.set(column, obj + SEPARATOR_ARROW + preset);
                    columns.add(column);
                }
                continue;
            }

            // 国际化字段处理
            ILocaleString preObj = preDy.getLocaleString(column);
            ILocaleString useObj = dy.getLocaleString(column);

            // A TreeSet takes the union of both records' language keys in sorted order, so a
            // language present on only one side still counts as a difference.
            Set<String> set = new TreeSet<>();
            set.addAll(preObj.keySet());
            set.addAll(useObj.keySet());

            List<String> list = new ArrayList<>(10);
            set.remove("GLang");
            for (String s : set) {
                String s1 = preObj.get(s);
                String s2 = useObj.get(s);
                if (!Objects.equals(s1, s2)) {
                    // A missing side is shown as empty text; for example, an en_US value only in
                    // the preset gives " -> China".
                    if (s1 == null) {
                        s1 = "";
                    }
                    if (s2 == null) {
                        s2 = "";
                    }
                    list.add(s2 + SEPARATOR_ARROW + s1);
                }
            }
            if (!list.isEmpty()) {
                presetEntityDy.set(column, String.join(SEPARATOR_SEMICOLON, list));
                columns.add(column);
            } else {
                Object preset = preDy.getString(column);
                presetEntityDy.set(column, preset);
            }
        }

        if (columns.size() > 0) {
            // 标记单元格
            getPageCache().put(presetEntityDy.getString(ID) + CELL, SerializationUtils.toJsonString(columns));
            presetEntityDy.set(UPDATE_MODE, UPDATE);
            return presetEntityDy;
        }
        return null;
    }

    /**
     * Builds a list row from the eight compare fields plus the given mode; insert rows are built
     * from the preset record and disable rows from the system country.
     */
    private DynamicObject toPresetEntity(DynamicObject preDy, String updateModel) {
        DynamicObject presetEntityDy = new DynamicObject(EntityMetadataCache.getDataEntityType(BD_COUNTRY_PRESET_ENTITY));
        for (String column : compareFields) {
            presetEntityDy.set(column, preDy.get(column));
        }
        presetEntityDy.set(UPDATE_MODE, updateModel);
        return presetEntityDy;
    }

    /**
     * 若按差异化字段排序，则查询时使用默认排序
     */
    private String getOrderByMode(String orderByExpr) {
        // An expression that starts with updatemode, such as "updatemode desc", becomes null so
        // the query uses its default order; others, such as "number asc", pass through unchanged.
        if (orderByExpr != null && orderByExpr.indexOf(UPDATE_MODE) == 0) {
            orderByExpr = null;
        }
        return orderByExpr;
    }

    /**
     * 特殊的过滤条件，差异化字段在集合处理
     */
    private List<String> getFiltersByMode(List<QFilter> qFilters) {
        // Removes every updatemode filter from the given list and returns their values; for
        // example, a filter updatemode = insert yields ["insert"].
        List<String> modes = new ArrayList<>(5);
        Iterator<QFilter> it = qFilters.iterator();
        while (it.hasNext()) {
            QFilter qFilter = it.next();
            if (UPDATE_MODE.equals(qFilter.getProperty())) {
                modes.add(qFilter.getValue().toString());
                it.remove();
            }
        }
        return modes;
    }

    private DynamicObject convertCountryObject(DynamicObjectType type, DynamicObject entry) {
        DynamicObject presetObject = new DynamicObject(type);
        for (String field : compareFields) {
            presetObject.set(field, entry.get(field));
        }
        presetObject.set(NAME, entry.get(NAME));
        presetObject.set(FULL_NAME, entry.get(FULL_NAME));
        presetObject.set(UPDATE_MODE, DISABLE);
        return presetObject;
    }

    /**
     * Logs each distinct pk of the saved objects; inserted records carry the preset key copied in
     * by getCountryObjectForInsert.
     */
    private void insertLog(List<DynamicObject> dys, long versionLogId) {
        List<String> pks = dys.stream().map(dynamicObject -> dynamicObject.getPkValue().toString()).distinct().collect(Collectors.toList());
        saveCountryPresetVerLog(String.valueOf(versionLogId), pks);
    }

    @SuppressWarnings(value = "unchecked")
    private void savePresetVersionLog(long versionLogId, String versionId) {
        DynamicObject presetVersionLogDy = new DynamicObject(EntityMetadataCache.getDataEntityType("bd_preset_version_log"));
        presetVersionLogDy.set(ID, versionLogId);
        presetVersionLogDy.set("versionid", Long.parseLong(versionId));
        presetVersionLogDy.set("updater", RequestContext.get().getCurrUserId());
        presetVersionLogDy.set("updatetime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{presetVersionLogDy});
    }

    @SuppressWarnings(value = "unchecked")
    private void saveCountryPresetVerLog(String versionLogId, List<String> ids) {
        List<DynamicObject> logDys = new ArrayList<>(16);
        if (CollectionUtils.isEmpty(ids)) {
            return;
        }

        String compareListJson = getPageCache().get(CACHE_COMPARE_LIST);
        List<Map<String, String>> compareList = JSON.parseObject(compareListJson,
                new TypeReference<ArrayList<Map<String, String>>>() {
                }, new Feature[0]);

        Map<String, Map<String, String>> compareListMap = compareList.stream().collect(Collectors.toMap(map -> map.get(ID), Function.identity(), (v1, v2) -> v1));
        for (String id : ids) {
            DynamicObject presetCountryLogDy = new DynamicObject(EntityMetadataCache.getDataEntityType("bd_country_predata_log"));
            presetCountryLogDy.set("presetlogid", Long.parseLong(versionLogId));
            presetCountryLogDy.set("countryid", Long.parseLong(id));

            // An id missing from the cached list gives a null map, and trans2CountryLogDy then
            // leaves the compared fields unset.
            Map<String, String> logMap = compareListMap.get(id);
            trans2CountryLogDy(presetCountryLogDy, logMap);

            presetCountryLogDy.set("creator", RequestContext.get().getCurrUserId());
            presetCountryLogDy.set("createtime", new Date());
            logDys.add(presetCountryLogDy);
        }
        if (!logDys.isEmpty()) {
            SaveServiceHelper.save(logDys.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Copies the compare fields except id, plus updatemode, from the cached row map. name and
     * fullname are parsed as a locale-to-text map, and the entry for the current locale, such as
     * zh_CN, is stored.
     */
    private void trans2CountryLogDy(DynamicObject presetCountryLogDy, Map<String, String> logMap) {
        if (CollectionUtils.isEmpty(logMap)) {
            return;
        }

        ArrayList<String> fields = new ArrayList<>(compareFields);
        fields.add(UPDATE_MODE);
        fields.remove(ID);
        for (String field : fields) {
            if (!NAME.equals(field) && !FULL_NAME.equals(field)) {
                presetCountryLogDy.set(field, logMap.get(field));
                continue;
            }
            String localeStr = logMap.get(field);
            Map<String, String> localeMap = JSON.parseObject(localeStr, new TypeReference<Map<String, String>>() {
            }, new Feature[0]);
            Locale locale = Lang.get().getLocale();
            presetCountryLogDy.set(field, localeMap.get(locale.toString()));
        }
    }
}
