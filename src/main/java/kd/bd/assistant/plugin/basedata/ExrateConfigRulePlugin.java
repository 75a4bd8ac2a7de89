/*
 * Backs the foreign-currency management configuration form, which preOpenForm opens in edit mode
 * on the first stored bd_exrate_config record. Saving runs through a "donothing" operation.
 * beforeDoOperation cancels the platform operation, runs a pre-check pass, fills cron expressions
 * and validates the three entries. It then logs differences between the submitted and stored
 * currency rows, rewrites the currency rows in sorted order, saves, and creates or updates sync
 * plans through SyncPlanUtil. Property handlers guard switches that rate tables or sync rows
 * depend on and set them back when blocked, and the page cache carries a new row index and a
 * re-entry marker between events.
 */
package kd.bd.assistant.plugin.basedata;

import com.cronutils.model.CronType;
import com.cronutils.model.definition.CronDefinitionBuilder;
import com.cronutils.parser.CronParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bd.assistant.plugin.util.SyncPlanUtil;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.quartz.TriggerUtils;
import org.quartz.impl.triggers.CronTriggerImpl;

/**
 * @description 外币管理配置
 */
public class ExrateConfigRulePlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

	private static final String EXIT = "exit";
	private static final String BTN_SAVE = "btn_save";
	private static final String QUERY_LOG = "querylog";
	private static final String ENTRY_ENTITY = "entryentity";
	private static final String NUMBER = "number";
	private static final String EFFECTIVE_DATE = "effectivedate";
	private static final String EXRATE_SYNC = "exratesync";

	/**
	 * 外币管理配置
	 */
	public static final String BD_EXRATE_CONFIG = "bd_exrate_config";

	/**
	 * 外币管理配置-操作日志
	 */
	private static final String BD_EXRATE_CONFIG_OPLOG = "bd_exrate_config_oplog";
	private static final String SOURCE_CUR = "sourcecur";
	private static final String TARGET_CUR = "targetcur";
	private static final String IS_INDIRECT = "isindirect";
	private static final String OP_TYPE = "optype";
	private static final String OLD_VALUE = "oldvalue";
	private static final String NEW_VALUE = "newvalue";
	private static final String OP_TIME = "optime";
	private static final String USER_ID = "userid";
	private static final String CURRENCY1 = "currency1";
	private static final String CURRENCY2 = "currency2";
	private static final String INT_PRECISION_ENTRY = "int_precision_entry";
	private static final String EXRATESYNC_ENTRY = "exratesync_entry";
	private static final String EXRATE_TABLE = "exratetable";
	private static final String ID = "id";

	/**
	 * 外部汇率同步
	 */
	private static final String BD_EXRATESYNC_GUIDE = "bd_exratesync_guide";
	private static final String INDIRECT_EXRATE = "indirect_exrate";
	private static final String RATE_CONTROL = "ratecontrol";
	private static final String OPEN_INDIRECT_EXRATE = "open_indirect_exrate";
	private static final String NAME = "name";
	/**
	 * 同步协议
	 */
	public static final String BD_EXRATESYNC_PROTOCOL = "bd_exratesync_protocol";
	public static final String EXPIRY_DATE = "expirydate";
	public static final String SHOW_EXRATESYNC_ENTRY = "showexratesyncentry";
	public static final String CONFIRM_EXRATESYNC_TIME = "confirm_exratesync_time";
	private static final String AFTEROPP_DONOTHING = "afteropp_donothing";
	private static final String AFTEROPP_CONFIRM = "afterconfirm";

	/**
	 * 币种货币对
	 */
	private static final String BD_EXRATE_CURRPAIR = "bd_exrate_currpair";
	private static final String NEWSYNC_ENTRY = "newsyncentry";
	private static final String CURR_PAIR = "currpair";
	/**
	 * Quartz-dialect parser shared by all instances; checkCron uses it only so that malformed
	 * expressions throw before any fire times are computed.
	 */
	private static final CronParser parser = new CronParser(CronDefinitionBuilder.instanceDefinitionFor(CronType.QUARTZ));

	/**
	 * Registers clicks for the save, log and exit buttons, and sends F7 lookups on both
	 * precision-entry currency columns to beforeF7Select, which filters out currencies already
	 * paired.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(BTN_SAVE, QUERY_LOG, EXIT);
		BasedataEdit currency1 = this.getControl(CURRENCY1);
		currency1.addBeforeF7SelectListener(this);
		BasedataEdit currency2 = this.getControl(CURRENCY2);
		currency2.addBeforeF7SelectListener(this);
	}


	/**
	 * The notification-channel drop-down is rebuilt before binding so stored snotifytype values
	 * can be trimmed to the channels that currently exist.
	 */
	@Override
	public void beforeBindData(EventObject e){
		super.beforeBindData(e);
		setMsgChannelItem();
	}

	/**
	 * The form is always put in edit status; only when a stored configuration exists is its
	 * primary key set, so the form edits that record.
	 */
	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		BaseShowParameter formShowParameter = (BaseShowParameter) e.getFormShowParameter();
		formShowParameter.setStatus(OperationStatus.EDIT);
		DynamicObject[] load = BusinessDataServiceHelper.load(BD_EXRATE_CONFIG, "", null);
		if (load != null && load.length != 0) {
			formShowParameter.setPkId(load[0].getPkValue());
		}
	}

	/**
	 * Only Donothing operations are handled here, and they act as the save. A call carrying
	 * AFTEROPP_DONOTHING is the nested pre-check and passes through untouched. Every other call is
	 * cancelled and the save is done by hand below. AFTEROPP_CONFIRM marks a call made from
	 * confirmCallBack after a Yes answer, and it skips both the pre-check and cron generation.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		FormOperate source = (FormOperate) args.getSource();

		if (source instanceof Donothing) {
			RefObject<String> afterConfirm = new RefObject();
			//由预校验发起的操作直接放行
			if (source.getOption().tryGetVariableValue(AFTEROPP_DONOTHING, afterConfirm)) {
				return;
			}
			// Cancelling stops the platform's own processing; the steps below persist the data
			// directly.
			args.setCancel(true);

			Boolean success = true;
			//未经确认时先执行一次预校验
			if (!source.getOption().tryGetVariableValue(AFTEROPP_CONFIRM, afterConfirm)) {
				OperateOption operateOption = OperateOption.create();
				operateOption.setVariableValue(AFTEROPP_DONOTHING, "true");
				OperationResult donothing = this.getView().invokeOperation("donothing", operateOption);
				success = donothing.isSuccess();
			}
			if (success) {
				DynamicObject dataEntity = this.getModel().getDataEntity(true);
				Map<String, DynamicObject> bothCurMap = new HashMap<>(16);
				Map<String, DynamicObject> targetOnlyMap = new HashMap<>(16);
				Map<String, DynamicObject> sourceOnlyMap = new HashMap<>(16);
				DynamicObjectCollection entryentity = dataEntity.getDynamicObjectCollection(ENTRY_ENTITY);

				DynamicObjectCollection exrateSyncEntry = dataEntity.getDynamicObjectCollection(EXRATESYNC_ENTRY);
				DynamicObjectCollection precisionEntry = dataEntity.getDynamicObjectCollection(INT_PRECISION_ENTRY);
				// Fixed schedule types get their cron text written before validation, so checkCron
				// tests the generated value; a confirmed call keeps what is already on the rows.
				if (!source.getOption().tryGetVariableValue(AFTEROPP_CONFIRM, afterConfirm)) {
					success = buildCron(exrateSyncEntry);
				}
				//若分录验证不通过，则不继续校验
				if (success && this.validIntPrecisionEntry(precisionEntry)
						&& validEntryEntity(bothCurMap, targetOnlyMap, sourceOnlyMap, entryentity)
						&& validExrateSyncEntry(exrateSyncEntry)) {
					// Reached only when every check passed. The checks stop at the first failure,
					// so the three maps hold rows only when the precision entry was valid, and the
					// sync rows are checked only after the currency rows.
					Boolean exratesync = (Boolean) this.getModel().getValue(EXRATE_SYNC);
					QFilter qFilter = new QFilter(EXRATE_SYNC, "=", Boolean.TRUE);
					// Loaded before the save, so it shows the stored state: a non-null result
					// means sync was already enabled and saved, which later selects updateSyncPlan
					// with the old rows instead of createSyncPlan.
					DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(BD_EXRATE_CONFIG, "exratesync_entry.exratetable,exratesync_entry.datasource,exratesync_entry.type,exratesync_entry.cron,exratesync_entry.starttime,exratesync_entry.endtime,exratesync_entry.snotifytype,exratesync_entry.notifyuser, exratesync_entry.currpair", qFilter.toArray());
					// Logging must come before the rows are replaced and saved, because
					// recordEntryentity compares the maps with the record still in the database.
					recordEntryentity(bothCurMap, targetOnlyMap, sourceOnlyMap);
					// The grid is rebuilt from the maps: rows with both currencies first, then
					// target-only rows, then source-only rows, each group ordered by
					// sortEntryentity. validEntryEntity put every accepted row into exactly one
					// map under a unique key, so no row is dropped or doubled.
					entryentity.clear();
					this.sortEntryentity(bothCurMap, entryentity);
					this.sortEntryentity(targetOnlyMap, entryentity);
					this.sortEntryentity(sourceOnlyMap, entryentity);
					// The agreement record is written only when sync is being switched on and no
					// configuration with sync enabled was stored before.
					if (dynamicObject == null && exratesync) {
						this.saveAgreement();
					}
					SaveServiceHelper.save(new DynamicObject[]{dataEntity});
					this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "ExrateConfigRulePlugin_2", "bos-i18nbd-formplugin", new Object[0]), 3000);
					if (dynamicObject != null) {
						DynamicObjectCollection oldCollection = dynamicObject.getDynamicObjectCollection(EXRATESYNC_ENTRY);
						SyncPlanUtil.updateSyncPlan(oldCollection, exrateSyncEntry);
					} else {
						SyncPlanUtil.createSyncPlan(exrateSyncEntry);
					}
				}
			}
		}
	}

	/**
	 * Writes an enabled bd_exratesync_guide row stamped with the current user and time;
	 * beforeDoOperation calls it only when sync is enabled for the first time.
	 */
	private void saveAgreement() {
		DynamicObject dynamicObject = new DynamicObject(EntityMetadataCache.getDataEntityType(BD_EXRATESYNC_GUIDE));
		dynamicObject.set("creator", RequestContext.get().getCurrUserId());
		dynamicObject.set("createtime", new Date());
		dynamicObject.set("enable", "1");
		SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
	}

	/**
	 * 校验输入的外币同步设置信息是否有效
	 *
	 * @param collection 外币同步设置集合
	 * @return 校验结果
	 */
	private boolean validExrateSyncEntry(DynamicObjectCollection collection) {
		Set<String> set = new HashSet<>(16);

		// Rows are checked in order and the first failure stops the loop with a tip; rows are
		// keyed by rate-table number, so a second row for the same table fails.
		for (DynamicObject dynamicObject : collection) {
			DynamicObject table = dynamicObject.getDynamicObject(EXRATE_TABLE);
			if (set.contains(table.getString(NUMBER))) {
				this.getView().showTipNotification(ResManager.loadKDString("每个汇率表只能配置一条自动同步规则，请修改。", "ExrateConfigRulePlugin_12", "bos-i18nbd-formplugin", new Object[0]));
				return false;
			}
			Boolean exratesync = (Boolean) this.getModel().getValue(EXRATE_SYNC);
			Date endTime = (Date) dynamicObject.get("endtime");

			//存在未失效的自动同步计划时不能取消外部汇率同步
			if (!exratesync && endTime.after(new Date())) {
				// The flag is set back to true in the model, so the form shows sync enabled again
				// before this returns false.
				this.getModel().setValue(EXRATE_SYNC, Boolean.TRUE);
				this.getView().showTipNotification(ResManager.loadKDString("外币汇率同步设置中存在正在运行中的自动同步计划，请修改同步的失效日期，确保所有的自动同步计划都失效后才允许关闭外币汇率同步设置。",
						"ExrateConfigRulePlugin_13", "bos-i18nbd-formplugin", new Object[0]));
				return false;
			}

			// The cron here is either the value buildCron generated for a fixed type or the value
			// already on the row; a null or unparsable value ends in checkCron's catch block.
			String cron = (String) dynamicObject.get("cron");
			if (!checkCron(cron)) {
				return false;
			}

			set.add(table.getString(NUMBER));
		}

		return true;
	}

	/**
	 * 校验输入的币种设置信息是否有效
	 *
	 * @param collection 币种设置信息集合
	 * @return 校验结果
	 */
	private boolean validIntPrecisionEntry(DynamicObjectCollection collection) {
		// Both currency columns are required on every precision row; the reported row is 1-based,
		// so a blank currency at index 2 reports row 3.
		for (int i = 0; i < collection.size(); i++) {
			DynamicObject currency1 = collection.get(i).getDynamicObject(CURRENCY1);
			DynamicObject currency2 = collection.get(i).getDynamicObject(CURRENCY2);
			if (currency1 == null || currency2 == null) {
				this.getView().showTipNotification(String.format(ResManager.loadKDString("请输入第%s行币种。", "ExrateConfigRulePlugin_1", "bos-i18nbd-formplugin", new Object[0]), i + 1));
				return false;
			}
		}
		return true;
	}

	/**
	 * 依据提交的汇率表信息，比对后台数据库已存在的汇率表信息，以在比对过程中找出变化数据，并记录筛选结果到后台指定数据表中
	 *
	 * @param bothCurMap 记录源币和目标币都存在的汇率表条目
	 * @param targetOnlyMap 记录目标币存在而源币不存在的汇率表条目
	 * @param sourceOnlyMap 记录目标币不存在而源币存在的汇率表条目
	 */
	private void recordEntryentity(Map<String, DynamicObject> bothCurMap, Map<String, DynamicObject> targetOnlyMap, Map<String, DynamicObject> sourceOnlyMap) {
		//commitMap存储本次提交时所有汇率数据
		Map<String, DynamicObject> commitMap = new HashMap<>(16);
		//dbConfig存储数据库的所有汇率数据
		Set<String> dbConfig = new HashSet<>(16);
		List<DynamicObject> dynamicObjects = new ArrayList<>(10);
		// Only the first stored configuration record is compared, the same record preOpenForm
		// opens.
		DynamicObject[] load = BusinessDataServiceHelper.load(BD_EXRATE_CONFIG, "entryentity.sourcecur,entryentity.targetcur,entryentity.effectivedate,entryentity.isindirect", null);
		//根据数据库币种设置情况来记录币种设置信息日志
		if (load != null && load.length != 0) {
			DynamicObjectCollection entryentity = load[0].getDynamicObjectCollection(ENTRY_ENTITY);
			// commitMap is filled only when a stored record exists, so on the very first save no
			// add, change or delete log is written, and the final save receives an empty array.
			commitMap.putAll(bothCurMap);
			commitMap.putAll(targetOnlyMap);
			commitMap.putAll(sourceOnlyMap);
			for (DynamicObject dynamicObject : entryentity) {
				DynamicObject srcCur = dynamicObject.getDynamicObject(SOURCE_CUR);
				DynamicObject targetCur = dynamicObject.getDynamicObject(TARGET_CUR);
				Date effectivedate = dynamicObject.getDate(EFFECTIVE_DATE);
				Boolean isIndirect = dynamicObject.getBoolean(IS_INDIRECT);
				StringBuilder builder = new StringBuilder();
				Object sourceId = null;
				if (srcCur != null) {
					builder.append('p').append(srcCur.getString(NUMBER));
					sourceId = srcCur.getPkValue();
				}
				Object targetId = null;
				if (targetCur != null) {
					builder.append('a').append(targetCur.getString(NUMBER));
					targetId = targetCur.getPkValue();
				}
				// The key is built exactly as in validEntryEntity so that stored and submitted
				// rows with the same currencies and date match; source USD, target EUR and a date
				// of 86400000 ms give pUSDaEUR\-86400000.
				builder.append("\\-");
				builder.append(effectivedate.getTime());
				String configString = builder.toString();
				dbConfig.add(configString);
				// A stored row missing from the submission is logged as type 1 with only its old
				// indirect flag. A stored row still present is logged as type 0 only when the flag
				// changed, with old and new flags as '1' or '0'. Unchanged rows are not logged.
				DynamicObject commitData = commitMap.get(configString);
				//若提交项数据为空，记录删除操作，同时记录间接汇率状态
				if (commitData == null) {
					dynamicObjects.add(createOpLog(sourceId, targetId, effectivedate, 1, (isIndirect ? '1' : '0'), null));
				}
				else {
					Boolean indirect = commitData.getBoolean(IS_INDIRECT);
					if (!indirect.equals(isIndirect)) {
						//若间接汇率状态发生变化，记录修改操作
						dynamicObjects.add(createOpLog(sourceId, targetId, effectivedate, 0, (isIndirect ? '1' : '0'), (indirect ? '1' : '0')));
					}
				}
			}
		}
		// Submitted keys not found among the stored keys are logged as type 2, carrying only the
		// new indirect flag.
		Set<Map.Entry<String, DynamicObject>> commitKeys = commitMap.entrySet();
		for (Map.Entry<String, DynamicObject> next : commitKeys) {
			String key = next.getKey();
			//若数据库不存在该币种设置项，记录新增操作
			if (!dbConfig.contains(key)) {
				DynamicObject dynamicObject = next.getValue();
				DynamicObject srcCur = dynamicObject.getDynamicObject(SOURCE_CUR);
				DynamicObject targetCur = dynamicObject.getDynamicObject(TARGET_CUR);
				Object source = null;
				if (srcCur != null) {
					source = srcCur.getPkValue();
				}
				Object target = null;
				if (targetCur != null){
					target = targetCur.getPkValue();
				}
				Date effectivedate = dynamicObject.getDate(EFFECTIVE_DATE);
				Boolean isIndirect = dynamicObject.getBoolean(IS_INDIRECT);
				dynamicObjects.add(createOpLog(source, target, effectivedate, 2, null, (isIndirect ? '1' : '0')));
			}
		}
		// All log rows are collected first and saved in one call.
		DynamicObject[] dys = new DynamicObject[dynamicObjects.size()];
		for (int i = 0; i < dynamicObjects.size(); i++) {
			dys[i] = dynamicObjects.get(i);
		}
		SaveServiceHelper.save(dys);
	}

	/**
	 * 创建币种设置信息日志
	 *
	 * @param srccur 源币
	 * @param targetcur 目标币
	 * @param effectivedate 生效日期
	 * @param optype 类型
	 * @param oldValue 旧值
	 * @param newValue 新值
	 * @return 币种设置信息日志
	 */
	private DynamicObject createOpLog(Object srccur, Object targetcur, Date effectivedate, int optype, Character oldValue, Character newValue) {
		// Builds an unsaved bd_exrate_config_oplog row. optype 0, 1 and 2 are the change, delete
		// and add codes used by recordEntryentity. The values are '1' or '0' for the indirect
		// flag, null on the side an operation lacks, and the timestamp and user come from the
		// current request.
		DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(BD_EXRATE_CONFIG_OPLOG);
		dynamicObject.set(SOURCE_CUR, srccur);
		dynamicObject.set(TARGET_CUR, targetcur);
		dynamicObject.set(EFFECTIVE_DATE, effectivedate);
		dynamicObject.set(OP_TYPE, optype);
		dynamicObject.set(OLD_VALUE, oldValue);
		dynamicObject.set(NEW_VALUE, newValue);
		dynamicObject.set(OP_TIME, new Date());
		// The isindirect column of the log holds the localized caption of the changed setting, not
		// a boolean.
		dynamicObject.set(IS_INDIRECT, ResManager.loadKDString("使用间接汇率", "ExrateConfigRulePlugin_3", "bos-i18nbd-formplugin", new Object[0]));
		dynamicObject.set(USER_ID, RequestContext.get().getCurrUserId());
		return dynamicObject;
	}

	/**
	 * 校验输入的外币管理表设置是否有效
	 *
	 * @param bothCurMap 内部存储的源币和目标币都存在的汇率条目
	 * @param targetOnlyMap 内部存储的目标币存在、源币不存在的汇率条目
	 * @param sourceOnlyMap 内部存储的目标币不存在、源币存在的汇率条目
	 * @param entryentity 外币管理表配置信息
	 * @return 有效性
	 */
	private Boolean validEntryEntity(Map<String, DynamicObject> bothCurMap, Map<String, DynamicObject> targetOnlyMap, Map<String, DynamicObject> sourceOnlyMap, DynamicObjectCollection entryentity) {
		// Rows are checked in grid order and the first bad one stops the check with a tip naming
		// its 1-based row. Each valid row is keyed as 'p' plus the source number, 'a' plus the
		// target number, a backslash and hyphen, then the effective date in epoch milliseconds. It
		// is filed by which currencies are present, so a target-only EUR row dated 86400000 gets
		// aEUR\-86400000 in targetOnlyMap.
		Set<String> existConfigSet = new HashSet<>(16);
		for (int i = 0; i < entryentity.size(); i++) {
			DynamicObject dynamicObject = entryentity.get(i);
			DynamicObject srcCur = dynamicObject.getDynamicObject(SOURCE_CUR);
			DynamicObject targetCur = dynamicObject.getDynamicObject(TARGET_CUR);
			Date effectivedate = dynamicObject.getDate(EFFECTIVE_DATE);
			if (effectivedate == null) {
				this.getView().showTipNotification(String.format(ResManager.loadKDString("第%s行生效日期不能为空。", "ExrateConfigRulePlugin_4", "bos-i18nbd-formplugin", new Object[0]), i + 1));
				return Boolean.FALSE;
			}
			if (Objects.isNull(srcCur) && Objects.isNull(targetCur)) {
				this.getView().showTipNotification(String.format(ResManager.loadKDString("请输入第%s行原币或目标币。", "ExrateConfigRulePlugin_5", "bos-i18nbd-formplugin", new Object[0]), i + 1));
				return Boolean.FALSE;
			}
			StringBuilder configString = new StringBuilder();
			if (!Objects.isNull(srcCur)) {
				configString.append('p').append(srcCur.getString(NUMBER));
			}
			if (!Objects.isNull(targetCur)) {
				configString.append('a').append(targetCur.getString(NUMBER));
			}
			configString.append("\\-");
			configString.append(effectivedate.getTime());
			// Two rows with the same currencies and effective date share a key, so the later one
			// is rejected; the same pair with another date is accepted.
			if (!existConfigSet.add(configString.toString())) {
				this.getView().showTipNotification(String.format(ResManager.loadKDString("第%s行已存在配置，请检查。", "ExrateConfigRulePlugin_6", "bos-i18nbd-formplugin", new Object[0]), i + 1));
				return Boolean.FALSE;
			}
			// These branches are exclusive, and the earlier check guarantees at least one
			// currency, so every accepted row lands in exactly one map.
			if (!Objects.isNull(srcCur) && !Objects.isNull(targetCur)) {
				bothCurMap.put(configString.toString(), dynamicObject);
				continue;
			}
			if (!Objects.isNull(srcCur)) {
				sourceOnlyMap.put(configString.toString(), dynamicObject);
				continue;
			}
			if (!Objects.isNull(targetCur)) {
				targetOnlyMap.put(configString.toString(), dynamicObject);
			}
		}
		return Boolean.TRUE;
	}

	/**
	 * 对外币管理表条目按照源币和目标币各自排序，并将其添加到特定的数据集合中，以得到特定顺序的汇率数据
	 *
	 * @param entryentity 外币管理表条目
	 * @param entry 排序后的数据集合，用于存储外币管理表条目的排序结果
	 */
	private void sortEntryentity(Map<String, DynamicObject> entryentity, DynamicObjectCollection entry) {
		// Splitting a key at the hyphen gives a currency part such as pUSDaEUR\ and a millisecond
		// part such as 86400000; this first comparator orders keys by the currency part as text.
		Comparator<String> comparator = (s1, s2) -> {
			String s1s = s1.split("-")[0];
			String s2s = s2.split("-")[0];
			return s1s.compareTo(s2s);
		};
		//第一次按照币种部分排序并分组
		List<String> plList = entryentity.keySet().stream().sorted(comparator).collect(Collectors.toList());
		// Groups keys that share a currency part, keeping the groups in the order from the first
		// sort.
		LinkedHashMap<String, List<String>> linkedHashMap = new LinkedHashMap<>(16);
		for (String s : plList) {
			String key = s.split("-")[0];
			List<String> values = linkedHashMap.get(key);
			if (values == null) {
				values = new ArrayList<>(10);
			}
			values.add(s);
			linkedHashMap.put(key, values);
		}
		// Within each group, keys are ordered by the millisecond part compared as text and
		// reversed, so among timestamps of equal length the latest effective date comes first.
		comparator = (s1, s2) -> {
			String s1s = s1.split("-")[1];
			String s2s = s2.split("-")[1];
			return -s1s.compareTo(s2s);
		};
		//第二次比较按照各自所对应时间戳排序（降序）
		List<String> sortedKeys = new ArrayList<>(10);
		for (Map.Entry<String, List<String>> next : linkedHashMap.entrySet()) {
			List<String> values = next.getValue();
			sortedKeys.addAll(values.stream().sorted(comparator).collect(Collectors.toList()));
		}
		// Rows are appended, so calling this for several maps concatenates their groups in call
		// order.
		for (String key : sortedKeys) {
			DynamicObject dt = entryentity.get(key);
			entry.add(dt);
		}
	}

	/**
	 * Stores the index of the first added row in the page cache and enables its currency and date
	 * cells; afterDoOperation for NewEntry reads the same cache entry.
	 */
	public void afterAddRow(AfterAddRowEventArgs e) {
		getPageCache().put("index", e.getRowDataEntities()[0].getRowIndex() + "");
		this.getView().setEnable(Boolean.TRUE, Integer.parseInt(getPageCache().get("index")), new String[]{SOURCE_CUR, TARGET_CUR, EFFECTIVE_DATE});
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		Object source = afterDoOperationEventArgs.getSource();
		// After a Donothing operation, the cells of stored rows are disabled again and the view is
		// refreshed to show the re-sorted rows.
		if (source instanceof Donothing){
			this.lockCell();
			this.getView().updateView();
		}
		// Depends on afterAddRow having cached the index; with no cached value,
		// Integer.parseInt(null) throws NumberFormatException.
		if (source instanceof NewEntry){
			this.getView().setEnable(Boolean.TRUE,  Integer.parseInt(this.getPageCache().get("index")), new String[]{SOURCE_CUR, TARGET_CUR, EFFECTIVE_DATE});
		}
		// Each operation source is cast to FormOperate here. A new sync row gets every currency
		// pair id from the cached bd_exrate_currpair list preset in its currpair field, and the
		// last row is taken to be the new one.
		if (((FormOperate) source).getOperateKey().equals(NEWSYNC_ENTRY)){
			Map<Object, DynamicObject> currPairMap = BusinessDataServiceHelper.loadFromCache(BD_EXRATE_CURRPAIR, ID, (QFilter[])null);
			Object[] idArray = currPairMap.keySet().toArray();
			DynamicObjectCollection exrateSyncEntry = this.getModel().getDataEntity().getDynamicObjectCollection(EXRATESYNC_ENTRY);
			//指定下拉框默认值
			this.getModel().setValue(CURR_PAIR,idArray,exrateSyncEntry.size() - 1);
		}
	}

	/**
	 * Each branch reacts to one switch by its property name; the rate-control and expiry-date
	 * branches undo a switch-off while stored rate tables still rely on it, listing those tables
	 * and setting the value back to true.
	 */
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		// Only switching indirect rates on asks for confirmation; a Cancel answer is undone in
		// confirmCallBack under OPEN_INDIRECT_EXRATE.
		if (INDIRECT_EXRATE.equals(name)) {
			Boolean newValue = (Boolean) e.getChangeSet()[0].getNewValue();
			if (Boolean.TRUE.equals(newValue)) {
				String title = ResManager.loadKDString("确定启用间接汇率？", "ExrateConfigRulePlugin_7", "bos-i18nbd-formplugin", new Object[0]);
				String detailPart1 = ResManager.loadKDString("启用间接汇率后，外币汇率控件将根据配置表返回换算方式。", "ExrateConfigRulePlugin_8", "bos-i18nbd-formplugin", new Object[0]);
				String detailPart2 = ResManager.loadKDString("此开关一经打开不能关闭。", "ExrateConfigRulePlugin_9", "bos-i18nbd-formplugin", new Object[0]);
				ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(OPEN_INDIRECT_EXRATE, this);
				confirmCallBacks.setView(this.getView());
				this.getView().showConfirm(title, detailPart1 + detailPart2, MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
			}
		} else if (RATE_CONTROL.equals(name)) {
			// Switching rate control off is blocked while any bd_exratetable has forbidmodifyrate
			// set; each such table name goes on its own line of the message.
			Boolean newValue = (Boolean) e.getChangeSet()[0].getNewValue();
			if (Boolean.FALSE.equals(newValue)) {
				QFilter qFilter = new QFilter("forbidmodifyrate", "=", Boolean.TRUE);
				DynamicObject[] exRateTables = BusinessDataServiceHelper.load("bd_exratetable", "number," + NAME, qFilter.toArray());
				if (exRateTables != null && exRateTables.length > 0) {
					StringJoiner sj = new StringJoiner("\n");
					Arrays.stream(exRateTables).forEach(exRateTable -> {
						String message = ResManager.loadKDString("汇率表“%s”已开启“禁止修改汇率”功能。",
								"ExrateConfigRulePlugin_10", "bos-i18nbd-formplugin", new Object[]{exRateTable.getString(NAME)});
						sj.add(message);
					});

					String title = ResManager.loadKDString("不能执行该操作。", "ExrateConfigRulePlugin_11", "bos-i18nbd-formplugin", new Object[0]);
					this.getView().showMessage(title, sj.toString(), MessageTypes.Default);
					this.getModel().setValue(RATE_CONTROL, Boolean.TRUE);
				}
			}
		} else if (EXRATE_SYNC.equals(name)) {
			// Switching sync off is refused while sync rows exist. The refusal stores a marker in
			// the page cache before setting the value back to true, so the true change that
			// follows returns at the marker check. That change opens no agreement form and leaves
			// the entry visibility alone.
			Boolean newValue = (Boolean) e.getChangeSet()[0].getNewValue();
			IPageCache pageCache = this.getView().getPageCache();

			if (!newValue) {
				DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(EXRATESYNC_ENTRY);
				if (!entryEntity.isEmpty()) {
					this.getView().showTipNotification(ResManager.loadKDString("“自动同步配置”已存在，不能关闭“外部汇率同步”。",
							"ExrateConfigRulePlugin_21", "bos-i18nbd-formplugin", new Object[0]));
					pageCache.put(EXRATE_SYNC, EXRATE_SYNC);
					this.getModel().setValue(EXRATE_SYNC, Boolean.TRUE);
					return;
				}
			} else {
				// A true change that finds the marker is the reset made above; removing the marker
				// lets the next real change be handled normally.
				if (EXRATE_SYNC.equals(pageCache.get(EXRATE_SYNC))) {
					pageCache.remove(EXRATE_SYNC);
					return;
				}
			}

			// When no stored configuration has sync enabled, switching on opens the sync agreement
			// form modally and leaves showing the entry to closedCallBack; otherwise the entry
			// visibility flag follows the new value.
			QFilter qFilter = new QFilter(EXRATE_SYNC, "=", Boolean.TRUE);
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(BD_EXRATE_CONFIG, "exratesync_entry.syncplan,exratesync_entry.exratetable,exratesync_entry.datasource", qFilter.toArray());
			if (dynamicObject == null && newValue) {
				FormShowParameter formShowParameter = new FormShowParameter();
				formShowParameter.setCloseCallBack(new CloseCallBack(this, BD_EXRATESYNC_PROTOCOL));
				formShowParameter.setFormId(BD_EXRATESYNC_PROTOCOL);
				formShowParameter.setCustomParam(EXRATE_SYNC, Boolean.TRUE);
				formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
				this.getView().showForm(formShowParameter);
			} else {
				this.getModel().setValue(SHOW_EXRATESYNC_ENTRY, newValue);
			}
		} else if (EXPIRY_DATE.equals(name)) {
			// Switching expiry dates off is blocked while any enabled bd_exratetable has
			// expirydate set; the tables are listed and the value is set back to true.
			Boolean isOpen = (Boolean) e.getChangeSet()[0].getNewValue();
			if (Boolean.FALSE.equals(isOpen)) {
				QFilter[] qFilters = new QFilter[]{new QFilter("enable", "=", "1"), new QFilter("expirydate", "=", Boolean.TRUE)};
				DynamicObject[] exRateTables = BusinessDataServiceHelper.load("bd_exratetable", "number," + NAME, qFilters);
				if (exRateTables != null && exRateTables.length > 0) {
					StringJoiner sj = new StringJoiner("\n");
					Arrays.stream(exRateTables).forEach(exRateTable -> {
						String message = ResManager.loadKDString("汇率表【%s】",
								"ExrateConfigRulePlugin_14", "bos-i18nbd-formplugin", new Object[]{exRateTable.getString(NAME)});
						sj.add(message);
					});

					String title = ResManager.loadKDString("存在汇率表已“启用失效日期”，无法关闭。", "ExrateConfigRulePlugin_15", "bos-i18nbd-formplugin", new Object[0]);
					this.getView().showMessage(title, sj.toString(), MessageTypes.Default);
					this.getModel().setValue(EXPIRY_DATE, Boolean.TRUE);
				}
			}
		}
	}

	/**
	 * A null return from the agreement form means it closed without agreement, so sync is switched
	 * off; any non-null value shows the sync entry.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		if (BD_EXRATESYNC_PROTOCOL.equals(closedCallBackEvent.getActionId())) {
			Boolean agree = (Boolean) closedCallBackEvent.getReturnData();
			if (agree == null) {
				this.getModel().setValue(EXRATE_SYNC, Boolean.FALSE);
			} else {
				this.getModel().setValue(SHOW_EXRATESYNC_ENTRY, Boolean.TRUE);
			}
		}
	}

	/**
	 * Cancel on the indirect-rate prompt turns that switch back off. Yes on the
	 * CONFIRM_EXRATESYNC_TIME prompt re-runs the save with AFTEROPP_CONFIRM set, so
	 * beforeDoOperation skips the pre-check and cron generation.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		if (OPEN_INDIRECT_EXRATE.equals(evt.getCallBackId()) && MessageBoxResult.Cancel.equals(evt.getResult())) {
			this.getModel().setValue(INDIRECT_EXRATE, Boolean.FALSE);
		}
		if (CONFIRM_EXRATESYNC_TIME.equals(evt.getCallBackId()) && MessageBoxResult.Yes.equals(evt.getResult())) {
			OperateOption operateOption = OperateOption.create();
			operateOption.setVariableValue(AFTEROPP_CONFIRM, "true");
			this.getView().invokeOperation("donothing", operateOption);
		}
	}

	/**
	 * Stored rows are locked each time data is bound.
	 */
	@Override
	public void afterBindData(EventObject e) {
		this.lockCell();
	}

	//锁定已保存的分录行
	private void lockCell(){
		// Disables the source, target and effective-date cells on row indexes 0 to n-1, where n is
		// the number of rows in the stored record, so rows at higher indexes stay editable.
		DynamicObject[] load = BusinessDataServiceHelper.load(BD_EXRATE_CONFIG, ENTRY_ENTITY, null);
		if (load != null && load.length != 0) {
			DynamicObjectCollection entryentity = load[0].getDynamicObjectCollection(ENTRY_ENTITY);
			for (int i =0;i < entryentity.size();i++) {
				this.getView().setEnable(Boolean.FALSE, i, new String[]{SOURCE_CUR, TARGET_CUR, EFFECTIVE_DATE});
			}
		}
	}
	/**
	 * Narrows the currency lookup on a precision row so the same pair cannot appear twice. The
	 * first loop takes the currency already chosen in the other column of the edited row. The
	 * second collects every currency paired with it on other complete rows, and those ids are
	 * excluded. If row 0 holds A and B and row 1 has currency1 A, picking currency2 on row 1 hides
	 * B.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		String name = evt.getProperty().getName();
		if(CURRENCY1.equals(name) || CURRENCY2.equals(name)){
			Set<Long> longSet = new HashSet<>();
			DynamicObjectCollection collection = this.getModel().getDataEntity(true).getDynamicObjectCollection(INT_PRECISION_ENTRY);
			Long id = null;
			for(int i =0; i < collection.size() ; i++){
				DynamicObject object1 = collection.get(i).getDynamicObject(CURRENCY1);
				DynamicObject object2 = collection.get(i).getDynamicObject(CURRENCY2);
				if(i == evt.getRow() && object1 != null&& CURRENCY2.equals(name)){
					id = object1.getLong(ID);
				}
				if(i == evt.getRow() && object2 != null&& CURRENCY1.equals(name)){
					id = object2.getLong(ID);
				}
			}
			// When the other column of the edited row is empty, id stays null and nothing is
			// excluded.
			for (int i =0 ; i < collection.size() ;i ++){
				if(i != evt.getRow() && id != null){
					DynamicObject otherObj1 = collection.get(i).getDynamicObject(CURRENCY1);
					DynamicObject otherObj2 = collection.get(i).getDynamicObject(CURRENCY2);
					if(otherObj1 != null && otherObj2 != null){
						long otherId1 = otherObj1.getLong(ID);
						long otherId2 = otherObj2.getLong(ID);
						if(id == otherId1){
							longSet.add(otherId2);
						}
						if(id == otherId2){
							longSet.add(otherId1);
						}
					}
				}
			}
			// The exclusion is added to the lookup list's own filters before it opens.
			if(!longSet.isEmpty()){
				ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
				List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
				qFilters.add(new QFilter(ID, "not in",longSet));
			}
		}
	}
	/**
	 * 构建自动同步的cron表达式
	 */
	private boolean buildCron(DynamicObjectCollection collection){
		// Sets the cron only on rows with both a schedule type and a start time. Type 0 becomes
		// daily at 09:30:00, type 1 the first day of each month at 06:00:00, and any other type
		// keeps its existing cron. The method always returns true, so it never stops the save.
		for(DynamicObject dynamicObject : collection){
			String type = (String)dynamicObject.get("type");
			Date startTime = (Date)dynamicObject.get("starttime");
			if(type != null && startTime != null){
				switch (type){
					case "0":
						dynamicObject.set("cron","0 30 9 * * ?");
						break;
					case "1":
						dynamicObject.set("cron","0 0 6 1 * ?");
						break;
					default:
						break;
				}
			}
		}
		return true;
	}

	/**
	 *  判断cron表达式是否满足要求,触发间隔不能小于一分钟
	 */
	private boolean checkCron(String cron) {
		// Accepts an expression only if it parses under the Quartz definition and its next two
		// fire times are at least one minute apart. 0 30 9 * * ? fires 86,400,000 ms apart and
		// passes; * * * * * ? fires 1,000 ms apart and fails. Any exception, including one for
		// fewer than two future fire times, is reported as a malformed expression.
		try {
			parser.parse(cron);
			CronTriggerImpl cronTriggerImpl = new CronTriggerImpl();
			cronTriggerImpl.setCronExpression(cron);
			List<Date> dates = TriggerUtils.computeFireTimes(cronTriggerImpl, null, 2);
			long leadTime = Math.abs(dates.get(1).getTime() - dates.get(0).getTime());
			// 60 * 1000 is one minute in milliseconds; a gap of exactly 60,000 passes.
			if(leadTime >= 60 * 1000){
				return true;
			}
			this.getView().showErrorNotification(ResManager.loadKDString("\"cron表达式\"的周期设置仅支持分钟级别，请修改。", "ExrateConfigRulePlugin_19", "bos-i18nbd-formplugin", new Object[0]));
			return false;
		} catch (Exception ex) {
			this.getView().showErrorNotification(ResManager.loadKDString("\"cron表达式\"设置错误，请修改。", "ExrateConfigRulePlugin_20", "bos-i18nbd-formplugin", new Object[0]));
			return false;
		}
	}
	/**
	 * 按照消息服务的消息渠道中心填充消息渠道
	 */
	private void setMsgChannelItem() {
		// Offers only enabled msg_channel entries as notification types, leaving out sysnotice in
		// any letter case. The caption is the localized channel name, or empty when the name is
		// missing.
		Set<String> set = new HashSet<>();
		String selectField = "id, number, name, enable";
		DynamicObject[] channelArray = BusinessDataServiceHelper.load("msg_channel", selectField, null);

		// 填充下拉选项
		List<ComboItem> comboItemList = new ArrayList<>(10);
		if (channelArray != null && channelArray.length > 0) {
			for (DynamicObject channelDo : channelArray) {
				OrmLocaleValue name = (OrmLocaleValue) channelDo.get("name");
				String number = channelDo.getString("number");
				boolean enable = channelDo.getBoolean("enable");
				if (enable && !"sysnotice".equalsIgnoreCase(number)) {
					set.add(number);
					ComboItem comboItem = new ComboItem();
					comboItem.setValue(number);
					comboItem.setCaption(new LocaleString(name != null ? name.getLocaleValue() : ""));
					comboItemList.add(comboItem);
				}
			}
		}
		ComboEdit combo = (ComboEdit) this.getView().getControl("snotifytype");
		combo.setComboItems(comboItemList);

		// Each sync row's comma-separated snotifytype keeps only offered channel numbers. Values
		// pass through a HashSet, so duplicates drop and the rejoined order may change, and a row
		// with no matching channel gets an empty string.
		DynamicObjectCollection collection = this.getModel().getDataEntity(true).getDynamicObjectCollection(EXRATESYNC_ENTRY);
		//排除与消息服务的消息渠道不一致的通知方式
		for(DynamicObject dynamicObject:collection){
			String snotifytype = dynamicObject.getString("snotifytype");
			if(snotifytype != null){
				String[] split = snotifytype.split(",");
				Set<String> valueSet = Arrays.stream(split).collect(Collectors.toSet());
				valueSet.retainAll(set);
				String value = String.join(",", valueSet);
				dynamicObject.set("snotifytype",value);
			}
		}
	}
}
