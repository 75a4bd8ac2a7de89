/*
 * Form plugin for a working-day plan that keeps the plan's lookups, holiday rows and working-time
 * detail rows consistent with what the user picks. Before opening, an edit request falls back to
 * view mode when the save permission check fails. The holiday, country and organisation lookups
 * are narrowed in beforeF7Select. propertyChanged clears or prunes holiday rows when the country
 * or validity dates change. Selecting a working time or clicking a working-time card reloads the
 * detail grid "entryentity" through showEntryRow. Every step reads and writes the same form model,
 * so each handler sees changes made by the handlers that ran before it.
 */
package kd.bd.assistant.plugin.calendar;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.assistant.plugin.util.WorkingPlanPermissionUtil;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryData;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 工作日计划表单插件
 */
public class WorkingPlanFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener,RowClickEventListener {

    private static final Log log = LogFactory.getLog(WorkingPlanFormPlugin.class);
    private static final String COUNTRY_ID = "countryid";
    private static final String WORKING_TIME = "workingtime";
    private static final String DATE_TYPE = "datetype";
    private static final String DAY = "day";
    private static final String TYPE = "type";
    private static final String PUBLIC_HOLIDAY = "public_holiday";
    private static final String START_DATE = "startdate";
    private static final String END_DATE = "enddate";
    private static final String ID = "id";
    private static final String ENTRY_HOLIDAY_FIELD = "holiday1";
    private static final String ENTRY_HOLIDAY = "entryentity2";
    private static final String SUMMARY = "summary1";
    /**
     * Permission item passed with the plan's primary key to
     * WorkingPlanPermissionUtil.checkEditPerm in preOpenForm.
     */
    private static final String SAVE_PERM_ID = "0=KX5+QVF5+R";
    /**
     * Callback id that links the confirmation shown in beforeF7Select to the branch that handles
     * it in confirmCallBack.
     */
    private static final String SWITCH_COUNTRY_CALLBACK = "switchCountry";
    private static final String ORG = "orgid";
    private static final String CARD_ENTRY_ENTITY = "cardentryentity";
    /**
     * Custom parameter key telling the working-time edit page which card row to edit; click sends
     * -1 for an add.
     */
    private static final String CARD_ENTRY_ROW_INDEX = "cardentryentityrowindex";
    private static final String ADD_BUTTON = "addbutton";
    private static final String EDIT_BUTTON = "editbutton";

    /**
     * <p>打开工作日计划表单插件</p>
     * 1.进入编辑界面，判断是否有保存权限，有则可编辑，否则进入查看界面
     * @param e 事件源
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        BaseShowParameter parameter = (BaseShowParameter) e.getFormShowParameter();
        // Only EDIT status is downgraded, so other statuses open unchanged. The check runs before
        // the form opens, so a user without the permission gets the same plan read-only. The
        // primary key must be a Long for the cast.
        if (OperationStatus.EDIT == parameter.getStatus() && !WorkingPlanPermissionUtil.checkEditPerm((Long) parameter.getPkId(), SAVE_PERM_ID)) {
            parameter.setStatus(OperationStatus.VIEW);
        }
    }

    /**
     * <p>注册监听事件</p>
     * 1.注册F7选择事件
     * 2.注册F7查看事件
     * 3.注册工作时间卡片行点击事件和新增、编辑按钮点击事件
     * @param e 事件源
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //假期类型过滤
        BasedataEdit baseDataEdit = this.getControl(ENTRY_HOLIDAY_FIELD);
        // This plugin is the F7 listener for the holiday, country and organisation fields, and
        // beforeF7Select branches on the property name.
        baseDataEdit.addBeforeF7SelectListener(this);

        //监听F7查看详情事件
        baseDataEdit.addBeforeF7ViewDetailListener(evt -> {
            // The default detail view is cancelled in every case. When the row has a holiday, a
            // modal read-only form opens instead, its form id taken from the holiday's type
            // through PublicHolidayPlugin.getHolidayTypeEntity. When the row has no holiday,
            // nothing opens.
            evt.setCancel(true);
            BaseShowParameter parameter = new BaseShowParameter();
            Object value = getModel().getValue(ENTRY_HOLIDAY_FIELD, evt.getRowKey());
            if (value != null) {
                DynamicObject dynamicObject = (DynamicObject) value;
                int type = dynamicObject.getInt(TYPE);

                parameter.setFormId(PublicHolidayPlugin.getHolidayTypeEntity(type));
                parameter.setPkId(evt.getPkId());
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setStatus(OperationStatus.VIEW);
                this.getView().showForm(parameter);
            }
        });

        //国家过滤
        BasedataEdit country = this.getControl(COUNTRY_ID);
        country.addBeforeF7SelectListener(this);

        //组织过滤
        BasedataEdit org = this.getControl(ORG);
        org.addBeforeF7SelectListener(this);

        //工作时间行点击事件
        EntryGrid entryGrid = this.getControl(CARD_ENTRY_ENTITY);
        // A card row click goes to entryRowClick, which rebuilds the detail rows for that card's
        // working time.
        entryGrid.addRowClickListener(this);
        //添加新增
        Button addButton = this.getControl(ADD_BUTTON);
        // Both buttons go to the single click handler, which tells them apart by key.
        addButton.addClickListener(this);
        //添加编辑
        Button editButton = this.getControl(EDIT_BUTTON);
        editButton.addClickListener(this);
    }

    /**
     * <p>F7选择事件</p>
     * 1.假期类型F7选择时过滤，过滤掉不在有效期内的指定日期公共假期和已选择的假期
     * 2.国家字段过滤，只获取国家字段值为空、0和选择的国家
     * 3.点击国家字段时若已填写公共假期，先确认是否删除
     * 4.组织过滤，只显示当前用户有权限的组织
     * @param evt 事件源
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        //假期类型过滤
        if (ENTRY_HOLIDAY_FIELD.equals(name)){

            // Filters are added to the lookup's existing filter list, so they restrict the list
            // further rather than replace it.
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
            QFilter qFilter = buildF7ListFilter();
            if (qFilter != null){
                qFilters.add(qFilter);
            }

            // With a country chosen, the lookup offers that country's holidays plus those whose
            // country is zero or null. Without a country, only the zero or null ones are offered.
            Object countryId = getModel().getValue(COUNTRY_ID);
            if (countryId != null){
                qFilters.add(new QFilter(COUNTRY_ID, "=", ((DynamicObject) countryId).getLong(ID))
                        .or(new QFilter(COUNTRY_ID, "=", BigDecimal.ZERO)
                                .or(new QFilter(COUNTRY_ID, "is null", Boolean.TRUE))));
            }else {
                qFilters.add(new QFilter(COUNTRY_ID, "=", BigDecimal.ZERO)
                        .or(new QFilter(COUNTRY_ID, "is null", Boolean.TRUE)));
            }
        }

        //国家过滤
        if (COUNTRY_ID.equals(name) && "click".equals(evt.getSourceMethod())){
            //清除已选择的假期
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            // Clicking the country lookup while holiday rows exist is cancelled and a confirmation
            // is shown. On OK, confirmCallBack reopens the lookup. The holiday rows themselves are
            // removed in propertyChanged, once the country value actually changes.
            if (dataEntity != null && dataEntity.getDynamicObjectCollection(ENTRY_HOLIDAY).size() > 0){
                evt.setCancel(true);
                ConfirmCallBackListener callBackListener = new ConfirmCallBackListener(SWITCH_COUNTRY_CALLBACK, this);
                this.getView().showConfirm(ResManager.loadKDString("确定删除已填写的公共假期？", "WorkingPlanFormPlugin_0", "bos-i18nbd-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel, callBackListener);
            }
        }

        //组织过滤
        if (ORG.equals(name)){
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
            QFilter qFilter = buildF7ListFilter();
            if (qFilter != null){
                qFilters.add(qFilter);
            }
            //获取当前用户所有权限组织
            Long userId = RequestContext.get().getCurrUserId();
            //应用
            String appId = "18XR3MJ0W0ET";
            //实体
            String entityNum = "working_plan";
            //权限项
            String permItemId = "47150e89000000ac";
            // Fetches the organisations the current user holds the given permission on for this
            // app and entity. The id restriction is added only when the user lacks permission on
            // all organisations; otherwise the lookup stays unrestricted.
            HasPermOrgResult permOrgRs = PermissionServiceHelper.getAllPermOrgs(userId, appId, entityNum, permItemId);
            if (!permOrgRs.hasAllOrgPerm()){
                List<Long> allPermOrgIds = permOrgRs.getHasPermOrgs();
                qFilters.add(new QFilter(ID, "in", allPermOrgIds.toArray()));
            }
        }

    }

    /**
     * <p>构建F7选择过滤器</p>
     * 1.只获取公共假期类型为维护指定日期的公共假期
     * 2.维护指定日期的假期与工作日计划有效期无交集时，排除该假期
     * 3.排除分录中已选择的假期
     *
     * @return kd.bos.orm.query.QFilter 假期类型过滤器
     */
    private QFilter buildF7ListFilter() {
        // Ids are gathered from two sources: appoint-date holidays with no range inside the plan's
        // validity, and holidays already chosen in the holiday rows.
        Set<Long> excludedIds = new HashSet<>();
        DynamicObject dataEntity = getModel().getDataEntity(true);
        //获取有效期
        Date startValidDate = dataEntity.getDate(START_DATE);
        Date endValidDate = dataEntity.getDate(END_DATE);
        // The validity-based exclusion needs both dates. If either is empty, only already-chosen
        // holidays are excluded.
        if (startValidDate != null && endValidDate != null){
            // The holiday type is matched against the text form of the appoint-date code.
            QFilter holidayQFilter = new QFilter(TYPE, "=", PublicHolidayPlugin.HolidayType.APPOINT_DATE.getCode() + "");
            String selectProperties = "id,holiday";
            // Loads every appoint-date holiday from the cache. Each holiday's date ranges are then
            // read from the "public_holiday_appointday" entity under the same primary key.
            DynamicObject[] dynamicArray = BusinessDataServiceHelper.loadFromCache(PUBLIC_HOLIDAY, selectProperties, holidayQFilter.toArray()).values().toArray(new DynamicObject[0]);
            for (DynamicObject dynamicObject : dynamicArray) {
                // For example, a holiday whose only range ends the day before the plan's start
                // date fails the overlap test, so its id is excluded.
                DynamicObject appointday = BusinessDataServiceHelper.loadSingleFromCache(dynamicObject.getPkValue(),
                        "public_holiday_appointday");
                DynamicObjectCollection collection = appointday.getDynamicObjectCollection("entryentity");
                //是否符合判断
                boolean noOverlap = true;
                for (DynamicObject object : collection) {
                    Date startdate = object.getDate(START_DATE);
                    Date enddate = object.getDate(END_DATE);
                    // Any single overlapping range keeps the holiday selectable. A holiday with no
                    // ranges keeps noOverlap true and so is excluded, the same as one with no
                    // overlap.
                    if (isTimesHasOverlap(startdate, enddate,startValidDate,endValidDate)){
                        noOverlap = false;
                        //有一个有交集即可判定
                        break;
                    }
                }
                if (noOverlap){
                    excludedIds.add(dynamicObject.getLong(ID));
                }
            }
        }

        // Holidays already in a row are excluded so the same holiday cannot be picked twice. An id
        // of 0 marks an empty reference and is skipped.
        DynamicObjectCollection collection = dataEntity.getDynamicObjectCollection(ENTRY_HOLIDAY);
        for (DynamicObject dynamicObject : collection) {
            if (dynamicObject.get(ENTRY_HOLIDAY_FIELD) != null){
                DynamicObject holiday = (DynamicObject) dynamicObject.get(ENTRY_HOLIDAY_FIELD);
                if (holiday.getLong(ID) != 0L){
                    excludedIds.add(holiday.getLong(ID));
                }
            }
        }

        // Returns null when nothing is excluded, and callers then add no filter at all.
        return excludedIds.size() > 0 ? new QFilter(ID, "not in",excludedIds) : null;
    }

    /**
     * <p>afterBindData</p>
     * 1.加载工作时间到分录
     * 2.计算工作时间汇总数量
     * 3.系统预置数据隐藏工作时间卡片操作区
     * 4.默认选中第一行工作时间卡片
     *
     * @param e 事件源
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // When the plan already has a working time, its detail rows are rebuilt on each data bind.
        Object value = this.getModel().getValue(WORKING_TIME);
        if (value != null){
            showEntryRow((DynamicObject) value);
        }

        //每一行的工作总小时数计算
        DynamicObjectCollection collection = (DynamicObjectCollection) this.getModel().getValue("entryentity1");
        // The per-row summary of "entryentity1" is recomputed from each row's "hours1" through
        // WorkingHelper.formatHoursSummary. Rows without "hours1" keep their current summary.
        for (int i = 0; i < collection.size(); i++) {
            DynamicObject hours1 = collection.get(i).getDynamicObject("hours1");
            if (hours1 != null) {
                this.getModel().setValue(SUMMARY,
                        WorkingHelper.formatHoursSummary(hours1.getLong(ID)), i);
            }
        }

        //系统预置数据隐藏卡片操作区
        boolean issystem = (Boolean) this.getModel().getValue("issystem");
        if (issystem){
            this.getView().setVisible(Boolean.FALSE, new String[]{"cardentryfixrowap1"});
        }

        //选中工作时间卡片行
        EntryGrid entryGrid = this.getControl(CARD_ENTRY_ENTITY);
        // When at least one card exists, the first card row is selected.
        if (entryGrid != null && entryGrid.getEntryData().getDataEntitys().length > 0){
            entryGrid.selectRows(0);
        }
    }

    /**
     * <p>propertyChanged</p>
     * 1.监听“工作时间”字段，重新加载工作时间分录
     * 2.监听“时间段”字段，计算工作时间汇总
     * 3.监听“国家”字段，清空公共假期分录
     * 4.监听“开始日期”和“结束日期”字段，删除与有效期无交集的指定日期公共假期
     * @param e 事件源
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldName = e.getProperty().getName();
        // Only the first entry of the change set is read, so each branch handles a single-row
        // change.
        Object newValue = e.getChangeSet()[0].getNewValue();
        if (WORKING_TIME.equals(fieldName)){
            // Old detail rows are removed before reloading so they never mix with the new working
            // time's rows. Clearing the working time leaves the grid empty.
            this.getModel().deleteEntryData("entryentity");
            if (newValue != null) {
                showEntryRow((DynamicObject) newValue);
            }
        }

        if ("hours1".equals(fieldName)) {
            String summary = "";
            if (newValue != null) {
                summary = WorkingHelper.formatHoursSummary(((DynamicObject) newValue).getLong(ID));
            }
            // Clearing "hours1" writes an empty summary to the same row index.
            this.getModel().setValue(SUMMARY, summary, e.getChangeSet()[0].getRowIndex());
        }

        //公共假期国家过滤
        if (COUNTRY_ID.equals(fieldName)){
            // Changing the country removes every holiday row, because those rows were chosen under
            // the previous country's filter.
            this.getModel().deleteEntryData(ENTRY_HOLIDAY);
        }

        if (START_DATE.equals(fieldName) || END_DATE.equals(fieldName)){
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            // Both ends start as the changed value, then the other end is replaced from the
            // entity. For example, when the start date changes, the start comes from the change
            // set and the end from the stored end date.
            Date startValidDate = (Date) e.getChangeSet()[0].getNewValue();
            Date endValidDate = (Date) e.getChangeSet()[0].getNewValue();
            if (START_DATE.equals(fieldName)){
                endValidDate = dataEntity.getDate(END_DATE);
            }
            if (END_DATE.equals(fieldName)){
                startValidDate = dataEntity.getDate(START_DATE);
            }
            if (startValidDate != null && endValidDate != null){
                DynamicObjectCollection collection = this.getModel().getEntryEntity(ENTRY_HOLIDAY);
                //不符合有效期的假期集合
                List<Integer> list = new ArrayList<>(10);
                for (int i = 0; i < collection.size(); i++) {
                    DynamicObject dynamicObject = collection.get(i);
                    if (dynamicObject.get(ENTRY_HOLIDAY_FIELD) != null) {
                        DynamicObject holiday = (DynamicObject) dynamicObject.get(ENTRY_HOLIDAY_FIELD);
                        String type = holiday.getString(TYPE);
                        // Only rows whose holiday type is "2" are checked against their appointed
                        // ranges; all other rows stay.
                        if ("2".equals(type)){
                            DynamicObject appointday = BusinessDataServiceHelper.loadSingleFromCache(
                                    holiday.getPkValue(), "public_holiday_appointday");

                            DynamicObjectCollection entryentity = appointday.getDynamicObjectCollection("entryentity");
                            boolean noOverlap = true;
                            for (DynamicObject object : entryentity) {
                                Date startdate = object.getDate(START_DATE);
                                Date enddate = object.getDate(END_DATE);
                                if (isTimesHasOverlap(startdate, enddate, startValidDate, endValidDate)){
                                    noOverlap = false;
                                    break;
                                }
                            }
                            // Uses the same rule as buildF7ListFilter: a holiday with no
                            // overlapping range, including one with no ranges, has its row index
                            // collected for removal.
                            if (noOverlap){
                                list.add(i);
                            }
                        }
                    }
                }

                if (!list.isEmpty()){
                    // deleteEntryRows takes an int array, so the collected indexes are copied in
                    // ascending order.
                    int[] rows = new int[list.size()];
                    for (int j = 0; j < list.size(); j++) {
                        rows[j] = list.get(j);
                    }
                    String tip = ResManager.loadKDString("工作日计划“有效期”变更，不在“有效期”内的公共假期已删除,请查看。", "WorkingPlanFormPlugin_1", "bos-i18nbd-formplugin", new Object[0]);
                    // The tip is shown only when at least one row is going to be removed.
                    this.getView().showTipNotification(tip);
                    //删除不符合的假期
                    this.getModel().deleteEntryRows(ENTRY_HOLIDAY, rows);
                }
            }
        }
    }

    /**
     * <p>操作后事件</p>
     * 1.保存失败时重新加载工作时间分录
     * 2.删除工作时间卡片后若卡片为空，清空工作时间分录
     *
     * @param args 事件源
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Only an unsuccessful save reloads the rows; a successful save leaves the grid as it is.
        if ("save".equals(args.getOperateKey()) && !args.getOperationResult().isSuccess()){
            Object value = this.getModel().getValue(WORKING_TIME);
            if (value != null){
                // After a failed save, the working-time rows are loaded again from the working
                // time still on the model, in place of the rows shown.
                this.getModel().deleteEntryData("entryentity");
                showEntryRow((DynamicObject) value);
            }
        }
        // After "deleteentry2" removes a card, the detail rows are cleared only when no cards
        // remain, since no card is left to show. If cards remain, the detail rows are left
        // unchanged.
        if ("deleteentry2".equals(args.getOperateKey())){
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(CARD_ENTRY_ENTITY);
            if (entryEntity.isEmpty()){
                this.getModel().deleteEntryData("entryentity");
            }
        }
    }

    /**
     * 确认删除已填写的公共假期后，重新触发国家字段的选择
     * @param event 对话框点击事件
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // Acts only on this callback id with a Yes result; Cancel leaves the country and holiday
        // rows as they are.
        if (SWITCH_COUNTRY_CALLBACK.equals(event.getCallBackId()) && MessageBoxResult.Yes.equals(event.getResult())){
            BasedataEdit country = this.getControl(COUNTRY_ID);
            // Reopens the country lookup from code, so the user can now pick a new country.
            country.click();
        }
    }

    /**
     * <p>监听添加事件</p>
     * 1.将起始日期和结束日期传给工作时间编辑页面
     * 2.判断是编辑或者添加
     *
     * @param evt 事件源
     */
    @Override
    public void click(EventObject evt) {
        Button button = (Button)evt.getSource();
        // Both buttons open the same modal working-time edit page and pass the plan's validity
        // dates, so the page can work within them.
        if (ADD_BUTTON.equals(button.getKey()) || EDIT_BUTTON.equals(button.getKey())){
            Object startDate = getModel().getValue(START_DATE);
            Object endDate = getModel().getValue(END_DATE);
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("working_time_editpage");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCustomParam("startdate", startDate);
            formShowParameter.setCustomParam("enddate", endDate);
            // The current card row is sent for edit, and -1 is sent for add to tell the page to
            // create a new card.
            int rowIndex = getModel().getEntryCurrentRowIndex(CARD_ENTRY_ENTITY);
            if (EDIT_BUTTON.equals(button.getKey())){
                formShowParameter.setCustomParam(CARD_ENTRY_ROW_INDEX, rowIndex);
            }else{
                formShowParameter.setCustomParam(CARD_ENTRY_ROW_INDEX, -1);
            }
            this.getView().showForm(formShowParameter);
        }
    }


    /**
     * <p>监听工作时间卡片事件</p>
     * 1.清除分录数据
     * 2.加载工作时间到分录表格
     *
     * @param evt 事件源
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        // The event's row number indexes straight into the grid's data entities.
        EntryGrid entryGrid = (EntryGrid)evt.getSource();
        int row = evt.getRow();
        if (CARD_ENTRY_ENTITY.equals(entryGrid.getKey())){
            EntryData entryData = entryGrid.getEntryData();
            DynamicObject workTimeCard = entryData.getDataEntitys()[row];
            // A card without a working time just leaves the detail grid cleared.
            DynamicObject workingtime = workTimeCard.getDynamicObject("workingtime");
            getModel().deleteEntryData("entryentity");
            if (workingtime != null){
                showEntryRow(workingtime);
            }
        }
    }

    /**
     * 加载工作时间到分录
     * @param value 工作时间动态对象
     */
    private void showEntryRow(DynamicObject value) {
        // Loads the full "working_time" record by primary key through loadSingle to read its day
        // rows. The bound value is used only for its key.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(value.getPkValue(), "working_time");
        DynamicObjectCollection collection = (DynamicObjectCollection) dynamicObject.get("entryentity");
        TableValueSetter vs = new TableValueSetter();
        vs.addField(DAY);
        vs.addField(DATE_TYPE);
        vs.addField("hours");
        vs.addField("summary");
        Map<Integer, String> week = WorkingTimeFormPlugin.getWeek();
        for (int i = 0; i < collection.size(); i++) {
            DynamicObject object = collection.get(i);
            // In cycle mode "A", each row's day label comes from the week map by its 1-based
            // position, so the third row shows week.get(3). Otherwise the row's own day text is
            // used.
            String cycleMode = dynamicObject.getString("cyclemode");
            vs.addRow(new Object[]{
                    "A".equals(cycleMode) ? week.get(i + 1) : object.getString("day"),
                    object.getString(DATE_TYPE),
                    object.getString("hours.id"),
                    WorkingHelper.formatHoursSummary(object.getLong("hours.id"))
            });
        }
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // Rows are appended, not replaced. entryRowClick, propertyChanged and afterDoOperation
        // clear "entryentity" before calling this; afterBindData does not.
        model.batchCreateNewEntryRow("entryentity", vs);
        // Refreshes the grid on the client so the new rows are shown.
        this.getView().updateView("entryentity");
    }

    /**
     * <p>操作前事件</p>
     * 1.点击预览按钮，显示预览页面
     *
     * @param args 事件源
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only the preview key does anything here; other operations pass through untouched.
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        if ("preview".equals(operateKey)){
            showCalendarPreviewView();
        }
    }

    /**
     * 打开预览页面
     * 1.获取动态表单参数
     * 2.获取工作日计划有效期
     * 3.有效期按年计算，在有效期内为当前年份默认显示，有效期外显示第一个有效期年份
     */
    private void showCalendarPreviewView() {
        Map<String, Object> params = new HashMap<>();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("working_plan_preview");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The validity dates are reduced to years to choose which year the preview opens on.
        Date startDate = this.getModel().getDataEntity().getDate(START_DATE);
        Date endDate = this.getModel().getDataEntity().getDate(END_DATE);
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(startDate);
        int startYear = calendar.get(Calendar.YEAR);
        calendar.setTime(endDate);
        int endYear = calendar.get(Calendar.YEAR);
        Date currDate = new Date();
        calendar.setTime(currDate);
        int currYear = calendar.get(Calendar.YEAR);
        // The current year is used when it lies inside the validity years, inclusive. Otherwise
        // the start year is used, so a plan that has already ended opens on its first year.
        if (currYear >= startYear && currYear <= endYear){
            params.put("year",currYear);
        }else{
            params.put("year",startYear);
        }
        parameter.setCustomParams(params);
        this.getView().showForm(parameter);
    }

    /**
     * 两个时间段是否有交集
     * @param dynaStartTime 动态假期开始时间
     * @param dynaEndTime 动态假期结束时间
     * @param fixedStartTime 开始有效期时间
     * @param fixedEndTime 结束有效期时间
     * @return true:有交集   false:无交集
     */
    public static Boolean isTimesHasOverlap(Date dynaStartTime, Date dynaEndTime,Date fixedStartTime , Date fixedEndTime){
        // The test is inclusive at both ends: a holiday ending at exactly the plan's start instant
        // is not before it, so it counts as overlapping. The result is a boxed Boolean that the
        // callers unbox in their if tests.
        return !(dynaEndTime.before(fixedStartTime) || dynaStartTime.after(fixedEndTime));
    }

}
