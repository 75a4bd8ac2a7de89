/*
 * Stores cross exchange rates, which I18nServiceHelper computes from the given exchange-rate keys,
 * into bd_exrate_tree. handleCrossRate is the entry point. It stops early when there are no keys,
 * when the cross-rate configuration has no entry rows, or when no computable rate comes back.
 * saveCrossRateList then does one of two things per rate: it overwrites a matching stored rate
 * when that pair's configuration row allows overlay, or it creates a new rate once
 * checkValueRepeat finds no overlapping period for the pair.
 */
package kd.bd.assistant.plugin.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.i18n.mservice.I18nServiceHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.ExchangeRateService;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * <p>
 * 交叉汇率维护
 */
public class CrossRateUtil {
	private static final Log logger = LogFactory.getLog(CrossRateUtil.class);

	/**
	 * 交叉汇率计算
	 * 
	 * @param exRatePkList 汇率主键列表
	 */
	public static void handleCrossRate(List<Long> exRatePkList) {
		// Every exception is caught and logged here, including the one a null list raises. Callers
		// never learn of a failure, and rates saved before it stay saved.
		try {
			if (exRatePkList.size() == 0) {
				return;
			}
			// 交叉汇率的基础配置
			DynamicObject crossExRateConfigDy = BusinessDataServiceHelper.loadSingleFromCache(1615103559727292416L,
					"bd_exrate_cross");
			// The configuration is one record loaded from cache by a constant key; without entry
			// rows nothing is stored.
			if (crossExRateConfigDy == null
					|| crossExRateConfigDy.getDynamicObjectCollection("bd_exrate_crossentry").size() <= 0) {
				return;
			}
			// 得到可以计算的所有交叉汇率
			List<Map<String, Object>> crossRateList = I18nServiceHelper.getCrossRateByIds(exRatePkList);
			if (crossRateList.size() == 0) {
				return;
			}
			// 保存计算出来的交叉汇率
			saveCrossRateList(crossRateList, crossExRateConfigDy);
		} catch (Exception e) {
			// 处理交叉汇率报错
			logger.error("处理交叉汇率报错", e);
		}

	}

	/**
	 * Builds a lookup of configuration rows, then handles each cross rate on its own. An entry
	 * with unparsable dates is skipped. Exceptions other than date parsing, such as a zero excval
	 * in the division, propagate to handleCrossRate and stop the remaining entries.
	 */
	private static void saveCrossRateList(List<Map<String, Object>> crossRateList,
			DynamicObject crossExRateConfigDy) {
		DynamicObjectCollection configDyColl = crossExRateConfigDy.getDynamicObjectCollection("bd_exrate_crossentry");
		// 汇率表-原币-目标币：基础资料配置
		Map<String, Map<String, Object>> configMap = new HashMap<>();
		for (DynamicObject configDy : configDyColl) {
			Map<String, Object> map = new HashMap<>();
			map.put("exratetable", configDy.getDynamicObject("exratetable").getPkValue());
			map.put("orgcur", configDy.getDynamicObject("orgcur").getPkValue());
			map.put("targetcur", configDy.getDynamicObject("targetcur").getPkValue());
			map.put("overlay", configDy.getBoolean("overlay"));
			// The key joins the table, original-currency and target-currency ids with hyphens,
			// e.g. ids 10, 1 and 2 give "10-1-2". Each cross rate rebuilds the same form to find
			// its row, and a later row with the same key replaces an earlier one.
			String key = String.join("-", map.get("exratetable").toString(), map.get("orgcur").toString(),
					map.get("targetcur").toString());
			configMap.put(key, map);
		}
		for (Map<String, Object> crossRateMap : crossRateList) {
			Long exratetable = (Long) crossRateMap.get("exctable");
			Long orgcur = (Long) crossRateMap.get("orgcur");
			Long targetcur = (Long) crossRateMap.get("cur");
			Date effectDate;
			Date expiryDate = null;
			try {
				// A missing effectdate (parse of null throws) or a malformed date skips this
				// entry; expirydate stays null when absent.
				DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
				effectDate = dateFormat.parse((String) crossRateMap.get("effectdate"));
				if (crossRateMap.get("expirydate") != null) {
					expiryDate = dateFormat.parse((String) crossRateMap.get("expirydate"));
				}
			} catch (Exception e) {
				continue;
			}
			// key:exratetable-orgcur-targetcur 获取表配置的信息，如下
			String key = String.join("-", exratetable.toString(), orgcur.toString(), targetcur.toString());
			Map<String, Object> config = configMap.get(key);
			QFilter exrateTableFilter = new QFilter("exctable", "=", exratetable);
			QFilter orgCurFilter = new QFilter("orgcur", "=", orgcur);
			QFilter curFilter = new QFilter("cur", "=", targetcur);
			QFilter effectDateFilter = new QFilter("effectdate", "=", effectDate);
			// The existing-rate lookup needs an exact match on all five fields, including a
			// possibly null expiry date.
			QFilter expiryDateFilter = new QFilter("expiryDate", "=", expiryDate);
			// 查询已有汇率
			DynamicObject exRateDy = BusinessDataServiceHelper.loadSingleFromCache("bd_exrate_tree",
					new QFilter[] { exrateTableFilter, orgCurFilter, curFilter, effectDateFilter, expiryDateFilter });
			// 汇率
			String excValStr = (String) crossRateMap.get("excval");
			// 间接汇率为直接汇率的倒数
			BigDecimal excVal = new BigDecimal(excValStr);
			BigDecimal precision = ExchangeRateService.getExRatePrecision(orgcur, targetcur);
			// The indirect rate is 1/excVal, rounded half-up to the pair's precision, or to 10
			// places when none is returned; e.g. excVal 8 with precision 4 gives 0.1250.
			BigDecimal inDirectExRate = BigDecimal.ONE.divide(excVal,
					precision == null ? 10 : precision.intValue(), RoundingMode.HALF_UP);
			if (exRateDy != null) {
				// A stored rate is changed only when its configuration row allows overlay;
				// otherwise the computed rate is dropped.
				if ((Boolean) config.get("overlay")) {
					exRateDy.set("excval", excVal);
					exRateDy.set("indirectexrate", inDirectExRate);
					exRateDy.set("datasource", "FX_002");
					exRateDy.set("computationrules", crossRateMap.get("computationrules"));
					SaveServiceHelper.save(new DynamicObject[] { exRateDy });
				}
			} else {
				DynamicObject crossRateDy = new DynamicObject(EntityMetadataCache.getDataEntityType("bd_exrate_tree"));
				crossRateDy.set("orgcur", BusinessDataServiceHelper.loadSingle(orgcur, "bd_currency"));
				crossRateDy.set("cur", BusinessDataServiceHelper.loadSingle(targetcur, "bd_currency"));
				crossRateDy.set("excval", excVal);
				crossRateDy.set("indirectexrate", inDirectExRate);
				crossRateDy.set("exctable",
						BusinessDataServiceHelper.loadSingle(crossRateMap.get("exctable"), "bd_exratetable"));
				crossRateDy.set("effectdate", effectDate);
				crossRateDy.set("expirydate", expiryDate);
				crossRateDy.set("datasource", "FX_002");
				crossRateDy.set("computationrules", crossRateMap.get("computationrules"));
				crossRateDy.set("status", "C");
				crossRateDy.set("enable", "1");
				crossRateDy.set("creator", RequestContext.get().getCurrUserId());
				crossRateDy.set("createtime", new Date());
				boolean check = checkValueRepeat(expiryDate, effectDate, (Long) crossRateMap.get("exctable"), orgcur, targetcur);
				if(!check) {
					continue;
				}
				OperationServiceHelper.executeOperate("save", "bd_exrate_tree", new DynamicObject[] { crossRateDy },
						null);
			}
		}
	}
	
	/**
	 * 校验交叉汇率
	 */
	private static boolean checkValueRepeat(Date expiryDate,Date effectDate, Long exctable,Long orgCur,Long cur)  {
		// Only rates with an expiry date are checked, so an open-ended new rate always passes.
		// Every stored rate of the same table and pair is compared, and the first overlap passes a
		// localized message with both currency ids to the logger and returns false.
		if (expiryDate != null) {
			QFilter qFilter = new QFilter("exctable", "=", exctable);
			qFilter.and("orgcur","=",orgCur);
			qFilter.and("cur","=",cur);
			DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bd_exrate_tree",
					"id,effectdate,expirydate", qFilter.toArray());
			for (DynamicObject dynamicObject : dynamicObjects) {
				Date effectDate2 = dynamicObject.getDate("effectdate");
				Date expiryDate2 = dynamicObject.getDate("expirydate");
				// 生效期与已有汇率的生效期是否重叠
				boolean dateIsOverlap = dateIsOverlap(effectDate,expiryDate, effectDate2, expiryDate2);
				if (dateIsOverlap) {
					String message = String.format(
							ResManager.loadKDString("“%1$s”/“%2$s”在生效期内的汇率已存在，请修改。",
									"ExRateEditPlugin_1", "bos-i18nbd-formplugin", new Object[0]),
							orgCur, cur);
					logger.error("校验交叉汇率失败",message);
					return false;
				}
			}
		}
		return true;
	}

	private static boolean dateIsOverlap(Date startDate1, Date endDate1, Date startDate2, Date endDate2) {
	    
	    // A missing bound on either period counts as overlap, so a stored rate without an expiry
	    // date blocks every new dated rate of the pair.
	    if (startDate1 == null || endDate1 == null || startDate2 == null || endDate2 == null) {
		return true;
	    }
		
		// 如果第一个时间段的结束时间早于第二个时间段的开始时间，则没有重叠
	    if (endDate1.getTime() < startDate2.getTime()) {
	        return false;
	    }

	    // 如果第二个时间段的结束时间早于第一个时间段的开始时间，则没有重叠
	    if (startDate1.getTime() > endDate2.getTime()) {
	        return false;
	    }

	    // 在所有其他情况下，时间段有重叠
	    return true;
	}

}
