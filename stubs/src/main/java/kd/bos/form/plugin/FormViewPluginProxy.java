// Stand-in for the platform's kd.bos.form.plugin.FormViewPluginProxy: the view service that dispatches events to a form's plug-ins.
package kd.bos.form.plugin;

public class FormViewPluginProxy {
}
