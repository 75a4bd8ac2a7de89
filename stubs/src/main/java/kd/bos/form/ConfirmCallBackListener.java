// Stand-in for the platform's kd.bos.form.ConfirmCallBackListener: which plug-in to call back, under which id, when a confirm box is answered.
package kd.bos.form;

public class ConfirmCallBackListener {

    private String callBackId;
    private Object plugin;
    private IFormView view;

    public ConfirmCallBackListener(String callBackId, Object plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public Object getPlugin() {
        return plugin;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }
}
