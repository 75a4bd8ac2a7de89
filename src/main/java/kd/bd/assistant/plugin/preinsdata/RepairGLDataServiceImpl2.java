/*
 * Upgrade step that runs GLDataServiceHelper.repairData over eight entities, each with the
 * multi-language fields to repair and the default locale id. Its log and error texts reuse the
 * wording of RepairGLDataServiceImpl.
 */
package kd.bd.assistant.plugin.preinsdata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.mulilang.GLDataServiceHelper;

public class RepairGLDataServiceImpl2 implements IUpgradeService {
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver , String iteration , String dbKey , String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        try {
            repairHistoryData();
            result.setLog("RepairGLDataServiceImpl Success.");
            result.setSuccess(true);
        } catch (Exception e) {
            result.setErrorInfo("RepairGLDataServiceImpl fail: " + e.getMessage());
            result.setSuccess(false);
        }
        return result;
    }

    /**
     * 修复历史数据
     */
    private void repairHistoryData() {
        // Calls run one after another with the same locale. If one throws, the entities after it
        // are not repaired and the UpgradeResult carries that exception's message.
        String localeId = GLDataServiceHelper.getDefaultLocaleId();
        GLDataServiceHelper.repairData("bd_exratesync_guide" , Collections.singletonList("name") , localeId , true);
        // For bd_exratetable the field repaired here is mulilangtextfield, not the name field that
        // RepairGLDataServiceImpl repairs for it.
        GLDataServiceHelper.repairData("bd_exratetable" , Collections.singletonList("mulilangtextfield") , localeId , true);
        GLDataServiceHelper.repairData("bd_exrate_tree" , Collections.singletonList("name") , localeId , true);
        GLDataServiceHelper.repairData("bd_predata_version" , Collections.singletonList("guideinfo") , localeId , true);
        GLDataServiceHelper.repairData("inte_language" , Collections.singletonList("description") , localeId , true);
        GLDataServiceHelper.repairData("inte_timezone" , Collections.singletonList("simplecode") , localeId , true);
        // bd_currency needs two fields in one call, so a list holding name and description
        // replaces the singleton list used elsewhere.
        List<String> list = new ArrayList<>(2);
        list.add("name");
        list.add("description");
        GLDataServiceHelper.repairData("bd_currency" , list , localeId , true);
        GLDataServiceHelper.repairData("bd_admindivisionlevel" , Collections.singletonList("name") , localeId , true);
    }
}
