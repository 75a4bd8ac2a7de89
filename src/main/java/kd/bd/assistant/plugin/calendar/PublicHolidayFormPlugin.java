/*
 * Keeps the holiday class choice consistent with the selected country. beforeF7Select adds a
 * filter to the holiday class lookup that admits classes with country id 0. When a country is set,
 * it also admits that country's classes. propertyChanged clears the holiday class whenever the
 * country changes, so a class picked under the old country is not kept.
 */
package kd.bd.assistant.plugin.calendar;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;

/**
 * 公共节假日form界面
 */
public class PublicHolidayFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

  private static final String COUNTRY = "countryid";
  private static final String TIME_PERIOD = "timeperiod";
  private static final String HOLIDAY_CLASS = "holidayclass";

  /**
   * 绑定监听器
   *
   * @param e 监听的事件
   */
  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    // BasedataEdit 类型控件 - 节假日类别
    BasedataEdit holidayClassEdit = this.getView().getControl(HOLIDAY_CLASS);
    // 添加F7事件监听器
    holidayClassEdit.addBeforeF7SelectListener(this);
  }

  /**
   * F7事件处理方法
   *
   * @param evt BeforeF7SelectEvent
   */
  @Override
  public void beforeF7Select(BeforeF7SelectEvent evt) {
    DynamicObject countryid = (DynamicObject) this.getView().getModel().getValue(COUNTRY);
    // 默认只查询国家为空的数据
    QFilter countryFilter = new QFilter("country.id", "=", 0);
    // 客户设置国家后，根据实际的国家查询
    if (null != countryid) {
      QFilter containsCountryFilter = new QFilter("country.id", "=", countryid.getPkValue());
      // Combining with OR gives, for example for country 1001, "country.id = 0 OR country.id =
      // 1001", so country-less classes stay selectable.
      countryFilter.or(containsCountryFilter);
    }
    evt.getCustomQFilters().add(countryFilter);
  }

  /**
   * 属性改变
   *
   * @param e PropertyChangedArgs
   */
  @Override
  public void propertyChanged(PropertyChangedArgs e) {
    String name = e.getProperty().getName();
    if (COUNTRY.equals(name)) {
      // 清空节假日类别字段
      this.getView().getModel().setValue(HOLIDAY_CLASS, null);
    }
  }

}
