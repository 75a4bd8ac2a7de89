/*
 * Lists the admin-division change records of one preset-data update log and can undo that update.
 * The log id comes from the parent view's page cache. It filters the list, decides whether the
 * restore item is shown, and drives the restore. After binding, cells whose text contains "→" get
 * a style. When restore is confirmed, the change records and current divisions are loaded,
 * progress "done_total" is cached, and a modal progress form opens. The rebuild then runs as a
 * ThreadPools task and saves everything in one transaction. Closing the progress form refreshes
 * the parent list and closes this view.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bd.assistant.helper.CacheHelper;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;

/**
 * 预置数据变更记录列表
 */
public class PresetAdminLogListPlugin extends AbstractListPlugin {

    private static final Log logger = LogFactory.getLog(PresetAdminLogListPlugin.class);

    /**
     * When a disable record for one of these ids is restored, the division whose id is one lower
     * gets its iscity flag cleared.
     */
    private static final Set<Long> municipalityIds = new HashSet<>(Arrays.asList(124L, 142L, 2676L, 3135L));

    private static final String VERSION_LOG_ID = "versionLogId";

    private static final String PRESET_LOG_ID = "presetlogid";

    private static final String RESTORE = "restore";

    private static final String BD_ADMINDIVISIONLOG = "bd_admin_predata_log";

    private static final String BD_PRESET_LOG = "bd_preset_log";

    private static final String ADMINDIVISIONID = "admindivisionid";

    private static final String BD_ADMINDIVISION = "bd_admindivision";

    private static final String RESTORE_STATUS = "restorestatus";

    private static final String UPDATE_MODE = "updatemode";

    private static final String UPDATE = "update";

    private static final String INSERT = "insert";

    private static final String DISABLE = "disable";

    private static final String ID = "id";

    private static final String ENABLE = "enable";

    private static final String RESTORE_TIME = "restoretime";

    private static final String RESTORER = "restorerid";

    private static final String ZERO = "0";

    private static final String ONE = "1";

    private static final String IS_CHILDREN = "ischildren";

    private static final String IS_CITY = "iscity";

    private static final String FULL_NAME = "fullname";

    private static final String ORIGIN_FULL_NAME = "originfullname";

    private static final String NAME = "name";

    private static final String ORIGIN_NAME = "originname";

    private static final String PARENT_ID = "parent";

    private static final String ORIGIN_PARENT_ID = "originparentid";

    private static final String LEVEL = "level";

    private static final String ORIGIN_LEVEL = "originlevel";

    private static final String ADMINDIVISION_LVID = "basedatafield";

    private static final String ORIGIN_ADMINDIVISION_LVID = "originadmindivisionlvid";

    private static final String SIMPLE_SPELL = "simplespell";

    private static final String ORIGIN_SIMPLE_SPELL = "originsimplespell";

    private static final String FULL_SPELL = "fullspell";

    private static final String ORIGIN_FULL_SPELL = "originfullspell";

    private static final String LONG_NUMBER = "longnumber";

    private static final String ORIGIN_LONG_NUMBER = "originlongnumber";

    private static final String AREA_CODE = "areacode";

    private static final String ORIGIN_AREA_CODE = "originareacode";

    private static final String DESCRIPTION = "description";

    private static final String ORIGIN_DESCRIPTION = "origindescription";

    private static final String RESTORE_STATUS_TWO = "2";

    private static final String RESTORE_STATUS_ONE = "1";

    private static final String MODIFY_TIME = "updatetime";

    private static final String MODIFIER = "updater";

    private static final String LIST_REFRESH = "listRefresh";

    private static final String BD_ADMIN_RESTORE_PROGRESS = "bd_admin_restore_progress";

    /**
     * Progress is stored under the fixed PROGRESS_CACHE_KEY, so the cached value is not tied to
     * any one log.
     */
    private final DistributeSessionlessCache cache = CacheHelper.getBdAdminCache();

    private static final String PROGRESS_CACHE_KEY = "bdAdminRestoreProgress";

    private static final String RESTORE_PRESET_DATA = "restorePresetData";

    private static final String PROJECT_NAME = "bos-i18nbd-formplugin";

    private static final String CALLBACK_ID = "restore-callback";

    @Override
    public void afterCreateNewData(EventObject e) {
        //判断如果当前版本不是最新版本。操作只能查看，不能恢复
        String versionLogId = this.getView().getParentView().getPageCache().get(VERSION_LOG_ID);
        final String logId = this.getView().getParentView().getPageCache().get("logId");
        // An empty versionLogId leaves restore visible. A versionLogId that differs from the
        // parent's "logId" hides it, so the list can only be viewed.
        if (!StringUtils.isEmpty(versionLogId) && !versionLogId.equals(logId)) {
            // 不是最新版本，恢复不可用
            getView().setVisible(false, RESTORE);
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        final List<QFilter> qFilters = e.getQFilters();
        final String logId = getView().getParentView().getPageCache().get(VERSION_LOG_ID);
        // Without a log id, no filter is added and the list is not narrowed to one log.
        if (StringUtils.isEmpty(logId)) {
            return;
        }
        qFilters.add(new QFilter(PRESET_LOG_ID, QCP.equals, Long.parseLong(logId)));
        // Only top-level records are listed (ischildren equal to "0"). Child records are used only
        // during restore.
        qFilters.add(new QFilter(IS_CHILDREN, QCP.equals, ZERO));
    }

    @Override
    public void afterBindData(EventObject e) {
        BillList billList = this.getControl("billlistap");
        //获取当前页的数据
        final DynamicObjectCollection dynamicObjects = billList.getListModel().getQueryResult().getCollection();
        //获取所有字段
        final List<String> fields =
                billList.getListFields().stream().map(ListField::getFieldName).collect(Collectors.toList());
        // An empty page gets no cell styles.
        if (CollectionUtils.isEmpty(dynamicObjects)) {
            return;
        }
        // 需要调整样式的单元格
        Map<Integer, List<String>> changeCellMap = new HashMap<>(16);

        for (int i = 0; i < dynamicObjects.size(); i++) {
            final DynamicObject dynamicObject = dynamicObjects.get(i);
            // 获取到所有数据中包含「→」的列
            List<String> changeColumns =
                    fields.stream().filter(field -> dynamicObject.getString(field).contains("→")).collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(changeColumns)) {
                // 放入要调整样式的单元格集合中
                changeCellMap.put(getStartLine() + i, changeColumns);
            }
        }
        // The map of row to changed columns is turned into styles, and they are applied only when
        // there is at least one.
        final ArrayList<CellStyle> changeCellStyles = PresetDataGuideService.getCellStyles(changeCellMap);
        if (!CollectionUtils.isEmpty(changeCellStyles)) {
            billList.setCellStyle(changeCellStyles);
        }

    }

    /**
     * 获取当前页起始行
     */
    private int getStartLine() {
        BillList billList = this.getControl("billlistap");
        AbstractGrid.GridState entryState = billList.getEntryState();

        // Page index 0 or 1 starts at row 0. Otherwise the start is (page - 1) × rows per page,
        // for example page 2 with 50 rows gives 50.
        if (entryState.getCurrentPageIndex() <= 1) {
            return 0;
        } else {
            // 获取起始行
            int startLine = (entryState.getCurrentPageIndex() - 1) * entryState.getPageRows();
            return startLine;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {

        if (RESTORE.equals(evt.getItemKey())) {
            // 1.获取预置数据版本日志id
            final String logId = this.getView().getParentView().getPageCache().get(VERSION_LOG_ID);
            if (StringUtils.isEmpty(logId)) {
                return;
            }

            // A missing log ends the click silently.
            DynamicObject log = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(logId), BD_PRESET_LOG);

            if (log == null) {
                return;
            }
            // 恢复状态不为1时，不能进行恢复操作
            if (!RESTORE_STATUS_ONE.equals(log.getString(RESTORE_STATUS))) {
                return;
            }

            // 获取进度缓存
            String progressValue = cache.get(PROGRESS_CACHE_KEY);

            if (progressValue == null) {
                // 获取确认框
                ConfirmCallBackListener callBackListener = new ConfirmCallBackListener(CALLBACK_ID, this);
                getView().showConfirm(ResManager.loadKDString("请检查没有正在进行中的预置数据更新操作，恢复过程中" + "不可取消，是否确定恢复？", "PresetAdminLogListPlugin_0", PROJECT_NAME), MessageBoxOptions.YesNo, callBackListener);
            } else {
                // 进度不为空，直接调用进度表单
                showProgressForm();
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        //判断是否点的是否点的是确定
        if (Objects.equals(CALLBACK_ID, messageBoxClosedEvent.getCallBackId())
                && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {

            final String logId = this.getView().getParentView().getPageCache().get(VERSION_LOG_ID);

            DynamicObject log = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(logId), BD_PRESET_LOG);
            final QFilter dataQFilter = new QFilter(PRESET_LOG_ID, QCP.equals, Long.parseLong(logId));

            // Loads every change record of this log, both top-level and child records.
            Map<Object, DynamicObject> logMap =
                    BusinessDataServiceHelper.loadFromCache(BD_ADMINDIVISIONLOG, dataQFilter.toArray());
            // The total counts only top-level records, matching the size counter below, which also
            // counts only top-level records.
            long count = logMap.values().stream().filter(m -> !m.getBoolean(IS_CHILDREN)).count();
            // Current divisions are keyed by id. Update records use them as the object to save.
            Map<Object, DynamicObject> adminMap = BusinessDataServiceHelper.loadFromCache(
                    logMap.values().stream().map(m -> m.getLong(ADMINDIVISIONID)).toArray(), BD_ADMINDIVISION);

            // 缓存进度 0_总量
            setProcessCache(0L, count);
            // 展示进度表单
            showProgressForm();

            // 异步执行恢复
            ThreadPools.executeOnce(RESTORE_PRESET_DATA + Long.parseLong(logId), () -> {
                try {
                    // Collects loaded divisions from child update records. Their modify time and
                    // modifier are reread before the save and written back after it.
                    List<DynamicObject> list = new ArrayList<>();
                    // 给被撤开直辖市设为非直辖市
                    List<Long> cityIds = new ArrayList<>();
                    // Holds one object per division id to save. A later entry for the same id
                    // replaces an earlier one.
                    Map<Object, DynamicObject> dynamicObjects = new HashMap<>(10);
                    // 处理插入后，父的启用状态
                    List<Long> parentIds = new ArrayList<>(10);
                    // The counter is an AtomicInteger because it is changed inside the forEach
                    // lambda.
                    AtomicInteger size = new AtomicInteger();

                    logMap.values()
                            // 子行政区划的恢复放在父行政区划之前
                            .stream().sorted(Comparator.comparing(p -> p.getBoolean(IS_CHILDREN) ? 0 : 1)).forEach(v -> {
                                long id = v.getLong(ADMINDIVISIONID);

                                // A new object with only the id set serves insert and disable
                                // records. Update records replace it with the loaded division.
                                DynamicObject newDy = BusinessDataServiceHelper.newDynamicObject(BD_ADMINDIVISION);
                                newDy.set(ID, id);
                                boolean isTopLevel = !v.getBoolean(IS_CHILDREN);
                                if (isTopLevel) {
                                    size.getAndIncrement();
                                }
                                // 如果修改类型为新增，那么更新行政区划该条数据为不可用
                                if (INSERT.equals(v.getString(UPDATE_MODE))) {
                                    newDy.set(ENABLE, ZERO);
                                    parentIds.add(id);
                                }

                                // 如果修改类型为更新，那么更新行政区划该条数据为记录中原有数据
                                if (UPDATE.equals(v.getString(UPDATE_MODE))) {
                                    // Top-level update records get all their origin fields back.
                                    // Child update records keep their current fields except the
                                    // full name and are added to list.
                                    newDy = adminMap.get(id);
                                    // 将非子行政区划更新，子行政区划不处理;
                                    if (isTopLevel) {
                                        newDy.set(NAME, v.get(ORIGIN_NAME));
                                        newDy.set(PARENT_ID, v.getLong(ORIGIN_PARENT_ID));
                                        newDy.set(LEVEL, v.getLong(ORIGIN_LEVEL));
                                        newDy.set(ADMINDIVISION_LVID, v.getLong(ORIGIN_ADMINDIVISION_LVID));
                                        newDy.set(SIMPLE_SPELL, v.getString(ORIGIN_SIMPLE_SPELL));
                                        newDy.set(FULL_SPELL, v.getString(ORIGIN_FULL_SPELL));
                                        newDy.set(LONG_NUMBER, v.getString(ORIGIN_LONG_NUMBER));
                                        newDy.set(AREA_CODE, v.getString(ORIGIN_AREA_CODE));
                                        newDy.set(DESCRIPTION, v.get(ORIGIN_DESCRIPTION));
                                    } else {
                                        list.add(newDy);
                                    }

                                    // The origin full name is restored for both top-level and
                                    // child update records.
                                    newDy.set(FULL_NAME, v.get(ORIGIN_FULL_NAME));

                                }
                                // 如果修改类型为禁用，那么更新行政区划该条数据为可用
                                if (DISABLE.equals(v.getString(UPDATE_MODE))) {
                                    // A disable record is undone by setting enable to "1".
                                    newDy.set(ENABLE, ONE);
                                    if (municipalityIds.contains(id)) {
                                        cityIds.add(id - 1);
                                    }
                                }
                                // 将需要更新的行政区划放入缓存待更新
                                dynamicObjects.put(id, newDy);
                                // Progress is written whenever the counter is a multiple of 10.
                                // While children are processed the counter is still 0, so
                                // "0_total" is rewritten. After the 10th top-level record it
                                // becomes "10_total".
                                if (size.get() % 10 == 0) {
                                    setProcessCache(size.get(), count);
                                }
                            });
                    // 被撤掉直辖市设为非直辖市
                    cityIds.forEach(v -> {
                        DynamicObject newDy = dynamicObjects.get(v);
                        if (newDy == null) {
                            newDy = BusinessDataServiceHelper.newDynamicObject(BD_ADMINDIVISION);
                            newDy.set(ID, v);
                        }
                        newDy.set(IS_CITY, Boolean.FALSE);
                        dynamicObjects.put(v, newDy);
                    });

                    // 新增后所有子行政区划状态都变为不可用
                    Set<Object> childrenIds = this.allChildIds(parentIds);
                    childrenIds.forEach(v -> {
                        // Ids come back as Object, so they are converted through their string
                        // form.
                        long childId = Long.parseLong(v.toString());
                        DynamicObject newDy = dynamicObjects.get(childId);
                        if (newDy == null) {
                            newDy = BusinessDataServiceHelper.newDynamicObject(BD_ADMINDIVISION);
                        }
                        newDy.set(ID, childId);
                        newDy.set(ENABLE, ZERO);
                        dynamicObjects.put(childId, newDy);
                    });

                    // 将预置数据升级记录的日志状态设为已恢复
                    DynamicObject logDy = BusinessDataServiceHelper.newDynamicObject(BD_PRESET_LOG);
                    logDy.set(ID, Long.parseLong(logId));
                    logDy.set(RESTORE_TIME, new Date());
                    logDy.set(RESTORER, RequestContext.get().getCurrUserId());
                    logDy.set(RESTORE_STATUS, RESTORE_STATUS_TWO); // 预置行政区划恢复状态-已恢复

                    // Any exception marks the transaction for rollback and is rethrown. The outer
                    // catch then logs it and clears the progress.
                    try (TXHandle h = TX.required()) {
                        try {
                            final DynamicObject user = (DynamicObject) log.get(MODIFIER);
                            // 防止修改时间被更新变化
                            List<Object[]> times = this.getAdminDivisionTime(list);
                            SaveServiceHelper.update(dynamicObjects.values().toArray(new DynamicObject[0]));
                            this.updateAdminDivisionTime(times);
                            SaveServiceHelper.update(logDy);
                            // The log's own update time and updater are reset by direct SQL to the
                            // values loaded before the restore.
                            String sql = "update t_bd_preset_log set fupdatetime = ?,fupdater = ? WHERE fid = ?";
                            DB.update(DBRoute.basedata, sql,
                                    new Object[]{log.get(MODIFY_TIME), user.getLong(ID), Long.parseLong(logId)});
                        } catch (Exception e) {
                            h.markRollback();
                            throw e;
                        }
                    }
                    // Final progress after commit is "size_count". Both values count top-level
                    // records, so 25 records give "25_25".
                    setProcessCache(size.get(), count);
                } catch (Exception e) {
                    logger.error("行政区划恢复失败", e);
                    // Removing the key lets the next restore click show the confirm box again.
                    cache.remove(PROGRESS_CACHE_KEY);
                }
            });
        }
    }

    /**
     * Each entry is [modify time, modifier id or 0, id], matching the order of the placeholders in
     * the update SQL.
     */
    private List<Object[]> getAdminDivisionTime(List<DynamicObject> dataEntitiesTime) {
        List<Object[]> updateKeys = new ArrayList<>(16);
        for (DynamicObject dataEntity : dataEntitiesTime) {
            long id = dataEntity.getLong(ID);
            DynamicObject user = (DynamicObject) dataEntity.get("modifier");
            long userId = 0;
            if (user != null) {
                userId = user.getLong(ID);
            }

            Object modifyTime = dataEntity.get("modifytime");
            updateKeys.add(new Object[]{modifyTime, userId, id});
        }
        return updateKeys;
    }

    private void updateAdminDivisionTime(List<Object[]> updateKeys) {
        // A null or empty list runs no SQL.
        if (updateKeys != null && updateKeys.size() > 0) {
            String sql = "update t_bd_admindivision set fmodifytime = ?,fmodifierid = ? WHERE fid = ?";
            DB.executeBatch(DBRoute.basedata, sql, updateKeys);
        }
    }

    /**
     * 逐级获取父级下所有启用的子行政区划id
     */
    private Set<Object> allChildIds(List<Long> parentIds) {
        // This is a level-by-level search. Each round finds the enabled divisions whose parent is
        // in the current set and adds them, and they become the next set. For example, {A} finds
        // {B,C}, then {D}, then nothing, giving {B,C,D}. The starting ids themselves are not
        // included.
        Set<Object> set = new HashSet<>(64);
        Set<Object> childIds = new HashSet<>(parentIds);
        while (!CollectionUtils.isEmpty(childIds)) {
            childIds = childIdMap(childIds).keySet();
            set.addAll(childIds);
        }
        return set;
    }

    /**
     * 子行政区划的id集合
     */
    private Map<Object, DynamicObject> childIdMap(Set<Object> ids) {
        QFilter qFilter = new QFilter(PARENT_ID, QCP.in, ids);
        qFilter.and(new QFilter(ENABLE, QCP.equals, ONE));
        // Rows whose own id is already in the queried set are excluded.
        qFilter.and(new QFilter(ID, QCP.not_in, ids));
        // Only the keys of the returned map, which are the child ids, are used by the caller.
        return BusinessDataServiceHelper.loadFromCache(BD_ADMINDIVISION, "", qFilter.toArray());
    }

    // 展示模态进度表单
    private void showProgressForm() {
        final FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(BD_ADMIN_RESTORE_PROGRESS);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // Closing the progress form calls closedCallBack with LIST_REFRESH.
        parameter.setCloseCallBack(new CloseCallBack(this, LIST_REFRESH));
        this.getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        //判断返回类型是否为列表刷新
        if (LIST_REFRESH.equals(e.getActionId())) {
            // The parent is refreshed only when it is a ListView, and sendFormAction pushes that
            // refresh to the client. This view closes in every case.
            if (this.getView().getParentView() instanceof ListView) {
                final ListView parentView = (ListView) this.getView().getParentView();
                parentView.refresh();
                this.getView().sendFormAction(parentView);
            }
            // 恢复后，自动关闭预置数据更新日志list页面
            this.getView().close();
        }
    }

    private void setProcessCache(long reduceSize, long count) {
        // 缓存恢复进度：已处理数_总数
        if (count != 0) {
            cache.put(PROGRESS_CACHE_KEY, reduceSize + "_" + count);
        }
    }

}
