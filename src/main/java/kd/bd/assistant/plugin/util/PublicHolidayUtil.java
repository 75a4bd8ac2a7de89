/*
 * Finds public holidays that clash with the one being saved, by name or by date rule, and returns
 * a localized confirmation prompt, or null when nothing clashes. checkRepeatNameAndDate runs both
 * checks. hasRepeatDate picks one of three comparisons by holiday type and loads candidates from
 * that type's entity. Candidates are limited to the same country and, when editing, exclude the
 * record itself.
 */
package kd.bd.assistant.plugin.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.assistant.plugin.calendar.PublicHolidayPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PublicHolidayUtil {
	
	public static String checkRepeatNameAndDate(DynamicObject dataEntity,PublicHolidayPlugin.HolidayType holidayType,boolean isEditStatus) {
		DynamicObject countryDy = dataEntity.getDynamicObject("countryid");
		// A holiday without a country is compared against records whose countryid is 0.
		QFilter countryFilter = new QFilter("countryid","=",countryDy == null ? 0L : countryDy.getPkValue());
		
		// When editing, the record's own id is excluded so it cannot match itself.
		QFilter[] nameFilterArray = isEditStatus ? new QFilter[] {new QFilter("id","!=",dataEntity.getPkValue()),countryFilter} : new QFilter[] {countryFilter};
		boolean hasRepeatName = hasRepeatName((OrmLocaleValue) dataEntity.get("name"),nameFilterArray);
		boolean hasRepeatDate = hasRepeatDate(dataEntity,holidayType,isEditStatus);
		
		String errorInfo = null;
		// Only one prompt is returned; the combined prompt takes precedence over the single ones.
		if(hasRepeatName && hasRepeatDate) {
			errorInfo = ResManager.loadKDString("存在相同名称和相同日期配置的公共假期，确定保存？", "PublicHolidayUtil_0", "bos-i18nbd-formplugin");
		}else if(hasRepeatName) {
			errorInfo = ResManager.loadKDString("存在相同名称的公共假期，确定保存？", "PublicHolidayUtil_1", "bos-i18nbd-formplugin");
		}else if(hasRepeatDate) {
			errorInfo = ResManager.loadKDString("存在相同日期配置的公共假期，确定保存？", "PublicHolidayUtil_2", "bos-i18nbd-formplugin");
		}
		return errorInfo;
	}
	
	private static boolean hasRepeatDate(DynamicObject dataEntity,PublicHolidayPlugin.HolidayType holidayType,boolean isEditStatus) {
		DynamicObject countryDy = dataEntity.getDynamicObject("countryid");
		QFilter typeFilter = new QFilter("type","=",String.valueOf(holidayType.getCode()));
		QFilter countryFilter = new QFilter("countryid","=",countryDy == null ? 0L : countryDy.getPkValue());
		// Same self-exclusion as the name check, attached to the type filter.
		if(isEditStatus) {
			typeFilter.and(new QFilter("id","!=",dataEntity.getPkValue()));
		}
		
		if(PublicHolidayPlugin.HolidayType.FIXED_DATE == holidayType) {
			
			DynamicObject[] holidayArray = BusinessDataServiceHelper.load("public_holiday_fixeddate", "id,month,dayofmonth", new QFilter[] {typeFilter,countryFilter});
			return hasRepeatDateInFixedDate(dataEntity,holidayArray);
		}else if(PublicHolidayPlugin.HolidayType.APPOINT_DATE == holidayType) {
			
			DynamicObject[] holidayArray = BusinessDataServiceHelper.load("public_holiday_appointday", "id,entryentity.startdate,entryentity.enddate", new QFilter[] {typeFilter,countryFilter});
			return hasRepeatDateInAppointDate(dataEntity,holidayArray);
		}else if(PublicHolidayPlugin.HolidayType.FIXED_WEEK == holidayType) {
			
			DynamicObject[] holidayArray = BusinessDataServiceHelper.load("public_holiday_fixedweek", "id,month,weekofmonth,dayofweek", new QFilter[] {typeFilter,countryFilter});
			return hasRepeatDateInFixedWeek(dataEntity,holidayArray);
		}
		
		// Any other holiday type never reports a date clash.
		return false;
	}

	private static boolean hasRepeatDateInFixedDate(DynamicObject dataEntity, DynamicObject[] holidayArray) {
		String month = dataEntity.getString("month");
		String dayofmonth = dataEntity.getString("dayofmonth");
		// dayofmonth is a comma-separated list, and empty pieces, e.g. from a leading comma or
		// ",,", are dropped. A clash needs the same month and one shared day, e.g. month 3 with
		// "1,15" against a stored month 3 with "15,20".
		String[] dayArray = dayofmonth.split(",");
		Set<String> daySet = new HashSet<>();
		Arrays.stream(dayArray).forEach(day -> daySet.add(day));
		daySet.remove("");
		for(DynamicObject holiday : holidayArray) {
			String holidayMonth = holiday.getString("month");
			if(month.equals(holidayMonth)) {
				String[] holidayDayArray = holiday.getString("dayofmonth").split(",");
				for(String holidayDay : holidayDayArray) {
					if(daySet.contains(holidayDay)) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	private static boolean hasRepeatDateInAppointDate(DynamicObject dataEntity, DynamicObject[] holidayArray) {
		// Stored ranges of all loaded holidays are flattened into one list, and each complete
		// range of the record is compared with every stored range. Ranges missing either bound on
		// either side are skipped.
		List<Map<String,Date>> holidayDateList = new ArrayList<>();
		for(DynamicObject holiday : holidayArray) {
			DynamicObjectCollection dateRangeColl = holiday.getDynamicObjectCollection("entryentity");
			for(DynamicObject dateRangeDy : dateRangeColl) {
				Map<String,Date> map = new HashMap<>();
				map.put("startdate", dateRangeDy.getDate("startdate"));
				map.put("enddate", dateRangeDy.getDate("enddate"));
				holidayDateList.add(map);
			}
		}
		List<Map<String,Date>> dateList = new ArrayList<>();
		DynamicObjectCollection dateRangeColl = dataEntity.getDynamicObjectCollection("entryentity");
		for(DynamicObject dateRangeDy : dateRangeColl) {
			Map<String,Date> map = new HashMap<>();
			map.put("startdate", dateRangeDy.getDate("startdate"));
			map.put("enddate", dateRangeDy.getDate("enddate"));
			dateList.add(map);
		}
		for(Map<String,Date> dateMap : dateList) {
			Date startDate = dateMap.get("startdate");
			Date endDate = dateMap.get("enddate");
			if(startDate == null || endDate == null) {
				continue;
			}
			for(Map<String,Date> holidayDateMap : holidayDateList) {
				Date holidayStartDate = holidayDateMap.get("startdate");
				Date holidayEndDate = holidayDateMap.get("enddate");
				if(holidayStartDate == null || holidayEndDate == null) {
					continue;
				}
				if(checkTimesHasOverlap(holidayStartDate,holidayEndDate,startDate,endDate)) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	public static Boolean checkTimesHasOverlap(Date dynaStartTime,Date dynaEndTime,Date fixedStartTime,Date fixedEndTime){

	        // Bounds are inclusive: two ranges overlap unless one ends strictly before the other
	        // starts, so ranges sharing a single day clash. Null arguments make Date.before or
	        // Date.after throw; the callers in this class pass only non-null dates.
	        return !(dynaEndTime.before(fixedStartTime))&&!(dynaStartTime.after(fixedEndTime));

	}
	
	private static boolean hasRepeatDateInFixedWeek(DynamicObject dataEntity, DynamicObject[] holidayArray) {
		String month = dataEntity.getString("month");
		String weekOfMonth = dataEntity.getString("weekofmonth");
		String dayOfWeek = dataEntity.getString("dayofweek");
		for(DynamicObject holiday : holidayArray) {
			String holidayMonth = holiday.getString("month");
			String holidayWeekOfMonth = holiday.getString("weekofmonth");
			String holidayDayOfWeek = holiday.getString("dayofweek");
			// Fixed-week holidays clash only when month, week of month and day of week all match
			// exactly as strings.
			if(month.equals(holidayMonth) && weekOfMonth.equals(holidayWeekOfMonth) && dayOfWeek.equals(holidayDayOfWeek)) {
				return true;
			}
		}
		
		return false;
	}
	
	private static boolean hasRepeatName(OrmLocaleValue holidayName,QFilter[] qFilterArray) {
		// Loads names of all public holidays passing the filters. The comparison is case-sensitive
		// and succeeds when any one locale value is equal.
		DynamicObject[] holidayColl = BusinessDataServiceHelper.load("public_holiday","id,name",qFilterArray);
		List<OrmLocaleValue> nameList = new ArrayList<>(10);
		for(DynamicObject holiday : holidayColl) {
			nameList.add((OrmLocaleValue) holiday.get("name"));
		}
		for(OrmLocaleValue name : nameList) {
			if(checkMultilangHasEqualItem(name,holidayName,false)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Returns true at the first locale key of currentValue whose value equals that key's value in
	 * dbValue. It returns false when none match or currentValue has no keys. Both null gives
	 * false, yet exactly one null gives true. hasRepeatName passes the stored name as
	 * currentValue, so only its locales are iterated.
	 */
	public static boolean checkMultilangHasEqualItem(OrmLocaleValue currentValue, OrmLocaleValue dbValue,
			boolean ignoreCase) {
		boolean equal = false;
		if (null == currentValue && null == dbValue) {
			equal = false;
		} else {
			if (null != currentValue && null != dbValue) {
				Iterator iterator = currentValue.keySet().iterator();
				do {
					if (!iterator.hasNext()) {
						return equal;
					}
					String currentKey = (String) iterator.next();
					if (ignoreCase) {
						equal = StringUtils.equalsIgnoreCase(currentValue.get(currentKey), dbValue.get(currentKey));
					} else {
						equal = StringUtils.equals(currentValue.get(currentKey), dbValue.get(currentKey));
					}
				} while (!equal);

				return equal;
			} else {
				equal = true;
			}
		}

		return equal;
	}
}
