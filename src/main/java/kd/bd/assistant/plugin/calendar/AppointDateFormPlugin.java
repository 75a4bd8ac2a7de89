/*
 * Form plugin for the appointed-date detail, adding and deleting entry rows from the toolbar and
 * checking duplicate names and dates before saving. beforeClick calls
 * PublicHolidayUtil.checkRepeatNameAndDate when the save button is clicked. If it returns a
 * message, the click is cancelled and a confirm box is shown. confirmCallBack then starts the save
 * operation itself when the user answers Yes.
 */
package kd.bd.assistant.plugin.calendar;

import java.util.EventObject;

import kd.bd.assistant.plugin.util.PublicHolidayUtil;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * <p/>
 * - 【指定日期】明细表单插件类
 */
public class AppointDateFormPlugin extends AbstractFormPlugin {

    private final static Log logger = LogFactory.getLog(AppointDateFormPlugin.class);

    private static final String ENTRY_ENTITY = "EntryEntity";

    private static final String TOOLBARAP = "advcontoolbarap";
    private static final String OPERATION_SAVE = "save";

    private static final String BTN_ADD = "btnadd";
    private static final String BTN_DEL = "btndel";
    private static final String DATE = "date";


    @Override
    public void initialize() {
        // Registering the toolbar here is what routes its item clicks to itemClick.
        this.addItemClickListeners(new String[] {TOOLBARAP});
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        Button save = this.getControl(OPERATION_SAVE);
        // The save button needs a click listener so that beforeClick can check it before it runs.
        save.addClickListener(this);

    }


    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);

        Control source = (Control)evt.getSource();
        String key = source.getKey();
        if (OPERATION_SAVE.equals(key)) {
            // The edit status is passed on so the duplicate check can tell editing an existing
            // record from creating a new one.
            boolean isEditStatus = (OperationStatus.EDIT == getView().getFormShowParameter().getStatus());
            String errorInfo = PublicHolidayUtil.checkRepeatNameAndDate(getModel().getDataEntity(true),
                    PublicHolidayPlugin.HolidayType.APPOINT_DATE, isEditStatus);
            if (!StringUtils.isEmpty(errorInfo)) {
                ConfirmCallBackListener saveConfirmCallBack = new ConfirmCallBackListener(OPERATION_SAVE, this);
                getView().showConfirm(errorInfo, "", MessageBoxOptions.OKCancel, ConfirmTypes.Save, saveConfirmCallBack);
                // Cancelling stops this click from saving; saving now depends only on the confirm
                // callback.
                evt.setCancel(true);
            }
        }
    }

    /**
     * Matches on the callback id set in beforeClick, ignoring case.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (StringUtils.equalsIgnoreCase(OPERATION_SAVE, callBackId)) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                // Starts the save operation directly instead of clicking the button again.
                getView().invokeOperation(OPERATION_SAVE);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();

        switch (itemKey) {
            case BTN_ADD:
                addEntryRow();
                break;
            case BTN_DEL:
                delEntryRow();
                break;
            default:
                break;
        }
    }

    private void delEntryRow() {
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        IDataModel model = this.getView().getService(IDataModel.class);
        // An empty array, or a first index of -1, counts as no selection and shows a tip for 3000
        // ms instead.
        int[] rowIndexes = proxy.getEntryState(ENTRY_ENTITY).getSelectedRows();
        if (rowIndexes.length > 0 && rowIndexes[0] != -1) {
            model.deleteEntryRows(ENTRY_ENTITY, rowIndexes);
        } else {
            // 请选择一行进行操作。
            this.getView().showTipNotification(ResManager.loadKDString("请选择一行进行操作。",  "AppointDateFormPlugin_0",
                    "bos-i18nbd-formplugin"), 3000);
        }
    }

    /**
     * Appends an empty row and selects it by the index returned from createNewEntryRow.
     */
    private void addEntryRow() {
        IDataModel model = this.getView().getService(IDataModel.class);
        AbstractGrid grid = (AbstractGrid)this.getView().getControl(ENTRY_ENTITY);
        model.getDataEntity(true);
        int newRowKey = model.createNewEntryRow(ENTRY_ENTITY);
        grid.selectRows(newRowKey, true);
    }

}
