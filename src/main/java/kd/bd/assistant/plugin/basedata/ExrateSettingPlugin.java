/*
 * Acts as a launcher: once bound, the form opens bd_exrate_config as a titled modal and closes
 * itself when that modal closes.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.EventObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ExrateSettingPlugin extends AbstractFormPlugin {
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId("bd_exrate_config");
        parameter.setShowTitle(true);
        parameter.setCloseCallBack(new CloseCallBack(this, "closeCompForm"));
        parameter.getOpenStyle().setShowType(ShowType.Modal);

        this.getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // The action id must match the one given to the CloseCallBack above; any other callback
        // leaves this form open.
        if ("closeCompForm".equals(closedCallBackEvent.getActionId())) {
            this.getView().close();
        }
    }
}
