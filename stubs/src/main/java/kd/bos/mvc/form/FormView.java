// Stand-in for the platform's kd.bos.mvc.form.FormView: the server-side form page the host runs; base of list and base-data views.
package kd.bos.mvc.form;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;

public class FormView implements IFormView {

    @Override
    public String getPageId() {
        return null;
    }

    @Override
    public IDataModel getModel() {
        return null;
    }

    @Override
    public IFormView getParentView() {
        return null;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return null;
    }

    @Override
    public IPageCache getPageCache() {
        return null;
    }

    @Override
    public <T extends Control> T getControl(String key) {
        return null;
    }

    @Override
    public <T> T getService(Class<T> serviceClass) {
        return null;
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
    }

    @Override
    public void setEnable(Boolean enable, int rowIndex, String... keys) {
    }

    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> config) {
    }

    @Override
    public void showForm(FormShowParameter parameter) {
    }

    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public void returnDataToParent(Object data) {
    }

    @Override
    public void close() {
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return null;
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        return null;
    }

    @Override
    public void showErrorNotification(String message) {
    }

    @Override
    public void showTipNotification(String message) {
    }

    @Override
    public void showTipNotification(String message, int delay) {
    }

    @Override
    public void showSuccessNotification(String message) {
    }

    @Override
    public void showSuccessNotification(String message, int delay) {
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener callBack) {
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener callBack) {
    }

    @Override
    public void showFieldTip(FieldTip fieldTip) {
    }

    @Override
    public void openUrl(String url) {
    }

    @Override
    public void executeClientCommand(String command, Object... args) {
    }

    @Override
    public void addClientCallBack(String name) {
    }
}
