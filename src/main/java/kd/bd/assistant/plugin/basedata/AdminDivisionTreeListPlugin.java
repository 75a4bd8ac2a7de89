package kd.bd.assistant.plugin.basedata;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.assistant.plugin.util.BaseDataUtils;
import kd.bd.assistant.plugin.util.PermissionUtil;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeQueryOfExportEvent;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.CityCacheUtil;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BillClosedCallBackEvent;
import kd.bos.list.events.CreateTreeListViewEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.param.ParameterWriter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.StringUtils;

public class AdminDivisionTreeListPlugin extends AbstractTreeListPlugin implements ItemClickListener{
    private static final Log LOGGER = LogFactory.getLog(AdminDivisionTreeListPlugin.class);
    private static final String FORM_PID_BD_ADMINDIVISIONLEVEL = "bd_admindivisionlevel";
    private static final String BOS_I18N_BD_FORMPLUGIN = "bos-i18nbd-formplugin";

    private static final String TBLREFRESH = "tblrefresh";
    private static final String BTNADMAINTENANCE = "btnadmaintenance";

    private static final String BTN_UPDATE_LOG = "btn_update_log";
    private static final String PRESET_VERSION_LOG_ENTITY = "bd_preset_log";

    private static final String BTN_ENABLE_NOTIFY = "btn_enable_notify";
    private static final String BTN_DISABLE_NOTIFY = "btn_disable_notify";

    private static final String BTN_ENABLE_CITY = "btn_enable_city";
    private static final String BTN_DISABLE_CITY = "btn_disable_city";

    private final AdminDivisionService adminDivisionService = new AdminDivisionService();

    private static final String ROOT_NODE_ID = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";
    private static final String VIEW_NOW = "viewnow";
    private static final String HANDLE_PRESET_NOTIFY = "handlePreSetNotify";
    private static final String BD_ADMINDIVISION = "bd_admindivision";
    private static final String USER_ID = "userid";
    private static final String BD_PRESET_VERSION_IGNORE = "bd_preset_version_ignore";

    private static final String PRESET_NOTIFY_FLEX_PANEL = "presetnotifyflexpanel";
    private static final String IGNORE = "ignore";
    private static final String LATEST_ID = "latestId";
    private static final String PRESET_VER_ID = "presetverid";
    private static final String HIDE = "hide";
    private static final String TREEVIEW = "treeview";

    private static final String BTN_PREDATE_UPDATE = "btn_predate_update";
    private static final String PRE_DATA_GUIDE = "bd_predata_guide";

    private static final String BD_ADMIN_PRE_COUNTRY = "bd_admin_pre_country";
    private static final String ADMIN_DIVISION_ENTITY = "bd_admindivision";
    private static final String SOURCE = "source";
    private static final String PERM_ITEM_UPDATE = "0+QWS0TKCRIL";
    private static final String APP_ID = "basedata";

    private final AdminDivisionTreeListView treelistView = new AdminDivisionTreeListView();

    private static final String IS_SYSTEM_CACHE = "is_system_delete_numbers_cache";
    private static final String IS_DELETED_FLAG = "is_deleted_flag";
    private static final String IS_ALREADY_EXIST_SAME_CACHE = "is_already_exist_same_cache";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
        //增加一个按国家排序
        boolean lookUp = listShowParameter.isLookUp();
        // Only lookup lists are sorted by country. The normal list keeps its own order.
        if (lookUp) {
            listShowParameter.getListFilterParameter().setOrderBy("country asc");
        }
    }

    /**
     * registerListener
     *
     * @param e EventObject
     */
    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        addClickListeners(VIEW_NOW, IGNORE, HIDE);
    }

    /**
     * beforeDoOperation
     *
     * @param args BeforeDoOperationEventArgs
     */
    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        if (args.getSource() instanceof FormOperate) {
            final FormOperate formOp = (FormOperate) args.getSource();
            final String operateKey = formOp.getOperateKey();

            // Delete and enable prune the selection before the operation executes. Doing this in
            // afterDoOperation would be too late.
            if (operateKey.equals("delete")) {
                //check system pre forbidden deleted
                this.validateRuleIsSystemForbidDelete(args);
            } else if ("enable".equals(operateKey)) {
                ListSelectedRowCollection listSelectedData = args.getListSelectedData();
                this.beforeDoEnable(listSelectedData);
            } else if ("refresh".equals(operateKey)) {
                // The selection is cleared before the refresh so that rows that no longer exist do
                // not stay selected.
                BillList billList = this.getView().getControl("billlistap");
                billList.clearSelection();
                billList.refresh();
            }
        }
    }

    /**
     * 行政区划禁用前置交互
     */
    private void confirm() {
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection listSelectedRows = billList.getSelectedRows();
        Map<Long, ListSelectedRow> selectedRowMap = new HashMap<>(16);
        for (int i = 0; i < listSelectedRows.size(); i++) {
            ListSelectedRow listSelectedRow = listSelectedRows.get(i);
            Long id = Long.valueOf(listSelectedRow.getPrimaryKeyValue().toString());
            selectedRowMap.put(id, listSelectedRow);
        }
        Set<Long> selectedIds = selectedRowMap.keySet();
        Set<Long> ids = this.disableIds(selectedIds);
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("disable", this);
        confirmCallBacks.setView(this.getView());
        StringBuilder builder = new StringBuilder();

        String tip = String.format(ResManager.loadKDString("%s条数据已禁用。", "AdminDivisionTreeListPlugin_0", BOS_I18N_BD_FORMPLUGIN), selectedIds.size());
        builder.append(tip).append("\r\n");

        StringBuilder joiner = new StringBuilder();
        if (selectedIds.size() != ids.size()) {
            //找出存在下级的所选行政区划
            QFilter[] qFilters = new QFilter("parent", "in", selectedIds).toArray();
            DynamicObject[] childDivisions = BusinessDataServiceHelper.load(BD_ADMINDIVISION, "parent", qFilters);
            Set<Long> exists = new HashSet<>(16);
            for (int i = 0; i < childDivisions.length; i++) {
                long parent = Long.parseLong(childDivisions[i].getDynamicObject("parent").getPkValue().toString());
                if (exists.add(parent)) {
                    joiner.append(selectedRowMap.get(parent).getNumber()).append(',');
                }
            }
        }
        String tips = "";
        int length = joiner.length();
        if (length != 0) {
            String substring = joiner.substring(0, length - 1);
            tips = String.format(ResManager.loadKDString("已选择的行政区划“%s”存在下级，继续操作将禁用所有下级行政区划。是否继续操作？", "AdminDivisionTreeListPlugin_1", BOS_I18N_BD_FORMPLUGIN), substring);
        }
        builder.append(tips);
        this.getView().showConfirm(builder.toString(), MessageBoxOptions.OKCancel, confirmCallBacks);
    }

    /**
     * 收集选中的行政区划及其全部下级
     *
     * @param ids 选中的行政区划
     * @return Set<Long>
     */
    private Set<Long> disableIds(Set<Long> ids) {
        Set<Long> admins = new HashSet<>(16);
        admins.addAll(ids);
        Set<Long> pkIds = ids;
        DynamicObject[] admindivisions;
        do {
            QFilter parentIds = new QFilter("parent", "in", pkIds);
            admindivisions = BusinessDataServiceHelper.load(BD_ADMINDIVISION, "", parentIds.toArray());
            //如果下级数据为空，则循环结束
            if (admindivisions == null || admindivisions.length == 0) {
                continue;
            }
            //收集下级数据
            pkIds = Arrays.stream(admindivisions)
                    .map(dynamicObject -> Long.valueOf(dynamicObject.getPkValue().toString()))
                    .collect(Collectors.toSet());
            //添加到禁用id集合中
            admins.addAll(pkIds);
        } while (admindivisions != null && admindivisions.length != 0);
        //添加至缓存，后续操作使用
        this.getPageCache().put("ids", SerializationUtils.toJsonString(admins));
        return admins;
    }

    /**
     * 确认操作需要禁用的行政区划
     *
     * @param messageBoxClosedEvent MessageBoxClosedEvent
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Disables every id cached under "ids". One placeholder is built per id so that the values
        // are passed as bound parameters. The view is refreshed whatever button was pressed.
        super.confirmCallBack(messageBoxClosedEvent);
        String ids = this.getPageCache().get("ids");
        List<?> objects = SerializationUtils.fromJsonStringToList(ids, Long.class);
        if (Objects.equals("disable", messageBoxClosedEvent.getCallBackId()) &&
                messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            StringBuilder builder = new StringBuilder(" UPDATE T_BD_ADMINDIVISION SET FENABLE = '0' WHERE FID IN(");
            int size = objects.size();
            Object[] params = new Object[size];
            for (int i = 0; i < size; i++) {
                if (i == size - 1) {
                    builder.append("?)");
                } else {
                    builder.append("?,");
                }
                params[i] = objects.get(i);
            }
            DB.update(DBRoute.basedata, builder.toString(), params);
        }
        getView().updateView();
    }

    /**
     * 检查不允许删除的数据
     */
    private void validateRuleIsSystemForbidDelete(final BeforeDoOperationEventArgs args) {
        ListSelectedRowCollection listSelectedData = args.getListSelectedData();
        Iterator<ListSelectedRow> it = listSelectedData.iterator();
        Set<String> errorNumberSet = new HashSet<>(16);
        while (it.hasNext()) {
            ListSelectedRow selectedRow = it.next();
            if (this.adminDivisionService.isSystemFromNumber(selectedRow.getNumber())) {
                errorNumberSet.add(selectedRow.getNumber());
                it.remove();
            }
        }
        RequestContext rc = RequestContext.get();
        // The key is login IP + user id + IS_SYSTEM_CACHE. afterDoDelete reads it with the same
        // concatenation and removes it in its finally block.
        this.getPageCache().put(rc.getLoginIP() + rc.getUserId() + IS_SYSTEM_CACHE, JSON.toJSONString(errorNumberSet));
    }

    /**
     * Removes from the selection every row whose enable would create a duplicate name under its
     * parent. These are rows duplicated within the selection, or rows the service reports against
     * existing data. The removed numbers are cached so that afterDoEnable can report them as
     * errors.
     */
    private void beforeDoEnable(ListSelectedRowCollection listSelectedData) {
        Object[] idList = listSelectedData.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
        final QFilter qFilter = new QFilter("id", "in", idList);
        String selectedProps = "id,number,level,name,parent,country";
        DynamicObject[] adminDivisions = BusinessDataServiceHelper.load(BD_ADMINDIVISION, selectedProps, qFilter.toArray());
        Set<String> errorNumberSet = new HashSet<>(16);

        errorNumberSet.addAll(this.listSameNameAndSameParent(listSelectedData, adminDivisions));

        for (DynamicObject adminDivision : adminDivisions) {
            String number = adminDivision.getString("number");
            int level = adminDivision.getInt("level");
            String name = adminDivision.getString("name");
            // A division with no parent passes a null parent number to the duplicate check.
            String parentNumber = Optional.ofNullable(adminDivision.getDynamicObject("parent")).map(parent->parent.getString("number")).orElse(null);
            String countryNumber = adminDivision.getDynamicObject("country").getString("number");
            if (this.adminDivisionService.isDuplicateNameInParent(number, level, name, parentNumber, countryNumber, null, "enable")) {
                errorNumberSet.add(number);
            }
        }
        Iterator<ListSelectedRow> it = listSelectedData.iterator();
        while (it.hasNext()) {
            ListSelectedRow next = it.next();
            String number = next.getNumber();
            if (errorNumberSet.contains(number)) {
                it.remove();
            }
        }
        // The cache key combines login IP, user id and a fixed suffix, so concurrent users on the
        // same page cache do not overwrite each other. afterDoEnable must build exactly the same
        // key to read it back.
        RequestContext rc = RequestContext.get();
        this.getPageCache().put(rc.getLoginIP() + rc.getUserId() + IS_ALREADY_EXIST_SAME_CACHE, JSON.toJSONString(errorNumberSet));
    }

    /**
     * Finds rows in the selection that would clash with each other once enabled: same name under
     * the same parent. One row per clashing (parent, name) group is left out of the result so that
     * it can still be enabled. Example: if A1 and A2 are both named "X" under parent P, both map to
     * (P, X), which is counted twice, and only one of A1 or A2 is returned.
     */
    private Set<String> listSameNameAndSameParent(ListSelectedRowCollection listSelectedData, DynamicObject[] adminDivisions) {
        //grouping by name and find duplicate names
        Set<String> duplicateNameSet = listSelectedData.stream().collect(Collectors.groupingBy(ListSelectedRow::getName, Collectors.counting()))
                .entrySet().stream().filter(entry -> entry.getValue() > 1L).map(Map.Entry::getKey)
                .collect(Collectors.toSet());

        //key-number value-parent-number
        Map<String, String> number2ParentNumber = new HashMap<>();
        duplicateNameSet.forEach(name -> {
            for (DynamicObject adminDivision : adminDivisions) {
                DynamicObject parent = adminDivision.getDynamicObject("parent");
                DynamicObject country = adminDivision.getDynamicObject("country");
                if (adminDivision.getString("name").equals(name)) {
                    // Top-level divisions have no parent, so the country number stands in as their
                    // upper level. Siblings directly under a country are then compared with each
                    // other.
                    String upLevelNumber = Optional.ofNullable(parent).map(current->current.getString("number")).orElseGet(()->country.getString("number"));
                    number2ParentNumber.put(adminDivision.getString("number"), upLevelNumber + "\u0000" + name);
                }
            }
        });

        // Keeps only the (parent, name) pairs that more than one row points to.
        Set<String> parentNumberSet = number2ParentNumber.entrySet().stream()
                .collect(Collectors.groupingBy(Map.Entry::getValue, Collectors.counting()))
                .entrySet().stream()
                .filter(entry -> entry.getValue() > 1L)
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());

        Set<String> numberSet = new HashSet<>();
        number2ParentNumber.forEach((k,v)->{
            if (parentNumberSet.contains(v)) {
                numberSet.add(k);
            }
        });

        // Keeps one number per (parent, name) pair, whichever is written last. Removing that number
        // from numberSet below lets one member of each clashing group go through to enable.
        Map<String, String> parentNumber2Number = new HashMap<>();
        number2ParentNumber.forEach((k,v)->{
            parentNumber2Number.put(v, k);
        });

        parentNumber2Number.forEach((parentNumber, number) -> {
            numberSet.remove(number);
        });

        return numberSet;
    }

    /**
     * 操作执行后，根据operateKey，进行删除检查后刷新树节点
     *
     * @param args AfterDoOperationEventArgs
     */
    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs args) {
        // Tree nodes are adjusted first. The delete and enable error reporting follow, and the
        // city cache is cleared only for those two operations.
        final String operateKey = args.getOperateKey();
        afterDoOperationHandleTree(args);
        if ("delete".equals(operateKey)) {
            this.afterDoDelete(args);
            CityCacheUtil.clearCityCache();
        }else if("enable".equals(operateKey)){
            this.afterDoEnable(args);
            CityCacheUtil.clearCityCache();
        }
    }

    /**
     * Disable, enable and delete all clear the client-side city cache. Disable then drops the
     * affected nodes from the tree, and enable reloads the children of the focused node.
     */
    private void afterDoOperationHandleTree(final AfterDoOperationEventArgs args){
        final String operateKey = args.getOperateKey();
        if ("disable".equals(operateKey) || "enable".equals(operateKey) || "delete".equals(operateKey)) {
            //清空缓存
            this.getView().executeClientCommand("clearCityDataCache");
            if ("disable".equals(operateKey)) {
                final TreeView treeView = this.getControl(TREEVIEW);
                Map<Object, String> billNos = args.getOperationResult().getBillNos();
                // The keys of getBillNos are used as tree node ids, so they must match the ids the
                // tree was built with.
                billNos.forEach((key, val) -> {
                    treeView.deleteNode(String.valueOf(key));
                });
            }
            if ("enable".equals(operateKey)) {
                final TreeView treeView = this.getControl(TREEVIEW);
                Map<String, Object> focusNode = treeView.getTreeState().getFocusNode();

                // With no focused node, the whole tree is reloaded from the root.
                String focusId = ROOT_NODE_ID;
                String focusParentId = "";
                if (focusNode != null) {
                    focusId = (String) focusNode.get("id");
                    focusParentId = (String) focusNode.get("parentid");
                }
                treelistView.queryTreeNodeChildren(focusId, focusParentId);
            }
        }
    }

        private void afterDoDelete(final AfterDoOperationEventArgs args) {
        TreeView treeView = this.getControl(TREEVIEW);

        RequestContext rc = RequestContext.get();
        IPageCache pageCache = this.getPageCache();
        try {
            Set<String> errorNumberSet = new HashSet<>(16);
            String errorNumberSetString = pageCache.get(rc.getLoginIP() + rc.getUserId() + IS_SYSTEM_CACHE);
            if (StringUtils.isNotEmpty(errorNumberSetString)) {
                errorNumberSet = JSON.parseObject(errorNumberSetString, new TypeReference<Set<String>>() {
                }, new Feature[0]);
            }
            Set<String> refSet = new HashSet<>(16);
            String refSetString = pageCache.get(rc.getLoginIP() + rc.getUserId() + IS_DELETED_FLAG);
            if (StringUtils.isNotEmpty(refSetString)) {
                refSet = JSON.parseObject(refSetString, new TypeReference<Set<String>>() {
                }, new Feature[0]);
            }
            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();

            // delete treenode
            for (ListSelectedRow selectedRow : selectedRows) {
                long id = (Long) selectedRow.getPrimaryKeyValue();
                String number = selectedRow.getNumber();
                if ((!errorNumberSet.contains(number)) && (!refSet.contains(number))) {
                    treeView.deleteNode(String.valueOf(id));
                }
            }

            List<OperateErrorInfo> operateErrorInfos = new ArrayList<>(10);
            refSet.forEach((number) -> {
                OperateErrorInfo errorInfo = new OperateErrorInfo();
                errorInfo.setLevel(ErrorLevel.Error);
                errorInfo.setMessage(ResManager.loadKDString("%s：该数据或其下级数据已被引用，不能删除。",
                        "AdminDivisionTreeListPlugin_2", BOS_I18N_BD_FORMPLUGIN, new Object[]{number}));
                operateErrorInfos.add(errorInfo);
            });
            errorNumberSet.forEach((number) -> {
                OperateErrorInfo errorInfo = new OperateErrorInfo();
                errorInfo.setLevel(ErrorLevel.Error);
                errorInfo.setMessage(ResManager.loadKDString("%s：该数据为预置数据，不能删除。",
                        "AdminDivisionTreeListPlugin_3", BOS_I18N_BD_FORMPLUGIN, new Object[]{number}));
                operateErrorInfos.add(errorInfo);
            });

            // Reports both referenced and preset rows as one failed "delete" validation, so they
            // appear in the operation result next to the framework's own messages.
            OperationResult operationResult = args.getOperationResult();
            ValidateResultCollection validateResultCollection = operationResult.getValidateResult();
            ValidateResult validateResult = new ValidateResult();
            validateResult.setValidatorKey("delete");
            validateResult.setSuccess(false);
            validateResult.setAllErrorInfo(operateErrorInfos);
            validateResultCollection.addValidateError(
                    ResManager.loadKDString("删除", "AdminDivisionTreeListPlugin_4", BOS_I18N_BD_FORMPLUGIN, new Object[0]), validateResult);
            // The preset rows were taken out of the selection before the operation ran. Adding
            // their count back makes the total match what the user selected.
            operationResult.setBillCount(operationResult.getBillCount() + errorNumberSet.size());
            args.getOperationResult().setValidateResult(validateResultCollection);

        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        } finally {
            this.getPageCache().remove(rc.getLoginIP() + rc.getUserId() + IS_SYSTEM_CACHE);
        }
    }

    private void afterDoEnable(final AfterDoOperationEventArgs args) {
        RequestContext rc = RequestContext.get();
        IPageCache pageCache = this.getPageCache();

        try {
            Set<String> errorNumberSet = new HashSet<>(16);
            // Reads the numbers cached by beforeDoEnable under the same IP + user id key. When
            // nothing was cached, the error list stays empty.
            String errorNumberSetString = pageCache.get(rc.getLoginIP() + rc.getUserId() + IS_ALREADY_EXIST_SAME_CACHE);
            if (StringUtils.isNotEmpty(errorNumberSetString)) {
                errorNumberSet = JSON.parseObject(errorNumberSetString, new TypeReference<Set<String>>() {
                }, new Feature[0]);
            }
            List<OperateErrorInfo> operateErrorInfos = new ArrayList<>(10);
            errorNumberSet.forEach((number) -> {
                OperateErrorInfo errorInfo = new OperateErrorInfo();

                errorInfo.setLevel(ErrorLevel.Error);
                errorInfo.setMessage(ResManager.loadKDString("%s: 当前上级“行政区划”已存在相同名称的下级行政区划。",
                        "AdminDivisionTreeListPlugin_5", BOS_I18N_BD_FORMPLUGIN, new Object[]{number}));
                operateErrorInfos.add(errorInfo);
            });

            OperationResult operationResult = args.getOperationResult();
            ValidateResultCollection validateResultCollection = operationResult.getValidateResult();
            ValidateResult validateResult = new ValidateResult();
            validateResult.setValidatorKey("delete");
            validateResult.setSuccess(false);
            validateResult.setAllErrorInfo(operateErrorInfos);
            validateResultCollection.addValidateError(
                    ResManager.loadKDString("启用", "AdminDivisionTreeListPlugin_6", BOS_I18N_BD_FORMPLUGIN, new Object[0]), validateResult);
            // Rows removed in beforeDoEnable are added back to the bill count, so the total
            // matches the original selection.
            operationResult.setBillCount(operationResult.getBillCount() + errorNumberSet.size());
            args.getOperationResult().setValidateResult(validateResultCollection);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        } finally {
            // The cache entry is removed whatever happens, so a later enable never reports stale
            // numbers.
            this.getPageCache().remove(rc.getLoginIP() + rc.getUserId() + IS_ALREADY_EXIST_SAME_CACHE);
        }
    }

    /**
     * 设置treelist的过滤条件
     *
     * @param setfilterevent SetFilterEvent
     */
    @Override
    public void setFilter(final SetFilterEvent setfilterevent) {
        // Nothing is added when no node is focused or the root is focused, so the list shows every
        // division.
        TreeView.TreeState treeState = treelistView.getTreeView().getTreeState();
        String nodeId = treeState.getFocusNodeId();
        Map<String, Object> map = treeState.getFocusNode();
        if (map != null && StringUtils.isNotEmpty(nodeId) && (!ROOT_NODE_ID.equals(nodeId))) {
            boolean isCountry = this.isCountry(nodeId);
            if (isCountry) {
                // Country nodes carry the country id, so the list filters on the country field
                // rather than on the division tree.
                setfilterevent.getQFilters().add(new QFilter("country", "=", Long.valueOf(nodeId)));
            } else {
                //构建QFilter结构，确保单据列表展示当前树节点及其子节点
                DynamicObject adminDivision = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(nodeId), BD_ADMINDIVISION);
                // Shows the focused division and all its descendants through the longnumber
                // prefix. Example: longnumber "A.B" matches "A.B.C" but not "A.BC", because of the
                // dot before %.
                setfilterevent.getQFilters().add(new QFilter("id", "=", Long.valueOf(nodeId)).or("longnumber", "like", adminDivision.getString("longnumber") + ".%"));
            }
        }
    }

    /**
     * 创建
     *
     * @param e CreateTreeListViewEvent
     */
    public void createTreeListView(final CreateTreeListViewEvent e) {
        e.setView(treelistView);
    }

    /**
     * 将当前焦点节点信息传递至单据页面
     *
     * @param e BeforeShowBillFormEvent
     */
    public void beforeShowBill(final BeforeShowBillFormEvent e) {
        // Passes the focused node id and whether it is a country to the bill form, so a new record
        // can be placed under that node.
        final TreeView treeView = this.getControl(TREEVIEW);
        TreeView.TreeState treeState = treeView.getTreeState();
        final Map<String, Object> focusNode = treeState.getFocusNode();
        if (focusNode != null) {
            final String focusNodeId = treeState.getFocusNodeId();
            BillShowParameter parameter = e.getParameter();
            //设置单据页面环境变量
            parameter.setCustomParam("id", focusNodeId);
            final boolean isCountry = focusNodeId != null && this.isCountry(focusNodeId);
            parameter.setCustomParam("isCountry", Boolean.valueOf(isCountry));
        }
    }

    @Override
    public void afterBindData(final EventObject e) {
        Boolean isUsePresetData = (Boolean) SystemParamServiceHelper.getBillParameter(BD_ADMINDIVISION, AdminDivisionConst.BILL_PARAM_IS_USE_PRESET_DATA);
        this.changeNotifyButtonGroup(isUsePresetData);
    }

    @Override
    public void billClosedCallBack(BillClosedCallBackEvent e) {
        super.billClosedCallBack(e);
    }

    /**
     * The preset country picker returns a source key. Closing it without a choice returns null,
     * and in that case the guide form is not opened.
     */
    public void closedCallBack(ClosedCallBackEvent event){
        String actionId = event.getActionId();
        if (actionId.equals(BD_ADMIN_PRE_COUNTRY)) {
            if (event.getReturnData() == null) {
                return;
            }
            String sourceKey = (String) event.getReturnData();
            FormShowParameter param = new FormShowParameter();
            param.setFormId(PRE_DATA_GUIDE);
            param.getOpenStyle().setShowType(ShowType.Modal);
            param.setCustomParam(SOURCE, sourceKey);
            this.getView().showForm(param);
        }
    }

    @Override
    public void itemClick(final ItemClickEvent evt) {
        // The right is checked once up front. Only the preset, notify and city buttons require it.
        boolean hasUpdateRight = PermissionUtil.hasRight(APP_ID, BD_ADMINDIVISION, PERM_ITEM_UPDATE);
        switch (evt.getItemKey()) {
            case TBLREFRESH:
                // Refresh resets the root node and reloads the countries under it.
                treelistView.getTreeView().updateNode(treelistView.getTreeModel().getRoot());
                treelistView.queryTreeNodeChildren(ROOT_NODE_ID, "");
                break;
            case BTNADMAINTENANCE:
                ListShowParameter parameter = new ListShowParameter();
                parameter.setFormId(FORM_PID_BD_ADMINDIVISIONLEVEL + "list");
                parameter.setBillFormId(FORM_PID_BD_ADMINDIVISIONLEVEL);
                parameter.setCaption(ResManager.loadKDString("行政级次", "AdminDivisionTreeListPlugin_7", BOS_I18N_BD_FORMPLUGIN, new Object[0]));
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(parameter);
                break;
            case BTN_PREDATE_UPDATE:
                if (!hasUpdateRight) {
                    this.getView().showErrorNotification(ResManager.loadKDString("没有预置数据的更新权限，请联系管理员。",
                            "AdminDivisionTreeListPlugin_8", BOS_I18N_BD_FORMPLUGIN, new Object[0]));
                    return;
                }
                FormShowParameter param = new FormShowParameter();
                param.setFormId(BD_ADMIN_PRE_COUNTRY);
                param.setCloseCallBack(new CloseCallBack(this, BD_ADMIN_PRE_COUNTRY));
                param.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(param);
                break;
            case BTN_UPDATE_LOG:
                if (!hasUpdateRight) {
                    this.getView().showErrorNotification(ResManager.loadKDString("没有预置数据的更新权限，请联系管理员。",
                            "AdminDivisionTreeListPlugin_8", BOS_I18N_BD_FORMPLUGIN, new Object[0]));
                    return;
                }
                ListShowParameter listShowParameter = new ListShowParameter();
                listShowParameter.setBillFormId(PRESET_VERSION_LOG_ENTITY);
                listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                listShowParameter.setCustomParam(SOURCE, BD_ADMINDIVISION);
                this.getView().showForm(listShowParameter);
                break;
            case BTN_ENABLE_NOTIFY:
                if (!hasUpdateRight) {
                    this.getView().showErrorNotification(ResManager.loadKDString("没有预置数据的更新权限，请联系管理员。",
                            "AdminDivisionTreeListPlugin_8", BOS_I18N_BD_FORMPLUGIN, new Object[0]));
                    return;
                }
                this.saveBillParameter(true);
                this.changeNotifyButtonGroup(true);
                // A return value of 0 means there is no pending preset version. Otherwise the
                // panel is shown and the id is cached so that the ignore button can record it.
                Long unUpdateVersionId = AdminDivisionService.handlePreSetNotify(BD_ADMINDIVISION);
                if (unUpdateVersionId != 0) {
                    this.getView().setVisible(Boolean.TRUE, PRESET_NOTIFY_FLEX_PANEL);
                    this.getPageCache().put(LATEST_ID, unUpdateVersionId.toString());
                }
                this.getView().showSuccessNotification(ResManager.loadKDString("更新通知已启用。",
                        "AdminDivisionTreeListPlugin_9", BOS_I18N_BD_FORMPLUGIN, new Object[0]));
                break;
            case BTN_DISABLE_NOTIFY:
                if (!hasUpdateRight) {
                    this.getView().showErrorNotification(ResManager.loadKDString("没有预置数据的更新权限，请联系管理员。",
                            "AdminDivisionTreeListPlugin_8", BOS_I18N_BD_FORMPLUGIN, new Object[0]));
                    return;
                }
                this.saveBillParameter(false);
                this.changeNotifyButtonGroup(false);
                this.getView().setVisible(Boolean.FALSE, PRESET_NOTIFY_FLEX_PANEL);
                this.getView().showSuccessNotification(ResManager.loadKDString("更新通知已禁用。",
                        "AdminDivisionTreeListPlugin_10", BOS_I18N_BD_FORMPLUGIN, new Object[0]));
                break;
            case BTN_ENABLE_CITY:
                if (!hasUpdateRight) {
                    this.getView().showErrorNotification(ResManager.loadKDString("没有数据的更新权限，请联系管理员。",
                            "AdminDivisionTreeListPlugin_11", BOS_I18N_BD_FORMPLUGIN, new Object[0]));
                    return;
                }
                // No success message is shown when nothing was selected, because
                // changeIsCityStatus then returns false.
                if (this.changeIsCityStatus(true)) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("城市已启用。",
                            "AdminDivisionTreeListPlugin_12", BOS_I18N_BD_FORMPLUGIN, new Object[0]), 5000);
                }
                break;
            case BTN_DISABLE_CITY:
                if (!hasUpdateRight) {
                    this.getView().showErrorNotification(ResManager.loadKDString("没有数据的更新权限，请联系管理员。",
                            "AdminDivisionTreeListPlugin_11", BOS_I18N_BD_FORMPLUGIN, new Object[0]));
                    return;
                }
                if (this.changeIsCityStatus(false)) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("城市已禁用。",
                            "AdminDivisionTreeListPlugin_13", BOS_I18N_BD_FORMPLUGIN, new Object[0]), 5000);
                }
                break;
            default:
                break;
        }
    }

    /**
     * beforeItemClick
     *
     * @see BeforeItemClickEvent
     */
    public void beforeItemClick(final BeforeItemClickEvent evt) {
        // Any failure while validating cancels the click with a tip instead of letting the new
        // form open.
        try {
            final String operationKey = evt.getOperationKey();
            final String focusNodeId = treelistView.getTreeView().getTreeState().getFocusNodeId();
            // New is not allowed on the root. The user must pick a country or a division first.
            boolean isAddOnRoot = this.validateAddAdminDivisionBaseOnRoot(evt, operationKey, focusNodeId);
            if (isAddOnRoot) {
                return;
            }
            final TreeView treeView = this.getControl(TREEVIEW);
            TreeView.TreeState treeState = treeView.getTreeState();
            final Map<String, Object> focusNode = treeState.getFocusNode();
            // With no focused node, new is allowed without a level check.
            if (focusNode == null) {
                return;
            }
            if ("new".equals(operationKey)) {
                final boolean isCountry = focusNodeId != null && this.isCountry(focusNodeId);
                if (isCountry) {
                    this.validateAddAdminDivisionBaseOnCountry(evt, focusNodeId);
                } else {
                    this.validateAddAdminDivisionNotBaseOnCountry(evt, focusNodeId);
                }
            }
        } catch (Exception e) {
            this.showTip(evt,
                    ResManager.loadKDString("新增行政区划失败，请检查。", "AdminDivisionTreeListPlugin_14", BOS_I18N_BD_FORMPLUGIN, new Object[0]));
            LOGGER.error(String.format(
                    ResManager.loadKDString("新增行政区划时发生异常: %s", "AdminDivisionTreeListPlugin_15", BOS_I18N_BD_FORMPLUGIN, new Object[0]), e.getMessage()), e);
        }
    }

    /**
     * Requires an enabled level definition for the same country one step below the current level.
     * Example: current level 2 requires a level 3 row. If none exists, the click is cancelled.
     */
    private void validateAdminDivisionLevel(BeforeItemClickEvent evt, String countryId, String currentLevel) {

        final QFilter qFilter = new QFilter("country", "=", Long.parseLong(countryId));
        qFilter.and("level", "=", Long.parseLong(currentLevel)+1);
        qFilter.and("enable", "=", Boolean.TRUE);

        final DynamicObject nextLevelNodeOnlyIncludeId =
                BusinessDataServiceHelper.loadSingle(FORM_PID_BD_ADMINDIVISIONLEVEL, "id", qFilter.toArray());

        if (nextLevelNodeOnlyIncludeId == null) {
            this.showTip(evt, ResManager.loadKDString("所选节点无下级行政级次，请设置。", "AdminDivisionTreeListPlugin_16", BOS_I18N_BD_FORMPLUGIN, new Object[0]));
        }
    }

    /**
     * 新增行政区划提示验证-基于根节点
     *
     * @param evt BeforeItemClickEvent
     * @param operationKey String
     * @param focusNodeId String
     * @return boolean
     */
    private boolean validateAddAdminDivisionBaseOnRoot(BeforeItemClickEvent evt, String operationKey, String focusNodeId) {
        boolean result = false;
        if ("new".equals(operationKey) && ROOT_NODE_ID.equals(focusNodeId)) {
            this.showTip(evt, ResManager.loadKDString("请选择国家/地区进行新增操作。", "AdminDivisionTreeListPlugin_17", BOS_I18N_BD_FORMPLUGIN, new Object[0]));
            result = true;
        }
        return result;
    }

    /**
     * 根据国家新增行政区划提示验证
     *
     * @param evt BeforeItemClickEvent
     * @param countryId String
     */
    private void validateAddAdminDivisionBaseOnCountry(BeforeItemClickEvent evt, String countryId) {
        // A country counts as level 0, so new divisions directly under it need a level 1
        // definition.
        String currentLevel = "0";
        this.validateAdminDivisionLevel(evt, countryId, currentLevel);
    }

    /**
     * 非根据国家新增行政区划提示验证
     *
     * @param evt BeforeItemClickEvent
     * @param focusNodeId String
     */
    private void validateAddAdminDivisionNotBaseOnCountry(BeforeItemClickEvent evt, String focusNodeId) {
        DynamicObject currentNode = BusinessDataServiceHelper.loadSingle(focusNodeId, BD_ADMINDIVISION);

        // A missing record and a record without a country both end up here as null.
        String countryId = Optional.ofNullable(currentNode).map(item->item.getDynamicObject("country"))
                .map(country->country.getString("id")).orElse(null);
        if (countryId == null) {
            this.showTip(evt, ResManager.loadKDString("该数据无所属国家/地区，请检查。", "AdminDivisionTreeListPlugin_18", BOS_I18N_BD_FORMPLUGIN, new Object[0]));
            return;
        }
        // The earlier null check on countryId ensures currentNode is not null at this point. The
        // level is read through the basedatafield reference.
        String currentLevel = Optional.of(currentNode).map(currentNodeLevel -> currentNodeLevel.getDynamicObject("basedatafield"))
                .map(levelDynamicObject -> levelDynamicObject.getString("level")).orElse(null);

        if (null == currentLevel) {
            this.showTip(evt, ResManager.loadKDString("行政级次不存在，请检查。", "AdminDivisionTreeListPlugin_19", BOS_I18N_BD_FORMPLUGIN, new Object[0]));
            return;
        }
        this.validateAdminDivisionLevel(evt, countryId, currentLevel);
    }

    /**
     * Shows the message and cancels the event. Callers return right after calling this.
     */
    private void showTip(BeforeItemClickEvent evt, String msg) {
        getView().showTipNotification(msg, 2000);
        evt.setCancel(true);
    }

    /**
     * Country nodes are recognised by their presence in the id list cached under
     * "countryTreeData", not by a database lookup.
     */
    private boolean isCountry(String nodeId) {
        final IPageCache pageCache = this.getView().getService(IPageCache.class);
        final String countryIdListJson = pageCache.get("countryTreeData");
        List<String> countryIdList = JSON.parseObject(countryIdListJson, new TypeReference<ArrayList<String>>() {}, new Feature[0]);
        return countryIdList.contains(nodeId);
    }

    public void search(SearchEnterEvent evt) {
        treelistView.search(evt);
    }

    /**
     * The notify panel starts hidden. The client callback runs the pending-version check after the
     * page has loaded and shows the panel only if needed.
     */
    public void afterCreateNewData(EventObject e) {
        this.getView().addClientCallBack(HANDLE_PRESET_NOTIFY);
        this.getView().setVisible(Boolean.FALSE, PRESET_NOTIFY_FLEX_PANEL);
    }

    public void clientCallBack(ClientCallBackEvent e) {
        if (HANDLE_PRESET_NOTIFY.equals(e.getName())) {
            Long unUpdateVersionId = AdminDivisionService.handlePreSetNotify(BD_ADMINDIVISION);
            if (unUpdateVersionId != 0) {
                this.getView().setVisible(Boolean.TRUE, PRESET_NOTIFY_FLEX_PANEL);
                this.getPageCache().put(LATEST_ID, unUpdateVersionId.toString());
            }
        }
    }

    public void click(EventObject evt) {
        if (evt instanceof ClickEvent) {
            Control source = (Control) evt.getSource();

            if (VIEW_NOW.equals(source.getKey())) {
                this.getView().setVisible(Boolean.FALSE, PRESET_NOTIFY_FLEX_PANEL);
                // The panel is hidden before the right check, so it closes even when the user
                // lacks the right.
                if (!PermissionUtil.hasRight(APP_ID, BD_ADMINDIVISION, PERM_ITEM_UPDATE)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("没有预置数据的更新权限，请联系管理员。",
                            "AdminDivisionTreeListPlugin_8", BOS_I18N_BD_FORMPLUGIN, new Object[0]));
                    return;
                }
                FormShowParameter param = new FormShowParameter();
                param.setFormId(BD_ADMIN_PRE_COUNTRY);
                param.setCloseCallBack(new CloseCallBack(this, BD_ADMIN_PRE_COUNTRY));
                param.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(param);
            } else if (HIDE.equals(source.getKey())) {
                this.getView().setVisible(Boolean.FALSE, PRESET_NOTIFY_FLEX_PANEL);
            } else if (IGNORE.equals(source.getKey())) {
                this.getView().setVisible(Boolean.FALSE, PRESET_NOTIFY_FLEX_PANEL);
                // Nothing is saved if no pending version id was cached, for example when the panel
                // was never shown in this page.
                String latestId = this.getPageCache().get(LATEST_ID);
                if (latestId != null) {
                    DynamicObject dynamicObject =
                            BusinessDataServiceHelper.newDynamicObject(BD_PRESET_VERSION_IGNORE);
                    // Ignoring is recorded per user and per preset version, so other users are
                    // still notified.
                    final Long userId = Long.valueOf(RequestContext.get().getUserId());
                    dynamicObject.set(USER_ID, userId);
                    dynamicObject.set(PRESET_VER_ID, latestId);
                    SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                }
            }
        }
    }

    public void afterQueryOfExport(AfterQueryOfExportEvent e) {
        DynamicObject[] queryValues = e.getQueryValues();
        queryValues = adminDivisionService.getAfterExportQueryValues(queryValues);
        e.setQueryValues(queryValues);
    }

    public void beforeQueryOfExport(BeforeQueryOfExportEvent e) {
        // Adds level to the exported query so that the rows passed to afterQueryOfExport include
        // it.
        e.setSelectFields(e.getSelectFields() + "," + "level");
    }

    /**
     * Save failures are only logged. Callers still switch the buttons and show success.
     */
    private void saveBillParameter(Boolean isUsePresetData) {
        try {
            HashMap<String, Object> paramMap = new HashMap<>();
            paramMap.put(AdminDivisionConst.BILL_PARAM_IS_USE_PRESET_DATA, isUsePresetData);
            ParameterWriter.saveBillParameter(BD_ADMINDIVISION, paramMap);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    /**
     * Exactly one of the two notify buttons is visible, matching the saved parameter.
     */
    private void changeNotifyButtonGroup(Boolean isUsePresetData) {
        this.getView().setVisible(!isUsePresetData, BTN_ENABLE_NOTIFY);
        this.getView().setVisible(isUsePresetData, BTN_DISABLE_NOTIFY);
    }

    /**
     * Returns false, with a tip, when nothing is selected. Otherwise it updates the selected ids
     * and refreshes the list so the new status appears.
     */
    private boolean changeIsCityStatus(boolean status) {
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection listSelectedRows = billList.getSelectedRows();
        if (CollectionUtils.isEmpty(listSelectedRows)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择要执行的数据。", "AdminDivisionTreeListPlugin_20", BOS_I18N_BD_FORMPLUGIN, new Object[0]));
            return false;
        }
        List<String> ids =
                listSelectedRows.stream().map(selectedRow -> selectedRow.getPrimaryKeyValue().toString()).collect(Collectors.toList());
        adminDivisionService.updateIsCityByIds(ids.toArray(new String[] {}), status);
        billList.clearSelection();
        billList.refresh();
        return true;
    }

    @Override
    public void refreshNode(RefreshNodeEvent e) {
        super.refreshNode(e);
        // Only string node ids are handled here. Other ids are left to the base class.
        if (!(e.getNodeId() instanceof String)) {
            return;
        }
        if (ROOT_NODE_ID.equals(e.getNodeId())) {
            final List<TreeNode> nodes = new ArrayList<>(16);
            // Expanding the root lists only enabled countries. When that list yields no nodes,
            // whatever the base class set is left unchanged.
            List<Map<String, String>> countryTreeData = BaseDataUtils.getCountryTreeDataWithEnabled();
            for (Map<String, String> map : countryTreeData) {
                TreeNode treeNode = changeMapToTreeNode(map);
                if (treeNode == null) {
                    continue;
                }
                nodes.add(treeNode);
            }
            if (nodes.size() > 0) {
                e.setChildNodes(nodes);
            }
        }
    }

    /**
     * Empty maps yield null and are skipped by the caller.
     */
    private TreeNode changeMapToTreeNode(Map<String, String> map) {
        if (map.isEmpty()) {
            return null;
        }
        TreeNode node = new TreeNode();
        node.setId(map.get("id"));
        node.setText(map.get("name"));
        String parentId = map.get("parentid");
        if (ROOT_NODE_ID.equals(parentId)) {
            parentId = ROOT_NODE_ID;
        }
        node.setParentid(parentId);
        String isleaf = map.get("isleaf");
        // Only an explicit "false" gives the node an empty child list, which makes it expandable.
        // A missing or other value leaves it as a leaf.
        if ("false".equals(isleaf)) {
            node.setChildren(new ArrayList<>());
        }
        return node;
    }

}
