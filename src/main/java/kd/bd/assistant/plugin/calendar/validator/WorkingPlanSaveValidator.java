/*
 * Validates working plans on save and collects every problem as an Error-level message instead of
 * stopping at the first one. When the operation option carries a JSON "workingPlanStr", Jackson
 * turns it into a WorkingPlan. That plan drives several checks: enabled states through
 * validateEnable, whether the country exists, the referenced working time records and the
 * exception-day hours. Without the plan, the country comes from the entity's own countryid. After
 * that, every entity gets code checks on enable and status, a date-range check, and then
 * validateWorkTime, validateHoliday and validateSpecificDate. The country id worked out in
 * validate is passed on to validateHoliday, and its sign selects which holiday rule applies.
 */
package kd.bd.assistant.plugin.calendar.validator;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bd.assistant.plugin.util.PublicHolidayUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.i18n.api.workingplan.SpecificDate;
import kd.bos.i18n.api.workingplan.WorkingPlan;
import kd.bos.i18n.api.workingplan.WorkingTime;
import kd.bos.i18n.mservice.utils.WorkingPlanUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 工作日计划保存校验器 <br />
 * 
 *
 */
public class WorkingPlanSaveValidator extends AbstractValidator {

    private static final Log log = LogFactory.getLog(WorkingPlanSaveValidator.class);

    /**
     * 执行校验
     */
    @Override
    public void validate() {
        WorkingPlan workingPlan = null;
        // If the variable is absent or the JSON fails to parse, workingPlan stays null. Each
        // entity then takes the branch that reads countryid from the entity itself, and no
        // enabled-state or reference checks run.
        if (this.getOption().containsVariable("workingPlanStr")) {
            String workingPlanStr = this.getOption().getVariableValue("workingPlanStr");
            ObjectMapper objectMapper = new ObjectMapper();
            try {
                workingPlan = objectMapper.readValue(workingPlanStr, WorkingPlan.class);
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }
        }

        // The value is reassigned on every path for each entity. A positive value is an existing
        // country id, 0 means no country, and -1 marks a country id that could not be loaded.
        Long validCountryId = null;
        for (ExtendedDataEntity extend : dataEntities) {
            DynamicObject dynamicObject = extend.getDataEntity();
            if (workingPlan != null) {
                // isAdd is true only when the option variable workingPlanType is exactly "add".
                // Any other value, or no variable at all, takes the edit path, which compares
                // against the stored plan.
                validateEnable(extend, workingPlan, this.getOption().containsVariable("workingPlanType")
                    && "add".equals(this.getOption().getVariableValue("workingPlanType")));

                Long countryId = workingPlan.getCountryId();
                if (countryId != null && countryId > 0L) {
                    DynamicObject countryDy =
                        BusinessDataServiceHelper.loadSingleFromCache(countryId, "bd_country");
                    if (countryDy == null) {
                        this.addMessage(extend, ResManager.loadKDString("国家或地区不存在。",
                            "WorkingPlanSaveValidator_0", "bos-i18nbd-formplugin"), ErrorLevel.Error);
                        // With -1, validateHoliday matches neither its positive branch nor its
                        // zero branch. A missing country therefore yields only this message and no
                        // holiday mismatch message on top of it.
                        validCountryId = -1L;
                    } else {
                        validCountryId = countryId;
                    }
                } else {
                    // A null or non-positive country id in the plan is treated as no country.
                    // validateHoliday then rejects any holiday that has a country set.
                    validCountryId = 0L;
                }

                List<WorkingTime> workingTimeList = workingPlan.getWorkingTimeList();
                if (workingTimeList != null && workingTimeList.size() > 0) {
                    // Each working time in the plan is loaded by id. A missing record and one
                    // whose enable is "0" both give the same message, once per such entry, so
                    // several bad entries produce several identical messages.
                    for (WorkingTime workingTime : workingTimeList) {
                        DynamicObject workingTimeDy = BusinessDataServiceHelper
                            .loadSingleFromCache(workingTime.getWorkingTimeId(), "working_time");
                        if (workingTimeDy == null || "0".equals(workingTimeDy.getString("enable"))) {
                            this.addMessage(extend, ResManager.loadKDString("工作日模式不存在或已禁用。",
                                "WorkingPlanSaveValidator_1", "bos-i18nbd-formplugin"), ErrorLevel.Error);
                        }
                    }
                }

                List<SpecificDate> specificDateList = workingPlan.getSpecificDateList();
                // The flag collapses any number of missing hours records into one message. Hours
                // ids that are null or not positive are not looked up at all.
                boolean hasExcepHours = false;
                for (SpecificDate specificDate : specificDateList) {
                    Long hours = specificDate.getHours();
                    if (hours != null && hours > 0L) {
                        DynamicObject workingHoursDy =
                            BusinessDataServiceHelper.loadSingleFromCache(hours, "working_hours");
                        if (workingHoursDy == null) {
                            hasExcepHours = true;
                        }
                    }
                }
                if (hasExcepHours) {
                    this.addMessage(extend, ResManager.loadKDString("例外日期的工作时段不存在。",
                        "WorkingPlanSaveValidator_2", "bos-i18nbd-formplugin"), ErrorLevel.Error);
                }
            } else {
                // The primary key of the country reference is cast to Long. An empty reference is
                // treated as no country, which is the same as 0 in the branch above.
                if (dynamicObject.getDynamicObject("countryid") != null) {
                    validCountryId = (Long)dynamicObject.getDynamicObject("countryid").getPkValue();
                } else {
                    validCountryId = 0L;
                }
            }

            String enable = dynamicObject.getString("enable");
            // enable must be exactly "0" or "1". A null or any other string is reported.
            if (!"0".equals(enable) && !"1".equals(enable)) {
                this.addMessage(extend, ResManager.loadKDString("使用状态值无效。",
                    "WorkingPlanSaveValidator_3", "bos-i18nbd-formplugin"), ErrorLevel.Error);
            }

            String status = dynamicObject.getString("status");
            // status is accepted only as "A", "B" or "C".
            if (!"A".equals(status) && !"B".equals(status) && !"C".equals(status)) {
                this.addMessage(extend, ResManager.loadKDString("数据状态值无效。",
                    "WorkingPlanSaveValidator_4", "bos-i18nbd-formplugin"), ErrorLevel.Error);
            }

            Date startDate = dynamicObject.getDate("startdate");
            Date endDate = dynamicObject.getDate("enddate");

            // If either plan date is empty, both the order check and validateWorkTime are skipped.
            // validateHoliday and validateSpecificDate still run.
            if (startDate != null && endDate != null) {
                if (endDate.before(startDate)) {
                    this.addMessage(extend,
                        ResManager.loadKDString("工作日计划有效期结束日期应大于等于开始日期。",
                            "WorkingPlanSaveValidator_5", "bos-i18nbd-formplugin"),
                        ErrorLevel.Error);
                } else {
                    // validateWorkTime runs only for a correctly ordered range, because it
                    // measures the working time rows against this exact span.
                    this.validateWorkTime(extend, startDate, endDate);
                }
            }

            this.validateHoliday(extend, validCountryId);
            this.validateSpecificDate(extend);
        }

    }

    /**
     * Checks the working time rows in cardentryentity against the plan's validity span. A row
     * counts only when it has a working time and both validity dates. Each counted row widens the
     * earliest start and latest end, and adds its day count to a running total. Each correctly
     * ordered row is also compared with the earlier correctly ordered rows for overlap. If no
     * overlap turns up, the earliest start must equal the plan start, the latest end must equal
     * the plan end, and the total must equal the plan's own day count.
     */
    private void validateWorkTime(ExtendedDataEntity extend, Date startDate, Date endDate) {
        DynamicObject dynamicObject = extend.getDataEntity();
        DynamicObjectCollection workingTimeColl = dynamicObject.getDynamicObjectCollection("cardentryentity");
        // An empty card entry skips the whole check, so a plan with no working time rows passes
        // this method.
        if (workingTimeColl.isEmpty()) {
            return;
        }
        Date start = null;
        Date end = null;
        int count = 0;
        boolean hasOverlap = false;
        Set<DynamicObject> hisDate = new HashSet<>();
        for (DynamicObject workingTimeEntry : workingTimeColl) {
            DynamicObject workingTime = workingTimeEntry.getDynamicObject("workingtime");
            Date validityStart = workingTimeEntry.getDate("validity_startdate");
            Date validityEnd = workingTimeEntry.getDate("validity_enddate");
            // Rows missing the working time or either date are ignored entirely. They neither move
            // the span nor add to the day count.
            if (workingTime != null && validityStart != null && validityEnd != null) {
                // The span is widened before the order check, so a reversed row still moves the
                // start and end and still adds to the count.
                if (start == null || validityStart.before(start)) {
                    start = validityStart;
                }
                if (end == null || validityEnd.after(end)) {
                    end = validityEnd;
                }
                // A reversed row gets its own message and is not added to hisDate. It is therefore
                // never compared for overlap, either now or by later rows.
                if (validityEnd.before(validityStart)) {
                    addMessage(extend, ResManager.loadKDString("工作日模式的结束日期必须大于等于开始日期。",
                        "WorkingPlanSaveValidator_18", "bos-i18nbd-formplugin"), ErrorLevel.Error);
                } else {
                    // Every earlier accepted row that overlaps gives one message, naming the
                    // earlier row's working time first and the current one second. hisDate is a
                    // HashSet, so when several rows overlap, the order of these messages is not
                    // fixed.
                    for (DynamicObject object : hisDate) {
                        Date s = object.getDate("validity_startdate");
                        Date e = object.getDate("validity_enddate");
                        DynamicObject w = object.getDynamicObject("workingtime");
                        if (PublicHolidayUtil.checkTimesHasOverlap(validityStart, validityEnd, s, e)) {
                            String msg = ResManager.loadKDString("工作日模式“%1$s”和“%2$s”的有效期重叠，请修改。",
                                "WorkingPlanSaveValidator_17", "bos-i18nbd-formplugin");
                            addMessage(extend, String.format(msg, w.getString("name"), workingTime.getString("name")),
                                ErrorLevel.Error);
                            hasOverlap = true;
                        }
                    }
                    hisDate.add(workingTimeEntry);
                }

                // Days are counted by WorkingPlanUtils.differentDays with its flag set to true,
                // the same call used for the plan span below, so both sides are counted the same
                // way.
                count += WorkingPlanUtils.differentDays(validityStart, validityEnd, true);
            }
        }
        // After any overlap the span comparison is skipped. The day totals would double-count the
        // shared days and would only add a second, less specific message.
        if (hasOverlap) {
            return;
        }
        int planDays = WorkingPlanUtils.differentDays(startDate, endDate, true);
        // Example: for a plan covering days 1–30, rows covering 1–10 and 11–30 match in start, end
        // and total. Rows covering 1–10 and 15–30 keep the same start and end, but the gap makes
        // count smaller than planDays, so the message is added. Objects.equals compares the full
        // Date values, so a difference in time of day also fails.
        if (!Objects.equals(start, startDate) || !Objects.equals(end, endDate) || planDays != count) {
            addMessage(extend, ResManager.loadKDString("工作日模式的日期间隔累加后不等于工作日计划的有效期，请修改。",
                "WorkingPlanSaveValidator_16", "bos-i18nbd-formplugin"), ErrorLevel.Error);
        }
    }

    /**
     * Checks the public holiday rows in entryentity2. At most one message is added for empty
     * references, one for duplicates and one for a country mismatch. The country rule depends on
     * validCountryId: a positive id rejects holidays whose country is set to a different id, 0
     * rejects any holiday that has a country, and null or a negative value skips the country
     * check.
     */
    private void validateHoliday(ExtendedDataEntity extend, Long validCountryId) {
        DynamicObject dynamicObject = extend.getDataEntity();
        DynamicObjectCollection holidayColl = dynamicObject.getDynamicObjectCollection("entryentity2");
        boolean hasHolidayEmpty = false;

        List<Long> holidayList = new ArrayList<>();
        for (DynamicObject holiday : holidayColl) {
            if (holiday.getDynamicObject("holiday1") == null) {
                hasHolidayEmpty = true;
            } else {
                holidayList.add((Long)holiday.getDynamicObject("holiday1").getPkValue());
            }
        }
        if (hasHolidayEmpty) {
            this.addMessage(extend, ResManager.loadKDString("公共假期不存在。",
                "WorkingPlanSaveValidator_6", "bos-i18nbd-formplugin"), ErrorLevel.Error);
        }

        // Duplicates are found by comparing the list size with the distinct count. For example,
        // holiday ids [5, 7, 5] give 3 against 2, so one duplicate message is added however many
        // repeats there are.
        int holidaySetSize = new HashSet<>(holidayList).size();
        if (holidayList.size() > holidaySetSize) {
            this.addMessage(extend, ResManager.loadKDString("公共假期重复。", "WorkingPlanSaveValidator_7",
                "bos-i18nbd-formplugin"), ErrorLevel.Error);
        }

        boolean hasInvaildHoliday = false;
        // With a positive country, holidays that have no country are accepted. Only a holiday
        // whose country differs from validCountryId is flagged.
        if (validCountryId != null) {
            if (validCountryId > 0L) {
                for (DynamicObject holiday : holidayColl) {
                    DynamicObject holidayDy = holiday.getDynamicObject("holiday1");
                    if (holidayDy != null) {
                        if (holidayDy.getDynamicObject("countryid") != null && !validCountryId
                            .equals(holidayDy.getDynamicObject("countryid").getPkValue())) {
                            hasInvaildHoliday = true;
                        }
                    }
                }
            } else if (validCountryId == 0L) {
                // With no country on the plan, only holidays without a country are allowed.
                for (DynamicObject holiday : holidayColl) {
                    DynamicObject holidayDy = holiday.getDynamicObject("holiday1");
                    if (holidayDy != null) {
                        if (holidayDy.getDynamicObject("countryid") != null) {
                            hasInvaildHoliday = true;
                        }
                    }
                }
            }
        }

        if (hasInvaildHoliday) {
            this.addMessage(extend,
                ResManager.loadKDString("国家/地区和公共假期不匹配。", "WorkingPlanSaveValidator_8", "bos-i18nbd-formplugin"),
                ErrorLevel.Error);
        }
    }

    /**
     * Checks the exception-day rows in entryentity1. A row is checked only if both date1 and
     * enddate1 are filled. Such a row is compared for overlap with earlier complete rows, and its
     * datetype1 must be "1", "2" or "3". A row of type "3" must leave hours1 empty.
     */
    private void validateSpecificDate(ExtendedDataEntity extend) {
        DynamicObject dynamicObject = extend.getDataEntity();
        DynamicObjectCollection specificDateColl = dynamicObject.getDynamicObjectCollection("entryentity1");
        List<DynamicObject> specificDateList = new ArrayList<>();
        for (DynamicObject specificDate : specificDateColl) {
            Date date1 = specificDate.getDate("date1");
            Date enddate1 = specificDate.getDate("enddate1");
            // Rows missing either date skip every check here, including the type checks, and are
            // not kept for later overlap comparisons.
            if (date1 != null && enddate1 != null) {
                // One message is added for each earlier row that overlaps. The current row is kept
                // even when it overlaps, so three rows sharing the same days give three messages.
                for (DynamicObject object : specificDateList) {
                    Date s = object.getDate("date1");
                    Date e = object.getDate("enddate1");
                    if (PublicHolidayUtil.checkTimesHasOverlap(date1, enddate1, s, e)) {
                        String msg = ResManager.loadKDString("例外日期重复。", "WorkingPlanSaveValidator_11",
                            "bos-i18nbd-formplugin");
                        this.addMessage(extend, msg, ErrorLevel.Error);
                    }
                }
                specificDateList.add(specificDate);

                String dateType = specificDate.getString("datetype1");
                if (!"1".equals(dateType) && !"2".equals(dateType) && !"3".equals(dateType)) {
                    this.addMessage(extend, ResManager.loadKDString("例外日期的日期类型错误。",
                        "WorkingPlanSaveValidator_9", "bos-i18nbd-formplugin"), ErrorLevel.Error);
                }

                // This check is separate from the one above. A type "3" row with hours set gets
                // this message even though its type is valid.
                if ("3".equals(dateType) && specificDate.getDynamicObject("hours1") != null) {
                    this.addMessage(extend, ResManager.loadKDString("例外日期的日期类型为休息日，则工作时段必须为空。",
                        "WorkingPlanSaveValidator_10", "bos-i18nbd-formplugin"), ErrorLevel.Error);
                }
            }
        }
    }

    /**
     * Reports disabled referenced data. For a new plan, every reference is checked: the country
     * taken from the parsed plan, plus the hours and holidays on the entity's exception-day and
     * holiday rows. For an existing plan, the country is checked only if the countryid property is
     * dirty. Hours and holidays already on the stored working_plan record are exempt, so only
     * newly added disabled references are flagged. A reference counts as disabled when its enable
     * is "0".
     */
    private void validateEnable(ExtendedDataEntity extend, WorkingPlan workingPlan, boolean isAdd) {

        DynamicObject dynamicObject = extend.getDataEntity();
        // The country comes from the deserialized plan, but the hours and holidays come from the
        // entity's rows, so both sources are read in this method.
        if (isAdd) {
            // 若国家不为空
            if (workingPlan.getCountryId() != null && workingPlan.getCountryId() > 0L) {
                // 查询国家或地区的启用状态。
                DynamicObject countryDy = BusinessDataServiceHelper
                    .loadSingleFromCache(workingPlan.getCountryId(), "bd_country");
                if (countryDy != null) {
                    String countryEnable = countryDy.getString("enable");
                    if ("0".equals(countryEnable)) {
                        this.addMessage(extend,
                            ResManager.loadKDString("国家或地区已禁用。", "WorkingPlanSaveValidator_12",
                                "bos-i18nbd-formplugin"),
                            ErrorLevel.Error);
                    }
                }
            }

            // Any number of disabled hours on exception-day rows produces a single message.
            boolean hasExcepHours = false;
            for (DynamicObject specificDateDy : dynamicObject.getDynamicObjectCollection("entryentity1")) {
                DynamicObject hoursDy = specificDateDy.getDynamicObject("hours1");
                // 例外日上的工作时段启用状态。
                if (hoursDy != null) {
                    String hoursEnable = hoursDy.getString("enable");
                    if ("0".equals(hoursEnable)) {
                        hasExcepHours = true;
                    }
                }
            }
            if (hasExcepHours) {
                this.addMessage(extend, ResManager.loadKDString("工作时段已禁用。",
                    "WorkingPlanSaveValidator_14", "bos-i18nbd-formplugin"), ErrorLevel.Error);
            }

            // Holidays follow the same pattern: any number of disabled holidays produces one
            // message.
            DynamicObjectCollection holidayColl = dynamicObject.getDynamicObjectCollection("entryentity2");
            boolean hasExcepHoliday = false;
            for (DynamicObject holiday : holidayColl) {
                // 公共假期的启用状态。
                DynamicObject holidayDy = holiday.getDynamicObject("holiday1");
                if (holidayDy != null) {
                    String holidayEnable = holidayDy.getString("enable");
                    if ("0".equals(holidayEnable)) {
                        hasExcepHoliday = true;
                    }
                }
            }
            if (hasExcepHoliday) {
                this.addMessage(extend,
                    ResManager.loadKDString("公共假期已禁用。", "WorkingPlanSaveValidator_15",
                        "bos-i18nbd-formplugin"),
                    ErrorLevel.Error);
            }
        } else {
            // Only the dirty-property state of the entity decides whether the country is
            // re-checked. If countryid was not changed in this edit, a country that has since been
            // disabled is not reported.
            List<IDataEntityProperty> propertyList = dynamicObject.getDataEntityState().GetDirtyProperties();
            boolean countryChange = false;
            for (IDataEntityProperty property : propertyList) {
                if ("countryid".equals(property.getName())) {
                    countryChange = true;
                }
            }

            // Unlike the add path, this condition checks only that the country id is not null, so
            // a zero id is still passed to the cache load.
            if (countryChange) {
                if (workingPlan.getCountryId() != null) {
                    // 查询国家或地区的启用状态。
                    DynamicObject countryDy = BusinessDataServiceHelper
                        .loadSingleFromCache(workingPlan.getCountryId(), "bd_country");
                    if (countryDy != null) {
                        String countryEnable = countryDy.getString("enable");
                        if ("0".equals(countryEnable)) {
                            this.addMessage(extend,
                                ResManager.loadKDString("国家或地区已禁用。", "WorkingPlanSaveValidator_12",
                                    "bos-i18nbd-formplugin"),
                                ErrorLevel.Error);
                        }
                    }
                }
            }

            // The stored plan is loaded by the id from the parsed plan, so the edit path depends
            // on that id pointing to an existing working_plan record.
            DynamicObject workingPlanDy =
                BusinessDataServiceHelper.loadSingleFromCache(workingPlan.getId(), "working_plan");
            DynamicObjectCollection specificDateColl = workingPlanDy.getDynamicObjectCollection("entryentity1");
            // The hours ids already used on the stored exception-day rows go into this set.
            // References the plan already had are not rejected just because they were disabled
            // later.
            Set<Long> notCheckHours = new HashSet<>();
            for (DynamicObject specificDate : specificDateColl) {
                if (specificDate.getDynamicObject("hours1") != null) {
                    notCheckHours.add((Long)specificDate.getDynamicObject("hours1").getPkValue());
                }
            }

            boolean hasExcepHours = false;
            for (DynamicObject specificDateDy : dynamicObject.getDynamicObjectCollection("entryentity1")) {
                DynamicObject hoursDy = specificDateDy.getDynamicObject("hours1");
                if (hoursDy != null) {
                    // Example: if the stored plan already used hours 10 and the edited rows use 10
                    // and 12, only 12 has its enable state read.
                    if (!notCheckHours.contains(hoursDy.getPkValue())) {
                        // 例外日上的工作时段启用状态。
                        String hoursEnable = hoursDy.getString("enable");
                        if ("0".equals(hoursEnable)) {
                            hasExcepHours = true;
                        }
                    }
                }
            }
            if (hasExcepHours) {
                this.addMessage(extend, ResManager.loadKDString("工作时段已禁用。",
                    "WorkingPlanSaveValidator_14", "bos-i18nbd-formplugin"), ErrorLevel.Error);
            }

            // Holiday ids on the stored plan are exempt from the disabled check in the same way.
            DynamicObjectCollection oldHolidayColl = workingPlanDy.getDynamicObjectCollection("entryentity2");
            Set<Long> notCheckHoliday = new HashSet<>();
            for (DynamicObject oldHoliday : oldHolidayColl) {
                if (oldHoliday.getDynamicObject("holiday1") != null) {
                    notCheckHoliday.add((Long)oldHoliday.getDynamicObject("holiday1").getPkValue());
                }
            }

            DynamicObjectCollection holidayColl = dynamicObject.getDynamicObjectCollection("entryentity2");
            boolean hasExcepHoliday = false;
            for (DynamicObject holiday : holidayColl) {
                // 公共假期的启用状态。
                DynamicObject holidayDy = holiday.getDynamicObject("holiday1");
                // A holiday is checked only when it is set and was not already on the stored plan.
                if (holidayDy != null && !notCheckHoliday.contains(holidayDy.getPkValue())) {
                    String holidayEnable = holidayDy.getString("enable");
                    if ("0".equals(holidayEnable)) {
                        hasExcepHoliday = true;
                    }
                }
            }
            if (hasExcepHoliday) {
                this.addMessage(extend,
                    ResManager.loadKDString("公共假期已禁用。", "WorkingPlanSaveValidator_15",
                        "bos-i18nbd-formplugin"),
                    ErrorLevel.Error);
            }
        }
    }
}
