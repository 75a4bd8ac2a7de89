// Stand-in for the platform's kd.bos.mvc.form.FormView: an open form page: its model, controls, plug-ins and page cache, and what it showed the user (notifications, messages, confirms, child forms, states) kept where a caller can read them; the stand-in host (kd.bos.standin.Host) runs its events.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.plugin.ListViewPluginProxy;
import kd.bos.mvc.bill.BillModel;
import kd.bos.standin.Host;

public class FormView implements IFormView {
    private final String pageId = UUID.randomUUID().toString();
    private FormShowParameter formShowParameter;
    private FormView parentView;
    private BillModel model;
    private OperationStatus status = OperationStatus.ADDNEW;
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final List<Object> plugins = new ArrayList<>();
    private final PageCache pageCache = new PageCache();
    private final ListViewPluginProxy pluginProxy = new ListViewPluginProxy();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final Map<String, Map<String, Object>> controlMetadata = new HashMap<>();
    private final List<String> notifications = new ArrayList<>();
    private final List<String> messages = new ArrayList<>();
    private final List<FieldTip> fieldTips = new ArrayList<>();
    private final List<String> urls = new ArrayList<>();
    private final List<String> clientCommands = new ArrayList<>();
    private final List<String> clientCallBacks = new ArrayList<>();
    private final List<FormView> children = new ArrayList<>();
    private Confirm confirm;
    private Object returnData;
    private boolean closed;

    /** A confirm the page shows and waits on. */
    public static final class Confirm {
        public final String message;
        public final MessageBoxOptions options;
        public final ConfirmCallBackListener callBack;

        Confirm(String message, MessageBoxOptions options, ConfirmCallBackListener callBack) {
            this.message = message;
            this.options = options;
            this.callBack = callBack;
        }
    }

    private final class PageCache implements IPageCache {
        // read and written by background jobs of the page's plug-ins too
        private final Map<String, String> values = java.util.Collections.synchronizedMap(new HashMap<>());

        @Override
        public String get(String key) {
            return values.get(key);
        }

        @Override
        public void put(String key, String value) {
            values.put(key, value);
        }

        @Override
        public void remove(String key) {
            values.remove(key);
        }
    }

    private final IClientViewProxy clientViewProxy = key -> {
        Control control = getControl(key);
        AbstractGrid.GridState state = new AbstractGrid.GridState();
        if (control instanceof AbstractGrid) {
            state.setSelectedRows(((AbstractGrid) control).getSelectRows());
        }
        return state;
    };

    // ---- set up by the host ----

    public void setFormShowParameter(FormShowParameter formShowParameter) {
        this.formShowParameter = formShowParameter;
    }

    public void setParentView(FormView parentView) {
        this.parentView = parentView;
    }

    public void setModel(BillModel model) {
        this.model = model;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public void addControl(Control control) {
        control.setView(this);
        controls.put(control.getKey().toLowerCase(Locale.ROOT), control);
    }

    public List<Object> getPlugins() {
        return plugins;
    }

    // ---- what the page showed, for a caller ----

    /** Notifications and messages in the order shown, each "type: text" (error, tip, success, message). */
    public List<String> getNotifications() {
        return notifications;
    }

    public List<String> getMessages() {
        return messages;
    }

    public Confirm getConfirm() {
        return confirm;
    }

    public void clearConfirm() {
        confirm = null;
    }

    public List<FormView> getChildren() {
        return children;
    }

    public Object getReturnData() {
        return returnData;
    }

    public boolean isClosed() {
        return closed;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }

    /** The visible state a plug-in set for a control (null when never set). */
    public Boolean getVisible(String key) {
        return visible.get(key.toLowerCase(Locale.ROOT));
    }

    /** The enabled state a plug-in set for a control, or for a control in one entry row (null when never set). */
    public Boolean getEnable(String key, int rowIndex) {
        Boolean rowState = enabled.get(key.toLowerCase(Locale.ROOT) + "#" + rowIndex);
        return rowState != null ? rowState : enabled.get(key.toLowerCase(Locale.ROOT));
    }

    public Map<String, Object> getControlMetadata(String key) {
        return controlMetadata.get(key.toLowerCase(Locale.ROOT));
    }

    public List<FieldTip> getFieldTips() {
        return fieldTips;
    }

    public List<String> getUrls() {
        return urls;
    }

    public List<String> getClientCommands() {
        return clientCommands;
    }

    public List<String> getClientCallBacks() {
        return clientCallBacks;
    }

    // ---- IFormView ----

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IFormView getParentView() {
        return parentView;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key.toLowerCase(Locale.ROOT));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> serviceClass) {
        if (serviceClass == IPageCache.class) {
            return (T) pageCache;
        }
        if (serviceClass == FormViewPluginProxy.class) {
            return (T) pluginProxy;
        }
        if (serviceClass == IClientViewProxy.class) {
            return (T) clientViewProxy;
        }
        if (serviceClass == IDataModel.class) {
            return (T) model;
        }
        return null;
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key.toLowerCase(Locale.ROOT), visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key.toLowerCase(Locale.ROOT), enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int rowIndex, String... keys) {
        for (String key : keys) {
            enabled.put(key.toLowerCase(Locale.ROOT) + "#" + rowIndex, enable);
        }
    }

    /**
     * Does nothing in this stub, whereas the platform's view sends the refreshed page to the
     * client.
     */
    @Override
    public void updateView() {
    }

    /** Shows a control anew: a list (BillList) reloads its rows; other controls show the model as it is. */
    @Override
    public void updateView(String key) {
        if (getControl(key) instanceof kd.bos.list.BillList) {
            ((kd.bos.list.BillList) getControl(key)).refresh();
        }
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> config) {
        merge(controlMetadata.computeIfAbsent(key.toLowerCase(Locale.ROOT), k -> new HashMap<>()), config);
    }

    /** Client metadata updates add up: nested maps (e.g. "item") are merged key by key. */
    @SuppressWarnings("unchecked")
    private static void merge(Map<String, Object> target, Map<String, Object> update) {
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            Object old = target.get(entry.getKey());
            if (old instanceof Map && entry.getValue() instanceof Map) {
                merge((Map<String, Object>) old, (Map<String, Object>) entry.getValue());
            } else {
                target.put(entry.getKey(), entry.getValue() instanceof Map
                        ? new HashMap<>((Map<String, Object>) entry.getValue()) : entry.getValue());
            }
        }
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        children.add(Host.open(parameter, this));
    }

    /**
     * Does nothing in this stub, whereas the platform's view sends the given view's pending
     * actions to the client.
     */
    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    @Override
    public void close() {
        Host.close(this);
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        return Host.invokeOperation(this, operateKey, option);
    }

    @Override
    public void showErrorNotification(String message) {
        notifications.add("error: " + message);
    }

    @Override
    public void showTipNotification(String message) {
        notifications.add("tip: " + message);
    }

    /**
     * The delay is ignored here, whereas the platform keeps the tip on screen for that time.
     */
    @Override
    public void showTipNotification(String message, int delay) {
        showTipNotification(message);
    }

    @Override
    public void showSuccessNotification(String message) {
        notifications.add("success: " + message);
    }

    /**
     * The delay is ignored here, whereas the platform keeps the notification on screen for that
     * time.
     */
    @Override
    public void showSuccessNotification(String message, int delay) {
        showSuccessNotification(message);
    }

    /**
     * The detail and the message type are dropped here, whereas the platform shows both in its
     * message box.
     */
    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        messages.add(message);
        notifications.add("message: " + message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener callBack) {
        confirm = new Confirm(message, options, callBack);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
                            ConfirmCallBackListener callBack) {
        showConfirm(message, options, callBack);
    }

    @Override
    public void showFieldTip(FieldTip fieldTip) {
        fieldTips.add(fieldTip);
    }

    @Override
    public void openUrl(String url) {
        urls.add(url);
    }

    /**
     * Only the command name is kept here, whereas the platform passes the arguments on to the
     * client with the command.
     */
    @Override
    public void executeClientCommand(String command, Object... args) {
        clientCommands.add(command);
    }

    @Override
    public void addClientCallBack(String name) {
        clientCallBacks.add(name);
    }
}
