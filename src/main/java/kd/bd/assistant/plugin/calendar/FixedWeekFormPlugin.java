/*
 * Builds the holiday name for a fixed-weekday rule and asks for confirmation before saving a
 * possible duplicate. When the save button is clicked, beforeClick asks PublicHolidayUtil for a
 * repeat-name/date message. If it gets one, it shows an OK/Cancel confirm and cancels the click.
 * confirmCallBack then reruns the save operation only when the result is Yes. While the save
 * operation runs, beforeDoOperation fills the "holiday" field from the month, week-of-month and
 * day-of-week values.
 */
package kd.bd.assistant.plugin.calendar;

import java.util.EventObject;

import kd.bd.assistant.plugin.util.PublicHolidayUtil;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 工作日历 - 每周固定星期 form 插件
 */
public class FixedWeekFormPlugin extends AbstractFormPlugin {

  private static final String WEEK_OF_MONTH = "weekofmonth";
  private static final String DAY_OF_WEEK = "dayofweek";

  /**
   * 工作日历 - 每周固定星期 保存时触发
   * @param args 回调的参数, 可以设置operationResult
   */
  @Override
  public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    FormOperate formOp = (FormOperate) args.getSource();
    String operateKey = formOp.getOperateKey();
    if ("save".equals(operateKey)) {
      String month = (String) this.getModel().getValue("month");
      String weekOfMonth = (String) this.getModel().getValue(WEEK_OF_MONTH);
      String dayOfWeek = (String) this.getModel().getValue(DAY_OF_WEEK);
      // The localized pattern uses positional arguments, so month "5" and week "2" give "5月第2个"
      // followed by whatever the dayofweek field holds.
      this.getModel().setValue("holiday", String.format(ResManager.loadKDString("%1$s月第%2$s个%3$s", "FixedWeekFormPlugin_0", "bos-i18nbd-formplugin"), month, weekOfMonth, dayOfWeek));
    }
  }

  /**
   * 绑定监听器
   *
   * @param e 监听的事件
   */
  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    Button save = this.getControl("save");
    // Without this registration beforeClick would never see clicks on the save button, and the
    // duplicate check would be skipped.
    save.addClickListener(this);
  }

  /**
   * 点击前触发，校验名称和日期是否重复，重复时弹出确认框并取消本次点击。
   *
   * @param evt BeforeClickEvent
   */
  @Override
  public void beforeClick(BeforeClickEvent evt) {
    super.beforeClick(evt);
    Control control = (Control) evt.getSource();
    String key = control.getKey();
    if ("save".equals(key)) {
      // Tells the check whether the form was opened for editing rather than for a new record.
      boolean isEditStatus = OperationStatus.EDIT.equals(this.getView().getFormShowParameter().getStatus());
      String errorInfo = PublicHolidayUtil.checkRepeatNameAndDate(this.getModel().getDataEntity(true),
          PublicHolidayPlugin.HolidayType.FIXED_WEEK, isEditStatus);
      if (!StringUtils.isEmpty(errorInfo)) {
        ConfirmCallBackListener saveConfirmCallBack = new ConfirmCallBackListener("save", this);
        this.getView().showConfirm(errorInfo, "", MessageBoxOptions.OKCancel, ConfirmTypes.Save, saveConfirmCallBack);
        // Cancelling stops this click from saving. The save only happens later, through the
        // confirm callback.
        evt.setCancel(true);
      }
    }
  }

  /**
   * 确认框的回调
   *
   * @param messageBoxClosedEvent MessageBoxClosedEvent
   */
  @Override
  public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
    super.confirmCallBack(messageBoxClosedEvent);
    String callBackId = messageBoxClosedEvent.getCallBackId();
    if (StringUtils.equalsIgnoreCase("save", callBackId) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
      // Invoking the operation directly, rather than through the button, does not raise
      // beforeClick again, so the user is not asked a second time.
      this.getView().invokeOperation("save");
    }
  }
}
