/*
 * Drives the add and edit form for administrative divisions. A new record opened from a tree node
 * carries custom params id and isCountry, and afterCreateNewData uses them to preset country,
 * parent and level. That is either a first-level division under a country or a division one level
 * below an existing one, and the level and parent pickers are narrowed to match. On save,
 * beforeDoOperation relaxes some mandatory flags, checks that the level equals the parent's level
 * plus one (or 1 with no parent), builds the full name and rejects duplicate sibling names through
 * AdminDivisionService. afterDoOperation then restores the flags, refreshes the parent tree node,
 * updates the leaf and child data and clears the city caches. The import hooks add the Importable
 * feature to a fixed set of fields and remove it afterwards, tracked by isUpdateImportable.
 */
package kd.bd.assistant.plugin.basedata;

import static kd.bd.assistant.plugin.basedata.AdminDivisionConst.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.FeatureOption;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.UserProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.CityCacheUtil;
import kd.bos.form.field.TextEdit;
import kd.bos.form.fieldtip.DeleteRule;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 行政区划编辑页面插件
 */
public class AdminDivisionEditPagePlugin extends AbstractFormPlugin implements ClickListener {

	private static final Log LOGGER = LogFactory.getLog(AdminDivisionEditPagePlugin.class);
	private final AdminDivisionService adminDivisionService = new AdminDivisionService();
	/**
	 * True from the point where beforeImportData has added the Importable feature until
	 * afterImportData removes it. handleImportFeatures adds to the feature value rather than
	 * setting a bit, so this flag keeps the add and the remove paired.
	 */
	private boolean isUpdateImportable = false;
	/**
	 * Id of the tree's root node. A new record opened from it gets no preset country, parent or
	 * level, and no picker filters.
	 */
	private static final String NODE_ROOT_ID = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";
	/**
	 * Custom param key saying whether the id param names a country (true) or an administrative
	 * division (false).
	 */
	private static final String IS_COUNTRY = "isCountry";

	@Override
	public void initialize() {
		super.initialize();
		this.addClickListeners(ADMIN_DIVISION_LEVEL);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit adF7 = (BasedataEdit)this.getControl(PARENT);
		// Before the parent picker opens, copies this form's custom params into the picker's
		// params and adds countryId once a country is chosen, so the picker receives the current
		// country.
		adF7.addBeforeF7SelectListener(evt -> {
			Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
			evt.getFormShowParameter().getCustomParams().putAll(customParams);
			DynamicObject country = (DynamicObject)this.getModel().getValue(COUNTRY);
			if (country == null) {
				return;
			}
			evt.getFormShowParameter().getCustomParams().put("countryId", country.getPkValue());
		});

		// Filters for the level picker, built from the model at listener registration: the same
		// country, and a level strictly above the parent's. For example, a parent at level 2
		// allows only levels 3 and up. With no country yet, it returns before any filter is set.
		List<QFilter> filters = new ArrayList<>(2);
		DynamicObject country = (DynamicObject)this.getModel().getValue(COUNTRY);
		if (country == null) {
			return;
		}
		filters.add(new QFilter(COUNTRY, "=", Long.valueOf(country.getString(ID))));
		DynamicObject parent = (DynamicObject)this.getModel().getValue(PARENT);
		if (null != parent) {
			filters.add(new QFilter(LEVEL, ">", Long.valueOf(parent.getLong(LEVEL))));
		}
		BasedataEdit levelEdit = (BasedataEdit)this.getControl(ADMIN_DIVISION_LEVEL);
		levelEdit.setQFilters(filters);
	}

	@Override
	public void afterCreateNewData(final EventObject e) {
		// The level and parent fields are locked on new records because their values come from the
		// tree node the form was opened from.
		this.getView().setEnable(false, new String[] {ADMIN_DIVISION_LEVEL});
		this.getView().setEnable(false, new String[] {PARENT});
		FormShowParameter parameter = this.getView().getFormShowParameter();
		String id = (String)parameter.getCustomParam(ID);
		Boolean isCountry = (Boolean)parameter.getCustomParam(IS_COUNTRY);
		// Both params are needed. Without them the form opens with no presets and no picker
		// filters.
		if (StringUtils.isEmpty(id) || isCountry == null) {
			return;
		}
		// The root node skips the presets but still reaches setBaseDataFieldFilter, which returns
		// at once for the root id.
		if (!NODE_ROOT_ID.equals(id)) {
			if (isCountry) {
				// 在国家下面新增
				baseOnCountryCreateAdminDivision(id);
			} else {
				// 在行政区划下面新增
				baseOnNotCountryCreateAdminDivision(id);
			}
		}
		setBaseDataFieldFilter(id);
	}

	/**
	 * 根据国家ID新增行政区划
	 *
	 * @param currentNodeId 国家ID
	 */
	private void baseOnCountryCreateAdminDivision(String currentNodeId) {
		// Finds this country's level record with level 1, loaded through the cache.
		QFilter qFilter =
				new QFilter(COUNTRY + "." + ID, "=", Long.valueOf(currentNodeId)).and(LEVEL, "=", FIRST_LEVEL);
		DynamicObject adminDivisionLevel =
				BusinessDataServiceHelper.loadSingleFromCache(ADMIN_DIVISION_LEVEL_ENTITY, qFilter.toArray());
		// If the country defines no level 1, an error is shown and no field is set.
		if (adminDivisionLevel == null) {
			getView().showErrorNotification(ResManager.loadKDString("\u884c\u653f\u7ea7\u6b21\u4e0d\u5b58\u5728\uff0c\u8bf7\u68c0\u67e5\u3002",
					"AdminDivisionEditPagePlugin_1", BOS_BD_FORMPLUGIN));
			return;
		}
		// The country comes from the level record, the parent is cleared, and the integer level is
		// set to 1 alongside the level record.
		getModel().setValue(COUNTRY, adminDivisionLevel.getDynamicObject(COUNTRY));
		getModel().setValue(PARENT, null);
		getModel().setValue(ADMIN_DIVISION_LEVEL, adminDivisionLevel);
		getModel().setValue(LEVEL, FIRST_LEVEL);
	}

	/**
	 * 根据非国家生成行政区划
	 *
	 * @param currentNodeId 行政区划ID
	 */
	private void baseOnNotCountryCreateAdminDivision(String currentNodeId) {
		// A missing division throws KDBizException instead of showing a notification, which stops
		// form creation.
		DynamicObject adminDivision = BusinessDataServiceHelper.loadSingle(currentNodeId, ADMIN_DIVISION_ENTITY);
		if (adminDivision == null) {
			throw new KDBizException(ResManager.loadKDString("\u7a0b\u5e8f\u5f02\u5e38\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u3002",
					"AdminDivisionEditPagePlugin_0", BOS_BD_FORMPLUGIN));
		}
		// The Optional chain yields null when the division has no country, which leads to the
		// error below.
		String countryId = Optional.of(adminDivision).map(item -> item.getDynamicObject(COUNTRY))
				.map(country -> country.getString(ID)).orElse(null);
		String currentLevel = adminDivision.getDynamicObject(ADMIN_DIVISION_LEVEL).getString(LEVEL);
		if (countryId == null) {
			getView().showErrorNotification(ResManager.loadKDString("\u7a0b\u5e8f\u5f02\u5e38\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u3002",
					"AdminDivisionEditPagePlugin_0", BOS_BD_FORMPLUGIN));
			return;
		}
		if (currentLevel == null) {
			getView().showErrorNotification(ResManager.loadKDString("\u884c\u653f\u7ea7\u6b21\u4e0d\u5b58\u5728\uff0c\u8bf7\u68c0\u67e5\u3002",
					"AdminDivisionEditPagePlugin_1", BOS_BD_FORMPLUGIN));
			return;
		}
		QFilter qFilter = new QFilter(COUNTRY + "." + ID, "=", Long.valueOf(countryId));
		// The child level is the current level plus one. A division at level "2" looks up level 3
		// of the same country. If no such level record exists, the level field is set to null.
		qFilter.and(LEVEL, "=", Integer.parseInt(currentLevel) + 1);
		DynamicObject adminDivisionLevel =
				BusinessDataServiceHelper.loadSingleFromCache(ADMIN_DIVISION_LEVEL_ENTITY, qFilter.toArray());
		getModel().setValue(COUNTRY, adminDivision.getDynamicObject(COUNTRY));
		getModel().setValue(PARENT, adminDivision);
		getModel().setValue(ADMIN_DIVISION_LEVEL, adminDivisionLevel);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		FormOperate formOp = (FormOperate)args.getSource();
		String operateKey = formOp.getOperateKey();
		// Only the save operation is checked here, and every other operation passes through.
		if (SAVE.equals(operateKey)) {
			// 动态设置必填属性
			// 保存时不用校验的字段放宽校验
			MainEntityType dataEntityType = this.getView().getModel().getDataEntityType();
			// Makes uplevelnum and upleveltype optional and name mandatory on the entity type for
			// this save. afterDoOperation sets them back.
			Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
			((TextProp)allFields.get(UP_LEVEL_NUM)).setMustInput(false);
			((ComboProp)allFields.get(UP_LEVEL_TYPE)).setMustInput(false);
			((MuliLangTextProp)allFields.get(NAME)).setMustInput(true);

			Object parentObj = getModel().getValue(PARENT);
			DynamicObject parent = null;
			if (parentObj != null) {
				parent = (DynamicObject)parentObj;
			}

			// 区划级次
			DynamicObject adminDivisionLevel = (DynamicObject)getModel().getValue(ADMIN_DIVISION_LEVEL);
			// A missing level counts as 0, which fails both checks below. With no parent 0 differs
			// from 1, and with a parent at level L, 0 never equals L+1 for L of 0 or more.
			int level = adminDivisionLevel == null ? 0 : adminDivisionLevel.getInt(LEVEL);
			// “新增”行政级次只允许为1
			if (null == parent && (FIRST_LEVEL != level)) {
				args.setCancel(true);
				this.getView().showErrorNotification(ResManager.loadKDString("\u56fd\u5bb6\u4e0b\u53ea\u80fd\u65b0\u589e\u7b2c1\u7ea7\u7684\u533a\u5212\u3002",
						"AdminDivisionEditPagePlugin_2", BOS_BD_FORMPLUGIN));
				return;
			}
			// “新增”行政级次只允许上级为直接上级
			if (null != parent && (level != (parent.getInt(LEVEL) + 1))) {
				args.setCancel(true);
				this.getView().showErrorNotification(ResManager.loadKDString("\u4e0d\u80fd\u8de8\u7ea7\u65b0\u589e\u884c\u653f\u533a\u5212\u3002",
						"AdminDivisionEditPagePlugin_3", BOS_BD_FORMPLUGIN));
				return;
			}
			// 同级名称校验
			String number = (String)getModel().getValue(NUMBER);
			// Takes the name in the current locale for the duplicate check.
			String name = ((OrmLocaleValue)getModel().getValue(NAME)).getLocaleValue();
			String parentNumber = null;
			if (parent != null) {
				parentNumber = parent.getString(NUMBER);
			}
			// 自动生成fullname
			autoGenerateFullName(parent);
			// NEW for new records and OVERRIDE when the form was opened in EDIT status. The value
			// is passed to the duplicate check.
			String operateType = NEW;
			if (OperationStatus.EDIT == this.getView().getFormShowParameter().getStatus()) {
				operateType = OVERRIDE;
			}
			String countryNumber = ((DynamicObject)getModel().getValue(COUNTRY)).getString(NUMBER);
			// On a duplicate, the save is cancelled and an error tip is placed on the name field.
			// The tip carries a DeleteRule on that field with action "isChange".
			if (adminDivisionService.isDuplicateNameInParent(number, level, name, parentNumber, countryNumber, null,
					operateType)) {
				args.setCancel(true);
				FieldTip fieldTip = new FieldTip();
				fieldTip.setLevel(FieldTip.FieldTipsLevel.Error);
				fieldTip.setTip(ResManager.loadKDString("\u6570\u636e\u5df2\u5b58\u5728", "AdminDivisionEditPagePlugin_4",
						BOS_BD_FORMPLUGIN));
				fieldTip.setFieldKey(NAME);
				fieldTip.setSuccess(false);
				DeleteRule deleteRule = new DeleteRule();
				deleteRule.setFields(Collections.singletonList(NAME));
				deleteRule.setAction("isChange");
				fieldTip.setDeleteRule(deleteRule);
				this.getView().showFieldTip(fieldTip);
			}
		}
	}

	/**
	 * 自动生成行政区划全称
	 *
	 * @param parent 上级行政区划
	 */
	private void autoGenerateFullName(DynamicObject parent) {
		// For each locale present in the name, the full name becomes the parent's full name in
		// that locale, then "_", then the name. For example, parent "A_B" and name "C" give
		// "A_B_C". With no parent, the full name equals the name in each locale.
		OrmLocaleValue currentName = (OrmLocaleValue)this.getView().getModel().getValue(NAME);
		LocaleString currentFullName = new LocaleString();
		if (parent != null) {
			ILocaleString parentLocaleName = parent.getLocaleString(FULL_NAME);
			currentName.forEach(
					(localeId, value) -> currentFullName.setItem(localeId,
							parentLocaleName.get(localeId) + "_" + currentName.get(localeId)));
		} else {
			currentName.forEach((localeId, value) -> currentFullName.setItem(localeId, currentName.get(localeId)));
		}
		this.getView().getModel().setValue(FULL_NAME, currentFullName);
	}

	/**
	 * 更新树父节点的节点
	 *
	 * @param afterDoOperationEventArgs 参数
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		// Everything here runs inside a try block, so any failure after the operation is only
		// logged and never reaches the user.
		try {
			String operateKey = afterDoOperationEventArgs.getOperateKey();

			// 恢复之前校验 点击保存的时候 放开校验规则
			MainEntityType dataEntityType = this.getView().getModel().getDataEntityType();
			// Reverses the mandatory-flag changes made in beforeDoOperation. This runs after every
			// operation, not only after save.
			Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
			((TextProp)allFields.get(UP_LEVEL_NUM)).setMustInput(true);
			((ComboProp)allFields.get(UP_LEVEL_TYPE)).setMustInput(true);
			((MuliLangTextProp)allFields.get(NAME)).setMustInput(false);

			OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();

			if (SAVE.equals(operateKey)) {
				// 刷新父节点的节点
				TreeView treeView = this.getView().getParentView() == null ? null
						: (TreeView)this.getView().getParentView().getControl("treeview");
				// The tree lives in the parent view. With no parent view, no tree or no focused
				// node, the tree refresh is skipped.
				Map<String, Object> focusNode = treeView == null ? null : treeView.getTreeState().getFocusNode();
				if (focusNode != null) {
					// Rebuilds the focused node from its id, text and parentid and sends it to the
					// tree. sendFormAction then pushes the pending tree update to the parent view.
					TreeNode treeNode = new TreeNode("", "", "", true);
					treeNode.setId((String)focusNode.get(ID));
					treeNode.setText((String)focusNode.get("text"));
					treeNode.setParentid((String)focusNode.get("parentid"));
					treeView.updateNode(treeNode);
					treeNode.setChildren(new ArrayList<>());
					getView().sendFormAction(getView().getParentView());
				}

				// 更新上级的末级标识
				// 修改保存后，父级的子集要跟着改变
				DynamicObject entity = this.getView().getModel().getDataEntity();
				String number = entity.getString(NUMBER);
				DynamicObject parent = entity.getDynamicObject(PARENT);
				String parentNumber = null;
				if (parent != null) {
					parentNumber = entity.getDynamicObject(PARENT).getString(NUMBER);
				}
				// Lets the service update the leaf flag of the parent identified by parentNumber,
				// which is null for a first-level division.
				adminDivisionService.updateParentIsLeaf(number, parentNumber);
				// Only edits propagate to child divisions, since a new record has no children yet.
				if (operationStatus == OperationStatus.EDIT) {
					adminDivisionService.updateChildrenAdminDivision(number);
				}
				// Clears the client-side city data first, then the server-side city cache, so both
				// reflect the saved division.
				this.getView().executeClientCommand("clearCityDataCache");
				// 清除城市缓存
				CityCacheUtil.clearCityCache();
			}
		} catch (Exception e) {
			LOGGER.error(String.format("\u4fdd\u5b58\u64cd\u4f5c\u540e\uff1a%s", e.getMessage()), e);
		}
	}

	@Override
	public void beforeBindData(EventObject e) {
		TextEdit nameEdit = (TextEdit)this.getView().getControl(NAME);

		FormShowParameter parameter = this.getView().getFormShowParameter();
		OperationStatus status = parameter.getStatus();
		// In edit mode, a system-preset record keeps only iscity, citynumber and timezone
		// editable. Number, name, parent, level, spellings and area code are locked.
		if (OperationStatus.EDIT == status) {
			// 编码、名称、上级区划、区划级次、全拼、简拼、电话区号不可编辑
			Object id = ((BaseShowParameter)((BaseView)e.getSource()).getFormShowParameter()).getPkId();
			if (id != null && adminDivisionService.isSystemFromId(id.toString())) {
				getView().setEnable(true, IS_CITY, CITY_NUMBER, TIME_ZONE);
				getView().setEnable(false, NUMBER, NAME, PARENT, ADMIN_DIVISION_LEVEL, FULL_SPELL, SIMPLE_SPELL,
						AREA_CODE);
			}
		}
		// The name control is marked mandatory in every status.
		nameEdit.setMustInput(true);
	}

	@Override
	public void afterBindData(EventObject e) {
		if (e.getSource() instanceof BaseView) {
			BaseView source = (BaseView)e.getSource();
			// 新增状态
			if (this.getView().getFormShowParameter().getStatus() == OperationStatus.ADDNEW) {
				Object id = ((BaseShowParameter)((BaseView)e.getSource()).getFormShowParameter()).getPkId();
				// A null primary key means a truly new record. The tree node id and isCountry flag
				// (false when absent) are used to ask the service for the default iscity value of
				// the next level.
				if (id == null) {
					// 新增取页面节点的id
					id = source.getFormShowParameter().getCustomParam(ID);
					boolean isCountry = Boolean.TRUE.equals(source.getFormShowParameter().getCustomParam(IS_COUNTRY));
					String isCity = adminDivisionService.getNextLevelIsCity(id, isCountry);
					getModel().setValue(IS_CITY, isCity);
				}
			}
		}
		// Clears the dirty flag so the defaults set while loading do not count as user changes.
		getModel().setDataChanged(false);
	}

	@Override
	public void addClickListeners(final String... keys) {
		super.addClickListeners(keys);
	}

	/**
	 * 根据ID设置基础资料字段的过滤条件
	 *
	 * @param id 行政区划ID
	 */
	private void setBaseDataFieldFilter(String id) {
		// Id "0" or the root id means there is no country or division context, so no filter is
		// set.
		if ("0".equals(id) || NODE_ROOT_ID.equals(id)) {
			return;
		}
		// Unboxes isCountry, which afterCreateNewData has already checked is not null before
		// calling this method.
		boolean isCountry = (Boolean)this.getView().getFormShowParameter().getCustomParam(IS_COUNTRY);
		BasedataEdit levelDataEdit = (BasedataEdit)this.getView().getControl(ADMIN_DIVISION_LEVEL);
		if (isCountry) {
			// 在国家下新增，级次按国家过滤
			levelDataEdit.setQFilter(new QFilter(COUNTRY, "=", Long.valueOf(id)));
		} else {
			// Loads the division and limits the level picker to its country's levels above its
			// own. A division at level 2 allows levels 3 and up, and the parent picker is limited
			// to the same country.
			DynamicObject adminDivision = BusinessDataServiceHelper.loadSingle(Long.valueOf(id), ADMIN_DIVISION_ENTITY);
			if (adminDivision != null) {
				DynamicObject country = (DynamicObject)adminDivision.get(COUNTRY);
				DynamicObject adminDivLevel = (DynamicObject)adminDivision.get(ADMIN_DIVISION_LEVEL);
				String countryId = country.getString(ID);
				Long level = adminDivLevel.getLong(LEVEL);
				// 级次只能选同一国家下低于当前区划级次的
				QFilter countryFilter = new QFilter(COUNTRY, "=", Long.valueOf(countryId));
				QFilter levelFilter = new QFilter(LEVEL, ">", level);
				List<QFilter> filters = new ArrayList<>(2);
				filters.add(countryFilter);
				filters.add(levelFilter);
				levelDataEdit.setQFilters(filters);
				// 上级区划按国家过滤
				BasedataEdit parent = (BasedataEdit)this.getControl(PARENT);
				parent.setQFilter(countryFilter);
			}
		}
	}

	/**
	 * When the parent changes, the level picker is rebuilt for the same country with levels above
	 * the new parent's, or with the country filter alone if the parent was cleared. The chosen
	 * level is also reset so the user must pick it again.
	 */
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		if (PARENT.equals(name)) {
			List<QFilter> filters = new ArrayList<>();
			DynamicObject country = (DynamicObject)this.getModel().getValue(COUNTRY);
			QFilter countryFilter = new QFilter(COUNTRY, "=", country.getPkValue());
			filters.add(countryFilter);
			// 修改上级的时候要更改行政区划级次
			DynamicObject parent = (DynamicObject)this.getModel().getValue(PARENT);
			if (null != parent) {
				Long level = parent.getLong(LEVEL);
				QFilter levelFilter = new QFilter(LEVEL, ">", level);
				filters.add(levelFilter);
			}
			BasedataEdit levelDataEdit = (BasedataEdit)this.getView().getControl(ADMIN_DIVISION_LEVEL);
			levelDataEdit.setQFilters(filters);
			getModel().setValue(ADMIN_DIVISION_LEVEL, null);
		}
	}

	@Override
	public void beforeImportData(BeforeImportDataEventArgs e) {
		// 导入的时候在引入上级字段和级次
		if (!isUpdateImportable) {
			// 取得模型的元数据实体
			MainEntityType mainEntityType = ((BillModel)e.getSource()).getMainEntityType();
			int openImportableVal = FeatureOption.Importable.getValue();
			handleImportFeatures(mainEntityType, openImportableVal);
			isUpdateImportable = true;
		}
		super.beforeImportData(e);
	}

	/**
	 * 处理支持导入及导出的功能项
	 *
	 * @param mainEntityType 数据模型目录
	 * @param val 更新值
	 */
	private void handleImportFeatures(MainEntityType mainEntityType, int val) {
		// Adds val to the feature value of eight fields: parent, level number, country, level
		// record, full name, long number, disabler and disable date. A positive val adds the
		// Importable feature and a negative val removes it. Because it adds rather than sets a
		// bit, it must be called in matched pairs.
		Map<String, IDataEntityProperty> allFields = mainEntityType.getAllFields();
		ParentBasedataProp parentFieldProp = (ParentBasedataProp)allFields.get(PARENT);
		BasedataProp countryFieldProp = (BasedataProp)allFields.get(COUNTRY);
		BasedataProp levelFieldProp = (BasedataProp)allFields.get(ADMIN_DIVISION_LEVEL);
		TextProp fullNameFieldProp = (TextProp)allFields.get(FULL_NAME);
		TextProp longNumberFieldProp = (TextProp)allFields.get(LONG_NUMBER);
		UserProp disablerProp = (UserProp)allFields.get(DISABLER);
		DateTimeProp disableDateProp = (DateTimeProp)allFields.get(DISABLE_DATE);
		IntegerProp levelProp = (IntegerProp)allFields.get(LEVEL);
		parentFieldProp.setFeatures(parentFieldProp.getFeatures() + val);
		levelProp.setFeatures(levelProp.getFeatures() + val);
		countryFieldProp.setFeatures(countryFieldProp.getFeatures() + val);
		levelFieldProp.setFeatures(levelFieldProp.getFeatures() + val);
		fullNameFieldProp.setFeatures(fullNameFieldProp.getFeatures() + val);
		longNumberFieldProp.setFeatures(longNumberFieldProp.getFeatures() + val);
		disablerProp.setFeatures(disablerProp.getFeatures() + val);
		disableDateProp.setFeatures(disableDateProp.getFeatures() + val);
	}

	@Override
	public void afterImportData(ImportDataEventArgs e) {
		if (isUpdateImportable) {
			// 取得模型的元数据实体
			MainEntityType mainEntityType = ((BillModel)e.getSource()).getMainEntityType();
			// 移除引入上级编码和级次
			int closeImportableVal = -FeatureOption.Importable.getValue();
			handleImportFeatures(mainEntityType, closeImportableVal);
			isUpdateImportable = false;
		}
	}

}
