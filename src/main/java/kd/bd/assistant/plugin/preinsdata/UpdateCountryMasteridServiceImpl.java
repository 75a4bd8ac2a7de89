/*
 * Upgrade step that sets FMASTERID to the record's own FID for system countries whose master id is
 * still 0. It collects those ids with one query, then updates them in a single batch. The wrapper
 * records success or the exception message in an UpgradeResult.
 */
package kd.bd.assistant.plugin.preinsdata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class UpdateCountryMasteridServiceImpl implements IUpgradeService {
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver , String iteration , String dbKey , String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        try {
            repairHistoryData();
            result.setLog("UpdateCountryMasterid Success.");
            result.setSuccess(true);
        } catch (Exception e) {
            result.setErrorInfo("UpdateCountryMasterid fail: " + e.getMessage());
            result.setSuccess(false);
        }
        // 升级过程是否成功
        return result;
    }

    private void repairHistoryData() {
        List<Object[]> updateParams = new ArrayList<>(10);
        DB.query(DBRoute.basedata ,
                "SELECT FID FROM T_BD_COUNTRY WHERE FISSYSTEM = '1' AND FMASTERID = 0;" , rs -> {
            while (rs.next()) {
                // The id is bound twice: once as the new FMASTERID and once as the WHERE key. For
                // FID 42 the row becomes FMASTERID = 42.
                updateParams.add(new Object[]{
                        rs.getLong("FID") ,
                        rs.getLong("FID")
                });
            }
            return updateParams;
        });
        String updateSql = "UPDATE T_BD_COUNTRY SET FMASTERID = ? WHERE FID = ?";
        // Updated rows no longer match FMASTERID = 0, so a second run finds none and skips the
        // batch.
        if (!updateParams.isEmpty()) {
            DB.executeBatch(DBRoute.basedata , updateSql , updateParams);
        }
    }
}
