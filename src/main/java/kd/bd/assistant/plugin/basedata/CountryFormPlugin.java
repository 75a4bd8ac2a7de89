/*
 * Drives the preset-update notice on the country form. After new data is created, the notice panel
 * is hidden and a client callback is queued. When the callback fires, AdminDivisionService checks
 * bd_country for an unapplied preset version, and a non-zero id shows the panel and is kept in the
 * page cache. Clicking viewnow opens the preset data guide if the user holds the update
 * permission. Clicking hide only closes the panel. Clicking ignore saves an ignore record for the
 * current user and the cached version.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.EventObject;

import kd.bd.assistant.plugin.util.PermissionUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickEvent;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 国家基础资料列表页面插件
 * 
 *         功能描述: 处理预置数据更新的事件。
 */
public class CountryFormPlugin extends AbstractFormPlugin {
    private static final String SOURCE = "source";
    private static final String VIEW_NOW = "viewnow";
    private static final String HANDLE_PRESET_NOTIFY = "handlePreSetNotify";
    private static final String BD_COUNTRY = "bd_country";
    private static final String USER_ID = "userid";

    /**
     * 预置数据版本忽略表单名
     */
    private static final String BD_PRESET_VERSION_IGNORE = "bd_preset_version_ignore";
    public static final String PRESET_NOTIFY_FLEX_PANEL = "presetnotifyflexpanel";
    private static final String IGNORE = "ignore";
    public static final String LATEST_ID = "latestId";
    private static final String PRESET_VER_ID = "presetverid";
    private static final String BD_COUNTRY_ENTITY = "bd_country";
    private static final String BD_PRE_DATA_GUIDE = "bd_predata_guide";
    private static final String HIDE = "hide";
    private static final String PERM_ITEM_UPDATE = "0+QWS0TKCRIL";
    private static final String APP_ID = "bos";

    @Override
    public void registerListener(EventObject e) {
        // These three keys are the only ones the click handler branches on.
        this.addClickListeners(new String[] {VIEW_NOW, IGNORE, HIDE});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The preset check runs in the later client callback rather than here, and the panel stays
        // hidden until that check finds a version.
        getView().addClientCallBack(HANDLE_PRESET_NOTIFY);
        getView().setVisible(false, PRESET_NOTIFY_FLEX_PANEL);
    }

    public void clientCallBack(ClientCallBackEvent e) {
        if (HANDLE_PRESET_NOTIFY.equals(e.getName())) {
            Long unUpdateVersionId = AdminDivisionService.handlePreSetNotify(BD_COUNTRY);
            // Zero means no pending version, leaving the panel hidden and nothing cached.
            if (unUpdateVersionId != 0L) {
                getView().setVisible(true, PRESET_NOTIFY_FLEX_PANEL);
                // The page cache carries the version id across requests until the ignore click
                // reads it.
                this.getPageCache().put(LATEST_ID, unUpdateVersionId.toString());
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        if (evt instanceof ClickEvent) {
            Control source = (Control)evt.getSource();
            if (VIEW_NOW.equals(source.getKey())) {
                // The panel closes before the permission check, so it is gone even when access is
                // refused.
                getView().setVisible(false, PRESET_NOTIFY_FLEX_PANEL);
                if (!PermissionUtil.hasRight(APP_ID, BD_COUNTRY_ENTITY, PERM_ITEM_UPDATE)) {
                    getView().showErrorNotification(ResManager.loadKDString("没有预置数据的更新权限，请联系管理员。",
                        "CountryFormPlugin_0", "bos-i18nbd-formplugin"));
                    return;
                }
                FormShowParameter param = new FormShowParameter();
                param.setFormId(BD_PRE_DATA_GUIDE);
                param.getOpenStyle().setShowType(ShowType.Modal);
                // Passes bd_country as the source custom parameter to the guide form.
                param.setCustomParam(SOURCE, BD_COUNTRY);
                getView().showForm(param);
            } else if (HIDE.equals(source.getKey())) {
                getView().setVisible(false, PRESET_NOTIFY_FLEX_PANEL);
            } else if (IGNORE.equals(source.getKey())) {
                getView().setVisible(false, PRESET_NOTIFY_FLEX_PANEL);
                String latestId = getPageCache().get(LATEST_ID);
                // Null when the callback found no pending version, in which case nothing is saved.
                if (latestId != null) {
                    DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(BD_PRESET_VERSION_IGNORE);
                    // The request context's user id is converted to Long for the userid field.
                    Long userId = Long.valueOf(RequestContext.get().getUserId());
                    dynamicObject.set(USER_ID, userId);
                    dynamicObject.set(PRESET_VER_ID, latestId);
                    SaveServiceHelper.save(new DynamicObject[] {dynamicObject});
                }
            }
        }
    }
}
