/*
 * Before data is bound, if the defaultcountry field is empty, fills it with the bd_country record
 * of id 1000001 from the cache, but only when that record exists and its enable value is "1".
 */
package kd.bd.assistant.plugin.basedata;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DefaultCountryFormPlugin extends AbstractFormPlugin {
    @Override
    public void beforeBindData(EventObject e) {
        DynamicObject object = (DynamicObject)this.getModel().getValue("defaultcountry");
        if (object == null) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(1000001L, "bd_country");
            if (dynamicObject != null && "1".equals(dynamicObject.getString("enable"))) {
                this.getModel().setValue("defaultcountry", dynamicObject);
            }

        }
    }
}
