/*
 * Previews a working plan that is being edited in the parent form as a one-year calendar. Before
 * binding, the year comes from the "year" show parameter or from the current year.
 * setCanPrevNextYear limits navigation to the plan's start and end years. loadWorkCalendarByYear
 * then fills the calendar control by evaluating every day of that year through
 * WorkingPlanUtils.applyWorkingPlan against the parent's live data. The previous and next buttons
 * reload the adjacent year, while clicking exactly one date evaluates that date again and fills
 * the detail flags, work time ranges and holiday label.
 */
package kd.bd.assistant.plugin.calendar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.WorkCalendar;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.i18n.mservice.utils.WorkingPlanUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * 工作日历预览插件
 *
 */
public class CalendarPreviewEditPlugin extends AbstractFormPlugin {
    private static final Log LOGGER = LogFactory.getLog(CalendarPreviewEditPlugin.class);

    /**
     * Key shared by the custom show parameter read in beforeBindData and the model field that
     * setCurrentYear writes and click reads back.
     */
    private static final String YEAR = "year";
    private static final String YEAR_LABEL = "yearlabel";
    private static final String WORK_CALENDAR_AP = "workcalendarap";

    private static final Boolean TRUE = Boolean.TRUE;
    private static final Boolean FALSE = Boolean.FALSE;
    // 上班
    private static final int WORKING = 1;
    // 半天
    private static final int HALF_WORKING = 2;
    // 假日
    private static final int REST_DAY = 3;
    // 节日
    private static final int HOLIDAY = 4;


    @Override
    public void initialize() {
        // The calendar control is registered on its own so that its date clicks also reach click,
        // where the selected dates are read from it.
        addClickListeners("setworkcalendar", "preyear", "nextyear");
        WorkCalendar workCalendar = this.getView().getControl(WORK_CALENDAR_AP);
        workCalendar.addClickListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();
        Object o = customParams.get(YEAR);
        int year = 0;
        // A missing or blank parameter falls back to the current year; otherwise the value is cast
        // straight to int, so it has to arrive as an Integer.
        if (o == null || StringUtils.isBlank(o.toString())) {
            Calendar instance = Calendar.getInstance();
            year = instance.get(Calendar.YEAR);
        } else {
            year = (int) o;
        }
        this.setCanPrevNextYear(year);
        // Passing true clears the detail area, since no date has been clicked yet when the form
        // opens.
        this.loadWorkCalendarByYear(year, true);
    }

    /**
     * 设置控件的点击事件
     *
     * @param evt the evt
     */
    @Override
    public void click(EventObject evt) {
        // The year is read back from the model field last set by setCurrentYear, and keys are
        // matched by lowercase prefix. Previous and next move one year, then recheck button
        // visibility before reloading.
        Control c = (Control)evt.getSource();
        // 输入框的值
        int year = Integer.parseInt(String.valueOf(this.getModel().getValue(YEAR)));
        // 加载指定日期的工作日历
        if (c.getKey().toLowerCase().startsWith("preyear")) {
            int preYear = year - 1;
            this.setCanPrevNextYear(preYear);
            this.loadWorkCalendarByYear(preYear, false);
        } else if (c.getKey().toLowerCase().startsWith("nextyear")) {
            int nextYear = year + 1;
            this.setCanPrevNextYear(nextYear);
            this.loadWorkCalendarByYear(nextYear, false);
        } else if (c.getKey().toLowerCase().startsWith(WORK_CALENDAR_AP)) {
            WorkCalendar calendar = (WorkCalendar) c;
            List<String> selectList = calendar.getDateList();

            // Details are shown only for exactly one selected date; none or several selected dates
            // give a tip and leave the detail area as it was.
            if (selectList.size() != 1) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("请选择日期。", "CalendarPreviewEditPlugin_0", "bos-i18nbd-formplugin",
                        new Object[0]));
            } else {
                this.setWorkInfo(selectList.get(0));
            }
        }
    }

    // 设置上一年下一年显示/隐藏
    private void setCanPrevNextYear(int newYear) {
        // The plan's date range comes from the parent view's data entity, so this form needs that
        // parent to be present.
        DynamicObject workingPlan = this.getView().getParentView().getModel().getDataEntity();
        Date startDate = workingPlan.getDate("startdate");
        Date endDate = workingPlan.getDate("enddate");
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(startDate);
        int startYear = calendar.get(Calendar.YEAR);
        calendar.setTime(endDate);
        int endYear = calendar.get(Calendar.YEAR);

        // With plan start year S and end year E, previous is shown only when newYear - 1 >= S, and
        // next only when newYear + 1 <= E; for a plan inside a single year both stay hidden.
        if (startYear > newYear - 1) {
            this.getView().setVisible(false, "preyear");
        } else {
            this.getView().setVisible(true, "preyear");
        }

        if (endYear < newYear + 1) {
            this.getView().setVisible(false, "nextyear");
        } else {
            this.getView().setVisible(true, "nextyear");
        }
    }

    /**
     * 设置当前日历
     *
     * @param year the year
     */
    private void setCurrentYear(int year) {
        this.getModel().setValue(YEAR, year);
        Label label = this.getControl(YEAR_LABEL);
        label.setText(String.valueOf(year));
    }

    /**
     * 加载指定年份的工作日历信息
     *
     * @param year   年度
     * @param isInit 是否为初始化，是则清空工作信息
     */
    private void loadWorkCalendarByYear(int year, boolean isInit) {
        // An empty day list leads to a calendar with only its year set; in either case the shown
        // year is stored afterwards.
        if (!this.loadWorkCalendar(year)) {
            this.loadEmptyWorkCalendar(year);
            this.setCurrentYear(year);
        }

        this.setCurrentYear(year);
        // When switching years isInit is false, so the details of the last clicked date remain on
        // screen.
        if (isInit) {
            // 打开插件，清空工作时间信息
            this.clearWorkInfo();
        }
    }

    // 清除工作信息
    private void clearWorkInfo() {
        // 工作的日期、半天工作的日期、节日、休息日
        this.getModel().setValue("workdate", FALSE);
        this.getModel().setValue("halfworkdate", FALSE);
        this.getModel().setValue("holiday", FALSE);
        this.getModel().setValue("restdate", FALSE);

        // 工作时间、节日
        this.getView().setVisible(FALSE, "worktimepanel", "holidaypanel");

        Label dateLabel = this.getControl("datelabel");
        dateLabel.setText("");
    }

    // 设置工作信息
    private void setWorkInfo(String dateStr) {

        // 清除工作信息
        this.clearWorkInfo();

        // clearWorkInfo has just reset every flag and hidden both panels, so only the parts that
        // apply to this date are turned back on below and nothing carries over from an earlier
        // click.
        GregorianCalendar calendar = new GregorianCalendar();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        try {
            // The control's date string is parsed as yyyy-MM-dd; a ParseException is only logged,
            // leaving the detail area cleared and the date label empty.
            calendar.setTime(format.parse(dateStr));
            Map<String, Object> result = invokeApplyWorkingPlan(calendar);
            // For a date the plan marks invalid, no flag is set and only the date label is filled
            // in.
            if ((boolean)result.get("valid")) {
                int dateType = (int)result.get("dateType");
                if (WORKING==dateType || HALF_WORKING==dateType) {
                    // 工作的日历、半天的日历
                    if (WORKING==dateType) {
                        this.getModel().setValue("workdate", TRUE);
                    } else {
                        this.getModel().setValue("halfworkdate", TRUE);

                    }
                    this.handleWorkRangeList(result);

                } else if (HOLIDAY==dateType) {
                    // 节假日
                    this.getModel().setValue("holiday", TRUE);
                    // The holiday panel appears only when the holiday has a name. A holidaytype of
                    // true marks a half-day holiday, which also shows its work ranges; false shows
                    // a full-day holiday.
                    String holidayName = (String)result.get("holidayName");
                    if (StringUtils.isNotEmpty(holidayName)) {
                        this.getView().setVisible(TRUE, "holidaypanel");

                        Label label = this.getControl("lab_holiday");
                        // 半天假日，处理工作时段
                        if((boolean)result.get("holidaytype")) {
                            label.setText(String.format(ResManager.loadKDString("半天假日: %s", "CalendarPreviewEditPlugin_1", "bos-i18nbd-formplugin", new Object[0]), holidayName));
                            this.handleWorkRangeList(result);
                        } else {
                            // 其它的都是全天假日
                            label.setText(String.format(ResManager.loadKDString("全天假日: %s", "CalendarPreviewEditPlugin_2",
                                "bos-i18nbd-formplugin", new Object[0]), holidayName));
                        }

                    }
                } else if (REST_DAY==dateType) {
                    // 假日
                    this.getModel().setValue("restdate", TRUE);
                }
            }

            Label dateLabel = this.getControl("datelabel");
            dateLabel.setText(dateStr);
        } catch (ParseException e) {
            LOGGER.error(e.getMessage());
        }
    }

    // 处理工作时段信息
    private void handleWorkRangeList(Map<String, Object> result) {
        // Nothing is shown when the result has no workRangeList or when the list formats to an
        // empty string, so the work time panel stays hidden.
        if(result.get("workRangeList") != null) {
            List<HashMap<String, Integer>> workRangeList = (List<HashMap<String, Integer>>)result.get("workRangeList");
            String workRangeStr = this.getWorkRangeStr(workRangeList);
            if (StringUtils.isNotEmpty(workRangeStr)) {
                this.getView().setVisible(TRUE, "worktimepanel");
                Label label = this.getControl("worktimelabel");
                label.setText(workRangeStr);
            }
        }
    }


    private String getWorkRangeStr(List<HashMap<String, Integer>> workRangeList) {
        // Each range holds startTime and endTime as seconds, formatted as HH:mm in a zero-offset
        // zone so they read as time of day. For example, 30600 seconds becomes 30600000 ms and
        // prints 08:30. Ranges are joined one per line, and an empty list gives "".
        if (workRangeList.size() > 0) {
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
            timeFormat.setTimeZone(TimeZone.getTimeZone("Etc/GMT+0"));
            StringBuilder workRangeStr = new StringBuilder();
            for (int i = 0; i < workRangeList.size(); i++) {
                HashMap<String, Integer> workRange = workRangeList.get(i);
                Integer startTime = workRange.get("startTime");
                Integer endTime = workRange.get("endTime");
                String startTimeStr = timeFormat.format(new Date(startTime * 1000L));
                String endTimeStr = timeFormat.format(new Date(endTime * 1000L));
                workRangeStr.append(startTimeStr).append(" ~ ").append(endTimeStr);
                if (i != workRangeList.size() - 1) {
                    workRangeStr.append("\r\n");
                }
            }
            return workRangeStr.toString();
        }
        return "";
    }

    // 加载工作日历
    private boolean loadWorkCalendar(int year) {
        boolean isLoaded = false;
        List<Map<String, String>> workDataList = this.loadWorkDataList(year);

        // Days are generated in order, so the first and last entries give the range stored in
        // startvaliddate and endvaliddate.
        if (workDataList.size() > 0) {
            isLoaded = true;
            this.getModel().setValue("startvaliddate", workDataList.get(0).get("workDate"));
            this.getModel().setValue("endvaliddate", workDataList.get(workDataList.size() - 1).get("workDate"));
            WorkCalendar workCalendar = this.getControl(WORK_CALENDAR_AP);
            workCalendar.setYear(year);
            workCalendar.setWorkDataList(workDataList);
            workCalendar.setData();
        }
        return isLoaded;
    }

    // 加载指定年份的工作日历数据
    private List<Map<String, String>> loadWorkDataList(int year) {
        List<Map<String, String>> list = new ArrayList<>(10);

        // 获得指定年份的天数
        GregorianCalendar calendar = new GregorianCalendar();
        // Starts at midnight on January 1 in the default time zone and steps one day at a time
        // until the year changes, giving one entry per day of that year, 365 or 366.
        calendar.set(year, 0, 1, 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

        while (calendar.get(Calendar.YEAR) == year) {
            String dateStr = format.format(calendar.getTime());
            Map<String, String> map = new HashMap<>();
            map.put("workDate", dateStr);

            Map<String, Object> result = invokeApplyWorkingPlan(calendar);
            String dateType = "";
            // 无效日期按假日显示
            if (!(boolean)result.get("valid")) {
                // Invalid dates are shown with code "4", the same code used for a rest day.
                dateType = "4";
            } else {
                int dateTypeInt = (int)result.get("dateType");
                // 当前是返回1-工作, 2-半天工作(算工作日), 3-假日(非全天假日), 4-节日，这里装换为1-工作，2-半天工作，3-节日，4-假日
                if (WORKING==dateTypeInt) {
                    dateType = "1";
                } else if (HALF_WORKING==dateTypeInt) {
                    dateType = "2";
                } else if (HOLIDAY==dateTypeInt) {
                    dateType = "3";
                } else if (REST_DAY==dateTypeInt) {
                    // 假日
                    dateType = "4";
                }

            }
            // A service code matching none of the four constants leaves an empty dateType for that
            // day.
            map.put("dateType", dateType);
            list.add(map);
            // The same calendar instance is handed to the service and then advanced, so each call
            // sees the day currently being built.
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        return list;
    }

    // 加载空的工作日历
    private void loadEmptyWorkCalendar(int year) {
        this.setCurrentYear(year);
        WorkCalendar workCalendar = this.getControl(WORK_CALENDAR_AP);
        // The control gets only its year, with no day list, before setData renders it.
        workCalendar.setYear(year);
        workCalendar.setData();
    }

    /**
     * 按工作计划计算指定日期是否是工作日，是否是节假日
     *
     * @param calendar       指定日期
     * @return 计算结果
     */
    private Map<String, Object> invokeApplyWorkingPlan(Calendar calendar) {
        // Reads the parent page's current data entity on every call, so the preview reflects
        // unsaved edits. loadWorkDataList calls this once per day.
        // 获取父页面的日历数据
        DynamicObject dataEntity = this.getView().getParentView().getModel().getDataEntity(true);
        // Callers read valid, dateType, holidayName, holidaytype and workRangeList from the
        // returned map, casting them to boolean, int, String, boolean and a list of maps.
        return WorkingPlanUtils.applyWorkingPlan(dataEntity, calendar);
    }
}
