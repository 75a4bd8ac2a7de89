/*
 * Upgrade step that links every exchange-rate sync entry to every currency pair. It reads all
 * currency-pair ids and all sync entry ids, then builds one row per combination with a new global
 * id. The rows go into T_INT_SYNC_CURRPAIR in a single batch, and the wrapper reports success or
 * the exception message in an UpgradeResult.
 */
package kd.bd.assistant.plugin.preinsdata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class RepairExrateSyncServiceImpl implements IUpgradeService {
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver , String iteration , String dbKey , String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        try {
            repairHistoryData();
            result.setLog("RepairExrateSyncServiceImpl Success.");
            result.setSuccess(true);
        } catch (Exception e) {
            result.setErrorInfo("RepairExrateSyncServiceImpl fail: " + e.getMessage());
            result.setSuccess(false);
        }
        return result;
    }

    /**
     * 修复历史数据
     */
    private void repairHistoryData() {
        List<Long> currIdList = new ArrayList<>(16);
        // Both queries read their whole tables without a filter.
        DB.query(DBRoute.basedata, "select fid from t_bd_exrate_currpair ", rs -> {
            while (rs.next()) {
                currIdList.add(rs.getLong("fid"));
            }
            return null;
        });
        List<Long> syncIdList = new ArrayList<>(16);
        DB.query(DBRoute.basedata, "select fentryid from t_int_exratesync_entry ", rs -> {
            while (rs.next()) {
                syncIdList.add(rs.getLong("fentryid"));
            }
            return null;
        });
        List<Object[]> list = new ArrayList<>(16);
        // The nested loops form the cross product: 3 sync entries and 4 currency pairs give 12
        // rows, each with its own FPKID.
        for (Long entryId : syncIdList) {
            for (Long currId : currIdList) {
                list.add(new Object[]{
                        DB.genGlobalLongId() ,
                        entryId ,
                        currId
                });
            }
        }
        // With no entries or no pairs the list stays empty and no insert is issued.
        if(!list.isEmpty()){
            DB.executeBatch(DBRoute.basedata, "INSERT INTO T_INT_SYNC_CURRPAIR"
                    + "(FPKID, fentryid, fbasedataid)"
                    + " VALUES (?, ?, ?)", list);
        }

    }
}
