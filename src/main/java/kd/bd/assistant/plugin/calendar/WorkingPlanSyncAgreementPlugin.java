/*
 * Shows a localized disclaimer in the sync agreement modal and reports agreement to the opener.
 * Before binding, the text is wrapped in an indented paragraph and set into the HTML control. When
 * a Donothing operation runs, it returns Boolean.TRUE to the parent, which the list plugin takes
 * as the signal to open the sync form.
 */
package kd.bd.assistant.plugin.calendar;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.control.Html;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 工作日计划同步协议
 */
public class WorkingPlanSyncAgreementPlugin extends AbstractFormPlugin {

    /**
     * 绑定数据前设置协议说明
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Html info = this.getView().getControl("htmlap");
        // 说明信息
        String guideText =
                ResManager.loadKDString(
                        "同步示例公司预置的工作日计划，会同时预置相应的公共假期、工作日模式和例外日期。预置的工作日计划仅供参考，示例公司不对其准确性、完整性、可靠性或实时性做出保证。用户在使用时应自行核实，并自负风险和责任。示例公司不对因使用该功能而导致的任何损失或损害承担法律责任。请在实际应用中进行充分的尽职调查和合规性检查，以确保符合法律法规的要求。",
                        "WorkingPlanSyncAgreementPlugin_0", "bos-i18nbd-formplugin", new Object[0]);
        // %1$s is a positional placeholder for the localized text, and text-indent adds a two-em
        // first-line indent.
        String guideHtml = "<p style=\"text-indent: 2em\">%1$s</p>";
        guideHtml = String.format(guideHtml, guideText);
        info.setConent(guideHtml);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        // Only operations whose source is a Donothing return data; any other operation leaves the
        // parent's return data unset.
        if (source instanceof Donothing) {
            // The list plugin opens the sync form for any non-null return, so this value is what
            // moves the flow forward.
            this.getView().returnDataToParent(Boolean.TRUE);
        }
    }
}
