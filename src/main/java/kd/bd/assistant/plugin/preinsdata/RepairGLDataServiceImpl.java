/*
 * Upgrade step that asks GLDataServiceHelper to repair the multi-language name field of four
 * entities under the default locale id. beforeExecuteSqlWithResult wraps the repair and reports
 * success, or the exception message on failure, through an UpgradeResult.
 */
package kd.bd.assistant.plugin.preinsdata;

import java.util.Collections;

import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.mulilang.GLDataServiceHelper;

public class RepairGLDataServiceImpl implements IUpgradeService {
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
        // The default locale is read once and shared by all four calls. They run in order, so an
        // exception in one stops the rest and marks the step failed.
        String localeId = GLDataServiceHelper.getDefaultLocaleId();
        GLDataServiceHelper.repairData("bd_exratetable" , Collections.singletonList("name") , localeId , true);
        GLDataServiceHelper.repairData("public_holiday" , Collections.singletonList("name") , localeId , true);
        GLDataServiceHelper.repairData("cts_zone" , Collections.singletonList("name") , localeId , true);
        GLDataServiceHelper.repairData("cts_zonetype_config" , Collections.singletonList("name") , localeId , true);
    }
}
