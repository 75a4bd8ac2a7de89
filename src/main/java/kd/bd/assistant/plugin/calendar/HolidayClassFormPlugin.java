/*
 * Forces the holiday class form to open as a modal dialog instead of the default tab page, by
 * changing the show type in preOpenForm before the form is displayed.
 */
package kd.bd.assistant.plugin.calendar;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 节假日类别表单界面参数
 *
 */
public class HolidayClassFormPlugin extends AbstractFormPlugin {

  /**
   * 在打开表单前触发，可设置是否模式弹出（默认非模式，页签形式弹出）
   *
   * @param e PreOpenFormEventArgs
   */
  @Override
  public void preOpenForm(PreOpenFormEventArgs e) {
    super.preOpenForm(e);

    FormShowParameter formShowParameter = e.getFormShowParameter();
    formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
  }
}
