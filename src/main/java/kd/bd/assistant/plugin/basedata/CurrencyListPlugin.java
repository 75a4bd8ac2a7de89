/*
 * Guards and opens the currency sort form from the currency list. Before the sort button's click
 * runs, the user's query permission on the sort form is checked for the current organization. Only
 * when that check passes does itemClick open the sort form as a modal dialog.
 */
package kd.bd.assistant.plugin.basedata;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * bd_currency - 币种--列表界面插件
 */
public class CurrencyListPlugin extends AbstractListPlugin {

	private static final String BTN_SORT = "tblsort";// 币种排序
	private static final String SORTFORM = "bd_currency_sort";
	private static final String QUERY_PERM = "47150e89000000ac"; // 权限点，查询

	/**
	 * 菜单按钮“币种排序” 权限判断
	 * 
	 * @param evt
	 */
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		// 菜单按钮-币种排序
		if (evt.getItemKey().equals(BTN_SORT)) {
			Long orgId = RequestContext.get().getOrgId();
			MainEntityType met = EntityMetadataCache.getDataEntityType(SORTFORM);
			String appNumber = getView().getFormShowParameter().getAppId();
			// Stays null when the list was opened without an app id; a failed lookup falls back to
			// the sort form's own app.
			String appid = null;
			if (!StringUtils.isBlank(appNumber)) {
				try {
					appid = AppMetadataCache.getAppInfo(appNumber).getId();
				} catch (Exception ex) {
					// 取不到应用信息时使用排序界面所属应用
					appid = met.getAppId();
				}
			}
			// A result of 0 is treated as no permission: an error is shown and the click is
			// cancelled, so itemClick never opens the form.
			if (PermissionServiceHelper.checkPermission(Long.parseLong(RequestContext.get().getUserId()),
					"DIM_ORG", orgId, appid, SORTFORM, QUERY_PERM) == 0) {
				getView()
						.showErrorNotification(ResManager.loadKDString("您没有“币种排序”的“查询”权限，请联系管理员。",
								"CurrencyListPlugin_0", "bos-bd-formplugin"));
				evt.setCancel(true);
				return;
			}

		}
		
	}

	/**
	 * 菜单按钮点击事件
	 * 
	 * @param evt
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		switch (itemKey) {
		case BTN_SORT:
			// 打开弹出币种排序界面
			showSortForm();
			break;
		default:
			break;
		}
	}

	/**
	 * 打开弹出币种排序界面
	 */
	private void showSortForm() {
		FormShowParameter fsp = new FormShowParameter();
		fsp.setFormId(SORTFORM);
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		getView().showForm(fsp);
	}

}
