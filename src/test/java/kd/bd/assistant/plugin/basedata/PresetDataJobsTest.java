/*
 * Drives the preset-data jobs end to end through the host and checks what they leave behind. The
 * country list opens the update guide, which shows the newest unapplied country version and leads
 * either straight to the preset comparison list or first to a history of older versions. The
 * comparison list sets the rows of bd_country_preset_data against the system countries. Syncing a
 * selection updates, inserts or disables countries, marks the version applied and writes a version
 * log with per-country logs, or it reports number clashes in a downloadable sheet. The shared
 * helpers version, stored, pks and countryList come from CountryJobsTest.
 */
package kd.bd.assistant.plugin.basedata;

import static kd.bd.assistant.plugin.basedata.CountryJobsTest.countryList;
import static kd.bd.assistant.plugin.basedata.CountryJobsTest.pks;
import static kd.bd.assistant.Seed.save;
import static kd.bd.assistant.plugin.basedata.CountryJobsTest.stored;
import static kd.bd.assistant.plugin.basedata.CountryJobsTest.version;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Html;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Host;

/**
 * Preset-data jobs: the update guide and version history, the update logs, the country preset comparison list and
 * its sync, started through the host as the country list opens them.
 */
class PresetDataJobsTest {

    /**
     * Runs before every test, so each one begins from Host.start(1L) rather than from the pages
     * and data of the test before.
     */
    @BeforeEach
    void start() {
        Host.start(1L);
    }

    /**
     * Opens the guide as a child of the given view, with the source fixed to bd_country. The tests
     * pass the country list, so whatever the guide opens later can be reached through
     * Host.lastChild(list).
     */
    static FormView guide(FormView parent) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bd_predata_guide");
        parameter.setCustomParam("source", "bd_country");
        return Host.open(parameter, parent);
    }

    /**
     * Builds a two-locale name, zh_CN and en_US, that save stores as a multilingual value; PRE_5
     * reads the en_US half back through getLocaleString.
     */
    static Map<String, String> name(String zh, String en) {
        Map<String, String> name = new HashMap<>();
        name.put("zh_CN", zh);
        name.put("en_US", en);
        return name;
    }

    /**
     * Writes a preset row or a country row with the same field layout, so the comparison can match
     * the two by id. The key/value pairs in more are appended after enable "1"; for example,
     * "issystem", true marks a system country.
     */
    static void presetOrCountry(String entity, long id, String number, Object name, String areacode, Object... more) {
        List<Object> values = new ArrayList<>(Arrays.asList("id", id, "number", number, "name", name, "areacode",
                areacode, "enable", "1"));
        values.addAll(Arrays.asList(more));
        save(entity, values.toArray());
    }

    /**
     * Opens the comparison list, with an optional version and extra list filters. The result is
     * cast to ListView because a ListShowParameter opens a list page.
     */
    static ListView presetList(Object versionId, QFilter... filters) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("bd_country_preset_data");
        // A null version stays a null parameter instead of becoming the text "null"; PRE_4 opens
        // the list this way, with no version.
        parameter.setCustomParam("versionId", versionId == null ? null : versionId.toString());
        parameter.getListFilterParameter().getQFilters().addAll(Arrays.asList(filters));
        return (ListView) Host.open(parameter, null);
    }

    @Test
    void PRE_1_theGuideShowsTheNewestVersionAndOpensThePresetList() {
        // The admin-division version is newer, but it belongs to another source, so the guide
        // still shows this bd_country version.
        DynamicObject newest = version("bd_country", "2024-02-01 10:00:00", "<p>新版本</p>");
        version("bd_admindivision", "2024-03-01 10:00:00", "<p>行政区划</p>");
        // This older bd_country version is already marked isupdate, so nothing unapplied comes
        // before the newest one and confirm skips the history form.
        save("bd_predata_version", "source", "bd_country", "createtime", "2024-01-01 10:00:00", "isupdate", true);
        ListView list = countryList(Host.open("bd_country_main"));
        FormView guide = guide(list);
        assertEquals("<p>新版本</p>", ((Html) guide.getControl("content")).getContent());

        Host.click(guide, "confirm");

        assertTrue(guide.isClosed());
        ListView presets = (ListView) Host.lastChild(list);
        assertEquals("bd_country_preset_data", ((ListShowParameter) presets.getFormShowParameter()).getBillFormId());
        // The preset list receives the newest version's primary key as text, under versionId.
        assertEquals(newest.getPkValue().toString(), presets.getFormShowParameter().getCustomParam("versionId"));
    }

    @Test
    void PRE_2_olderVersionsAreListedBeforeThePresetListOpens() {
        // The &nbsp; and the tags are expected to be gone from this version's guideinfo row
        // ("旧版本"), so the history shows plain text.
        DynamicObject older = version("bd_country", "2024-01-01 10:00:00", "<p>旧&nbsp;版本</p>");
        DynamicObject middle = version("bd_country", "2024-02-01 10:00:00", "<p>新版本</p>");
        DynamicObject newest = version("bd_country", "2024-03-01 10:00:00", "<p>最新</p>");
        version("bd_admindivision", "2023-12-01 10:00:00", "<p>行政区划</p>");
        ListView list = countryList(Host.open("bd_country_main"));
        FormView guide = guide(list);
        Host.click(guide, "confirm");
        FormView history = Host.lastChild(guide);
        assertEquals("bd_preset_list_history", history.getFormShowParameter().getFormId());

        // Collects primary key → guideinfo for every history row; comparing the maps ignores row
        // order.
        Map<Object, String> rows = new HashMap<>();
        for (DynamicObject row : ((kd.bos.list.BillList) history.getControl("billlistap")).getListModel()
                .getQueryResult().getCollection()) {
            rows.put(row.getPkValue(), row.getString("guideinfo"));
        }
        Map<Object, String> expected = new HashMap<>();
        expected.put(older.getPkValue(), "旧版本");
        expected.put(middle.getPkValue(), "新版本");
        // Only the two older bd_country versions are listed: the newest and the admin-division
        // version are left out.
        assertEquals(expected, rows);

        Host.click(history, "btnok");
        // One btnok closes both the history and the guide behind it, and the history returns TRUE
        // before the preset list opens on the newest version.
        assertTrue(history.isClosed() && guide.isClosed());
        assertEquals(Boolean.TRUE, history.getReturnData());
        assertEquals(newest.getPkValue().toString(), Host.lastChild(list).getFormShowParameter().getCustomParam("versionId"));
    }

    @Test
    void PRE_3_updateLogsAreListedBySourceAndOpenTheirDetail() {
        DynamicObject countryVersion = version("bd_country", "2024-01-01 10:00:00", "国家");
        DynamicObject adminVersion = version("bd_admindivision", "2024-01-01 10:00:00", "行政区划");
        // Country logs are stored in bd_preset_version_log, while admin-division logs use
        // bd_preset_log with a restore status and an update time.
        DynamicObject countryLog = save("bd_preset_version_log", "versionid", countryVersion.getPkValue());
        DynamicObject olderAdminLog = save("bd_preset_log", "versionid", adminVersion.getPkValue(), "restorestatus", "1",
                "updatetime", "2024-01-02 10:00:00");
        DynamicObject newestAdminLog = save("bd_preset_log", "versionid", adminVersion.getPkValue(), "restorestatus", "1",
                "updatetime", "2024-01-03 10:00:00");
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("bd_preset_log");
        parameter.setCustomParam("source", "bd_admindivision");
        // The source parameter decides which versions' logs appear: both admin logs are listed,
        // and the country log is not.
        ListView adminLogs = (ListView) Host.open(parameter, null);

        assertEquals(2, pks(adminLogs).size());
        // Operation-column items are keyed by row primary key. On the newest log (update time
        // 01-03) the first item is visible as "查看细节 / 恢复", while on the older log (01-02) it is
        // hidden.
        OperationColItem newest = adminLogs.getBillList().getOperationItems().get(newestAdminLog.getPkValue()).get(0);
        assertTrue(newest.isVisible());
        assertEquals("查看细节 / 恢复", newest.getOperationName().toString());
        assertFalse(adminLogs.getBillList().getOperationItems().get(olderAdminLog.getPkValue()).get(0).isVisible());

        ListShowParameter countryParameter = new ListShowParameter();
        countryParameter.setBillFormId("bd_preset_version_log");
        countryParameter.setCustomParam("source", "bd_country");
        ListView countryLogs = (ListView) Host.open(countryParameter, null);
        assertEquals(Collections.singletonList(countryLog.getPkValue()), pks(countryLogs));
        countryLogs.getBillList().select(countryLog.getPkValue());
        // openform on the selected version log opens the per-country log list, and it records the
        // chosen log id in the list's page cache under versionLogId.
        countryLogs.invokeOperation("openform");
        assertEquals("bd_country_predata_log", ((ListShowParameter) Host.lastChild(countryLogs).getFormShowParameter()).getBillFormId());
        assertEquals(countryLog.getPkValue().toString(), countryLogs.getPageCache().get("versionLogId"));
    }

    /** Presets 101 (CN: en name and area code changed), 102 (JP: new), 104 (same); system countries 101, 103 (gone from the presets), 104; user country 105. */
    static void comparison() {
        presetOrCountry("bd_country_preset_data", 101L, "CN", name("中国", "China"), "86");
        presetOrCountry("bd_country_preset_data", 102L, "JP", name("日本", "Japan"), "81");
        presetOrCountry("bd_country_preset_data", 104L, "FR", name("法国", "France"), "33");
        // The system CN keeps the zh name but differs in its en name ("PRC") and its area code
        // ("086"), which makes it an update row.
        presetOrCountry("bd_country", 101L, "CN", name("中国", "PRC"), "086", "issystem", true);
        presetOrCountry("bd_country", 103L, "XX", name("旧国", "Old"), "99", "issystem", true);
        presetOrCountry("bd_country", 104L, "FR", name("法国", "France"), "33", "issystem", true);
        // Because issystem is false, this country stays out of the comparison entirely.
        presetOrCountry("bd_country", 105L, "ZZ", name("自建", "Own"), "00", "issystem", false);
    }

    @Test
    void PRE_4_presetsAreComparedWithTheSystemCountries() {
        comparison();
        ListView list = presetList(null);

        List<String> rows = new ArrayList<>();
        for (DynamicObject row : list.getBillList().getListModel().getQueryResult().getCollection()) {
            rows.add(row.getPkValue() + " " + row.getString("updatemode") + " " + row.getString("name") + " " + row.getString("areacode"));
        }
        // Only rows with differences appear. They are ordered disable, insert, update, and an
        // update shows just the changed values as "old -> new". The unchanged 104 and the user's
        // 105 are absent.
        assertEquals(Arrays.asList("103 disable 旧国 99", "102 insert 日本 81", "101 update PRC -> China 086 -> 86"), rows);
        List<String> styles = new ArrayList<>();
        for (CellStyle style : list.getBillList().getCellStyles()) {
            styles.add(style.getRow() + ":" + style.getFieldKey() + ":" + style.getForeColor());
        }
        // The 101 row sits at index 2, and only its two changed cells are coloured red.
        assertEquals(Arrays.asList("2:name:red", "2:areacode:red"), styles);

        // A list filter on updatemode narrows the comparison rows, here to the single insert.
        assertEquals(Collections.singletonList(102L), pks(presetList(null, new QFilter("updatemode", "=", "insert"))));
    }

    @Test
    void PRE_5_selectedPresetsAreSyncedIntoTheCountries() {
        comparison();
        DynamicObject version = version("bd_country", "2024-01-01 10:00:00", "新版本");
        ListView list = presetList(version.getPkValue());
        // With nothing selected, the sync only posts a tip and opens no confirm.
        Host.itemClick(list, "btn_predata_sync", null);
        assertEquals("[tip: 请选择要执行的数据。]", list.getNotifications().toString());

        list.getBillList().select("101", 102L, 103L); // a key the client gives as text
        Host.itemClick(list, "btn_predata_sync", null);
        FormView confirm = Host.lastChild(list);
        assertEquals("bd_operationconfirm", confirm.getFormShowParameter().getFormId());
        // The confirm text counts each kind of change in the selection: 1 update, 1 insert and 1
        // disable.
        assertEquals("更新数据1条, 请确保更新内容不会影响业务单据数据;<br/>新增数据1条, 请确认您未自行增加过该批数据;<br/>"
                + "禁用数据1条, 数据将不再可用;<br/>确定更新数据？", confirm.getFormShowParameter().getCustomParam("content"));
        // Closing the confirm with TRUE accepts it and runs the sync.
        Host.closeWith(confirm, Boolean.TRUE);

        // Index 1 because the earlier "please select" tip is still at index 0.
        assertEquals("success: 同步成功。", list.getNotifications().get(1));
        DynamicObject china = stored("bd_country", 101L);
        assertEquals("86 China", china.getString("areacode") + " " + china.getLocaleString("name").get("en_US"));
        DynamicObject japan = stored("bd_country", 102L);
        // An inserted country keeps the preset's number and id, takes its own id as masterid, and
        // is stored as a system country, enabled ("1"), with status C.
        assertEquals("JP 102 true 1 C", japan.getString("number") + " " + japan.getLong("masterid") + " "
                + japan.getBoolean("issystem") + " " + japan.getString("enable") + " " + japan.getString("status"));
        // A country that has gone from the presets is disabled ("0"), not deleted.
        assertEquals("0", stored("bd_country", 103L).getString("enable"));
        assertTrue(stored("bd_predata_version", version.getPkValue()).getBoolean("isupdate"));
        // One version log is written for the synced version. The per-country logs hang off it
        // through presetlogid and are read in countryid order.
        DynamicObject versionLog = BusinessDataServiceHelper.load("bd_preset_version_log", "", null)[0];
        assertEquals(version.getPkValue(), versionLog.getDynamicObject("versionid").getPkValue());
        List<String> logs = new ArrayList<>();
        for (DynamicObject log : BusinessDataServiceHelper.load("bd_country_predata_log", "", new QFilter[]{
            new QFilter("presetlogid", "=", versionLog.getPkValue())}, "countryid asc")) {
            logs.add(log.getLong("countryid") + " " + log.getString("updatemode") + " " + log.getString("name"));
        }
        assertEquals(Arrays.asList("101 update PRC -> China", "102 insert 日本", "103 disable 旧国"), logs);
        assertTrue(list.getBillList().getSelectedRows().isEmpty());
        // After the sync the selection is cleared and the comparison has nothing left to show.
        assertTrue(pks(presetList(null)).isEmpty());
    }

    @Test
    void PRE_5_numbersAlreadyUsedAreReportedInAFailureSheet() throws Exception {
        // The preset's number ZZ is already used by the user country 105, so inserting preset 102
        // must fail.
        presetOrCountry("bd_country_preset_data", 102L, "ZZ", name("日本", "Japan"), "81");
        presetOrCountry("bd_country", 105L, "ZZ", name("自建", "Own"), "00", "issystem", false);
        DynamicObject version = version("bd_country", "2024-01-01 10:00:00", "新版本");
        ListView list = presetList(version.getPkValue());
        list.getBillList().select(102L);
        Host.itemClick(list, "btn_predata_sync", null);
        Host.closeWith(Host.lastChild(list), Boolean.TRUE);

        FormView result = Host.lastChild(list);
        assertEquals("bd_preset_sync_result", result.getFormShowParameter().getFormId());
        // The result form gets its counts as Integer values: 0 synced, 1 failed.
        assertEquals(Arrays.asList(0, 1), Arrays.asList(result.getFormShowParameter().getCustomParam("successNum"),
                result.getFormShowParameter().getCustomParam("failedNum")));
        // The url parameter points at an xlsx workbook. Its second row carries the failed row's
        // number and zh name in cells 1 and 2.
        try (InputStream in = new URL((String) result.getFormShowParameter().getCustomParam("url")).openStream();
             XSSFWorkbook book = new XSSFWorkbook(in)) {
            assertEquals("ZZ 日本", book.getSheetAt(0).getRow(1).getCell(1).getStringCellValue() + " "
                    + book.getSheetAt(0).getRow(1).getCell(2).getStringCellValue());
        }
        // A failed insert leaves no country 102 behind.
        assertNull(stored("bd_country", 102L));
        Host.close(result);
        // The selection is cleared once the result form is closed.
        assertTrue(list.getBillList().getSelectedRows().isEmpty());
    }
}
