// Stand-in helper (no platform class): the platform's part — opens forms from the metadata (creating the plug-ins it names and firing their events in the platform's order), lets a caller act as the user, runs operations with their operation plug-ins and validators, scheduled tasks and upgrade services.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.StatusConvert;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.service.upgrade.UpgradeResult;

public final class Host {
    private Host() {
    }

    // ---- start ----

    /** A fresh platform: empty tables made from the metadata, the given user logged in to org 100000. */
    public static void start(long userId) {
        Background.reset();
        DB.reset();
        PermissionServiceHelper.revokeAll();
        kd.bos.servicehelper.workflow.MessageCenterServiceHelper.getMessages().clear();
        RequestContext context = new RequestContext();
        context.setUserId(String.valueOf(userId));
        context.setOrgId(100000L);
        context.setTenantId("tenant");
        context.setAccountId("account");
        context.setLoginIP("127.0.0.1");
        RequestContext.set(context);
    }

    /** Runs an upgrade service of the product (by class name) as the upgrade runner does before the version's SQL. */
    public static UpgradeResult upgrade(String serviceClassName) {
        return ((IUpgradeService) newInstance(serviceClassName))
                .beforeExecuteSqlWithResult("1.0", "1", "basedata", serviceClassName + ".sql");
    }

    /** Runs a scheduled task (by class name) with its job parameters, as the scheduler does. */
    public static void runTask(String taskClassName, Map<String, Object> params) {
        ((AbstractTask) newInstance(taskClassName)).execute(RequestContext.get(), params);
    }

    /** Runs a stored scheduler job (sch_job, by number) as its plan firing does: see ScheduleHost. */
    public static void runJob(String number) {
        ScheduleHost.runJob(number);
    }

    static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- opening forms ----

    /** Opens a form by id as the menu does. */
    public static FormView open(String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        return open(parameter, null);
    }

    /** Opens the list of a bill form as the menu does. */
    public static ListView openList(String billFormId) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(billFormId);
        return (ListView) open(parameter, null);
    }

    /** Opens a bill form on a stored record (EDIT), or a new one when pk is null (base-data show parameter). */
    public static FormView openBill(String formId, Object pk) {
        BillShowParameter parameter = new kd.bos.base.BaseShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pk);
        parameter.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        return open(parameter, null);
    }

    /** Opens a form from its show parameter, as a child of parent when given; fires the opening events. */
    public static FormView open(FormShowParameter parameter, FormView parent) {
        return open(parameter, parent, true, null);
    }

    /**
     * The copy operation: the bill form opens as a new record (custom param iscopy "true") holding the stored values
     * of the record copyPk without its ids (entries copied too); afterCopyData comes before binding.
     */
    static void openCopy(BillShowParameter parameter, FormView parent, Object copyPk) {
        parameter.setPkId(null);
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setCustomParam("iscopy", "true");
        parent.getChildren().add(open(parameter, parent, true, copyPk));
    }

    /** Opens a bill form's model without a page to show (the platform's form import): no bind events. */
    public static FormView openModel(String formId, Object pk) {
        BillShowParameter parameter = new kd.bos.base.BaseShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pk);
        parameter.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        return open(parameter, null, false, null);
    }

    private static FormView open(FormShowParameter parameter, FormView parent, boolean bind, Object copyPk) {
        boolean list = parameter instanceof ListShowParameter;
        String metaId = list ? ((ListShowParameter) parameter).getBillFormId() : parameter.getFormId();
        JSONObject metadata = EntityMetadataCache.getMetadata(metaId);
        if (metadata == null) {
            throw new IllegalArgumentException("no metadata for form " + metaId);
        }
        JSONObject form = list ? metadata.getJSONObject("list") : metadata.getJSONObject("form");
        form = form == null ? new JSONObject() : form;
        boolean bill = !list && metadata.get("entity") != null && entityIsStored(metaId);
        FormView view = list ? new ListView() : bill ? new BaseView() : new FormView();
        view.setFormShowParameter(parameter);
        view.setParentView(parent);
        if (parameter.getStatus() != null) {
            view.setStatus(parameter.getStatus());
        }
        JSONArray plugins = form.getJSONArray("plugins");
        for (int i = 0; plugins != null && i < plugins.size(); i++) {
            AbstractFormPlugin plugin = (AbstractFormPlugin) newInstance(plugins.getString(i));
            plugin.setView(view);
            view.getPlugins().add(plugin);
        }
        fire(view, p -> p.preOpenForm(new PreOpenFormEventArgs(parameter)));
        if (parameter.getStatus() != null) {
            view.setStatus(parameter.getStatus());
        }
        if (metadata.get("entity") != null) {
            BillModel model = new BillModel(EntityMetadataCache.getDataEntityType(metaId));
            model.setPropertyChangeHandler((property, row, oldValue, newValue) -> propertyChanged(view, property, row,
                    oldValue, newValue));
            view.setModel(model);
            addFieldControls(view, model.getDataEntityType());
        }
        JSONObject controls = form.getJSONObject("controls");
        if (controls != null) {
            for (Map.Entry<String, Object> control : controls.entrySet()) {
                Object spec = control.getValue();
                view.addControl(newControl(control.getKey(), spec instanceof JSONObject
                        ? ((JSONObject) spec).getString("type") : String.valueOf(spec)));
            }
        }
        fire(view, AbstractFormPlugin::initialize);
        fire(view, p -> p.registerListener(new EventObject(view)));
        if (view instanceof ListView) {
            ListHost.bind((ListView) view);
        } else {
            Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
            BillModel model = (BillModel) view.getModel();
            if (pk != null && model != null && view.getStatus() != OperationStatus.ADDNEW) {
                model.setDataEntity(ORM.create().loadSingle(pk, metaId));
            } else if (model != null && copyPk != null) {
                model.setDataEntity(withoutIds(ORM.create().loadSingle(copyPk, metaId)));
                model.getDataEntity().beginInit();
                fire(view, p -> p.afterCopyData(new EventObject(view)));
                model.getDataEntity().endInit();
            } else if (model != null) {
                model.getDataEntity().beginInit();
                applyDefaults(model.getDataEntity());
                ListHost.treeDefault(view, model.getDataEntity());
                model.getDataEntity().endInit();
                // the new data is created: the values afterCreateNewData sets fire propertyChanged
                fire(view, p -> p.afterCreateNewData(new EventObject(view)));
            }
            if (bind) {
                fire(view, p -> p.beforeBindData(new EventObject(view)));
                ListHost.bindEmbedded(view, metaId);
                fire(view, p -> p.afterBindData(new EventObject(view)));
            }
            if (model != null) {
                model.setDataChanged(false);
            }
        }
        return view;
    }

    private static boolean entityIsStored(String formId) {
        JSONObject metadata = EntityMetadataCache.getMetadata(formId);
        Object entity = metadata.get("entity");
        return entity instanceof String ? entityIsStored((String) entity) : ((JSONObject) entity).getString("table") != null;
    }

    /** A loaded record made new: its ids and those of its entry and multi-basedata rows are cleared. */
    private static DynamicObject withoutIds(DynamicObject dataEntity) {
        dataEntity.set("id", null);
        for (IDataEntityProperty property : dataEntity.getDynamicObjectType().getProperties()) {
            if (property instanceof EntryProp || property instanceof MulBasedataProp) {
                for (Object row : (List<?>) dataEntity.get(property.getName())) {
                    withoutIds((DynamicObject) row);
                }
            }
        }
        return dataEntity;
    }

    /** New records start enabled and saved-state "A" (the base-data defaults). */
    private static void applyDefaults(DynamicObject dataEntity) {
        if (dataEntity.getDynamicObjectType().getProperty("enable") instanceof ComboProp) {
            dataEntity.set("enable", "1");
        }
        if (dataEntity.getDynamicObjectType().getProperty("status") instanceof ComboProp) {
            dataEntity.set("status", "A");
        }
        dataEntity.getDataEntityState().clearDirty();
    }

    private static void addFieldControls(FormView view, kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type) {
        for (IDataEntityProperty property : type.getProperties()) {
            String key = property.getName();
            if ("id".equals(key) || "seq".equals(key)) {
                continue;
            }
            Control control;
            if (property instanceof MulBasedataProp || property instanceof BasedataProp) {
                control = new BasedataEdit();
            } else if (property instanceof EntryProp) {
                control = new EntryGrid();
                addFieldControls(view, ((EntryProp) property).getItemType());
            } else if (property instanceof ComboProp) {
                control = new ComboEdit();
            } else if (property instanceof DateProp) {
                control = new DateEdit();
            } else {
                control = new TextEdit();
            }
            control.setKey(key);
            view.addControl(control);
        }
    }

    private static Control newControl(String key, String type) {
        String[] packages = {"kd.bos.form.control.", "kd.bos.form.field.", "kd.bos.list.", "kd.bos.form.cardentry.",
            "kd.bos.filter."};
        Control control = null;
        for (String pkg : packages) {
            try {
                control = (Control) Class.forName(pkg + type).getDeclaredConstructor().newInstance();
                break;
            } catch (ClassNotFoundException e) {
                // try the next package
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        if (control == null) {
            control = new Control();
        }
        control.setKey(key);
        return control;
    }

    /** Calls an event on each plug-in of the view, in the metadata's order. */
    public static void fire(FormView view, Consumer<AbstractFormPlugin> event) {
        for (Object plugin : new ArrayList<>(view.getPlugins())) {
            event.accept((AbstractFormPlugin) plugin);
        }
    }

    private static void propertyChanged(FormView view, IDataEntityProperty property, int row, Object oldValue,
                                        Object newValue) {
        PropertyChangedArgs args = new PropertyChangedArgs(view.getModel(), property,
                new ChangeData[]{new ChangeData(row, oldValue, newValue)});
        fire(view, p -> p.propertyChanged(args));
    }

    // ---- acting as the user ----

    /** The user types or picks a value (entry fields: in the given row, -1 for the current one). */
    public static void setValue(FormView view, String key, Object value, int row) {
        // a user's change is a new client request: the platform's fresh plug-ins run initialize() first
        fire(view, AbstractFormPlugin::initialize);
        BillModel model = (BillModel) view.getModel();
        String entry = model.entryOf(key);
        if (entry != null && row >= 0) {
            model.setEntryCurrentRowIndex(entry, row);
        }
        model.setValue(key, value, row);
    }

    public static void setValue(FormView view, String key, Object value) {
        setValue(view, key, value, -1);
    }

    /** The user selects rows of an entry grid (the first becomes the current row). */
    public static void selectRows(FormView view, String entryKey, int... rows) {
        EntryGrid grid = view.getControl(entryKey);
        grid.selectRows(rows.length == 0 ? -1 : rows[0]);
        for (int i = 1; i < rows.length; i++) {
            grid.selectRows(rows[i], false);
        }
        if (rows.length > 0 && view.getModel() != null) {
            ((BillModel) view.getModel()).setEntryCurrentRowIndex(entryKey, rows[0]);
        }
    }

    /** The user clicks a button: beforeClick, then click, to the control's listeners. */
    public static void click(FormView view, String key) {
        Control control = view.getControl(key);
        if (control == null) {
            throw new IllegalArgumentException("no control " + key + " on " + view.getFormShowParameter().getFormId());
        }
        BeforeClickEvent before = new BeforeClickEvent(control);
        for (ClickListener listener : new ArrayList<>(control.getClickListeners())) {
            listener.beforeClick(before);
        }
        if (!before.isCancel()) {
            for (ClickListener listener : new ArrayList<>(control.getClickListeners())) {
                listener.click(new kd.bos.form.control.events.ClickEvent(control));
            }
            String operation = controlOperation(view, key);
            if (operation != null) {
                view.invokeOperation(operation);
            }
        }
    }

    /** The operation a button runs when clicked: metadata `controls.<key>.operation` (e.g. {"type": "Button", "operation": "save"}). */
    private static String controlOperation(FormView view, String key) {
        JSONObject metadata = EntityMetadataCache.getMetadata(entityOf(view));
        JSONObject form = metadata == null ? null : metadata.getJSONObject(view instanceof ListView ? "list" : "form");
        JSONObject controls = form == null ? null : form.getJSONObject("controls");
        Object spec = controls == null ? null : controls.get(key);
        return spec instanceof JSONObject ? ((JSONObject) spec).getString("operation") : null;
    }

    /** The user opens a basedata field's F7 (entry fields: in the given row, -1 for the current one); gives the records it lists. */
    public static List<DynamicObject> openF7(FormView view, String key, int row) {
        return F7Host.open(view, key, row);
    }

    /** The user picks a record in a basedata field's F7: the value is set, then afterF7Select. */
    public static void pickF7(FormView view, String key, int row, Object pk) {
        F7Host.pick(view, key, row, pk);
    }

    /** A basedata field's F7 opened from a source method ("click": the user's; null: a plug-in's BasedataEdit.click). */
    public static List<DynamicObject> openF7(FormView view, String key, int row, String sourceMethod) {
        return F7Host.open(view, key, row, sourceMethod);
    }

    /** The user opens the detail of a basedata field's value (entry fields: in the given row). */
    public static void viewF7Detail(FormView view, String key, int row) {
        F7Host.viewDetail(view, key, row);
    }

    /** The user clicks a row of an entry grid (entryRowClick to the grid's listeners). */
    public static void entryRowClick(FormView view, String entryKey, int row) {
        GridHost.rowClick(view, entryKey, row);
    }

    /** The user clicks a hyperlink cell of a list row (its field and pk). */
    public static void hyperLinkClick(ListView view, String fieldName, Object pk) {
        ListHost.hyperLinkClick(view, fieldName, pk);
    }

    /** The user clicks a toolbar item: beforeItemClick and itemClick to the plug-ins listening (list plug-ins always), then its operation. */
    public static void itemClick(FormView view, String itemKey, String operationKey) {
        List<ItemClickListener> listeners = new ArrayList<>();
        for (Object plugin : view.getPlugins()) {
            if (plugin instanceof AbstractListPlugin || ((AbstractFormPlugin) plugin).isItemClickListening()) {
                listeners.add((ItemClickListener) plugin);
            }
        }
        BeforeItemClickEvent before = new BeforeItemClickEvent(view, itemKey, operationKey == null ? "" : operationKey);
        for (ItemClickListener listener : listeners) {
            listener.beforeItemClick(before);
        }
        if (before.isCancel()) {
            return;
        }
        ItemClickEvent click = new ItemClickEvent(view, itemKey, operationKey == null ? "" : operationKey);
        for (ItemClickListener listener : listeners) {
            listener.itemClick(click);
        }
        if (operationKey != null && !operationKey.isEmpty()) {
            view.invokeOperation(operationKey);
        }
    }

    /** The user answers the confirm the view shows (its OK button answers Yes). */
    public static void answerConfirm(FormView view, MessageBoxResult result) {
        FormView.Confirm confirm = view.getConfirm();
        if (confirm == null) {
            throw new IllegalStateException("no confirm shown");
        }
        view.clearConfirm();
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(view, confirm.callBack.getCallBackId(), result);
        ((AbstractFormPlugin) confirm.callBack.getPlugin()).confirmCallBack(event);
    }

    /** The client calls back the view (clientCallBack of its plug-ins). */
    public static void clientCallBack(FormView view, String name) {
        ClientCallBackEvent event = new ClientCallBackEvent(view, name);
        fire(view, p -> p.clientCallBack(event));
    }

    /** Closes a form (the user's close, or a plug-in's): beforeClosed, then the parent's closedCallBack with the returned data. */
    public static void close(FormView view) {
        if (view.isClosed()) {
            return;
        }
        fire(view, p -> p.beforeClosed(new BeforeClosedEvent(view)));
        view.setClosed(true);
        CloseCallBack callBack = view.getFormShowParameter().getCloseCallBack();
        if (callBack != null && callBack.getPlugin() instanceof AbstractFormPlugin) {
            ClosedCallBackEvent event = new ClosedCallBackEvent(view, callBack.getActionId(), view.getReturnData());
            ((AbstractFormPlugin) callBack.getPlugin()).closedCallBack(event);
        }
    }

    /** Closes a child form with data returned to its parent (as the child's OK button would). */
    public static void closeWith(FormView child, Object returnData) {
        child.returnDataToParent(returnData);
        close(child);
    }

    /** The newest child form the view opened. */
    public static FormView lastChild(FormView view) {
        List<FormView> children = view.getChildren();
        return children.isEmpty() ? null : children.get(children.size() - 1);
    }

    /** Waits for the background jobs (ThreadPools) to end; gives the failures they did not catch. */
    public static List<Throwable> awaitBackground() {
        return Background.await();
    }

    /** One poll of the client on the page's running progress bars (onProgress to their listeners). */
    public static void pollProgress(FormView view) {
        Background.pollProgress(view);
    }

    // ---- import through the form ----

    /**
     * Imports rows through a bill form, as the platform's form import does: per row the form opens on the stored
     * record (override import types, matched by number) or a new one; its plug-ins get beforeImportData, the row's
     * values are set, then afterImportData; a row not cancelled is saved. Gives each row's cancel messages (empty:
     * imported).
     */
    public static List<List<String>> importRows(String formId, Map<String, Object> option, List<Map<String, Object>> rows) {
        List<List<String>> messages = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            List<String> rowMessages = new ArrayList<>();
            messages.add(rowMessages);
            String importType = String.valueOf(option.get("importtype"));
            DynamicObject stored = null;
            if (!"new".equals(importType) && row.get("number") != null) {
                DynamicObject[] found = ORM.create().load(formId, new kd.bos.orm.query.QFilter[]{
                    new kd.bos.orm.query.QFilter("number", "=", row.get("number").toString())}, null, 1);
                stored = found.length == 0 ? null : found[0];
            }
            FormView view = openBill(formId, stored == null ? null : stored.getPkValue());
            BillModel model = (BillModel) view.getModel();
            BeforeImportDataEventArgs before = new BeforeImportDataEventArgs(model, row, option);
            fire(view, p -> p.beforeImportData(before));
            if (before.isCancel()) {
                rowMessages.add(before.getCancelMessage());
                continue;
            }
            DynamicObject dataEntity = model.getDataEntity();
            for (Map.Entry<String, Object> value : row.entrySet()) {
                IDataEntityProperty property = dataEntity.getDynamicObjectType().getProperty(value.getKey());
                if (property instanceof BasedataProp) {
                    dataEntity.set(value.getKey(), reference((BasedataProp) property, value.getValue()));
                } else if (property != null && !(property instanceof EntryProp)) {
                    dataEntity.set(value.getKey(), value.getValue());
                }
            }
            ImportDataEventArgs after = new ImportDataEventArgs(model, row);
            fire(view, p -> p.afterImportData(after));
            if (after.isCancel()) {
                after.getCancelMessages().values().forEach(m -> m.values().forEach(rowMessages::addAll));
                continue;
            }
            OperationResult result = execute("save", "save", formId, new DynamicObject[]{dataEntity}, OperateOption.create());
            if (!result.isSuccess()) {
                rowMessages.add(result.getMessage());
            }
        }
        return messages;
    }

    /** The record an imported reference names: a map with "id", or with "number" (or the number itself). */
    private static DynamicObject reference(BasedataProp property, Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Map && ((Map<?, ?>) value).get("id") != null) {
            return ORM.create().loadSingle(((Map<?, ?>) value).get("id"), property.getBaseEntityId());
        }
        Object number = value instanceof Map ? ((Map<?, ?>) value).get("number") : value;
        DynamicObject[] found = ORM.create().load(property.getBaseEntityId(), new kd.bos.orm.query.QFilter[]{
            new kd.bos.orm.query.QFilter("number", "=", String.valueOf(number))}, null, 1);
        return found.length == 0 ? null : found[0];
    }

    // ---- operations ----

    /** Runs an operation of a view: beforeDoOperation, the operation itself, afterDoOperation. */
    public static OperationResult invokeOperation(FormView view, String operateKey, OperateOption option) {
        JSONObject spec = operationSpec(view, operateKey);
        String type = spec.getString("type");
        FormOperate operate = "save".equals(type) ? new Save() : "donothing".equals(type) ? new Donothing()
                : "enable".equals(type) || "disable".equals(type) ? new StatusConvert()
                : "newentry".equals(type) ? new NewEntry() : new FormOperate();
        operate.setOperateKey(operateKey);
        operate.setType(type);
        operate.setOption(option == null ? OperateOption.create() : option);
        ListSelectedRowCollection selected = view instanceof ListView ? ListHost.selection((ListView) view)
                : new ListSelectedRowCollection();
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, selected);
        boolean noneSelected = selected.isEmpty();
        fire(view, p -> p.beforeDoOperation(before));
        OperationResult result = new OperationResult();
        // a list's operation on the selected rows does not run when the user selected none (rows the plug-ins
        // took out of the selection just do not reach the operation, which still runs)
        boolean nothingSelected = view instanceof ListView && noneSelected
                && ("delete".equals(type) || "enable".equals(type) || "disable".equals(type) || "copy".equals(type));
        if (before.isCancel() || nothingSelected) {
            if (before.getCancelMessage() != null || nothingSelected) {
                view.showErrorNotification(before.getCancelMessage() != null ? before.getCancelMessage() : "请选择要执行的数据。");
            }
            return result;
        }
        String entityName = entityOf(view);
        switch (type) {
            case "save":
                result = execute(operateKey, type, entityName, new DynamicObject[]{view.getModel().getDataEntity()},
                        operate.getOption());
                if (result.isSuccess()) {
                    view.setStatus(OperationStatus.EDIT);
                    view.getModel().setDataChanged(false);
                    if (view.getFormShowParameter() instanceof BillShowParameter) {
                        // the saved bill stays open on its record
                        ((BillShowParameter) view.getFormShowParameter()).setPkId(view.getModel().getDataEntity().getPkValue());
                        view.getFormShowParameter().setStatus(OperationStatus.EDIT);
                    }
                }
                break;
            case "delete":
            case "enable":
            case "disable":
                DynamicObject[] targets = view instanceof ListView
                        ? loadSelected(entityName, before.getListSelectedData())
                        : new DynamicObject[]{view.getModel().getDataEntity()};
                result = execute(operateKey, type, entityName, targets, operate.getOption());
                break;
            case "new":
                ListHost.showBill((ListView) view, null);
                result.setSuccess(true);
                break;
            case "copy":
                if (view instanceof ListView) {
                    ListHost.showBill((ListView) view, before.getListSelectedData().get(0).getPrimaryKeyValue(), true);
                } else {
                    BillShowParameter copy = new kd.bos.base.BaseShowParameter();
                    copy.setFormId(entityName);
                    openCopy(copy, view, view.getModel().getDataEntity().getPkValue());
                }
                result.setSuccess(true);
                break;
            case "newentry":
                String entry = spec.getString("entry");
                int row = view.getModel().createNewEntryRow(entry);
                RowDataEntity[] added = {new RowDataEntity(row, view.getModel().getEntryRowEntity(entry, row))};
                fire(view, p -> p.afterAddRow(new AfterAddRowEventArgs(added)));
                result.setSuccess(true);
                break;
            case "deleteentry":
                EntryGrid grid = view.getControl(spec.getString("entry"));
                view.getModel().deleteEntryRows(spec.getString("entry"), grid.getSelectRows());
                result.setSuccess(true);
                break;
            case "refresh":
                if (view instanceof ListView) {
                    ((ListView) view).refresh();
                }
                result.setSuccess(true);
                break;
            case "close":
                view.close();
                result.setSuccess(true);
                break;
            case "openform":
                openForm(view, spec, operate.getParameter());
                result.setSuccess(true);
                break;
            default:
                result.setSuccess(true);
                break;
        }
        OperationResult done = result;
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, done);
        after.setObjectId(operateKey);
        fire(view, p -> p.afterDoOperation(after));
        return result;
    }

    /** The openform operation: opens the form its parameter "form" names (else the metadata's "form"), as a list when that form has only a list part. */
    private static void openForm(FormView view, JSONObject spec, Map<String, Object> parameter) {
        String formId = parameter.get("form") != null ? String.valueOf(parameter.get("form")) : spec.getString("form");
        JSONObject metadata = EntityMetadataCache.getMetadata(formId);
        FormShowParameter show = new FormShowParameter();
        if (metadata != null && metadata.get("list") != null && metadata.get("form") == null) {
            show = new ListShowParameter();
            ((ListShowParameter) show).setBillFormId(formId);
        }
        show.setFormId(formId);
        view.showForm(show);
    }

    private static String entityOf(FormView view) {
        FormShowParameter parameter = view.getFormShowParameter();
        return parameter instanceof ListShowParameter ? ((ListShowParameter) parameter).getBillFormId()
                : parameter.getFormId();
    }

    private static DynamicObject[] loadSelected(String entityName, ListSelectedRowCollection selected) {
        List<Object> pks = new ArrayList<>();
        for (ListSelectedRow row : selected) {
            pks.add(row.getPrimaryKeyValue());
        }
        return ORM.create().load(pks.toArray(), EntityMetadataCache.getDataEntityType(entityName));
    }

    /** The operation of a key in the view's metadata; a key not listed is its own type (save, delete, ...). */
    private static JSONObject operationSpec(FormView view, String operateKey) {
        JSONObject metadata = EntityMetadataCache.getMetadata(entityOf(view));
        JSONObject spec = operationSpec(metadata, view instanceof ListView ? "list" : "form", operateKey);
        if (spec == null && view instanceof ListView) {
            spec = operationSpec(metadata, "form", operateKey);
        }
        if (spec == null) {
            spec = new JSONObject();
            spec.put("type", operateKey);
        }
        return spec;
    }

    private static JSONObject operationSpec(JSONObject metadata, String part, String operateKey) {
        JSONObject form = metadata == null ? null : metadata.getJSONObject(part);
        JSONObject operations = form == null ? null : form.getJSONObject("operations");
        return operations == null ? null : operations.getJSONObject(operateKey);
    }

    /**
     * The operation service (also behind OperationServiceHelper.executeOperate): the operation's plug-ins add
     * validators, which check the data entities; those with errors are left out; the rest are written inside the
     * transaction events (save: stored; delete: removed; enable/disable: status set and stored).
     */
    public static OperationResult execute(String operateKey, String type, String entityName, DynamicObject[] dataEntities,
                                          OperateOption option) {
        JSONObject spec = operationSpec(EntityMetadataCache.getMetadata(entityName), "form", operateKey);
        if (type == null) {
            type = spec == null ? operateKey : spec.getString("type");
        }
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        JSONArray names = spec == null ? null : spec.getJSONArray("plugins");
        for (int i = 0; names != null && i < names.size(); i++) {
            plugins.add((AbstractOperationServicePlugIn) newInstance(names.getString(i)));
        }
        OperationResult result = new OperationResult();
        AddValidatorsEventArgs validatorsArgs = new AddValidatorsEventArgs();
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.onAddValidators(validatorsArgs);
        }
        ExtendedDataEntity[] extended = new ExtendedDataEntity[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            extended[i] = new ExtendedDataEntity(dataEntities[i], dataEntities[i].getDynamicObjectType()
                    .getProperty("number") == null ? null : dataEntities[i].getString("number"));
        }
        List<DynamicObject> passed = new ArrayList<>(java.util.Arrays.asList(dataEntities));
        for (AbstractValidator validator : validatorsArgs.getValidators()) {
            validator.setDataEntities(extended);
            validator.setOption(option);
            validator.validate();
            if (!validator.getErrorInfos().isEmpty()) {
                ValidateResult validateResult = new ValidateResult();
                validateResult.setValidatorKey(validator.getClass().getSimpleName());
                validateResult.setSuccess(false);
                validateResult.getAllErrorInfo().addAll(validator.getErrorInfos());
                result.getValidateResult().addValidateError(validateResult.getValidatorKey(), validateResult);
                for (OperateErrorInfo error : validator.getErrorInfos()) {
                    passed.removeIf(entity -> java.util.Objects.equals(entity.getPkValue(), error.getPkValue()));
                }
                if (result.getMessage() == null) {
                    result.setMessage(validator.getErrorInfos().get(0).getMessage());
                }
            }
        }
        DynamicObject[] entities = passed.toArray(new DynamicObject[0]);
        BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(entities);
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.beginOperationTransaction(begin);
        }
        entities = begin.getDataEntities();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
        if ("delete".equals(type)) {
            List<Object> pks = new ArrayList<>();
            for (DynamicObject entity : entities) {
                pks.add(entity.getPkValue());
            }
            ORM.create().delete(entityType, pks.toArray());
        } else if ("save".equals(type) || "enable".equals(type) || "disable".equals(type)) {
            if (!"save".equals(type) && entityType.getProperty("enable") != null) {
                boolean enable = "enable".equals(type);
                for (DynamicObject entity : entities) {
                    entity.set("enable", entityType.getProperty("enable") instanceof BooleanProp ? (Object) enable
                            : (enable ? "1" : "0"));
                }
            }
            if ("save".equals(type)) {
                TreeHost.treeFields(entities);
            }
            ORM.create().save(entities);
        }
        EndOperationTransactionArgs end = new EndOperationTransactionArgs(entities);
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.endOperationTransaction(end);
        }
        for (DynamicObject entity : entities) {
            result.getSuccessPkIds().add(entity.getPkValue());
            result.getBillNos().put(entity.getPkValue(),
                    entityType.getProperty("number") == null ? null : entity.getString("number"));
        }
        result.setBillCount(dataEntities.length);
        result.setSuccess(result.getValidateResult().getValidateErrors().isEmpty());
        return result;
    }
}
