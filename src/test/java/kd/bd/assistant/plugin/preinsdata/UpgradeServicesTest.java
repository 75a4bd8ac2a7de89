/*
 * Seeds rows either as saved base data or as plain SQL on the basedata route, runs one upgrade
 * service through Host.upgrade, then reads tables back to check what the service wrote. Every test
 * first asserts success, using the service's error text as the failure message. The services cover
 * administrative divisions, missing default-locale text rows, working plan cards, country master
 * ids and exchange-rate sync currency pairs.
 */
package kd.bd.assistant.plugin.preinsdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Host;

/**
 * The upgrade services, run as the platform's upgrade runner runs them, on rows seeded in the platform database.
 */
class UpgradeServicesTest {

    @BeforeEach
    void start() {
        Host.start(1L);
    }

    private static void sql(String sql, Object... params) {
        // Writes straight to the tables, which lets a test seed a main row without its locale
        // rows.
        DB.update(DBRoute.basedata, sql, params);
    }

    private static List<String> rows(String sql, Object... params) {
        // Each row becomes its columns joined by '|'; a SQL null comes back from getString as null
        // and StringBuilder appends it as the text null, as the UPG_4 expectation shows.
        return DB.query(DBRoute.basedata, sql, params, rs -> {
            List<String> rows = new ArrayList<>();
            while (rs.next()) {
                StringBuilder row = new StringBuilder();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.append(i > 1 ? "|" : "").append(rs.getString(i));
                }
                rows.add(row.toString());
            }
            return rows;
        });
    }

    private static void division(long id, String name, String enable) {
        DynamicObject division = BusinessDataServiceHelper.newDynamicObject("bd_admindivision");
        division.set("id", id);
        // The number follows the id, so id 123 gets N123.
        division.set("number", "N" + id);
        division.set("name", name);
        division.set("enable", enable);
        SaveServiceHelper.save(new DynamicObject[]{division});
    }

    @Test
    void UPG_1_municipalitiesBecomeCities() {
        // Divisions are seeded in same-named pairs; for the first pair, enabled 123 has a disabled
        // twin 124, and only 123 is checked to become a city.
        division(123L, "北京市", "1");
        division(124L, "北京市", "0");
        division(141L, "重庆市", "1");
        division(142L, "重庆市", "1");
        division(2675L, "天津市", "0");
        division(2676L, "天津市", "0");

        UpgradeResult result = Host.upgrade(EnableMunicipalityCityServiceImpl.class.getName());

        assertTrue(result.isSuccess(), result.getErrorInfo());
        assertTrue(BusinessDataServiceHelper.loadSingle(123L, "bd_admindivision").getBoolean("iscity"));
        // 142 is not disabled, and 2675 is disabled itself: both stay as they were
        assertFalse(BusinessDataServiceHelper.loadSingle(141L, "bd_admindivision").getBoolean("iscity"));
        assertFalse(BusinessDataServiceHelper.loadSingle(2675L, "bd_admindivision").getBoolean("iscity"));
    }

    @Test
    void UPG_2_missingDefaultLocaleTextsAreAdded() {
        sql("INSERT INTO t_bd_exratetable (fid, fname) VALUES (1, '基准汇率表')");
        sql("INSERT INTO t_cts_zone (fid, fname) VALUES (2, '东八区')");

        UpgradeResult result = Host.upgrade(RepairGLDataServiceImpl.class.getName());

        assertTrue(result.isSuccess(), result.getErrorInfo());
        // Each missing locale row takes the main row's id and name under zh_CN.
        assertEquals("[1|zh_CN|基准汇率表]", rows("SELECT fid, flocaleid, fname FROM t_bd_exratetable_l").toString());
        assertEquals("[2|zh_CN|东八区]", rows("SELECT fid, flocaleid, fname FROM t_cts_zone_l").toString());
        // After the repair the name also reads back through base data loading.
        assertEquals("基准汇率表", BusinessDataServiceHelper.loadSingle(1L, "bd_exratetable").getLocaleString("name")
                .getLocaleValue());
    }

    @Test
    void UPG_3_missingDefaultLocaleTextsAreAddedForEveryField() {
        sql("INSERT INTO t_bd_currency (fid, fnumber, fname, fdescription) VALUES (7, 'CNY', '人民币', '法定货币')");
        // The zh_CN locale row exists but lacks the description; the query expects exactly one
        // zh_CN row afterwards, holding both fields, so the row is completed rather than
        // duplicated.
        sql("INSERT INTO t_bd_currency_l (fpkid, fid, flocaleid, fname) VALUES ('x', 7, 'zh_CN', '人民币')");

        UpgradeResult result = Host.upgrade(RepairGLDataServiceImpl2.class.getName());

        assertTrue(result.isSuccess(), result.getErrorInfo());
        assertEquals("[人民币|法定货币]", rows("SELECT fname, fdescription FROM t_bd_currency_l WHERE flocaleid = 'zh_CN'")
                .toString());
    }

    @Test
    void UPG_4_missingChineseRowsOfWorkingCalendarTexts() {
        sql("INSERT INTO T_INT_WORKINGPLAN (FID, FNAME, FDESCRIPTION) VALUES (10, '标准计划', '说明')");
        // Plan 11 already has its zh_CN row; plan 10 and holiday entry 20 have none.
        sql("INSERT INTO T_INT_WORKINGPLAN (FID, FNAME) VALUES (11, '已有计划')");
        sql("INSERT INTO T_INT_WORKINGPLAN_L (FPKID, FID, FLOCALEID, FNAME) VALUES ('a', 11, 'zh_CN', '已有计划')");
        sql("INSERT INTO T_INT_HOLIDAYRANGE (FENTRYID, FTEXT) VALUES (20, '春节')");

        UpgradeResult result = Host.upgrade(RepairMultiLangPropertyServiceImpl.class.getName());

        assertTrue(result.isSuccess(), result.getErrorInfo());
        // Plan 10 gets name and description; plan 11 keeps its single row, still without a
        // description.
        assertEquals("[10|标准计划|说明, 11|已有计划|null]",
                rows("SELECT FID, FNAME, FDESCRIPTION FROM T_INT_WORKINGPLAN_L ORDER BY FID").toString());
        // Holiday texts are keyed by FENTRYID rather than FID.
        assertEquals("[20|zh_CN|春节]", rows("SELECT FENTRYID, FLOCALEID, FTEXT FROM T_INT_HOLIDAYRANGE_L").toString());
    }

    @Test
    void UPG_5_workingTimeMovesToACard() {
        sql("INSERT INTO T_INT_WORKINGPLAN (FID, FWORKINGTIMEID, FSTARTDATE, FENDDATE) VALUES (10, 5, '2026-01-01', '2026-12-31')");
        // A plan with working time id 0 is expected to get no card.
        sql("INSERT INTO T_INT_WORKINGPLAN (FID, FWORKINGTIMEID) VALUES (11, 0)");

        UpgradeResult result = Host.upgrade(RepairWorkingPlanServiceImpl.class.getName());

        assertTrue(result.isSuccess(), result.getErrorInfo());
        // The one card belongs to plan 10, with sequence 1, its working time id 5 and both dates
        // read back with a zero time.
        assertEquals("[10|1|5|2026-01-01 00:00:00|2026-12-31 00:00:00]",
                rows("SELECT FID, FSEQ, FWORKINGTIMEID, FSTARTDATE, FENDDATE FROM T_INT_WORKINGTIME_CARD").toString());
    }

    @Test
    void UPG_6_presetCountriesGetTheirOwnMasterId() {
        sql("INSERT INTO t_bd_country (fid, fissystem, fmasterid) VALUES (1000001, '1', 0)");
        // Only the system country, fissystem '1', gets its own id as master id; the other keeps 0.
        sql("INSERT INTO t_bd_country (fid, fissystem, fmasterid) VALUES (5, '0', 0)");

        UpgradeResult result = Host.upgrade(UpdateCountryMasteridServiceImpl.class.getName());

        assertTrue(result.isSuccess(), result.getErrorInfo());
        assertEquals("[5|0, 1000001|1000001]", rows("SELECT fid, fmasterid FROM t_bd_country ORDER BY fid").toString());
    }

    @Test
    void SYNC_6_everySyncRuleGetsEveryCurrencyPair() {
        sql("INSERT INTO t_bd_exrate_currpair (fid, fnumber) VALUES (1, 'USD/CNY')");
        sql("INSERT INTO t_bd_exrate_currpair (fid, fnumber) VALUES (2, 'EUR/CNY')");
        // One sync rule entry, 30, against two currency pairs, so two link rows are expected.
        sql("INSERT INTO t_int_exratesync_entry (fentryid, fid) VALUES (30, 3)");

        UpgradeResult result = Host.upgrade(RepairExrateSyncServiceImpl.class.getName());

        assertTrue(result.isSuccess(), result.getErrorInfo());
        // The service's log text is checked exactly.
        assertEquals("RepairExrateSyncServiceImpl Success.", result.getLog());
        // Entry 30 gets one row per pair, linked through fbasedataid.
        assertEquals("[30|1, 30|2]", rows("SELECT fentryid, fbasedataid FROM T_INT_SYNC_CURRPAIR ORDER BY fbasedataid").toString());
    }
}
