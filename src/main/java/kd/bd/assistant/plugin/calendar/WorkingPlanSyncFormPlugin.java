/*
 * Lists working plans available for sync and syncs the ones the user picks. Before binding, it
 * fetches plan summaries through WorkingPlanSyncUtil and fills the entry grid with number, name,
 * country and dates. Clicking OK collects the numbers of the selected rows and requests a detailed
 * sync for them. It then returns a map with "status" and "msg" to the parent and closes. Errors
 * while fetching are only logged; errors while syncing become an "error" status.
 */
package kd.bd.assistant.plugin.calendar;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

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
 * 工作日计划同步表单
 *
 */
public class WorkingPlanSyncFormPlugin extends AbstractFormPlugin implements ClickListener {

	/** 确定 */
	private static final String BTN_OK = "btnok";

	/** 编码 */
	private static final String NUMBER = "number";

	/** 名称 */
	private static final String NAME = "name";

	/** 国家 */
	private static final String COUNTRY = "country";

	/** 开始时间 */
	private static final String STARTDATE = "startdate";

	/** 结束时间 */
	private static final String ENDDATE = "enddate";

	/** 国家基础资料 */
	private static final String BD_COUNTRY = "bd_country";

	/** 日志 */
	private static final Log logger = LogFactory.getLog(WorkingPlanListPlugin.class);

	/** 分录标识 */
	public static final String ENTRYENTITY = "entryentity";
	/**
	 * 监听事件
	 *
	 * @param e 事件对象
	 */
	@Override
	public void registerListener(final EventObject e) {
		// 父类监听器
		super.registerListener(e);
		// 监听按钮
		addClickListeners(BTN_OK);
	}

	/**
	 * 绑定数据前事件
	 *
	 * @param e 事件对象
	 */
	@Override
	public void beforeBindData(final EventObject e) {
		// 父类事件
		super.beforeBindData(e);
		// Any exception is logged and swallowed, so the form still opens; rows added before a
		// mid-loop failure stay in the grid.
		try {
			List<WorkingPlan> data = WorkingPlanSyncUtil.workingPlanListSync();
			// An empty result leaves the grid untouched, without clearing it.
			if (!data.isEmpty()) {
				// Countries are loaded in one cache call keyed by id. Null ids are filtered out
				// and duplicates removed first, so plans sharing a country need only one load.
				Map<Object, DynamicObject> countryMap = BusinessDataServiceHelper.loadFromCache(data.stream()
						.map(WorkingPlan::getCountryId).filter(Objects::nonNull).distinct().toArray(), BD_COUNTRY);
				// 初始化分录实体
				DynamicObjectCollection entryentity = this.getModel().getEntryEntity(ENTRYENTITY);
				// Cleared before adding so a repeated bind does not duplicate rows.
				entryentity.clear();
				// 构造分录数据
				for (WorkingPlan plan : data) {
					DynamicObject dynamicObject = entryentity.addNew();
					String number = plan.getNumber();
					Long country = plan.getCountryId();
					Date startDate = plan.getStartDate();
					Date endDate = plan.getEndDate();
					// 设置值
					dynamicObject.set(NUMBER, number);
					dynamicObject.set(NAME, plan.getName());
					// A plan without a country leaves the field empty; an id absent from the
					// loaded map sets null.
					if (country != null) {
						dynamicObject.set(COUNTRY, countryMap.get(country));
					}
					dynamicObject.set(STARTDATE, startDate);
					dynamicObject.set(ENDDATE, endDate);
				}
			}
		} catch (Exception exception) {
			logger.error("同步获取工作日计划列表失败", exception);
		}
	}

	/**
	 * 点击确定按钮，同步选中的工作日计划并返回结果
	 */
	@Override
	public void click(EventObject evt) {
		// 父类点击功能
		super.click(evt);
		// 获取按钮
		Button source = (Button) evt.getSource();
		// 对比标识
		if (BTN_OK.equals(source.getKey())) {
			// 获取实体控件
			EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRYENTITY);
			// 选择行
			int[] selectRows = entryGrid.getSelectRows();
			// 获取分录实体
			DynamicObjectCollection entity = this.getModel().getEntryEntity(ENTRYENTITY);
			// 初始化数据
			List<String> numbers = new ArrayList<>();
			// 判断选择行
			if (selectRows != null && selectRows.length > 0) {
				// Selected indexes refer to positions in the entry collection, so each one maps
				// directly to the row holding its number.
				for (int selectRow : selectRows) {
					// 行数据
					DynamicObject dynamicObject = entity.get(selectRow);
					String number = dynamicObject.getString(NUMBER);
					numbers.add(number);
				}
			}
			// 同步信息
			Map<String, Object>  hashMap = new HashMap<>();
			// With no rows selected, the detail sync is still called with an empty list.
			try {
				WorkingPlanSyncUtil.workingPlanListDetailSync(numbers);
				String msg =
						ResManager.loadKDString("已成功同步工作日计划。", "WorkingPlanSyncFormPlugin_0", "bos-i18nbd-formplugin",
								new Object[0]);
				// These keys and the "success" value match what
				// WorkingPlanListPlugin.closedCallBack reads.
				hashMap.put("status", "success");
				hashMap.put("msg", msg);
			} catch (Exception e) {
				String msg =
						ResManager.loadKDString("工作日计划同步失败，请联系管理员。", "WorkingPlanSyncFormPlugin_1", "bos-i18nbd-formplugin",
								new Object[0]);
				hashMap.put("status", "error");
				hashMap.put("msg", msg);
				logger.error("工作日计划同步失败", e);
			}
			// Data is returned before closing so the parent's close callback receives the map.
			this.getView().returnDataToParent(hashMap);
			this.getView().close();
		}
	}
}
