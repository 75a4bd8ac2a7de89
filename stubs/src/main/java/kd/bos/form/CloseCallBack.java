// Stand-in for the platform's kd.bos.form.CloseCallBack: which plug-in to call back, under which action id, when a shown form closes.
package kd.bos.form;

public class CloseCallBack {

    private Object plugin;
    private String actionId;

    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public Object getPlugin() {
        return plugin;
    }

    public String getActionId() {
        return actionId;
    }
}
