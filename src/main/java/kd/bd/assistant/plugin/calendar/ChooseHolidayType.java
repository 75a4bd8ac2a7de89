/*
 * Dialog that returns a chosen holiday type to its parent. On OK, an empty radio group shows a tip
 * and keeps the dialog open; otherwise the selection is parsed as an int, passed back with
 * returnDataToParent, and the dialog closes.
 */
package kd.bd.assistant.plugin.calendar;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Button;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 选择假期类型
 *
 */
public class ChooseHolidayType extends AbstractFormPlugin {

    private static final String BTN_OK = "btnok";
    private static final String RADIO_GROUP_FIELD = "radiogroupfield";


    @Override
    public void registerListener(EventObject e) {
        addClickListeners(BTN_OK);
    }

    /**
     * 设置控件的点击事件
     *
     * @param evt the evt
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Only btnok is registered for clicks here, so the source is cast to Button directly.
        Button source = (Button) evt.getSource();
        if (BTN_OK.equals(source.getKey())) {
            Object value = this.getModel().getValue(RADIO_GROUP_FIELD);
            if (value == null) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择假期。", "ChooseHolidayType_0", "bos-i18nbd-formplugin",
                        new Object[0]));
                return;
            }
            int code = Integer.parseInt(value.toString());
            this.getView().returnDataToParent(code);
            this.getView().close();

        }
    }
}
