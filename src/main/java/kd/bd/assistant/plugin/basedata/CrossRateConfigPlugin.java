/*
 * Opens the cross exchange rate configuration form in edit mode, bound to the first
 * bd_exrate_cross record that an unfiltered load returns; when no record exists, no primary key is
 * set.
 */
package kd.bd.assistant.plugin.basedata;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
* 交叉汇率参数配置
*/
public class CrossRateConfigPlugin extends AbstractFormPlugin {

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		BillShowParameter formShowParameter = (BillShowParameter)e.getFormShowParameter();
		formShowParameter.setStatus(OperationStatus.EDIT);
		DynamicObject[] load = BusinessDataServiceHelper.load("bd_exrate_cross", "", null);
		if(load != null && load.length != 0){
			formShowParameter.setPkId(load[0].getPkValue());
		}	
	}

}
