/*
 * Fills a popup's entry grid with public-holiday plans fetched through WorkingPlanSyncUtil and, on
 * the OK click, returns one chosen plan's future days to the parent view. beforeBindData adds a
 * row for each plan whose end-date year is the current year or later and whose country is found in
 * the cache. click reads the number from the first selected row and calls getPublicHolidayDetail.
 * That method turns the plan's date ranges into a map from yyyy-MM-dd strings to a code, using
 * getDateBetween to expand each range into single days. The rows written during binding are the
 * only state click depends on.
 */
package kd.bd.assistant.plugin.basedata;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.assistant.plugin.calendar.model.PublicHoliday;
import kd.bd.assistant.plugin.calendar.model.SpecificDateEntry;
import kd.bd.assistant.plugin.calendar.model.WorkingPlan;
import kd.bd.assistant.plugin.util.WorkingPlanSyncUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @DESCRIPTION 公共假期列表数据与明细数据弹窗同步管理
 **/
public class WorkCalendarSyncFormPlugin extends AbstractFormPlugin implements ClickListener {
    private final static Log logger = LogFactory.getLog(WorkCalendarSyncFormPlugin.class);

    /**
     * Serves both as the entry entity key in the model and as the grid control key in click, so
     * the two must stay the same.
     */
    public static final String ENTRYENTITY = "entryentity";
    private static final String BTN_OK = "btnok";
    private static final String NUMBER = "number";
    private static final String YEAR = "year";
    private static final String NAME = "name";
    private static final String COUNTRY = "country";
    
    private static final String BD_COUNTRY = "bd_country";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration click() is never called for the OK button.
        this.addClickListeners(new String[] {BTN_OK});
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        try {
            List<WorkingPlan> data = WorkingPlanSyncUtil.workingPlanListSync();
            // An empty list leaves the grid untouched, so no rows are shown.
            if (!data.isEmpty()) {

                // 国家信息
                Map<Object, DynamicObject> countryMap = BusinessDataServiceHelper.loadFromCache(
                        data.stream()
                                .map(WorkingPlan::getCountryId)
                                .filter(countryId -> countryId != null && (1000001L == countryId))
                                .distinct()
                                .toArray(),
                        BD_COUNTRY);

                // 获取billEntry实体信息
                DynamicObjectCollection entryentity = this.getModel().getEntryEntity(ENTRYENTITY);
                // Clearing first keeps a repeated bind from stacking duplicate rows.
                entryentity.clear();
                for (WorkingPlan plan : data) {
                    String number = plan.getNumber();
                    Long country = plan.getCountryId();
                    Date endDate = plan.getEndDate();
                    // currentYear is read before setTime, so it comes from the current time and
                    // not from the plan's end date.
                    Calendar calendar = Calendar.getInstance();
                    int currentYear = calendar.get(Calendar.YEAR);
                    calendar.setTime(endDate);
                    int year = calendar.get(Calendar.YEAR);
                    // A plan whose country id was filtered out above, or is not in the cache, gets
                    // null here and is skipped below.
                    DynamicObject countryObject = countryMap.get(country);
                    // A plan ending in the current year or later is kept, while one ending in the
                    // previous year is dropped.
                    if (year >= currentYear && countryObject != null) {
                        DynamicObject dynamicObject = entryentity.addNew();
                        String name = ResManager.loadKDString("%s年公共假期", "WorkCalendarSyncFormPlugin_0", "bos-i18nbd-formplugin", year);

                        dynamicObject.set(NUMBER, number);
                        dynamicObject.set(NAME, name);
                        dynamicObject.set(COUNTRY, countryObject);
                        dynamicObject.set(YEAR, year);
                    }
                }
            }
        } catch (Exception exception) {
            // Errors are logged and not rethrown, so the form still opens with whatever rows were
            // added before the failure.
            logger.error("公共假期列表同步失败", exception);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The cast assumes every control registered for clicks here is a Button.
        Button source = (Button)evt.getSource();
        if(BTN_OK.equals(source.getKey())) {
            // 选择的公共假期number信息
            EntryGrid entryGrid = this.getControl(ENTRYENTITY);
            int[] selectRows = entryGrid.getSelectRows();
            DynamicObjectCollection entity = this.getModel().getEntryEntity(ENTRYENTITY);
            List<String> numbers = new ArrayList<>();
            // Only the first selected row is used; with no selection the list stays empty and is
            // still passed on.
            if(selectRows != null && selectRows.length > 0) {
                //仅支持导入一条公共假期明细
                DynamicObject dynamicObject = entity.get(selectRows[0]);
                String number = dynamicObject.getString(NUMBER);
                numbers.add(number);
            }
            // The parent gets "status" set to "success" together with "data", or just "status" set
            // to "error".
            Map<String, Object> result = new HashMap<>(16);

            try {
                Map<String, String> holidayDetail = getPublicHolidayDetail(numbers);
                result.put("status", "success");
                result.put("data", holidayDetail);
            } catch (Exception e) {
                result.put("status", "error");
                logger.error("公共假期明细同步失败", e);
            }
            // 传递参数
            this.getView().returnDataToParent(result);
            this.getView().close();
        }
    }

    /**
     * @Description 获取公共假期明细
     */
    private static Map<String, String> getPublicHolidayDetail(List<String> numbers) throws Exception {
        // Only the first returned plan is read; an empty list gives an empty map.
        List<WorkingPlan> data = WorkingPlanSyncUtil.getWorkingPlanListDetail(numbers);
        if (!data.isEmpty()) {
            Map<String, String> map = new HashMap<>(16);
            WorkingPlan workingPlan = data.get(0);
            // 获取当年公共假期信息（指定日期）
            List<PublicHoliday> publicHolidayList = workingPlan.getPublicHolidayList();
            // 日期转换成str
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            if (publicHolidayList != null) {
                // Each appointed-day range becomes single days, and only days after the current
                // instant are kept, each mapped to "3". Duplicate days keep the later value
                // instead of throwing.
                map = publicHolidayList.stream()
                        .map(PublicHoliday::getAppointDayEntryList)
                        .filter(Objects::nonNull)
                        .flatMap(Collection::stream)
                        .map(appointDayEntry -> getDateBetween(appointDayEntry.getStartDate(), appointDayEntry.getEndDate()))
                        .flatMap(Collection::stream)
                        // 过滤过去日期
                        .filter(date1 -> date1.after(new Date()))
                        .collect(Collectors.toMap(format::format, date1 -> "3", (oldValue, newValue) -> newValue));
            }

            // 获取指定日期信息
            List<SpecificDateEntry> specificDateEntryList = workingPlan.getSpecificDateEntryList();
            // This loop runs after the holiday mapping, so a day in both lists ends up with "1",
            // overwriting "3".
            if (specificDateEntryList != null) {
                for (SpecificDateEntry specificDateEntry : specificDateEntryList) {
                    Set<Date> dateBetween = getDateBetween(specificDateEntry.getDate(), specificDateEntry.getEndDate());
                    for (Date date : dateBetween) {
                        // A day dated today is dropped unless its time of day is later than now.
                        if(date.after(new Date())){
                            map.put(format.format(date), "1");
                        }
                    }
                }
            }
            return map;
        }
        return new HashMap<>();
    }

    private static Set<Date> getDateBetween(Date startDate, Date endDate) {
        // A null bound or a start after the end gives an empty set, not an exception.
        if (startDate == null || endDate == null || startDate.after(endDate)) {
            return new HashSet<>();
        }

        Calendar start = Calendar.getInstance();
        start.setTime(startDate);
        Calendar end = Calendar.getInstance();
        end.setTime(endDate);

        Set<Date> dates = new HashSet<>(16);
        // Both ends are inclusive, and each added Date keeps the start's time of day. A start at
        // 10:00 on day 1 and an end at 00:00 on day 3 give two dates, because day 3 at 10:00 is
        // after the end.
        while (!start.after(end)) {
            dates.add(start.getTime());
            start.add(Calendar.DATE, 1);
        }
        return dates;

    }
}
