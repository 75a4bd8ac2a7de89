/*
 * Shows a localized legal notice in the htmlap control for syncing preset public holidays, and
 * returns TRUE to the parent form when an operation of type Donothing runs.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.control.Html;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 同步工作日指南插件
 */
public class WorkCalendarSyncAgreementPlugin extends AbstractFormPlugin {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Html info = this.getView().getControl("htmlap");
        String guideText = ResManager.loadKDString("同步示例公司预置的公共假期。预置数据仅供参考，示例公司不对其准确性、完整性、可靠性或实时性做出保证。用户在使用时应自行核实，并自负风险和责任。示例公司不对因使用该功能而导致的任何损失或损害承担法律责任。请在实际应用中进行充分的尽职调查和合规性检查，以确保符合法律法规的要求。", "WorkCalendarSyncAgreementPlugin_0", "bos-i18nbd-formplugin", new Object[0]);
        // The %1$s placeholder takes the localized text, and the 2em text indent styles the
        // paragraph.
        String guideHtml = "<p style=\"text-indent: 2em\">%1$s</p>";
        guideHtml = String.format(guideHtml, guideText);
        info.setConent(guideHtml);
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        // Only Donothing operations signal agreement to the parent; other operations return
        // nothing.
        if (source instanceof Donothing) {
            this.getView().returnDataToParent(Boolean.TRUE);
        }
    }
}
