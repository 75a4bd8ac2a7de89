/*
 * Shows a fixed four-paragraph notice about exchange-rate data and closes the form when its
 * Donothing operation runs. Before data binding, four localized texts are set as indented
 * paragraphs in an HTML control. On a Donothing operation the form returns Boolean.TRUE to its
 * caller only when the "exratesync" custom parameter is true, then closes either way.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Html;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ExrateSyncProtocolPlugin extends AbstractFormPlugin {
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // The key "htmlap" must match the form layout, and the cast needs that control to be an
        // Html control.
        Html info = (Html) getView().getControl("htmlap");

        // Each text is looked up by its resource key in the "bos-i18nbd-formplugin" project, and
        // the Chinese literal is the default text.
        String disclaimer = ResManager.loadKDString("示例软件提供了中国人民银行每日发布的人民币中间价，仅供用户参考， " +
                "示例软件不保证该数据的准确性、及时性、永久可用性。未经示例软件许可，不得以商业目的转载全部或部分数据内容。", "ExrateSyncProtocolPlugin_001", "bos-i18nbd-formplugin", new Object[0]);
        String usageNotice = ResManager.loadKDString("用户不应当将本功能展示的汇率作为实际记账的依据，用户应当根据所适用的会计准则，按照实际汇率进行调整；否则由此导致的不利后果将由用户自行承担。", "ExrateSyncProtocolPlugin_002", "bos-i18nbd-formplugin", new Object[0]);
        String liabilityNotice = ResManager.loadKDString("示例软件及其雇员无须以任何方式就汇率信息传递或传送的失误、不准确或错误对用户或任何其他单位、个人负任何直接或间接的责任。", "ExrateSyncProtocolPlugin_003", "bos-i18nbd-formplugin", new Object[0]);
        String damagesNotice = ResManager.loadKDString("在法律允许的范围内，在此声明，示例软件不承担用户或任何单位、个人就使用或未能使用示例软件产品中的汇率信息所引致的任何直接、间接、附带、从属、特殊、惩罚性或惩戒性的损害赔偿（包括但不限于收益、预期利润的损失或失去的业务、未实现预期的资金节省）。", "ExrateSyncProtocolPlugin_004", "bos-i18nbd-formplugin", new Object[0]);

        // The positional markers %1$s to %4$s put the four texts into the paragraphs in that
        // order, each indented by two characters.
        String guideHtml = "<p style=\"text-indent: 2em\">%1$s</p><p style=\"text-indent: 2em\">%2$s</p><p style=\"text-indent: 2em\">%3$s</p><p style=\"text-indent: 2em\">%4$s</p>";
        guideHtml = String.format(guideHtml, disclaimer, usageNotice, liabilityNotice, damagesNotice);
        info.setConent(guideHtml);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        final Object source = args.getSource();
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // The parameter may be absent, so the value can be null.
        Boolean exratesync = (Boolean) formShowParameter.getCustomParam("exratesync");
        if (source instanceof Donothing) {
            // When the value is null or false, no data goes back to the caller, but the form still
            // closes below.
            if (exratesync != null && exratesync) {
                getView().returnDataToParent(Boolean.TRUE);
            }
            getView().close();
        }
    }

}
