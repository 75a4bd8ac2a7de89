/*
 * Handles the country list's toolbar and its enable and delete operations. Clicks on the preset,
 * update-log and notify buttons are all gated by one update permission. The notify buttons save
 * the isusepresetdata bill parameter and swap which of the two buttons is visible. Before enable
 * and delete, rows that must not proceed are removed from the selection, and their numbers are
 * written to the page cache as JSON. After the operation, those numbers are read back and added to
 * the operation result as error entries, so the user sees why they were skipped. Each before-step
 * has to run first in the same page, or the matching after-step finds nothing in the cache.
 */
package kd.bd.assistant.plugin.basedata;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bd.assistant.plugin.util.PermissionUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.StatusConvert;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.param.ParameterWriter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 国家列表界面插件：预置中心及更新通知按钮处理
 */
public class CountryListPlugin extends AbstractListPlugin {

    private static final Log LOGGER = LogFactory.getLog(CountryListPlugin.class);
    private static final String APP_ID = "basedata";
    /**
     * Helper used to tell whether a selected number belongs to a preset country.
     */
    private final CountryService service = new CountryService();
    /**
     * Suffix of the page cache key for preset numbers skipped by delete; both delete handlers
     * prefix the login IP and user id, so they build the same key.
     */
    private static final String IS_SYSTEM_COUNTRY_CACHE = "is_system_delete_numbers_country_cache";
    /**
     * 权限点
     */
    private static final String PERM_ITEM_UPDATE = "0+QWS0TKCRIL";

    /**
     * 预置中心
     */
    private static final String TBL_PRESET = "tblpreset";

    /**
     * 单据向导中来源标识
     */
    private static final String SOURCE = "source";

    /**
     * 预置向导页面
     */
    private static final String PRESET_GUIDE_ENTRY = "bd_predata_guide";

    @Override
    public void initialize() {
        // Registers the preset toolbar so that its item clicks reach itemClick.
        this.addClickListeners(TBL_PRESET);
    }

    @Override
    public void itemClick(final ItemClickEvent evt) {
        super.itemClick(evt);
        // Computed once per click, before the key is known, and reused by each branch; clicks on
        // other keys fall through to the default case.
        final boolean hasUpdateRight = PermissionUtil.hasRight(APP_ID, "bd_country", PERM_ITEM_UPDATE);
        switch (evt.getItemKey()) {
            case TBL_PRESET:
                if (!hasUpdateRight) {
                    getView().showErrorNotification(ResManager.loadKDString("没有更新权限，请联系管理员。",
                            "CountryListPlugin_0", "bos-i18nbd-formplugin"));
                    return;
                }
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId(PRESET_GUIDE_ENTRY);
                // Tells the guide which entity it was opened from.
                parameter.setCustomParam(SOURCE, "bd_country");
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                getView().showForm(parameter);
                break;
            case "btn_update_log":
                if (!hasUpdateRight) {
                    getView().showErrorNotification(ResManager.loadKDString("没有更新权限，请联系管理员。",
                            "CountryListPlugin_0", "bos-i18nbd-formplugin"));
                    return;
                }
                ListShowParameter listShowParameter = new ListShowParameter();
                // Opens the preset version log list in a new main tab, passing the same source
                // marker.
                listShowParameter.setBillFormId("bd_preset_version_log");
                listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                listShowParameter.setCustomParam(SOURCE, "bd_country");
                getView().showForm(listShowParameter);
                break;
            case "btn_enable_notify":
                if (!hasUpdateRight) {
                    getView().showErrorNotification(ResManager.loadKDString("没有更新权限，请联系管理员。",
                            "CountryListPlugin_0", "bos-i18nbd-formplugin"));
                    return;
                }
                // The parameter is saved before the buttons are toggled. saveBillParameter logs
                // failures and rethrows them, so the later steps run only after a save.
                saveBillParameter(Boolean.TRUE);
                changeNotifyButtonGroup(Boolean.TRUE);
                // Returns the id of a preset version not yet applied; zero means there is none, so
                // the parent's notify panel is left as it is.
                Long unUpdateVersionId = AdminDivisionService.handlePreSetNotify("bd_country");
                if (unUpdateVersionId != 0L) {
                    getView().getParentView().setVisible(Boolean.TRUE, new String[]{"presetnotifyflexpanel"});
                    // The parent view reads this id from its own page cache; sendFormAction then
                    // pushes the visibility and cache changes to the parent page.
                    getView().getParentView().getPageCache().put("latestId", unUpdateVersionId.toString());
                    getView().sendFormAction(getView().getParentView());
                }
                getView().showSuccessNotification(ResManager.loadKDString("更新通知已启用。",
                        "CountryListPlugin_1", "bos-i18nbd-formplugin"));
                break;
            case "btn_disable_notify":
                if (!hasUpdateRight) {
                    getView().showErrorNotification(ResManager.loadKDString("没有更新权限，请联系管理员。",
                            "CountryListPlugin_0", "bos-i18nbd-formplugin"));
                    return;
                }
                // Same order as enabling: the parameter is saved first, then the buttons swap and
                // the parent's notify panel is hidden without querying for pending versions.
                saveBillParameter(Boolean.FALSE);
                changeNotifyButtonGroup(Boolean.FALSE);
                getView().getParentView().setVisible(Boolean.FALSE, new String[]{"presetnotifyflexpanel"});
                getView().sendFormAction(getView().getParentView());
                getView().showSuccessNotification(ResManager.loadKDString("更新通知已禁用。",
                        "CountryListPlugin_2", "bos-i18nbd-formplugin"));
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Only enable and delete are handled; each reads what the matching step in
        // beforeDoOperation left in the page cache.
        final String operateKey = afterDoOperationEventArgs.getOperateKey();
        boolean success = true;
        if ("enable".equalsIgnoreCase(operateKey)) {
            // JSON array of the numbers of rows dropped by cancleSelectdRows; it holds "[]" when
            // none were dropped, and that value is skipped here.
            final String numbers = this.getPageCache().get("number");
            if (StringUtils.isNotBlank(numbers) && !"[]".equals(numbers)) {
                final List<Object> objects = JSONObject.parseArray(numbers, Object.class);
                final List<OperateErrorInfo> operateErrorInfos = new ArrayList<OperateErrorInfo>(10);
                // One error per dropped row: for example, numbers ["CN", "US"] yield two errors
                // and success false.
                for (int i = 0; i < objects.size(); ++i) {
                    final OperateErrorInfo errorInfo = new OperateErrorInfo();
                    errorInfo.setLevel(ErrorLevel.Error);
                    errorInfo.setMessage(String.format(ResManager.loadKDString("%s:：该国家已存在，不能启用。",
                            "CountryListPlugin_3", "bos-i18nbd-formplugin"), new Object[]{objects.get(i)}));
                    operateErrorInfos.add(errorInfo);
                    success = false;
                }
                if (!operateErrorInfos.isEmpty()) {
                    final OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
                    final ValidateResultCollection validateResultCollection = operationResult.getValidateResult();
                    final ValidateResult validateResult = new ValidateResult();
                    validateResult.setValidatorKey("enable");
                    validateResult.setSuccess(success);
                    validateResult.setAllErrorInfo(operateErrorInfos);
                    // Adds the dropped rows to the bill count, so the result's totals include them
                    // alongside their errors.
                    operationResult.setBillCount(operationResult.getBillCount() + objects.size());
                    final String validKey = ResManager.loadKDString("启用", "CountryListPlugin_4",
                            "bos-i18nbd-formplugin");
                    // The errors are added to the operation's existing validation result
                    // collection under the localized enable title.
                    validateResultCollection.addValidateError(validKey, validateResult);
                    afterDoOperationEventArgs.getOperationResult().setValidateResult(validateResultCollection);
                }
            }
        } else if ("delete".equals(operateKey)) {
            this.handleAfterDelete(afterDoOperationEventArgs);
        }
    }

    /**
     * Reports preset countries that handleBeforeDelete removed from the delete selection. The set
     * is read from the per-user page cache key, each number becomes an error entry, and the bill
     * count grows by the set's size. Any exception is logged and swallowed, so the delete result
     * stands. The cache key is removed in finally, so a later delete never reports the same
     * numbers again.
     */
    private void handleAfterDelete(AfterDoOperationEventArgs args) {
        RequestContext rc = RequestContext.get();
        IPageCache pageCache = this.getPageCache();
        try {
            Set<String> errorNumberSet = new HashSet<>(16);
            String errorNumberSetString = pageCache.get(rc.getLoginIP() + rc.getUserId() + IS_SYSTEM_COUNTRY_CACHE);
            // With no cache entry the set stays empty, so no error entries are built.
            if (kd.bos.util.StringUtils.isNotEmpty(errorNumberSetString)) {
                errorNumberSet = JSON.parseObject(errorNumberSetString, new TypeReference<Set<String>>() {
                }, new Feature[0]);
            }

            List<OperateErrorInfo> operateErrorInfos = new ArrayList<>(10);
            errorNumberSet.forEach(number -> {
                OperateErrorInfo errorInfo = new OperateErrorInfo();
                errorInfo.setLevel(ErrorLevel.Error);
                errorInfo.setMessage(ResManager.loadKDString("%s：此数据为厂商预置数据，不能删除。", "CountryListPlugin_5", "bos-i18nbd-formplugin", number));
                operateErrorInfos.add(errorInfo);
            });
            OperationResult operationResult = args.getOperationResult();
            ValidateResultCollection validateResultCollection = operationResult.getValidateResult();
            ValidateResult validateResult = new ValidateResult();
            validateResult.setValidatorKey("delete");
            validateResult.setSuccess(false);
            validateResult.setAllErrorInfo(operateErrorInfos);
            validateResultCollection.addValidateError(ResManager.loadKDString("删除", "CountryListPlugin_6", "bos-i18nbd-formplugin"), validateResult);
            operationResult.setBillCount(operationResult.getBillCount() + errorNumberSet.size());
            args.getOperationResult().setValidateResult(validateResultCollection);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        } finally {
            this.getPageCache().remove(rc.getLoginIP() + rc.getUserId() + IS_SYSTEM_COUNTRY_CACHE);
        }

    }

    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        // Status-convert operations first get a non-empty selection check; for enable, rows whose
        // name clashes with another enabled country are then removed.
        final Object source = args.getSource();
        if (source instanceof StatusConvert) {
            final Boolean checked = this.checkSelectedRows(args);
            // A failed check has already cancelled the operation, so this returns before the
            // delete branch below is reached.
            if (!checked) {
                return;
            }
            final String operateKey = ((StatusConvert) source).getOperateKey();
            if ("enable".equals(operateKey)) {
                this.cancleSelectdRows(args);
            }
        }

        if (args.getSource() instanceof FormOperate) {
            FormOperate formOp = (FormOperate) args.getSource();
            final String operateKey = formOp.getOperateKey();
            // Delete filters out preset rows before the operation runs.
            if (operateKey.equals("delete")) {
                this.handleBeforeDelete(args);
            }
        }

    }

    /**
     * Removes from the delete selection every row whose number is a preset country (issystem = 1).
     * Those numbers are cached as a JSON set under the per-user key that handleAfterDelete reads
     * back. The key is written even when the set is empty.
     */
    private void handleBeforeDelete(BeforeDoOperationEventArgs args) {
        ListSelectedRowCollection listSelectedData = args.getListSelectedData();
        Iterator<ListSelectedRow> it = listSelectedData.iterator();
        Set<String> errorNumberSet = new HashSet<>(16);

        while (it.hasNext()) {
            ListSelectedRow selectedRow = it.next();
            if (this.service.isSystemFromNumber(selectedRow.getNumber())) {
                errorNumberSet.add(selectedRow.getNumber());
                // Removing through the iterator drops the row from the collection the delete
                // operation will process.
                it.remove();
            }
        }

        RequestContext rc = RequestContext.get();
        this.getPageCache().put(rc.getLoginIP() + rc.getUserId() + IS_SYSTEM_COUNTRY_CACHE, JSON.toJSONString(errorNumberSet));
    }

    /**
     * Only enable with a null or empty selection is cancelled, with a prompt to choose data; any
     * other status-convert key, or a non-empty selection, returns true.
     */
    private Boolean checkSelectedRows(final BeforeDoOperationEventArgs args) {
        final Object source = args.getSource();
        final ListSelectedRowCollection listSelectedData = args.getListSelectedData();
        final String optKey = ((StatusConvert) source).getOperateKey();
        if ("enable".equalsIgnoreCase(optKey) && (listSelectedData == null || listSelectedData.size() <= 0)) {
            args.setCancelMessage(ResManager.loadKDString("请选择要执行的数据。", "CountryListPlugin_7",
                    "bos-i18nbd-formplugin"));
            args.setCancel(true);
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * Removes each selected row whose name is already used by another enabled country. The numbers
     * of those rows are recorded in the page cache under "number" for afterDoOperation.
     */
    private void cancleSelectdRows(final BeforeDoOperationEventArgs args) {
        final ListSelectedRowCollection selectedDatas = args.getListSelectedData();
        if (selectedDatas == null || selectedDatas.size() == 0) {
            return;
        }
        final List<Object> numbers = new ArrayList<Object>(10);
        final Iterator<ListSelectedRow> iterator = selectedDatas.iterator();
        while (iterator.hasNext()) {
            final ListSelectedRow dataEntity = iterator.next();
            // For a row named X with id 5, this finds records named X that are enabled and whose
            // id is not 5; any match means enabling would leave two enabled countries with the
            // same name.
            final QFilter nameQ = new QFilter("name", "=", dataEntity.getName());
            final QFilter enableQ = new QFilter("enable", "=", "1");
            final QFilter idQ = new QFilter("id", "!=", dataEntity.getPrimaryKeyValue());
            // One query per selected row; only the enable field is loaded, since just the presence
            // of a match matters.
            final DynamicObject[] enables = BusinessDataServiceHelper.load("bd_country", "enable",
                    new QFilter[]{nameQ, enableQ, idQ});
            if (enables != null && enables.length > 0) {
                numbers.add(dataEntity.getNumber());
                iterator.remove();
            }
        }
        // Written even when nothing was removed, as "[]".
        this.getPageCache().put("number", JSONObject.toJSONString(numbers));
    }

    @Override
    public void afterBindData(EventObject e) {
        // Reads the stored isusepresetdata bill parameter, so the notify buttons match it each
        // time data is bound.
        Boolean isUsePresetData = (Boolean) SystemParamServiceHelper.getBillParameter("bd_country",
                "isusepresetdata");
        // 根据单据参数，设置按钮组可见性
        changeNotifyButtonGroup(isUsePresetData);
    }

    /**
     * Failures are logged and rethrown, so the caller stops before toggling the buttons.
     */
    private void saveBillParameter(Boolean isUsePresetData) {
        try {
            HashMap<String, Object> paramMap = new HashMap<>();
            paramMap.put("isusepresetdata", isUsePresetData);
            ParameterWriter.saveBillParameter("bd_country", paramMap);
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
            throw ex;
        }
    }

    private void changeNotifyButtonGroup(Boolean isUsePresetData) {
        // Exactly one of the two buttons is visible: true shows only disable, and false shows only
        // enable.
        getView().setVisible(!isUsePresetData, "btn_enable_notify");
        getView().setVisible(isUsePresetData, "btn_disable_notify");
    }
}
