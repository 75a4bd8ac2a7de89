/*
 * Lists public holidays and opens the matching editor for each of three holiday kinds. The new
 * button first opens a "holiday_type" chooser. The chooser's close callback receives an integer
 * code, which getHolidayTypeEntity maps to a form id, and that form is opened modally. Clicking a
 * number link loads the record's type code and opens the matching form in edit mode. Both editors
 * refresh the list when they close. The HolidayType enum holds the codes stored in the record's
 * "type" field.
 */
package kd.bd.assistant.plugin.calendar;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 公共节假日列表
 *
 */
public class PublicHolidayPlugin extends AbstractListPlugin {

  private static final String TBL_NEW = "tblnew";
  private static final String NUMBER = "number";
  private static final String HOLIDAY_TYPE = "holidayType";
  private static final String REFRESH_LIST = "refreshList";
  private static final String TO_HOLIDAY_CLASS_LIST = "toholidayclasslist";
  private static final String HOLIDAY_CLASS = "int_holidayclass";

  /**
   * 绑定监听器
   *
   * @param e 监听的事件
   */
  @Override
  public void registerListener(EventObject e) {
    this.addItemClickListeners(TBL_NEW);
  }

  /**
   * 列表点击事件处理
   *
   * @param evt 事件
   */
  @Override
  public void itemClick(ItemClickEvent evt) {
    String itemKey = evt.getItemKey();
    // 新增的节假日
    if (TBL_NEW.equals(itemKey)) {
      showForm("holiday_type", new CloseCallBack(this, HOLIDAY_TYPE));
    } else if (TO_HOLIDAY_CLASS_LIST.equals(itemKey)) {
      ListShowParameter parameter = new ListShowParameter();
      parameter.setBillFormId(HOLIDAY_CLASS);
      parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
      this.getView().showForm(parameter);
    }
  }

  /**
   * 超链接处理方法
   *
   * @param args the args
   */
  @Override
  public void billListHyperLinkClick(HyperLinkClickArgs args) {
    BillListHyperLinkClickEvent hyperLinkClickEvent = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
    ListSelectedRow row = hyperLinkClickEvent.getCurrentRow();
    // Only the number column of the standard bos_list view is handled here. Cancelling suppresses
    // the default link behaviour so the type-specific form opens instead.
    if (NUMBER.equals(args.getFieldName()) && "bos_list".equals(this.getView().getFormShowParameter().getFormId())) {
      args.setCancel(true);
      Object pkId = row.getPrimaryKeyValue();
      BillShowParameter parameter = new BillShowParameter();
      // If the record is not found, the form id is an empty string.
      parameter.setFormId(getPublicHolidayType(pkId));
      parameter.setPkId(pkId);
      parameter.setStatus(OperationStatus.EDIT);
      parameter.getOpenStyle().setShowType(ShowType.Modal);
      parameter.setCloseCallBack(new CloseCallBack(this, REFRESH_LIST));
      this.getView().showForm(parameter);
    }
  }

  /**
   * 根据单据PK值，获取节假日类型
   * @param pkId 主键
   * @return 节假日类型
   */
  private String getPublicHolidayType(Object pkId) {
    String formId = "";
    // The record is read through the fixed-week entity only to get its "type" code. When nothing
    // is loaded, the empty form id is returned.
    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(pkId, "public_holiday_fixedweek");
    if (dynamicObject != null) {
      formId = getHolidayTypeEntity(dynamicObject.getInt("type"));
    }
    return formId;
  }

  /**
   * Maps code 1 to the fixed-date form, 2 to the appointed-day form and 3 to the fixed-week form.
   * Any other code yields an empty string. The codes are distinct, so at most one check matches.
   */
  public static String getHolidayTypeEntity(int code) {
    String type = "";
    if (PublicHolidayPlugin.HolidayType.FIXED_DATE.getCode() == code) {
      type = "public_holiday_fixeddate";
    }
    if (PublicHolidayPlugin.HolidayType.APPOINT_DATE.getCode() == code) {
      type = "public_holiday_appointday";
    }
    if (PublicHolidayPlugin.HolidayType.FIXED_WEEK.getCode() == code) {
      type = "public_holiday_fixedweek";
    }
    return type;
  }

  /**
   * 打开新的界面之后关闭界面触发的事件
   *
   * @param event ClosedCallBackEvent
   */
  @Override
  public void closedCallBack(ClosedCallBackEvent event) {
    String actionId = event.getActionId();
    switch(actionId) {
      case HOLIDAY_TYPE:
        // When the chooser closes with no data, no editor is opened.
        if (event.getReturnData() != null) {
          // The cast requires the chooser to return an Integer code.
          int returnData = (int) event.getReturnData();
          CloseCallBack callBack = new CloseCallBack(this, REFRESH_LIST);
          this.showForm(getHolidayTypeEntity(returnData), callBack);
        }
        break;
      case REFRESH_LIST:
        // Reloads the list so rows saved in the closed editor appear.
        BillList billList = this.getControl("billlistap");
        billList.refresh();
        break;
      default:
        break;
    }
  }

  /**
   * showForm 显示表单
   * @param formId 待打开的FormId
   * @param callBack 回调
   */
  private void showForm(String formId, CloseCallBack callBack) {
    // Shared by the new-holiday flow: opens the given form modally and routes its close to
    // closedCallBack with the callback's action id.
    FormShowParameter parameter = new FormShowParameter();
    parameter.setFormId(formId);
    parameter.getOpenStyle().setShowType(ShowType.Modal);
    parameter.setCloseCallBack(callBack);
    this.getView().showForm(parameter);
  }

  /**
   * 节假日类型
   */
  public enum HolidayType {
    /**
     * 固定日期
     */
    FIXED_DATE(1),
    /**
     * 指定日
     */
    APPOINT_DATE(2),
    /**
     * 每周固定星期
     */
    FIXED_WEEK(3);

    /**
     * Compared against the stored "type" value in getHolidayTypeEntity.
     */
    private final int code;

    HolidayType(int code) {
      this.code = code;
    }

    public int getCode() {
      return code;
    }
  }



}
