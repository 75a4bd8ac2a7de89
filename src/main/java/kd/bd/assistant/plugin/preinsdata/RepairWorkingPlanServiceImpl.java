/*
 * Upgrade step that moves each working plan's working-time reference into T_INT_WORKINGTIME_CARD.
 * It reads plans whose FWORKINGTIMEID is not zero and builds one card row per plan. Each row has a
 * new global id, sequence 1, that working-time id and the plan's start and end dates. Existing
 * card rows for those plans are deleted before the new ones are inserted.
 */
package kd.bd.assistant.plugin.preinsdata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class RepairWorkingPlanServiceImpl implements IUpgradeService {
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver , String iteration , String dbKey , String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        try {
            repairHistoryData();
            result.setLog("repair workingplan Success.");
            result.setSuccess(true);
        } catch (Exception e) {
            result.setErrorInfo("repair workingplan fail: " + e.getMessage());
            result.setSuccess(false);
        }
        // 升级过程是否成功
        return result;
    }

    private void repairHistoryData() {
        List<Object[]> saveParams = new ArrayList<>(10);
        // deleteParams gets one FID for each row added to saveParams, so the two lists always have
        // equal size.
        List<Object[]> deleteParams = new ArrayList<>(10);
        DB.query(DBRoute.basedata ,
                "SELECT FID, FWORKINGTIMEID, FSTARTDATE, FENDDATE FROM T_INT_WORKINGPLAN WHERE FWORKINGTIMEID != 0;" , rs -> {
            while (rs.next()) {
                // Each plan gets one card at FSEQ 1 that covers the plan's own start and end
                // dates.
                saveParams.add(new Object[]{
                        DB.genGlobalLongId() ,
                        rs.getLong("FID") ,
                        1 ,
                        rs.getLong("FWORKINGTIMEID") ,
                        rs.getDate("FSTARTDATE") ,
                        rs.getDate("FENDDATE")
                });
                deleteParams.add(new Object[]{rs.getLong("FID")});
            }
            return saveParams;
        });
        String insertSql = "INSERT INTO T_INT_WORKINGTIME_CARD " +
                "(FENTRYID, FID, FSEQ, FWORKINGTIMEID, FSTARTDATE, FENDDATE) " +
                "VALUES (?, ?, ?, ?, ?, ?)";
        String deleteSql = "DELETE FROM T_INT_WORKINGTIME_CARD WHERE FID = ?";
        // Deleting first replaces any card rows a plan already has with the row built here, so a
        // rerun does not add a second card per plan.
        if (!deleteParams.isEmpty() && !saveParams.isEmpty()) {
            DB.executeBatch(DBRoute.basedata , deleteSql , deleteParams);
            DB.executeBatch(DBRoute.basedata , insertSql , saveParams);
        }
    }
}
