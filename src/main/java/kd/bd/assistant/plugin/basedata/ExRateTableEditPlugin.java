/*
 * Drives the rate-table edit form from bd_exrate_config and from existing rate data. The
 * forbidmodifyrate control shows only when some config record has ratecontrol set. The expirydate
 * field is hidden when the single config record has its expirydate switch off. A successful
 * saveandnew opens a fresh rate-table form, floating. A change to expirydate is undone whenever
 * rate data for this table already exists in bd_exrate_tree, so the switch can only change on a
 * table without data.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class ExRateTableEditPlugin extends AbstractFormPlugin {

    private static final String BOS_I18NBD_FORMPLUGIN = "bos-i18nbd-formplugin";
    public  static final String EXPIRY_DATE = "expirydate";
    public static final String NUMBER = "number";
    public static final String BD_EXRATE_TREE = "bd_exrate_tree";
    public static final String  EXCTABLE="exctable";
    public static final String BD_EXRATETABLE = "bd_exratetable";
    public  static  final String BD_EXRATE_CONFIG ="bd_exrate_config";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Any config record with ratecontrol true is enough; unlike the expirydate check, the
        // number of records does not matter.
        QFilter filter = new QFilter("ratecontrol", "=", Boolean.TRUE);
        boolean exists = QueryServiceHelper.exists(
                BD_EXRATE_CONFIG,
                filter.toArray()
        );
        this.getView().setVisible(exists, "forbidmodifyrate");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        DynamicObject[] exRateConfig = BusinessDataServiceHelper.load(
                BD_EXRATE_CONFIG,
                "id,expirydate",
                new QFilter[]{}
        );

        if (exRateConfig != null && exRateConfig.length == 1) {
            boolean isOpen = exRateConfig[0].getBoolean(EXPIRY_DATE);
            if (!isOpen) {
                this.getView().setVisible(Boolean.FALSE, EXPIRY_DATE);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operationKey = afterDoOperationEventArgs.getObjectId();
        // Close returns before the result is read; every other operation needs a successful result
        // to go on.
        if ("close".equals(operationKey)) {
            return;
        }
        boolean result = afterDoOperationEventArgs.getOperationResult().isSuccess();
        if(!result){
            return;
        }
        if ("saveandnew".equals(operationKey)) {
            Map<String, Object> para = new HashMap<>();
            para.put("formId", BD_EXRATETABLE);
            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
            showParameter.getOpenStyle().setShowType(ShowType.Floating);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * Finds the rate table by the number on the form. When no saved table has that number, the
     * data query uses id 0, so the change stands unless tree rows reference id 0.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if(EXPIRY_DATE.equals(name)){
            Boolean newValue = (Boolean)e.getChangeSet()[0].getNewValue();
            Object number = this.getModel().getValue(NUMBER);
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(BD_EXRATETABLE,new QFilter(NUMBER,"=",number).toArray());
            boolean exists = QueryServiceHelper.exists(BD_EXRATE_TREE,new QFilter(EXCTABLE,"=",dynamicObject==null?Long.valueOf(0L):dynamicObject.getPkValue()).toArray());
            // Turning the switch on while rate data exists forces it back to false, and turning it
            // off forces it back to true. The reset is made between beginInit and endInit, then
            // pushed to the view so the form shows the restored value.
            if(exists && newValue){
                this.getView().showErrorNotification(ResManager.loadKDString("汇率表已存在汇率数据，不能开启。", "ExRateTableEditPlugin_0",BOS_I18NBD_FORMPLUGIN));
                this.getModel().getDataEntity().beginInit();
                this.getModel().setValue(EXPIRY_DATE, Boolean.FALSE);
                this.getView().updateView(EXPIRY_DATE);
                this.getModel().getDataEntity().endInit();
            }else if(exists){
                this.getView().showErrorNotification(ResManager.loadKDString("汇率表已存在汇率数据，不能关闭。", "ExRateTableEditPlugin_1",BOS_I18NBD_FORMPLUGIN));
                this.getModel().getDataEntity().beginInit();
                this.getModel().setValue(EXPIRY_DATE, Boolean.TRUE);
                this.getView().updateView(EXPIRY_DATE);
                this.getModel().getDataEntity().endInit();
            }
        }
    }
}
