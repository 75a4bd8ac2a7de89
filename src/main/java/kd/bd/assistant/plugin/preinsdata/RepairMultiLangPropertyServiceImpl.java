/*
 * Upgrade step that backfills missing zh_CN rows in the language tables of five working-calendar
 * tables. Each repair method takes three steps: read every base row into a map keyed by its id,
 * holding a ready insert row, then drop ids that already have a zh_CN row, then batch-insert the
 * rest. beforeExecuteSqlWithResult runs the five methods in a fixed order and records success, or
 * the message of the exception that stopped it, in an UpgradeResult.
 */
package kd.bd.assistant.plugin.preinsdata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class RepairMultiLangPropertyServiceImpl implements IUpgradeService {

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver , String iteration , String dbKey , String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        try {
            // The methods touch separate table pairs, so their order matters only because an
            // exception skips every method after it.
            repairWorkingPlanHistoryData();
            repairWorkingTimeHistoryData();
            repairWorkingHoursHistoryData();
            repairWorkingPlanHoursHistoryData();
            repairHolidayRangeHistoryData();
            result.setLog("repair multilangproperty Success.");
            result.setSuccess(true);
        } catch (Exception e) {
            result.setErrorInfo("repair multilangproperty fail: " + e.getMessage());
            result.setSuccess(false);
        }
        return result;
    }

    /**
     * 工作日历的多语言数据修复
     */
    @SuppressWarnings("unchecked")
    private void repairWorkingPlanHistoryData() {
        // Keying by FID keeps one pending row per base record and lets the second query remove ids
        // directly by key.
        Map<Long, Object[]> saveParams = new HashMap<>(16);

        DB.query(DBRoute.basedata, "SELECT FID,FNAME,FDESCRIPTION FROM T_INT_WORKINGPLAN ", rs -> {
            while (rs.next()) {
                // Each row holds a new string primary key, the base id, the fixed locale zh_CN,
                // and the base name and description, in the column order of insertSql.
                saveParams.put(rs.getLong("FID") , new Object[]{
                        ID.genStringId() ,
                        rs.getLong("FID") ,
                        "zh_CN" ,
                        rs.getString("FNAME") ,
                        rs.getString("FDESCRIPTION")
                });
            }
            // The callback's return value is not used; results reach the method only through
            // saveParams.
            return saveParams;
        });

        // Ids that already have a zh_CN row are removed, so a rerun adds nothing for them. Base
        // ids 1, 2 and 3 with a zh_CN row for 2 leave inserts for 1 and 3 only.
        DB.query(DBRoute.basedata, "SELECT FPKID,FID FROM T_INT_WORKINGPLAN_L WHERE FLOCALEID='zh_CN'", rs -> {
            while (rs.next()) {
                saveParams.remove(rs.getLong("FID"));
            }
            return saveParams;
        });

        String insertSql = "INSERT INTO T_INT_WORKINGPLAN_L(FPKID, FID, FLOCALEID, FNAME, FDESCRIPTION) VALUES (?, ?, ?, ?, ?)";
        // The batch runs only when at least one base row still lacks its zh_CN row.
        if (!saveParams.values().isEmpty()) {
            DB.executeBatch(DBRoute.basedata, insertSql, new ArrayList<Object[]>(saveParams.values()));
        }
    }

    /**
     * 工时模板的多语言数据修复
     */
    @SuppressWarnings("unchecked")
    private void repairWorkingTimeHistoryData() {
        // Same steps as the working-plan repair, but only the name column is copied, so each row
        // has four values.
        Map<Long, Object[]> saveParams = new HashMap<>(16);

        DB.query(DBRoute.basedata, "SELECT FID,FNAME FROM T_INT_WORKINGTIME ", rs -> {
            while (rs.next()) {
                saveParams.put(rs.getLong("FID") , new Object[]{
                        ID.genStringId() ,
                        rs.getLong("FID") ,
                        "zh_CN" ,
                        rs.getString("FNAME")
                });
            }
            return saveParams;
        });

        DB.query(DBRoute.basedata, "SELECT FPKID,FID FROM T_INT_WORKINGTIME_L WHERE FLOCALEID='zh_CN'", rs -> {
            while (rs.next()) {
                saveParams.remove(rs.getLong("FID"));
            }
            return saveParams;
        });

        String insertSql = "INSERT INTO T_INT_WORKINGTIME_L(FPKID, FID, FLOCALEID, FNAME) VALUES (?, ?, ?, ?)";
        if (!saveParams.values().isEmpty()) {
            DB.executeBatch(DBRoute.basedata, insertSql, new ArrayList<Object[]>(saveParams.values()));
        }
    }

    /**
     * 工作班次的多语言数据修复
     */
    @SuppressWarnings("unchecked")
    private void repairWorkingHoursHistoryData() {
        // Same read, filter and insert steps for T_INT_WORKINGHOURS, again copying only the name.
        Map<Long, Object[]> saveParams = new HashMap<>(16);

        DB.query(DBRoute.basedata, "SELECT FID,FNAME FROM T_INT_WORKINGHOURS ", rs -> {
            while (rs.next()) {
                saveParams.put(rs.getLong("FID") , new Object[]{
                        ID.genStringId() ,
                        rs.getLong("FID") ,
                        "zh_CN" ,
                        rs.getString("FNAME")
                });
            }
            return saveParams;
        });

        DB.query(DBRoute.basedata, "SELECT FPKID,FID FROM T_INT_WORKINGHOURS_L WHERE FLOCALEID='zh_CN'", rs -> {
            while (rs.next()) {
                saveParams.remove(rs.getLong("FID"));
            }
            return saveParams;
        });

        String insertSql = "INSERT INTO T_INT_WORKINGHOURS_L(FPKID, FID, FLOCALEID, FNAME) VALUES (?, ?, ?, ?)";
        if (!saveParams.values().isEmpty()) {
            DB.executeBatch(DBRoute.basedata, insertSql, new ArrayList<Object[]>(saveParams.values()));
        }
    }

    /**
     * 具体事项信息的多语言数据修复
     */
    @SuppressWarnings("unchecked")
    private void repairWorkingPlanHoursHistoryData() {
        // This entry table is keyed by FENTRYID instead of FID, and FSPECIALDESC is the text
        // copied into the zh_CN row.
        Map<Long, Object[]> saveParams = new HashMap<>(16);

        DB.query(DBRoute.basedata, "SELECT FENTRYID,FSPECIALDESC FROM T_INT_WORKINGPLANHOURS ", rs -> {
            while (rs.next()) {
                saveParams.put(rs.getLong("FENTRYID") , new Object[]{
                        ID.genStringId() ,
                        rs.getLong("FENTRYID") ,
                        "zh_CN" ,
                        rs.getString("FSPECIALDESC")
                });
            }
            return saveParams;
        });

        // The removal also uses FENTRYID, so it must stay the same key as the map built above for
        // the filter to match.
        DB.query(DBRoute.basedata, "SELECT FPKID,FENTRYID FROM T_INT_WORKINGPLANHOURS_L WHERE FLOCALEID='zh_CN'", rs -> {
            while (rs.next()) {
                saveParams.remove(rs.getLong("FENTRYID"));
            }
            return saveParams;
        });

        String insertSql = "INSERT INTO T_INT_WORKINGPLANHOURS_L(FPKID, FENTRYID, FLOCALEID, FSPECIALDESC) VALUES (?, ?, ?, ?)";
        if (!saveParams.values().isEmpty()) {
            DB.executeBatch(DBRoute.basedata, insertSql, new ArrayList<Object[]>(saveParams.values()));
        }
    }

    /**
     * 公休节假日的多语言数据修复
     */
    @SuppressWarnings("unchecked")
    private void repairHolidayRangeHistoryData() {
        // Also keyed by FENTRYID; FTEXT is the text copied into the zh_CN row.
        Map<Long, Object[]> saveParams = new HashMap<>(16);

        DB.query(DBRoute.basedata, "SELECT FENTRYID,FTEXT FROM T_INT_HOLIDAYRANGE ", rs -> {
            while (rs.next()) {
                saveParams.put(rs.getLong("FENTRYID") , new Object[]{
                        ID.genStringId() ,
                        rs.getLong("FENTRYID") ,
                        "zh_CN" ,
                        rs.getString("FTEXT")
                });
            }
            return saveParams;
        });

        DB.query(DBRoute.basedata, "SELECT FPKID,FENTRYID FROM T_INT_HOLIDAYRANGE_L WHERE FLOCALEID='zh_CN'", rs -> {
            while (rs.next()) {
                saveParams.remove(rs.getLong("FENTRYID"));
            }
            return saveParams;
        });

        // Rows left in the map are those with no zh_CN entry in T_INT_HOLIDAYRANGE_L; they are
        // inserted together in one batch.
        String insertSql = "INSERT INTO T_INT_HOLIDAYRANGE_L(FPKID, FENTRYID, FLOCALEID, FTEXT) VALUES (?, ?, ?, ?)";
        if (!saveParams.values().isEmpty()) {
            DB.executeBatch(DBRoute.basedata, insertSql, new ArrayList<Object[]>(saveParams.values()));
        }
    }
}
