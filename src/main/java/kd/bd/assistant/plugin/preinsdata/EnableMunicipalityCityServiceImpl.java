/*
 * Upgrade step that sets the iscity flag on administrative-division records of four named
 * municipalities. beforeExecuteSqlWithResult runs updateCitySwitch and reports success, or the
 * exception message, through an UpgradeResult. updateCitySwitch finds which of four fixed ids are
 * disabled and loads the record whose id is one lower for each. It saves that record with iscity
 * true only when its name is one of the listed cities, it is enabled and the flag is not yet set.
 */
package kd.bd.assistant.plugin.preinsdata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @description 启用直辖市行政区划的isCity开关
 */
public class EnableMunicipalityCityServiceImpl implements IUpgradeService {

    private final static String BD_ADMINDIVISION = "bd_admindivision";

    private static final String IS_CITY = "iscity";
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver , String iteration , String dbKey , String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        try {
            updateCitySwitch();
            result.setLog("Municipality City Enable Success.");
            result.setSuccess(true);
        } catch (Exception e) {
            result.setErrorInfo("Municipality City Enable Failed: " + e.getMessage());
            result.setSuccess(false);
        }
        // 升级过程是否成功
        return result;
    }

    public void updateCitySwitch() {
        // The ids are matched against disabled rows, while the names are checked on the records
        // one id below them.
        List<Long> ids = Arrays.asList(124L , 142L , 2676L , 3135L);
        List<String> citys = Arrays.asList("北京市" , "重庆市" , "天津市" , "上海市");
        List<DynamicObject> objs = new ArrayList<>(10);
        QFilter[] qFilters = new QFilter[]{
                new QFilter("id" , "in" , ids) ,
                new QFilter("enable" , "=" , "0") ,
        };

        // Only the id column is selected, so getLong(0) in the loop reads that id.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(BD_ADMINDIVISION , "id" , qFilters);
        for (DynamicObject dynamicObject : dynamicObjects) {
            // 取已禁用区划的前一个id对应的区划
            DynamicObject object = BusinessDataServiceHelper.loadSingle(dynamicObject
                    .getLong(0) - 1 , BD_ADMINDIVISION);
            // If no record exists at id minus one, that id is skipped.
            if (object != null) {
                // Records already flagged, disabled or not named as one of the four cities are
                // left out, so a second run finds nothing new to save.
                if (citys.contains(object.getString("name")) && !object.getBoolean(IS_CITY)) {
                    if (object.getBoolean("enable")) {
                        object.set(IS_CITY , Boolean.TRUE);
                        objs.add(object);
                    }
                }
            }
        }
        // Every changed record is saved in one update call after the loop.
        SaveServiceHelper.update(objs.toArray(new DynamicObject[0]));
    }
}
