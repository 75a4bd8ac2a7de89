/*
 * Edits a working-hours record made of time-range rows, with times held as seconds from midnight.
 * Changing a row's start or end time recomputes that row's duration in hours. The resulting
 * duration change resums all row durations into the hours total, and deleting a row also resums.
 * Before saving, each row is formatted as HH:mm-HH:mm and the rows are joined with commas into the
 * hours summary. The form always opens modally.
 */
package kd.bd.assistant.plugin.calendar;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 工作日历--工作时间
 *
 */
public class WorkingHoursFormPlugin extends AbstractFormPlugin {

  private static final String START_TIME = "starttime";
  private static final String END_TIME = "endtime";
  private static final String DURATION = "duration";
  private static final String HOURS_SUMMARY = "hourssummary";
  private static final String HOURS = "hours";
  private static final String ENTRY_ENTITY = "entryentity";
  private static final String OPT_SAVE = "save";
  private static final String DELETE_ENTRY = "deleteentry";

  /**
   * 在打开表单前触发，可设置是否模式弹出（默认非模式，页签形式弹出）
   *
   * @param e PreOpenFormEventArgs
   */
  @Override
  public void preOpenForm(PreOpenFormEventArgs e) {
    super.preOpenForm(e);

    FormShowParameter parameter = e.getFormShowParameter();
    parameter.getOpenStyle().setShowType(ShowType.Modal);
  }

  /**
   * 属性改变
   *
   * @param e PropertyChangedArgs
   */
  @Override
  public void propertyChanged(PropertyChangedArgs e) {
    String name = e.getProperty().getName();
    if (START_TIME.equals(name) || END_TIME.equals(name)) {
      Integer startTime = (Integer) this.getModel().getValue(START_TIME);
      Integer endTime = (Integer) this.getModel().getValue(END_TIME);
      // 上班/下班时间任意一个为空时
      if (startTime == -1 || endTime == -1) {
        this.getModel().setValue(DURATION, BigDecimal.ZERO);
      } else {
        double time;
        // 当下班时间 < 上班时间，时长 = 24小时 - 上班时间 + 下班时间
        if (endTime < startTime) {
          time = 24 * 60 * 60 - startTime + endTime;
        } else {
          time = endTime - startTime;
        }
        // Converts seconds to hours, so 28800 becomes 8.0. The DURATION branch below then
        // recalculates the total when this change is reported.
        this.getModel().setValue(DURATION, time / (60 * 60));
      }
    }
    if (DURATION.equals(name)) {
      this.calculateHours();
    }
  }

  /**
   * 计算汇总的小时字段
   */
  private void calculateHours() {
    DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
    BigDecimal newHours = BigDecimal.ZERO;
    for (DynamicObject object : entryEntity) {
      newHours = newHours.add(object.getBigDecimal(DURATION));
    }
    // Sums every row, so rows of 4 and 3.5 hours give 7.5. With no rows the total is 0.
    this.getModel().setValue(HOURS, newHours.doubleValue());
  }

  /**
   * 工作时间 保存时触发
   * @param args 回调的参数, 可以设置operationResult
   */
  @Override
  public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    FormOperate formOp = (FormOperate) args.getSource();
    String operateKey = formOp.getOperateKey();
    if (OPT_SAVE.equals(operateKey)) {
      DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
      List<String> timeStrList = new ArrayList<>();
      for (DynamicObject object : entryEntity) {
        timeStrList.add(formatTimeStr(object.getInt(START_TIME)) + "-" + formatTimeStr(object.getInt(END_TIME)));
      }
      this.getModel().setValue(HOURS_SUMMARY, String.join(",", timeStrList));
    }
  }

  @Override
  public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
    FormOperate formOp = (FormOperate) afterDoOperationEventArgs.getSource();
    String operateKey = formOp.getOperateKey();
    // Removing a row changes no duration field, so the total has to be recalculated explicitly
    // here.
    if (DELETE_ENTRY.equals(operateKey)) {
      calculateHours();
    }
  }

  /**
   * Turns seconds from midnight into HH:mm, dropping the seconds and wrapping hours at 24. For
   * example, 30600 becomes 510 minutes, which is 08:30.
   */
  private static String formatTimeStr(int time) {
    int minute = (time/=60) % 60;
    int hour = (time /= 60) % 24;
    return String.format("%02d:%02d", hour, minute);
  }
}
