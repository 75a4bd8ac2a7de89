/*
 * Drives a list of administrative division levels shown beside a country tree, with treelistView
 * supplying the tree and being refreshed after each data bind. The focused tree node decides the
 * list's country filter, whether the new operation is allowed, and the id handed to an opened bill
 * form. Before delete and disable run, selected rows that fail a check are removed from the
 * selection, and their numbers are stored as JSON in the page cache. afterDoOperation reads those
 * cache entries back and appends them as validation errors to the operation result, so each before
 * step must run before its matching after step for the same operation. Refresh clears the list
 * selection, re-queries the tree and empties the tree search box.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BillClosedCallBackEvent;
import kd.bos.list.events.CreateTreeListViewEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 行政区划级次列表界面TreeListPlugin
 */
public class AdminDivisionLevelTreeListPlugin extends AbstractTreeListPlugin implements ItemClickListener {

    /**
     * Id of the tree's root node: with the root focused, the list gets no country filter and new
     * is refused.
     */
    private static final String ROOT_NODE_ID = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";
    private static final String COUNTRY = "country";
    private static final String DELETE = "delete";
    private static final String BOS_BD_FORMPLUGIN = "bos-i18nbd-formplugin";
    private static final String BD_ADMINDIVISIONLEVEL = "bd_admindivisionlevel";
    private static final String LEVEL = "LEVEL";
    private static final String DISABLE = "disable";
    private static final String ENABLE = "enable";
    /**
     * Page cache key for the numbers of rows dropped from a delete; handleDelete writes it and
     * afterDoOperation reads it.
     */
    private static final String NUMBERS = "numbers";
    private static final String NEW = "new";
    //行政区划级次树列表视图
    private AdminDivisionLevelTreeListView treelistView = new AdminDivisionLevelTreeListView();
    private static final Integer MAP_INITIAL_CAPACITY = 16;
    private static final Integer LIST_INITIAL_CAPACITY = 10;

    @Override
    public void afterBindData(EventObject e){
        super.afterBindData(e);
        // Runs after super has bound the data, so the tree is rebuilt from the data just loaded.
        treelistView.refreshTreeView();
    }

    public void initialize() {
        super.initialize();
    }

    public void createTreeListView(CreateTreeListViewEvent e) {
        e.setView(treelistView);
    }

    /**
     * 在这个事件中获取当前所在的节点信息，把ID传到表单
     */
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        TreeView treeView = this.getControl("treeview"); //位置树
        TreeView.TreeState treeState = treeView.getTreeState();
        Map<String, Object> focusNode = treeState.getFocusNode();
        // The opened form receives the id of whichever node has focus, including the root id when
        // the root is focused.
        e.getParameter().setCustomParam("id", focusNode.get("id"));
    }

    /**
     * 页面关闭后事件
     */
    public void billClosedCallBack(BillClosedCallBackEvent e) {
        super.billClosedCallBack(e);
    }

    /**
     * Empty body with no call to super, so super's closed-callback handling does not run for this
     * list.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

    }

    /**
     * 过滤
     *
     * @param setfilterevent：setfilterevent
     */
    @Override
    public void setFilter(SetFilterEvent setfilterevent) {
        super.setFilter(setfilterevent);
        // Reads focus from treelistView's own tree view, while beforeShowBill and handleNewOperate
        // fetch the "treeview" control.
        TreeView treeView = treelistView.getTreeView();
        TreeView.TreeState treeState = treeView.getTreeState();
        String nodeId = treeState.getFocusNodeId();
        // An empty focus or the root shows every level; any other node id must be a numeric
        // country key, since Long.valueOf throws NumberFormatException on other text.
        if (StringUtils.isNotEmpty(nodeId) && !ROOT_NODE_ID.equals(nodeId)) {
            setfilterevent.getQFilters().add(new QFilter(COUNTRY, "=", Long.valueOf(nodeId)));
        }
    }

    /**
     * 点击工具栏事件
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        switch (evt.getOperationKey()) {
            // Clicking delete does nothing here; its checks run in beforeDoOperation.
            case DELETE:
                break;
            case "refresh":

                // Re-queries the root's children with an empty second argument, then empties the
                // search box so the box matches the unfiltered tree.
                treelistView.queryTreeNodeChildren(ROOT_NODE_ID, "");
                //清空左侧搜索栏框
                Search search = this.getControl("searchap");
                search.setSearchKey("");
                break;
            default:
                break;
        }
    }

    /**
     * 在操作之前触发
     *
     * @param args 操作数据源
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOp = (FormOperate) args.getSource();
        String operateKey = formOp.getOperateKey();

        switch (operateKey) {
            // 校验新增操作
            case NEW:
                handleNewOperate(args);
                break;
            // 删除操作
            case DELETE:
                handleDelete(args);
                break;
            // 禁用操作
            case DISABLE:
                handleDisable(args);
                break;
            // 刷新列表
            case "refresh":
                BillList billList = getView().getControl("billlistap");
                //取消当前选择的行政区划级次
                billList.clearSelection();
                billList.refresh();
                break;
            default:
                break;
        }
    }

    /**
     * 校验是否选中根节点，根节点下不允许新增
     *
     * @param args 操作数据源
     */
    private void handleNewOperate(BeforeDoOperationEventArgs args) {
        TreeView treeView = this.getControl("treeview"); //获取树节点
        TreeView.TreeState treeState = treeView.getTreeState();
        Map<String, Object> focusNode = treeState.getFocusNode();  //当前选中节点信息
        String focusNodeId = (String) focusNode.get("id");
        // Only the root is rejected; focusing any other node lets new proceed.
        if (ROOT_NODE_ID.equals(focusNodeId)) {
            getView().showTipNotification(ResManager.loadKDString("请选择国家/地区，再新增行政级次。","AdminDivisionLevelTreeListPlugin_0",BOS_BD_FORMPLUGIN));
            args.setCancel(true);
        }
    }

    /**
     * 校验删除的区划级次，只有当某国家下选中的级次包含最后一层级次且从最后一层起连续时，方可允许删除，
     * 其余选中级次从选中列表中移除并记录编码
     *
     * @param args 操作数据源
     */
    private void handleDelete(BeforeDoOperationEventArgs args) {

        //列表选中项
        ListSelectedRowCollection listSelectedData = args.getListSelectedData();

        // An empty selection cancels the whole operation with a message, and no page cache entry
        // is written.
        if (listSelectedData == null || listSelectedData.size() == 0) {
            args.setCancel(true);
            args.setCancelMessage(ResManager.loadKDString("请选择要操作的数据行。","AdminDivisionLevelTreeListPlugin_1",BOS_BD_FORMPLUGIN));
            return;
        }

        //选中行政区划级次id
        Object[] primaryKeyValues = listSelectedData.getPrimaryKeyValues();

        //选中行政区划级次
        DynamicObject[] admindivisionlevels = BusinessDataServiceHelper
                .load(primaryKeyValues, EntityMetadataCache.getDataEntityType(BD_ADMINDIVISIONLEVEL));

        // The set removes duplicates, so each country's levels are checked once even when several
        // of its rows are selected.
        Set<Long> countryIds = new HashSet<>(MAP_INITIAL_CAPACITY);

        if (admindivisionlevels != null && admindivisionlevels.length != 0) {
            for (DynamicObject admindivisionlevel : admindivisionlevels) {
                // Each loaded level must reference a country; its primary key is converted through
                // its string form to a Long.
                countryIds.add(Long.valueOf((admindivisionlevel.getDynamicObject(COUNTRY)).getPkValue().toString()));
            }
        }

        //校验不通过的数据
        List<Object> primaryKeys = new ArrayList<>(LIST_INITIAL_CAPACITY);

        for (Long countryId : countryIds) {

            //根据国家Id获取其下所有级次Map<id,行政区划级次> level:级次; id:行政区划级次Id
            Map<Object, DynamicObject> dynamicObjects = BusinessDataServiceHelper
                    .loadFromCache(BD_ADMINDIVISIONLEVEL, LEVEL, new QFilter[]{new QFilter(COUNTRY, "=", countryId)});

            //该国家下所有级次
            Set<Integer> levelSet = new HashSet<>(MAP_INITIAL_CAPACITY);
            //选中数据中的最大级次、最小级次(判断选中数是否包含中间级次)
            ArrayList<Integer> levels = new ArrayList<>(LIST_INITIAL_CAPACITY);

            // levelSet gets every level of this country; levels and the returned keys get only the
            // selected rows that belong to this country.
            List<Object> keys = getKeys(dynamicObjects, primaryKeyValues, levelSet, levels);

            // The count of distinct levels, which equals the highest level when the country's
            // levels run 1..n without gaps.
            int maxLevel = levelSet.size(); //最大级次
            Integer curMaxLevel = Collections.max(levels); //选中数据中的最大级次
            Integer curMinLevel = Collections.min(levels); //选中数据中的最小级次
            int length = levels.size(); //该国家的选中数
            // A country's selection may be deleted only when it reaches the top level and runs
            // down from it without gaps. Example: the country has levels 1–4, so maxLevel is 4.
            // Selecting 3 and 4 gives length 2; the max 4 >= 4 and the min 3 > 4 - 2, so the rows
            // are kept. Selecting 2 and 4 gives a min of 2, which is not > 2, so they are
            // rejected. length counts this country's selected rows only.
            if (curMaxLevel >= maxLevel && curMinLevel > maxLevel - length) {
                continue;
            }
            // A failing country contributes all of its selected keys, so its whole selection is
            // dropped, not just the rows that break the rule.
            primaryKeys.addAll(keys);
        }

        //级次为校验不通过的
        List<String> numbers = new ArrayList<>(LIST_INITIAL_CAPACITY);

        List<ListSelectedRow> selectedRows = new ArrayList<>(LIST_INITIAL_CAPACITY);

        // Failed keys are mapped back to selected rows to get their numbers; the rows are gathered
        // first and removed afterwards, so the collection is never changed while this loop walks
        // it.
        for (ListSelectedRow listSelectedRow : listSelectedData) {
            Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();
            if (primaryKeys.contains(primaryKeyValue)) {
                numbers.add(listSelectedRow.getNumber());
                selectedRows.add(listSelectedRow);
            }
        }

        //数据存放在页面缓存，供操作结束事件使用
        this.getPageCache().put(NUMBERS, SerializationUtils.toJsonString(numbers));

        //从类表中删除校验不通过的
        for (ListSelectedRow selectedRow : selectedRows) {
            // Removing a row from the args' selection takes it out of the delete, so only rows
            // that passed the check go on to be deleted.
            listSelectedData.remove(selectedRow);
        }
    }

    /**
     * For each level of the country it records the level number, then compares the ID with every
     * selected key using equals, so key and ID must be of the same type to match; a match adds
     * both the level and the key.
     */
    private List<Object> getKeys(Map<Object, DynamicObject> dynamicObjects, Object[] primaryKeyValues, Set<Integer> levelSet, ArrayList<Integer> levels) {
        //获取选中行政级次的Ids
        List<Object> keys = new ArrayList<>(LIST_INITIAL_CAPACITY);

        for (DynamicObject dynamicObject : dynamicObjects.values()) {
            levelSet.add(dynamicObject.getInt(LEVEL));
            for (Object primaryKey : primaryKeyValues) {
                if (primaryKey.equals(dynamicObject.get("ID"))) {
                    levels.add(dynamicObject.getInt(LEVEL));
                    keys.add(primaryKey);
                }
            }
        }
        return keys;
    }

    /**
     * 禁用效验,区划级次禁用要校验该级次下是否有行政区划数据，有就不允许禁用
     *
     * @param args
     */
    private void handleDisable(BeforeDoOperationEventArgs args) {

        //列表选中项
        ListSelectedRowCollection listSelectedData = args.getListSelectedData();
        if (CollectionUtils.isEmpty(listSelectedData)) {
            args.setCancel(true);
            args.setCancelMessage(ResManager.loadKDString("请选择要操作的数据行。","AdminDivisionLevelTreeListPlugin_1",BOS_BD_FORMPLUGIN));
            return;
        }

        //选中行政区划级次id
        Object[] primaryKeyValues = listSelectedData.getPrimaryKeyValues();
        // Primary keys of selected levels that still have enabled divisions; these rows are not
        // disabled.
        List<Object> disableFailedPks = new ArrayList<>(LIST_INITIAL_CAPACITY);

        // Runs one query per selected key, looking for enabled bd_admindivision rows whose
        // basedatafield points at the level; a single hit is enough to block it.
        for (Object pk : primaryKeyValues) {
            QFilter eFilter = new QFilter(ENABLE, "=", '1');
            QFilter divisionLevelF = new QFilter("basedatafield", "=", pk);
            DynamicObject[] adminDivisions = BusinessDataServiceHelper.load("bd_admindivision", ENABLE, new QFilter[]{divisionLevelF, eFilter});
            if (adminDivisions != null && adminDivisions.length > 0) {
                disableFailedPks.add(pk);
            }
        }

        List<String> disableFailedNumbers = new ArrayList<>(LIST_INITIAL_CAPACITY);
        // An explicit iterator is used so it.remove() can drop rows during the loop without a
        // ConcurrentModificationException.
        for (Iterator<ListSelectedRow> it = listSelectedData.iterator(); it.hasNext(); ) {
            ListSelectedRow listSelectedRow = it.next();
            Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();
            if (disableFailedPks.contains(primaryKeyValue)) {
                disableFailedNumbers.add(listSelectedRow.getNumber());
                it.remove();
            }
        }

        // Kept under its own cache key, separate from the delete numbers, and read only by the
        // disable branch of afterDoOperation.
        this.getPageCache().put("disableFailedNumbers", SerializationUtils.toJsonString(disableFailedNumbers));
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {

        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Other operations return here, before super.afterDoOperation is reached.
        if (!DELETE.equals(operateKey) && !DISABLE.equals(operateKey)) {
            return;
        }

        List<OperateErrorInfo> allErrorOrValidateInfo = new ArrayList<>(LIST_INITIAL_CAPACITY);

        if (DELETE.equals(operateKey)) {
            // If the cache entry is empty or missing, numbers stays empty and reduceValidateResult
            // adds nothing.
            String deleteFailedNumbers = this.getPageCache().get(NUMBERS);

            List<String> numbers = new ArrayList<>(LIST_INITIAL_CAPACITY);

            if (StringUtils.isNotEmpty(deleteFailedNumbers)) {
                numbers = SerializationUtils.fromJsonStringToList(deleteFailedNumbers, String.class);

                for (int i = 0; i < numbers.size(); i++) {
                    OperateErrorInfo errorInfo = new OperateErrorInfo();
                    // This is string concatenation, not addition: with 0 errors collected the code
                    // is "errorCode01", with 1 it is "errorCode11".
                    errorInfo.setErrorCode("errorCode" + allErrorOrValidateInfo.size() + 1);
                    errorInfo.setLevel(ErrorLevel.Error);
                    // The pk value holds the row's number, not its id, so the error shows the code
                    // the user sees.
                    errorInfo.setPkValue(numbers.get(i));
                    errorInfo.setTitle(ResManager.loadKDString("删除","AdminDivisionLevelTreeListPlugin_2",BOS_BD_FORMPLUGIN));
                    errorInfo.setEntityKey(BD_ADMINDIVISIONLEVEL);
                    errorInfo.setMessage(String.format(ResManager.loadKDString("%s：存在下级行政级次，不能删除。","AdminDivisionLevelTreeListPlugin_3",BOS_BD_FORMPLUGIN),
                            numbers.get(i)));
                    allErrorOrValidateInfo.add(errorInfo);
                }
            }
            // Passes the count of dropped rows so the reported bill count still includes them.
            reduceValidateResult(afterDoOperationEventArgs, allErrorOrValidateInfo, DELETE, numbers.size());
        }

        if (DISABLE.equals(operateKey)) {
            String disableFailedNumbers = this.getPageCache().get("disableFailedNumbers");
            List<String> failedNumbers = new ArrayList<>(LIST_INITIAL_CAPACITY);

            if (StringUtils.isNotEmpty(disableFailedNumbers)) {
                // Same flow as delete: the numbers come from handleDisable, and each becomes an
                // error entry.
                failedNumbers = SerializationUtils.fromJsonStringToList(disableFailedNumbers, String.class);
                for (int i = 0; i < failedNumbers.size(); i++) {
                    OperateErrorInfo errorInfo = new OperateErrorInfo();
                    errorInfo.setErrorCode("errorCode" + allErrorOrValidateInfo.size() + 1);
                    errorInfo.setLevel(ErrorLevel.Error);
                    errorInfo.setPkValue(failedNumbers.get(i));
                    errorInfo.setTitle(ResManager.loadKDString("禁用","AdminDivisionLevelTreeListPlugin_4",BOS_BD_FORMPLUGIN));
                    errorInfo.setEntityKey(BD_ADMINDIVISIONLEVEL);
                    errorInfo.setMessage(String.format(
                            ResManager.loadKDString("%s: 该行政级次已存在行政区划，请先禁用该级次下所有行政区划。","AdminDivisionLevelTreeListPlugin_5",BOS_BD_FORMPLUGIN),
                            failedNumbers.get(i)));
                    allErrorOrValidateInfo.add(errorInfo);
                }
            }
            // Adds the disable failures under the disable validator key, counted the same way as
            // delete failures.
            reduceValidateResult(afterDoOperationEventArgs, allErrorOrValidateInfo, DISABLE, failedNumbers.size());
        }

        super.afterDoOperation(afterDoOperationEventArgs);
    }

    /**
     * Wraps the errors in one ValidateResult under validatorKey and raises the bill count by
     * validateFailedSize, so rows removed before the operation still count. Example: the operation
     * reports 3 and 2 rows were dropped, so the count becomes 5.
     */
    private void reduceValidateResult(AfterDoOperationEventArgs afterDoOperationEventArgs, List<OperateErrorInfo> allErrorOrValidateInfo, String validatorKey, int
            validateFailedSize) {

        ValidateResultCollection validateResult = afterDoOperationEventArgs.getOperationResult().getValidateResult();

        // An empty error list leaves the operation result untouched.
        if (allErrorOrValidateInfo != null && allErrorOrValidateInfo.size() > 0) {
            ValidateResult errorResult = new ValidateResult();
            errorResult.setAllErrorInfo(allErrorOrValidateInfo);
            validateResult.addValidateError(validatorKey, errorResult);
            OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
            operationResult.setValidateResult(validateResult);
            operationResult.setBillCount(operationResult.getBillCount() + validateFailedSize);
        }
    }

    /**
     * 树节点搜索
     *
     * @param evt 树搜索事件：关键字
     */
    public void search(SearchEnterEvent evt) {
        // Tree search is handled entirely by treelistView, using the key from the event.
        treelistView.search(evt);
    }

}
