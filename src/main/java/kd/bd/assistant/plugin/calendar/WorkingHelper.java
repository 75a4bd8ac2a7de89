/*
 * Loads a working_hours record by id and returns its hours summary with commas replaced by
 * semicolons, so "08:00-12:00,13:00-17:00" becomes "08:00-12:00;13:00-17:00". An id of 0 returns
 * an empty string without loading.
 */
package kd.bd.assistant.plugin.calendar;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 工作日历helper
 */
public class WorkingHelper {

  /**
   * 格式化hours summary 替换,为;
   */
  public static String formatHoursSummary(Long pkId) {
    if (pkId != null && pkId == 0) {
      return "";
    }
    DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache(pkId, "working_hours");
    return object.getString("hourssummary").replace(',',';');
  }

}
