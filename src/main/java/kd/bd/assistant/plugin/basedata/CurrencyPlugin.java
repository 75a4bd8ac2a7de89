/*
 * Protects the currency's amount precision, which may not change once saved. Saving a new currency
 * first asks for confirmation, and a Yes answer re-runs save with a flag that skips the prompt.
 * Imports that would change an existing currency's precision are cancelled. The precision field is
 * disabled once the record has a primary key.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.EventObject;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * bd_currency - 币种--单据插件
 * 
 *
 */
public class CurrencyPlugin extends AbstractBillPlugIn {
	private static final String CURRENCY_SAVE = "currency_save";
	private static final String NUMBER = "number";
	private static final String OPPARAM_AFTERCONFIRM = "afterconfirm";
	private static final String AMOUNT_PRECISION = "amtprecision";
	private static final String PROJECT_NAME = "bos-i18nbd-formplugin";
	private static final String BD_CURRENCY = "bd_currency";

	/**
	 * 初始化事件
	 */
	@Override
	public void initialize() {
		super.initialize();
	}

	/**
	 * 操作响应事件
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		FormOperate operate = (FormOperate) args.getSource();
		if (operate instanceof Save) {
			RefObject<String> afterConfirm = new RefObject<String>();
			// The afterconfirm variable marks a save that was already confirmed, so it proceeds
			// without asking again.
			if (operate.getOption().tryGetVariableValue(OPPARAM_AFTERCONFIRM, afterConfirm)) {
				return;
			}
			Long id = (Long) this.getModel().getDataEntity().getPkValue();
			DynamicObject currencyObj = null;
			// A null or zero id counts as new, and so does a non-zero id that is not found in the
			// cache.
			if (id != null && id != 0) {
				currencyObj = BusinessDataServiceHelper.loadSingleFromCache(id, BD_CURRENCY);
			}
			if (null == currencyObj) {
				ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CURRENCY_SAVE, this);
				this.getView().showConfirm(ResManager.loadKDString("金额精度保存后不允许修改，请注意。", "CurrencyPlugin_1", PROJECT_NAME),
						MessageBoxOptions.YesNo, confirmCallBacks);

				// The first save is cancelled; confirmCallBack starts a fresh one if the user
				// answers Yes.
				args.setCancel(true);// 取消操作
				operate.getOption().setVariableValue(OPPARAM_AFTERCONFIRM, "true");
			}
		}
	}

	/**
	 * 确认框回调,如果用户选择是，则再次触发保存
	 */
	public void confirmCallBack(MessageBoxClosedEvent e) {
		String callBackId = e.getCallBackId();
		if (CURRENCY_SAVE.equals(callBackId)) {
			// 判断是点击了确认还是取消。点击了是
			if (MessageBoxResult.Yes.equals(e.getResult())) {
				OperateOption operateOption = OperateOption.create();
				operateOption.setVariableValue(OPPARAM_AFTERCONFIRM, "true");
				// A fresh option carries the flag, so beforeDoOperation returns at once and the
				// save runs.
				this.getView().invokeOperation("save", operateOption);
			}
		}
	}

	@Override
	public void beforeImportData(BeforeImportDataEventArgs e) {
		Map<String, Object> map = e.getOption();
		Map<String, Object> dataMap = e.getSourceData();
		// The import type may sit under either key casing, so both are tried.
		String importtype = (String) map.get("importtype");
		if (StringUtils.isBlank(importtype)) {
			importtype = (String) map.get("importType");
		}
		
		// 如果是新增需要放行
		if ("new".equals(importtype)) {
			return;
		}
		
		// 获取excel行里面的值
		Object number = dataMap.get(NUMBER);
		// Rows without a number or without a precision value cannot change precision, so they
		// pass.
		if (number == null || Objects.isNull(dataMap.get(AMOUNT_PRECISION))) {
			return;
		}
		
		// 导入方式为覆盖更新时，若系统中没有该币种，则允许继续导入
		if ("overridenew".equals(importtype)) {
			QFilter qFilter = new QFilter(NUMBER, "=", number.toString());
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(BD_CURRENCY, qFilter.toArray());
			if (dynamicObject == null)
				return;
		}
		
		// 获取现在界面的金额精度值
		int oldPrecision = (Integer) this.getModel().getValue(AMOUNT_PRECISION);
		// 获取Excel文件里的金额精度值
		int newPrecision = Integer.parseInt(dataMap.get(AMOUNT_PRECISION).toString());
		// 判断精度是否相同
		if (oldPrecision != newPrecision) {
			e.setCancel(true);// 取消导入
			e.setCancelMessage(ResManager.loadKDString("不能修改金额精度。", "CurrencyPlugin_0", PROJECT_NAME));
		}
	}

	/**
	 * 页面数据绑定后置事件
	 */
	@Override
	public void afterBindData(EventObject e) {
		Long id = (Long) this.getModel().getDataEntity().getPkValue();
		// Saved currencies keep their precision, so the field is locked; new ones, with an id of 0
		// or null, stay editable.
		if (id != null && id != 0) {
			this.getView().setEnable(false, AMOUNT_PRECISION);
		}
	}
	

}
