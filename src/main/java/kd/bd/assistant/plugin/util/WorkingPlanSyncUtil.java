/*
 * Pulls working-plan calendar data from a remote source through PublicResourceUtil, parses the
 * "data" node into model objects with fastjson, and writes each plan and the records it references
 * onto platform DynamicObjects. The referenced records are working times, working hours, holiday
 * classes and three kinds of public holiday. For each kind, existing rows are batch-loaded from
 * the cache by number so that they are updated in place, and a new object is built only for an
 * unknown number. Referenced objects collect in per-entity maps keyed by number that are shared by
 * all plans in one sync call, so each number is saved once and every entry points at one object.
 * Saving writes these referenced records first and the plans last.
 */
package kd.bd.assistant.plugin.util;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.assistant.plugin.calendar.model.HolidayClass;
import kd.bd.assistant.plugin.calendar.model.PublicHoliday;
import kd.bd.assistant.plugin.calendar.model.PublicHolidayAppointDayEntry;
import kd.bd.assistant.plugin.calendar.model.SpecificDateEntry;
import kd.bd.assistant.plugin.calendar.model.WorkingHours;
import kd.bd.assistant.plugin.calendar.model.WorkingHoursEntry;
import kd.bd.assistant.plugin.calendar.model.WorkingPlan;
import kd.bd.assistant.plugin.calendar.model.WorkingTime;
import kd.bd.assistant.plugin.calendar.model.WorkingTimeCard;
import kd.bd.assistant.plugin.calendar.model.WorkingTimeEntry;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Stateless helper whose methods are all static; every de-duplication map lives only for the
 * length of one workingPlanListDetailSync call.
 */
public class WorkingPlanSyncUtil {

    /**
     * Business key used by getDbMap for the "in" filter and as the map key, and stamped on every
     * newly created object.
     */
    private static final String NUMBER = "number";

    private static final String NAME = "name";

    private static final String COUNTRY = "country";

    private static final String COUNTRY_ID = "countryid";

    private static final String STARTDATE = "startdate";

    private static final String ENDDATE = "enddate";

    private static final String WORKING_PLAN = "working_plan";

    private static final String WORKING_TIME = "working_time";

    private static final String DESCRIPTION = "description";

    private static final String WORKINGTIME = "workingtime";

    private static final String VALIDITY_STARTDATE = "validity_startdate";

    private static final String VALIDITY_ENDDATE = "validity_enddate";

    private static final String CYCLE_MODE = "cyclemode";

    private static final String DAY = "day";

    private static final String DATE_TYPE = "dateType";

    private static final String HOURS = "hours";

    private static final String HOURS_SUMMARY = "hourssummary";

    private static final String ENTRY_ENTITY = "entryentity";

    private static final String START_TIME = "starttime";

    private static final String END_TIME = "endtime";

    private static final String DURATION = "duration";

    private static final String HOLIDAY_1 = "holiday1";

    private static final String WORKING_HOURS = "working_hours";

    private static final String HOLIDAY_CLASS = "holidayclass";

    private static final String HOLIDAY_TYPE = "holidaytype";

    private static final String TIME_PERIOD = "timeperiod";

    private static final String INT_HOLIDAY_CLASS = "int_holidayclass";

    private static final String TYPE = "type";

    private static final String PUBLIC_HOLIDAY_FIXED_DATE = "public_holiday_fixeddate";

    private static final String PUBLIC_HOLIDAY_APPOINT_DAY = "public_holiday_appointday";

    private static final String PUBLIC_HOLIDAY_FIXED_WEEK = "public_holiday_fixedweek";

    private static final String MONTH = "month";

    private static final String DAY_OF_MONTH = "dayofmonth";

    private static final String EXTEND_RULES = "extendrules";

    private static final String DAY_OF_WEEK = "dayofweek";

    private static final String TEXT = "text";

    private static final String WEEK_OF_MONTH = "weekofmonth";

    private static final String DATE_1 = "date1";

    private static final String END_DATE_1 = "enddate1";

    private static final String DATE_TYPE_1 = "datetype1";

    private static final String HOURS_1 = "hours1";

    private static final String SPECIAL_DESC = "specialdesc";

    /**
     * Together with STATUS and IS_SYSTEM, set only on objects that getDynamicObject creates for an
     * unknown number; rows loaded from the cache keep their stored values.
     */
    public static final String ENABLE = "enable";

    public static final String STATUS = "status";

    public static final String IS_SYSTEM = "issystem";

    /**
     * 方法描述 : 获取日历工作方案列表
     * @Return :  {@link List<WorkingPlan>}
     */
    public static List<WorkingPlan> workingPlanListSync() throws Exception {
        // The map stays empty, so the list request is sent with no filter.
        Map<String, Object> params = new HashMap<>(16);
        //查询所有的日历编码
        JsonNode jsonNode = PublicResourceUtil.getWorkingPlanList(params);
        // Jackson's findValue returns the first field named "data" at any depth, or null if there
        // is none, in which case toString throws a NullPointerException; the node is then
        // serialized and parsed again with fastjson into the model type.
        return JSON.parseArray(jsonNode.findValue("data")
                .toString(), WorkingPlan.class);
    }

    /**
     * Fetches full plan details for the given numbers, including cards, public holidays and
     * special dates, and parses them the same way as workingPlanListSync.
     */
    public static List<WorkingPlan> getWorkingPlanListDetail(List<String> numbers) throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("numbers", numbers);
        JsonNode jsonNode = PublicResourceUtil.getWorkingPlanListDetail(params);
        return JSON.parseArray(jsonNode.findValue("data")
                .toString(), WorkingPlan.class);
    }

    /**
     * Entry point of the sync, which runs in three steps: fetch the details, map every plan and
     * its nested references onto DynamicObjects, then save. The maps created here are passed down
     * into each make* helper, which adds to them.
     */
    public static void workingPlanListDetailSync(List<String>  numbers) throws Exception {
        List<WorkingPlan> data = getWorkingPlanListDetail(numbers);
        // An empty response loads nothing and saves nothing.
        if (data.isEmpty()) {
            return;
        }
        // Shared across all plans in this call and keyed by number, so a working hours or holiday
        // record referenced by several plans ends up as one saved object.
        Map<String, DynamicObject> holidayClassMap = new HashMap<>(16);
        Map<String, DynamicObject> workingHoursMap = new HashMap<>(16);
        Map<String, DynamicObject> workingTimeMap = new HashMap<>(16);
        // 公共假期
        Map<String, DynamicObject> fixedDateMap = new HashMap<>(16);
        Map<String, DynamicObject> appointDayMap = new HashMap<>(16);
        Map<String, DynamicObject> fixedWeekMap = new HashMap<>(16);
        List<DynamicObject> workingPlanList = new ArrayList<>(16);
        // Existing plans are looked up by the requested numbers, not by those in the response; a
        // returned plan whose number was not requested is built as a new object by
        // getDynamicObject.
        Map<String, DynamicObject> dbMap = getDbMap(WORKING_PLAN, numbers);
        for (WorkingPlan workingPlan : data) {
            DynamicObject dynamicObject = getDynamicObject(dbMap, workingPlan.getNumber(), WORKING_PLAN);
            dynamicObject.set(NAME, workingPlan.getName());
            dynamicObject.set(DESCRIPTION, workingPlan.getDescription());
            dynamicObject.set(STARTDATE, workingPlan.getStartDate());
            dynamicObject.set(ENDDATE, workingPlan.getEndDate());
            dynamicObject.set(COUNTRY_ID, workingPlan.getCountryId());
            // The card entries belong to the loaded or new plan object, and makeWorkingTimeEntity
            // rebuilds them in place.
            DynamicObjectCollection cardentryentity = dynamicObject.getDynamicObjectCollection("cardentryentity");
            List<WorkingTimeCard> workingTimeCardList = workingPlan.getWorkingTimeCardList();
            // 明细1
            makeWorkingTimeEntity(workingHoursMap, workingTimeMap, cardentryentity, workingTimeCardList);
            // 公共假期
            DynamicObjectCollection entryentity2 = dynamicObject.getDynamicObjectCollection("entryentity2");
            List<PublicHoliday> publicHolidayList = workingPlan.getPublicHolidayList();
            // Holiday classes and time periods found here go into the same shared maps that the
            // card step uses for working hours.
            makePublicHolidayEntity(entryentity2, publicHolidayList, fixedDateMap, appointDayMap, fixedWeekMap,
                    workingHoursMap, holidayClassMap);
            // 特殊日期
            DynamicObjectCollection entryentity1 = dynamicObject.getDynamicObjectCollection("entryentity1");
            List<SpecificDateEntry> specificDateEntryList = workingPlan.getSpecificDateEntryList();
            makeSpecificDateEntry(entryentity1, specificDateEntryList, workingHoursMap);
            workingPlanList.add(dynamicObject);
        }
        // 保存数据
        saveDy(holidayClassMap);
        saveDy(workingHoursMap);
        saveDy(workingTimeMap);

        saveDy(fixedDateMap);
        saveDy(appointDayMap);
        saveDy(fixedWeekMap);
        if (!workingPlanList.isEmpty()) {
            SaveServiceHelper.save(workingPlanList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Saves all objects of one map in a single batch and skips the call when the map is empty.
     */
    private static void saveDy(Map<String, DynamicObject> dynamicObjectMap) {
        if (!dynamicObjectMap.isEmpty()) {
            SaveServiceHelper.save(dynamicObjectMap.values().toArray(new DynamicObject[0]));
        }
    }


    /**
     * 方法描述 : 特殊日期
     * @return :   void
     */
    private static void makeSpecificDateEntry(DynamicObjectCollection entryentity1,
                                              List<SpecificDateEntry> specificDateEntryList,
                                              Map<String, DynamicObject> workingHoursMap) {
        // A null or empty list returns before the clear, so the plan keeps whatever special-date
        // rows it already had.
        if (specificDateEntryList == null || specificDateEntryList.isEmpty()) {
            return;
        }
        // Rows are replaced as a whole rather than merged, so the remote list fully defines the
        // special dates whenever it is non-empty.
        entryentity1.clear();
        // Numbers are gathered first so that one cache load serves all entries; entries without
        // working hours add no number.
        Set<String> workingHoursNumbers = specificDateEntryList.stream().filter(v -> v.getHours() != null)
                .map(v -> v.getHours().getNumber()).collect(Collectors.toSet());
        // 从缓存加载已有数据
        Map<String, DynamicObject> workingHoursDbMap = getDbMap(WORKING_HOURS, workingHoursNumbers);
        for (SpecificDateEntry specificDateEntry : specificDateEntryList) {
            DynamicObject object = entryentity1.addNew();
            object.set(DATE_1, specificDateEntry.getDate());
            object.set(END_DATE_1, specificDateEntry.getEndDate());
            object.set(DATE_TYPE_1, specificDateEntry.getDateType());
            object.set(SPECIAL_DESC, specificDateEntry.getSpecialDesc());
            WorkingHours workingHours = specificDateEntry.getHours();
            if (workingHours != null) {
                DynamicObject workingHoursDy = makeWorkingHoursDy(workingHours, workingHoursDbMap);
                // Keyed by number. The first object built for a number is kept and referenced by
                // every later entry with the same number.
                workingHoursDy = workingHoursMap.merge(workingHours.getNumber(), workingHoursDy, (kept, built) -> kept);
                object.set(HOURS_1, workingHoursDy);
            }
        }
    }

    /**
     * 方法描述 : 公共假期
     * @return :   void
     */
    private static void makePublicHolidayEntity(DynamicObjectCollection entryentity2,
                                                List<PublicHoliday> publicHolidayList,
                                                Map<String, DynamicObject> fixedDateMap,
                                                Map<String, DynamicObject> appointDayMap,
                                                Map<String, DynamicObject> fixedWeekMap,
                                                Map<String, DynamicObject> workingHoursMap,
                                                Map<String, DynamicObject> holidayClassMap) {
        // A null or empty list leaves the existing holiday rows untouched because it returns
        // before the clear.
        if (publicHolidayList == null || publicHolidayList.isEmpty()) {
            return;
        }
        entryentity2.clear();
        // 公共假期
        // 1、2、3
        Set<String> fixedDateNumbers = new HashSet<>();
        Set<String> appointDayNumbers = new HashSet<>();
        Set<String> fixedWeekNumbers = new HashSet<>();
        // 假期类别、所属时段
        Set<String> holidayClassNumbers = new HashSet<>();
        Set<String> workingHoursNumbers = new HashSet<>();
        for (PublicHoliday v : publicHolidayList) {
            String type = v.getType();
            // A null type is skipped in both passes and produces no row.
            if (type == null) {
                continue;
            }
            switch (type) {
                case "1":
                    fixedDateNumbers.add(v.getNumber());
                    break;
                case "2":
                    appointDayNumbers.add(v.getNumber());
                    break;
                case "3":
                    fixedWeekNumbers.add(v.getNumber());
                    break;
                default:
                    // This continue applies to the for loop, so a holiday with an unknown type
                    // code adds no holiday class or time period numbers either.
                    continue;
            }
            HolidayClass holidayClass = v.getHolidayClass();
            if (holidayClass != null) {
                holidayClassNumbers.add(holidayClass.getNumber());
            }
            WorkingHours workingHours = v.getTimePeriod();
            if (workingHours != null) {
                workingHoursNumbers.add(workingHours.getNumber());
            }
        }
        // 从缓存加载已有数据
        Map<String, DynamicObject> fixedDateDbMap = getDbMap(PUBLIC_HOLIDAY_FIXED_DATE, fixedDateNumbers);
        Map<String, DynamicObject> appointDayDbMap = getDbMap(PUBLIC_HOLIDAY_APPOINT_DAY, appointDayNumbers);
        Map<String, DynamicObject> fixedWeekDbMap = getDbMap(PUBLIC_HOLIDAY_FIXED_WEEK, fixedWeekNumbers);
        Map<String, DynamicObject> holidayClassDbMap = getDbMap(INT_HOLIDAY_CLASS, holidayClassNumbers);
        Map<String, DynamicObject> workingHoursDbMap = getDbMap(WORKING_HOURS, workingHoursNumbers);
        // The second pass repeats the type switch, this time building objects, so the two switches
        // must keep the same codes.
        for (PublicHoliday publicHoliday : publicHolidayList) {
            String type = publicHoliday.getType();
            if (type == null) {
                continue;
            }
            DynamicObject dynamicObject;
            switch (type) {
                case "1":
                    dynamicObject = getDynamicObject(fixedDateDbMap, publicHoliday.getNumber(),
                            PUBLIC_HOLIDAY_FIXED_DATE);
                    setFixedDateDy(publicHoliday, dynamicObject);
                    // For a duplicate number the object already in the map is kept; the fields
                    // above were written on the object built for this entry.
                    dynamicObject = fixedDateMap.merge(publicHoliday.getNumber(), dynamicObject, (kept, built) -> kept);
                    break;
                case "2":
                    dynamicObject = getDynamicObject(appointDayDbMap, publicHoliday.getNumber(),
                            PUBLIC_HOLIDAY_APPOINT_DAY);
                    setAppointDayDy(publicHoliday, dynamicObject);
                    dynamicObject = appointDayMap.merge(publicHoliday.getNumber(), dynamicObject, (kept, built) -> kept);
                    break;
                case "3":
                    dynamicObject = getDynamicObject(fixedWeekDbMap, publicHoliday.getNumber(),
                            PUBLIC_HOLIDAY_FIXED_WEEK);
                    setFixedWeekDy(publicHoliday, dynamicObject);
                    dynamicObject = fixedWeekMap.merge(publicHoliday.getNumber(), dynamicObject, (kept, built) -> kept);
                    break;
                default:
                    continue;
            }
            // Runs after the merge, so the common fields, holiday class and time period are
            // written onto the object that the entry row will reference.
            setPublicHolidayDy(publicHoliday, dynamicObject, holidayClassDbMap, holidayClassMap,
                    workingHoursDbMap, workingHoursMap);
            // Every holiday in the list gets its own row, even when its number repeats, and the
            // row points at the shared object.
            DynamicObject entity = entryentity2.addNew();
            entity.set(HOLIDAY_1, dynamicObject);
        }
    }


    /**
     * Type "3" holidays are described by month, week of month and day of week.
     */
    private static void setFixedWeekDy(PublicHoliday publicHoliday, DynamicObject dynamicObject) {
        dynamicObject.set(MONTH, publicHoliday.getMonth());
        dynamicObject.set(WEEK_OF_MONTH, publicHoliday.getWeekOfMonth());
        dynamicObject.set(DAY_OF_WEEK, publicHoliday.getDayOfWeek());
    }

    /**
     * Type "2" holidays carry explicit date ranges; a null or empty list returns before the clear,
     * so any stored ranges stay as loaded.
     */
    private static void setAppointDayDy(PublicHoliday publicHoliday, DynamicObject dynamicObject) {
        // 约定日期
        List<PublicHolidayAppointDayEntry> list = publicHoliday.getAppointDayEntryList();
        if (list == null || list.isEmpty()) {
            return;
        }
        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection(ENTRY_ENTITY);
        // The existing ranges are cleared, so the remote list replaces them rather than adding to
        // them.
        dynamicObjectCollection.clear();
        for (PublicHolidayAppointDayEntry publicHolidayAppointDayEntry : list) {
            DynamicObject object = dynamicObjectCollection.addNew();
            object.set(STARTDATE, publicHolidayAppointDayEntry.getStartDate());
            object.set(ENDDATE, publicHolidayAppointDayEntry.getEndDate());
            object.set(TEXT, publicHolidayAppointDayEntry.getText());
        }
    }

    /**
     * Loads the records of one entity whose number is in the given collection and maps them by
     * number. An empty collection returns an empty map without querying, and if two loaded rows
     * share a number the first one is kept.
     */
    private static Map<String, DynamicObject> getDbMap(String entityName, Collection<String> numbers) {
        Map<String, DynamicObject> dbMap = new HashMap<>();
        if (!numbers.isEmpty()) {
            QFilter numbersQFilter = new QFilter(NUMBER, "in", numbers.toArray());
            // loadFromCache returns objects keyed by id, so its values are re-keyed here by the
            // number field.
            dbMap = BusinessDataServiceHelper.loadFromCache(entityName,
                            numbersQFilter.toArray())
                    .values().stream().collect(Collectors.toMap(dy -> dy.getString(NUMBER), dy -> dy, (k1, k2) -> k1));
        }
        return dbMap;
    }

    /**
     * Type "1" holidays are described by month, day of month and extend rules.
     */
    private static void setFixedDateDy(PublicHoliday publicHoliday, DynamicObject dynamicObject) {
        dynamicObject.set(MONTH, publicHoliday.getMonth());
        dynamicObject.set(DAY_OF_MONTH, publicHoliday.getDayOfMonth());
        dynamicObject.set(EXTEND_RULES, publicHoliday.getExtendRules());
    }

    /**
     * Sets the fields common to all holiday types and resolves the holiday class and time period
     * through their cache maps. Each resolved object is registered in the shared map and linked to
     * the holiday.
     */
    private static void setPublicHolidayDy(PublicHoliday publicHoliday, DynamicObject dynamicObject,
                                           Map<String, DynamicObject> holidayClassDbMap,
                                           Map<String, DynamicObject> holidayClassMap,
                                           Map<String, DynamicObject> workingHoursDbMap,
                                           Map<String, DynamicObject> workingHoursMap) {
        dynamicObject.set(NAME, publicHoliday.getName());
        dynamicObject.set(DESCRIPTION, publicHoliday.getDescription());
        dynamicObject.set(HOLIDAY_TYPE, publicHoliday.getHolidayType());
        dynamicObject.set(TYPE, publicHoliday.getType());
        dynamicObject.set(COUNTRY_ID, publicHoliday.getCountryId());
        HolidayClass holidayClass = publicHoliday.getHolidayClass();
        if (holidayClass != null) {
            // The overload with a name sets it only when the class is new; an existing holiday
            // class keeps its stored name.
            DynamicObject object = getDynamicObject(holidayClassDbMap, holidayClass.getNumber(),
                    holidayClass.getName(), INT_HOLIDAY_CLASS);
            // Country is written on every sync, for existing and new classes alike.
            object.set(COUNTRY, holidayClass.getCountryId());
            object = holidayClassMap.merge(holidayClass.getNumber(), object, (kept, built) -> kept);
            dynamicObject.set(HOLIDAY_CLASS, object);
        }
        WorkingHours workingHours = publicHoliday.getTimePeriod();
        if (workingHours != null) {
            DynamicObject workingHoursDy = makeWorkingHoursDy(workingHours, workingHoursDbMap);
            // For a duplicate number the object already in the map is the one linked, so all
            // holidays that share a time period reference one object.
            workingHoursDy = workingHoursMap.merge(workingHours.getNumber(), workingHoursDy, (kept, built) -> kept);
            dynamicObject.set(TIME_PERIOD, workingHoursDy);
        }
    }

    /**
     * @param cardentryentity    明细1
     * @param workingTimeCardList 明细1数据
     * @return :   void
     */
    private static void makeWorkingTimeEntity(Map<String, DynamicObject> workingHoursMap,
                                              Map<String, DynamicObject> workingTimeMap,
                                              DynamicObjectCollection cardentryentity,
                                              List<WorkingTimeCard> workingTimeCardList) {
        // A null or empty card list leaves the plan's existing cards in place.
        if (workingTimeCardList == null || workingTimeCardList.isEmpty()) {
            return;
        }
        cardentryentity.clear();
        // Each card must carry a working time, because a null one throws a NullPointerException
        // here.
        Set<String> workingTimeNumbers = workingTimeCardList.stream()
                .map(v -> v.getWorkingTime().getNumber()).collect(Collectors.toSet());
        // 从缓存加载已有数据
        Map<String, DynamicObject> workingTimeDbMap = getDbMap(WORKING_TIME, workingTimeNumbers);
        for (WorkingTimeCard workingTimeCard : workingTimeCardList) {
            DynamicObject workingTimeCardDy = cardentryentity.addNew();
            WorkingTime workingTime = workingTimeCard.getWorkingTime();
            // makeWorkingTimeDy also registers every working hours object it references in
            // workingHoursMap, so those objects are saved along with the working times.
            DynamicObject workingTimeDy = makeWorkingTimeDy(workingTime, workingTimeDbMap, workingHoursMap);
            // Keyed by number. When two cards share a working time, the first built object is
            // kept and referenced by both.
            workingTimeDy = workingTimeMap.merge(workingTime.getNumber(), workingTimeDy, (kept, built) -> kept);
            workingTimeCardDy.set(WORKINGTIME, workingTimeDy);
            workingTimeCardDy.set(VALIDITY_STARTDATE, workingTimeCard.getStartDate());
            workingTimeCardDy.set(VALIDITY_ENDDATE, workingTimeCard.getEndDate());
        }
    }

    /**
     * 方法描述 : 工作时间设置
     */
    private static DynamicObject makeWorkingTimeDy(WorkingTime workingTime,
                                                   Map<String, DynamicObject> workingTimeDbMap,
                                                   Map<String, DynamicObject> workingHoursMap) {
        // Header fields are set before the entry check, so a working time with no entries is still
        // updated and returned with its stored rows left as they are.
        DynamicObject dynamicObject = getDynamicObject(workingTimeDbMap, workingTime.getNumber(), WORKING_TIME);
        dynamicObject.set(NAME, workingTime.getName());
        dynamicObject.set(STARTDATE, workingTime.getStartDate());
        dynamicObject.set(CYCLE_MODE, workingTime.getCycleMode());
        List<WorkingTimeEntry> entryList = workingTime.getWorkingTimeEntryList();
        if (entryList == null || entryList.isEmpty()) {
            return dynamicObject;
        }
        DynamicObjectCollection collection = dynamicObject.getDynamicObjectCollection(ENTRY_ENTITY);
        // Day rows are rebuilt from the remote list, with one row per entry.
        collection.clear();
        // Numbers are collected per working time, so each working time with entries makes its own
        // cache query.
        Set<String> numbers = entryList.stream().filter(v -> v.getWorkingHours() != null)
                .map(v -> v.getWorkingHours().getNumber())
                .collect(Collectors.toSet());
        // 从缓存加载已有数据
        Map<String, DynamicObject> workingHoursDbMap = getDbMap(WORKING_HOURS, numbers);
        for (WorkingTimeEntry workingTimeEntry : entryList) {
            DynamicObject workingTimeEntryDy = collection.addNew();
            workingTimeEntryDy.set(DAY, workingTimeEntry.getDay());
            workingTimeEntryDy.set(DATE_TYPE, workingTimeEntry.getDateType());
            WorkingHours workingHours = workingTimeEntry.getWorkingHours();
            if (workingHours != null) {
                DynamicObject workingHoursDy = makeWorkingHoursDy(workingHours, workingHoursDbMap);
                // Keeps the first object built for a number across all plans, cards, holidays and
                // special dates in this sync.
                workingHoursDy = workingHoursMap.merge(workingHours.getNumber(), workingHoursDy, (kept, built) -> kept);
                workingTimeEntryDy.set(HOURS, workingHoursDy);
            }
        }
        return dynamicObject;
    }

    /**
     * Returns the loaded object for the number when there is one, unchanged; otherwise it creates
     * a new object of the entity with the number and name, enabled flag '1', status 'C' and system
     * flag '1'.
     */
    private static DynamicObject getDynamicObject(Map<String, DynamicObject> dbMap, String number,
                                                  LocaleString name, String entityName) {
        DynamicObject dynamicObject = dbMap.get(number);
        if (dynamicObject == null) {
            MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
            dynamicObject = new DynamicObject(type);
            dynamicObject.set(NUMBER, number);
            dynamicObject.set(NAME, name);
            dynamicObject.set(ENABLE, '1');
            dynamicObject.set(STATUS, 'C');
            dynamicObject.set(IS_SYSTEM, '1');
        }
        return dynamicObject;
    }

    /**
     * Same lookup as the overload above but without setting a name; its callers set the name
     * afterwards, so existing records get it overwritten too.
     */
    private static DynamicObject getDynamicObject(Map<String, DynamicObject> dbMap, String number, String entityName) {
        DynamicObject dynamicObject = dbMap.get(number);
        if (dynamicObject == null) {
            MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
            dynamicObject = new DynamicObject(type);
            dynamicObject.set(NUMBER, number);
            dynamicObject.set(ENABLE, '1');
            dynamicObject.set(STATUS, 'C');
            dynamicObject.set(IS_SYSTEM, '1');
        }
        return dynamicObject;
    }

    /**
     * 方法描述 : 工作时段设置
     * @param workingHoursDbMap 缓存已存在
     */
    private static DynamicObject makeWorkingHoursDy(WorkingHours workingHours,
                                                    Map<String, DynamicObject> workingHoursDbMap) {
        // Header fields are always overwritten from the remote data, whether the object was loaded
        // or newly created.
        DynamicObject dynamicObject = getDynamicObject(workingHoursDbMap,
                workingHours.getNumber(), WORKING_HOURS);
        dynamicObject.set(NAME, workingHours.getName());
        dynamicObject.set(HOURS, workingHours.getHours());
        dynamicObject.set(HOURS_SUMMARY, workingHours.getHoursSummary());
        List<WorkingHoursEntry> entryList = workingHours.getWorkingHoursEntryList();
        // With no segment entries the object keeps its stored segment rows and only the header
        // fields change.
        if (entryList == null || entryList.isEmpty()) {
            return dynamicObject;
        }
        DynamicObjectCollection collection = dynamicObject.getDynamicObjectCollection(ENTRY_ENTITY);
        // Segments are cleared and rebuilt, one row per remote entry with start time, end time and
        // duration copied unchanged.
        collection.clear();
        for (WorkingHoursEntry workingHoursEntry : entryList) {
            DynamicObject workingHoursEntryDy = collection.addNew();
            workingHoursEntryDy.set(START_TIME, workingHoursEntry.getStartTime());
            workingHoursEntryDy.set(END_TIME, workingHoursEntry.getEndTime());
            workingHoursEntryDy.set(DURATION, workingHoursEntry.getDuration());
        }
        return dynamicObject;
    }
}
