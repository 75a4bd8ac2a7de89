/*
 * Tests the China preset divisions through the Host harness: the country picker and guide, the
 * comparison list and its background sync, the update log and its detail list, and the restore.
 * seed() builds a fixed world of live divisions, preset rows, two levels and one pending version;
 * each test that needs data calls it itself. The flow is compare list, then sync (confirm,
 * background work, progress poll), then log and detail list, then restore (confirm, background
 * work, progress poll). rows, styles and text flatten list rows, cell styles and label texts into
 * strings so each check is one equality.
 */
package kd.bd.assistant.plugin.basedata;

import static kd.bd.assistant.Seed.save;
import static kd.bd.assistant.plugin.basedata.CountryJobsTest.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bd.assistant.helper.CacheHelper;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.standin.Host;

/**
 * Preset administrative divisions: the country picker, the comparison list and its background sync with its progress
 * form, and the restore from the update log's detail list with its progress form, started as the division list opens them.
 */
class AdminDivisionPresetJobsTest {
    /**
     * Both live and preset rows refer to the country by this fixed id, so they can be saved before
     * any lookup.
     */
    static final long CN = 1000001L;

    /**
     * Set only by seed(), so it stays null in tests that do not seed.
     */
    DynamicObject version;

    @BeforeEach
    void start() {
        Host.start(1L);
    }

    /** A division (live or preset): preset rows hold their parent and level as id text. */
    static void division(String entity, long id, String number, String name, Object parent, Object level, String areacode,
                         Object... more) {
        // The defaults make the row a system row of CN, enabled "1", with the level stored in
        // basedatafield. The extra pairs in more are appended after the defaults, for example
        // "level", 1 or "fullname".
        List<Object> values = new ArrayList<>(Arrays.asList("id", id, "number", number, "name", name, "parent", parent,
                "basedatafield", level, "areacode", areacode, "country", CN, "issystem", true, "enable", "1"));
        values.addAll(Arrays.asList(more));
        save(entity, values.toArray());
    }

    /**
     * Live 1 北京市, 2 广东省, 3 广州 (preset: 广州市, area code 020), 4 旧市 with its child 5 旧区 (not preset);
     * preset 6 深圳市 is new; one pending version of the China presets.
     */
    void seed() {
        // User 1 is the id passed to Host.start. ADM_22 and PRE_7 expect it back as the log's
        // updater and restorer.
        save("bos_user", "id", 1L, "number", "admin", "name", "管理员");
        save("bd_country", "id", CN, "number", "CN", "name", "中国", "twocountrycode", "CN", "enable", "1");
        Object l1 = save("bd_admindivisionlevel", "number", "L1", "name", "省", "country", CN, "level", 1).getPkValue();
        Object l2 = save("bd_admindivisionlevel", "number", "L2", "name", "市", "country", CN, "level", 2).getPkValue();
        division("bd_admindivision", 1, "11", "北京市", null, l1, "010", "fullname", "北京市", "level", 1);
        division("bd_admindivision", 2, "44", "广东省", null, l1, "020", "fullname", "广东省", "level", 1);
        // Live 3 and 4 hang under 2, and 5 under 4. Their full names join the ancestor names with
        // "_", for example 广东省_旧市_旧区.
        division("bd_admindivision", 3, "4401", "广州", 2L, l2, "0201", "fullname", "广东省_广州", "level", 2);
        division("bd_admindivision", 4, "4499", "旧市", 2L, l2, "0999", "fullname", "广东省_旧市", "level", 2);
        division("bd_admindivision", 5, "449901", "旧区", 4L, l2, "0998", "fullname", "广东省_旧市_旧区", "level", 3);
        // Preset rows store the parent and level as text, with "0" for a top-level parent.
        division("bd_admindivision_preset", 1, "11", "北京市", "0", l1.toString(), "010", "level", 1);
        division("bd_admindivision_preset", 2, "44", "广东省", "0", l1.toString(), "020", "level", 1);
        // This preset differs from live 3 in both name and area code, so it compares as an update.
        // Preset 6 has no live row, so it is an insert. Live 4 and 5 have no preset, so they
        // compare as disables.
        division("bd_admindivision_preset", 3, "4401", "广州市", "2", l2.toString(), "020", "level", 2);
        division("bd_admindivision_preset", 6, "4403", "深圳市", "2", l2.toString(), "0755", "level", 2);
        // isupdate false marks the version as pending. A successful sync turns it true, while a
        // failed sync leaves it false.
        version = save("bd_predata_version", "source", "bd_admindivision", "createtime", "2024-01-01 10:00:00",
                "isupdate", false);
    }

    /**
     * Opens the preset list for one version, passing the version id as text. Any extra QFilters
     * are added to the list filter, as ADM_21 does with updatemode.
     */
    static ListView presetList(Object versionId, QFilter... filters) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("bd_admindivision_preset");
        parameter.setCustomParam("versionId", versionId.toString());
        parameter.getListFilterParameter().getQFilters().addAll(Arrays.asList(filters));
        return (ListView) Host.open(parameter, null);
    }

    /**
     * Builds one string per loaded row in query order, joining the given fields with single
     * spaces. For example, the fields id and updatemode give "3 update".
     */
    static List<String> rows(ListView list, String... fields) {
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : list.getBillList().getListModel().getQueryResult().getCollection()) {
            StringBuilder text = new StringBuilder();
            for (String field : fields) {
                text.append(text.length() == 0 ? "" : " ").append(row.getString(field));
            }
            rows.add(text.toString());
        }
        return rows;
    }

    /**
     * Builds one entry per cell style as row, field and fore color joined by ":". For example, a
     * red name cell in the first row gives "0:name:red".
     */
    static List<String> styles(ListView list) {
        List<String> styles = new ArrayList<>();
        for (CellStyle style : list.getBillList().getCellStyles()) {
            styles.add(style.getRow() + ":" + style.getFieldKey() + ":" + style.getForeColor());
        }
        return styles;
    }

    /**
     * Joins the texts of the named controls with spaces. Each key must name a Label control, or
     * the cast fails.
     */
    static String text(FormView view, String... keys) {
        StringBuilder text = new StringBuilder();
        for (String key : keys) {
            text.append(text.length() == 0 ? "" : " ").append(((Label) view.getControl(key)).getText());
        }
        return text.toString();
    }

    /** The user confirms the sync of the selected rows; the progress form opens, the background work ends. */
    static FormView sync(ListView list, Object... pks) {
        // The order matters: the confirm form must be the last child when it is closed with TRUE.
        // The progress form only becomes the last child after that.
        list.getBillList().select(pks);
        Host.itemClick(list, "btn_predata_sync", null);
        Host.closeWith(Host.lastChild(list), Boolean.TRUE);
        // An empty list means the background sync finished without reported errors. The progress
        // form is then polled once to read its final state.
        assertEquals(Collections.emptyList(), Host.awaitBackground());
        FormView progress = Host.lastChild(list);
        Host.pollProgress(progress);
        return progress;
    }

    /** The detail list of an update log, opened from the division update logs (bd_preset_log list). */
    static ListView detail(Object logPk) {
        // The log list is opened for the division source. The log is selected, then openform opens
        // its detail list as the log list's last child.
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("bd_preset_log");
        parameter.setCustomParam("source", "bd_admindivision");
        ListView logs = (ListView) Host.open(parameter, null);
        logs.getBillList().select(logPk);
        logs.invokeOperation("openform");
        return (ListView) Host.lastChild(logs);
    }

    /** The user confirms the restore shown by the detail list; the progress form opens, the background work ends. */
    static FormView restore(ListView detail) {
        // The caller must already have clicked restore so that a confirm is pending; answering Yes
        // starts the background restore.
        Host.answerConfirm(detail, MessageBoxResult.Yes);
        assertEquals(Collections.emptyList(), Host.awaitBackground());
        FormView progress = Host.lastChild(detail);
        Host.pollProgress(progress);
        return progress;
    }

    /**
     * Summarizes a live division as number, name, full name, area code and enable, for example
     * "4401 广州 广东省_广州 0201 1".
     */
    static String division(long id) {
        DynamicObject row = stored("bd_admindivision", id);
        return row.getString("number") + " " + row.getString("name") + " " + row.getString("fullname") + " "
                + row.getString("areacode") + " " + row.getString("enable");
    }

    @Test
    void ADM_21_presetsAreComparedWithTheSystemDivisions() {
        seed();
        ListView list = presetList(version.getPkValue());

        // Changed values read "old→new", and the parent is shown by name. The rows come as the
        // update, then the insert, then the disables.
        assertEquals(Arrays.asList("3 update 广州→广州市 广东省 0201→020", "6 insert 深圳市 广东省 0755",
                "4 disable 旧市 广东省 0999", "5 disable 旧区 旧市 0998"), rows(list, "id", "updatemode", "name", "parent", "areacode"));
        // Only the first row changed, in its name and area code, so only those two cells are red.
        assertEquals(Arrays.asList("0:name:red", "0:areacode:red"), styles(list));
        // Filtering on updatemode leaves the two disable rows, 4 and its child 5.
        assertEquals(Arrays.asList("4", "5"), rows(presetList(version.getPkValue(), new QFilter("updatemode", "=", "disable")), "id"));
    }

    @Test
    void ADM_22_selectedPresetsAreSyncedInTheBackground() {
        seed();
        PermissionServiceHelper.grant(1L, "bd_admindivision", "0+QWS0TKCRIL", null);
        ListView divisions = Host.openList("bd_admindivision");
        // The list button opens the country picker. Its OK opens the guide, and the guide's
        // confirm opens the preset list as the division list's last child.
        Host.itemClick(divisions, "btn_predate_update", null);
        Host.click(Host.lastChild(divisions), "btnok");
        Host.click(Host.lastChild(divisions), "confirm");
        ListView list = (ListView) Host.lastChild(divisions);
        Host.itemClick(list, "btn_predata_sync", null);
        // Syncing with nothing selected is refused with a tip and opens nothing.
        assertEquals("[tip: 请选择要执行的数据。]", list.getNotifications().toString());

        // One update (3), one insert (6) and one disable (4) are selected. The confirm counts one
        // of each and warns that 4499 has a child that will be disabled too.
        list.getBillList().select(3L, 6L, 4L);
        Host.itemClick(list, "btn_predata_sync", null);
        FormView confirm = Host.lastChild(list);
        assertEquals("bd_operationconfirm", confirm.getFormShowParameter().getFormId());
        assertEquals("更新数据1条, 请确保更新内容不会影响业务单据数据;<br/>新增数据1条, 请确认您未自行增加过该批数据;<br/>1条数据已禁用。"
                + "行政区划【4499】存在下级行政区划，此次操作将禁用所选行政区划的所有下级行政区划，是否继续？<br/>确定更新数据？",
                confirm.getFormShowParameter().getCustomParam("content"));
        Host.closeWith(confirm, Boolean.TRUE);
        FormView progress = Host.lastChild(list);
        assertEquals("bd_admin_pre_progress", progress.getFormShowParameter().getFormId());
        assertEquals(Collections.emptyList(), Host.awaitBackground());
        Host.pollProgress(progress);

        // The handled count is the 3 selected rows, followed by one success per mode. Child 5 is
        // disabled as well but is not counted.
        assertEquals("更新成功 3 1 1 1", text(progress, "title", "handlecount", "successall", "successall1", "successall2"));
        assertEquals(Arrays.asList(false, true, 100, false), Arrays.asList(progress.getVisible("importpanel"),
                progress.getVisible("successpanel"), ((ProgressBar) progress.getControl("progressbarap")).getProgress(),
                ((ProgressBar) progress.getControl("progressbarap")).isRunning()));
        // The full name is rebuilt from the parent's name and the new name.
        assertEquals("4401 广州市 广东省_广州市 020 1", division(3));
        assertEquals("4499 旧市 广东省_旧市 0999 0", division(4));
        assertEquals("449901 旧区 广东省_旧市_旧区 0998 0", division(5));
        assertEquals("4403 深圳市 广东省_深圳市 0755 1", division(6));
        // The inserted division keeps the preset id 6 as both its id and its masterid.
        assertEquals(6L, stored("bd_admindivision", 6L).getLong("masterid"));
        // The sync writes one log that points at the version, with restore status "1" and user 1
        // as the updater.
        DynamicObject log = BusinessDataServiceHelper.load("bd_preset_log", "", null)[0];
        assertEquals(Arrays.asList(version.getPkValue(), "1", 1L), Arrays.asList(log.getDynamicObject("versionid").getPkValue(),
                log.getString("restorestatus"), log.getDynamicObject("updater").getPkValue()));
        List<String> details = new ArrayList<>();
        for (DynamicObject detail : BusinessDataServiceHelper.load("bd_admin_predata_log", "", new QFilter[]{
            new QFilter("presetlogid", "=", log.getPkValue())}, "admindivisionid asc")) {
            details.add(detail.getLong("admindivisionid") + " " + detail.getString("updatemode") + " " + detail.getString("name")
                    + " " + detail.getBoolean("ischildren") + " " + detail.getString("originname"));
        }
        // Child 5 is logged with ischildren true because its parent's disable reached it. The
        // insert has no original name.
        assertEquals(Arrays.asList("3 update 广州→广州市 false 广州", "4 disable 旧市 false 旧市", "5 disable 旧区 true 旧区",
                "6 insert 深圳市 false "), details);
        assertTrue(stored("bd_predata_version", version.getPkValue()).getBoolean("isupdate"));

        Host.close(progress);
        // Closing the progress form clears the selection and reloads the list. No differences
        // remain, so the list is empty.
        assertTrue(list.getBillList().getSelectedRows().isEmpty());
        assertEquals(Collections.emptyList(), rows(list, "id"));
    }

    @Test
    void ADM_23_numbersInUseShowTheFailurePanelAndSheet() throws Exception {
        seed();
        // Renumbering preset 3 to 4402 collides with live division 7, a non-system row that
        // already uses that number.
        DynamicObject preset = stored("bd_admindivision_preset", 3L);
        preset.set("number", "4402");
        SaveServiceHelper.save(new DynamicObject[]{preset});
        division("bd_admindivision", 7, "4402", "自建", 2L, null, "0202", "issystem", false);
        FormView progress = sync(presetList(version.getPkValue()), 3L);

        // One row is handled, none succeed and one fails.
        assertEquals("更新成功 1 0 1", text(progress, "title", "handlecount", "success", "failed"));
        // The failure panel is shown, and its metadata entry gr is set to 1.
        assertEquals(Arrays.asList(null, true, 1), Arrays.asList(progress.getVisible("successpanel"),
                progress.getVisible("failpanel"), progress.getControlMetadata("failpanel").get("gr")));
        // The details button produces a workbook: a header row, then one row with the message,
        // number and name.
        Host.click(progress, "btndetails");
        try (InputStream in = new URL(progress.getUrls().get(0)).openStream(); XSSFWorkbook book = new XSSFWorkbook(in)) {
            List<String> cells = new ArrayList<>();
            for (Row row : book.getSheetAt(0)) {
                row.forEach(cell -> cells.add(cell.getStringCellValue()));
            }
            assertEquals(Arrays.asList("错误信息", "编码", "名称", "编码重复，请修改原有数据的编码并重新执行向导。", "4402", "广州市"), cells);
        }
        assertTrue(progress.getUrls().get(0).endsWith("同步失败_行政区划预置数据.xlsx"));
        // Nothing is written on failure: division 3 is unchanged, no log exists and the version
        // stays pending.
        assertEquals("4401 广州 广东省_广州 0201 1", division(3));
        assertEquals(0, BusinessDataServiceHelper.load("bd_preset_log", "", null).length);
        assertFalse(stored("bd_predata_version", version.getPkValue()).getBoolean("isupdate"));
        // Preset 8 reuses number 11, which live division 1 holds under another id, so its sync
        // also fails.
        division("bd_admindivision_preset", 8, "11", "北京", null, null, "010");
        assertEquals("更新成功 1 0 1", text(sync(presetList(version.getPkValue()), 8L), "title", "handlecount", "success", "failed"));

        // A progress form opened without any background sync reports a failure with a count of 0
        // and a stopped bar.
        FormView failed = Host.open("bd_admin_pre_progress");
        Host.pollProgress(failed);
        assertEquals("更新失败 0", text(failed, "title", "handlecount"));
        assertFalse(((ProgressBar) failed.getControl("progressbarap")).isRunning());
    }

    @Test
    void ADM_24_thePickerOffersThePresetCountriesAndGivesTheSource() {
        // XX is saved and enabled but has no presets. The picker offers only CN and US, using
        // their lower-case codes as values.
        save("bd_country", "id", 1000002L, "number", "US", "name", "美国", "twocountrycode", "US", "enable", "1");
        save("bd_country", "id", CN, "number", "CN", "name", "中国", "twocountrycode", "CN", "enable", "1");
        save("bd_country", "id", 7L, "number", "XX", "name", "自建国", "twocountrycode", "XX", "enable", "1");
        PermissionServiceHelper.grant(1L, "bd_admindivision", "0+QWS0TKCRIL", null);
        ListView divisions = Host.openList("bd_admindivision");
        Host.itemClick(divisions, "btn_predate_update", null);
        FormView picker = Host.lastChild(divisions);
        List<String> items = new ArrayList<>();
        for (ComboItem item : ((kd.bos.form.field.ComboEdit) picker.getControl("country")).getComboItems()) {
            items.add(item.getCaption() + " " + item.getValue());
        }
        assertEquals(Arrays.asList("中国 cn", "美国 us"), items);
        assertEquals("cn", picker.getModel().getValue("country"));

        // Confirming without a country gives a tip and keeps the picker open.
        Host.setValue(picker, "country", null);
        Host.click(picker, "btnok");
        assertEquals("[tip: 请选择国家或地区。]", picker.getNotifications().toString());
        assertFalse(picker.isClosed());

        Host.setValue(picker, "country", "us");
        Host.click(picker, "btnok");
        assertTrue(picker.isClosed());
        FormView guide = Host.lastChild(divisions);
        assertEquals("bd_predata_guide", guide.getFormShowParameter().getFormId());
        // The guide's source is the division entity with the chosen code appended, so "us" gives
        // bd_admindivision_us.
        assertEquals("bd_admindivision_us", guide.getFormShowParameter().getCustomParam("source"));
    }

    @Test
    void PRE_7_theNewestUpdateIsRestoredFromItsDetailList() {
        seed();
        // The sync of 3, 6 and 4 also disables child 5, and it writes the newest log.
        Host.close(sync(presetList(version.getPkValue()), 3L, 6L, 4L));
        DynamicObject log = BusinessDataServiceHelper.load("bd_preset_log", "", null)[0];
        DynamicObject older = save("bd_preset_log", "versionid", version.getPkValue(), "restorestatus", "1",
                "updatetime", "2023-01-01 10:00:00");
        // The restore button is hidden on an older log. On the newest log the visibility is left
        // unset, which reads back as null.
        assertEquals(Boolean.FALSE, detail(older.getPkValue()).getVisible("restore"));

        ListView detail = detail(log.getPkValue());
        assertEquals("bd_admin_predata_log", ((ListShowParameter) detail.getFormShowParameter()).getBillFormId());
        assertNull(detail.getVisible("restore"));
        // The detail list shows only the rows the user selected. Child 5 is absent even though its
        // log row exists.
        assertEquals(Arrays.asList("3 update 广州→广州市 0201→020", "4 disable 旧市 0999", "6 insert 深圳市 0755"),
                rows(detail, "admindivisionid", "updatemode", "name", "areacode"));
        assertEquals(Arrays.asList("0:name:red", "0:areacode:red"), styles(detail));

        Host.itemClick(detail, "restore", null);
        assertEquals("请检查没有正在进行中的预置数据更新操作，恢复过程中不可取消，是否确定恢复？", detail.getConfirm().message);
        FormView progress = restore(detail);
        assertEquals("bd_admin_restore_progress", progress.getFormShowParameter().getFormId());

        // Both labels read 3, the number of detail rows restored.
        assertEquals("3 3", text(progress, "labelap2", "labelap5"));
        assertEquals(Arrays.asList(false, true), Arrays.asList(progress.getVisible("flexpanelap"), progress.getVisible("flexpanelap3")));
        // Restore undoes each mode: 3 gets back its old name and area code, 4 and 5 are
        // re-enabled, and 6 is disabled rather than removed.
        assertEquals("4401 广州 广东省_广州 0201 1", division(3));
        assertEquals("4499 旧市 广东省_旧市 0999 1", division(4));
        assertEquals("449901 旧区 广东省_旧市_旧区 0998 1", division(5));
        assertEquals("4403 深圳市 广东省_深圳市 0755 0", division(6));
        DynamicObject restored = stored("bd_preset_log", log.getPkValue());
        // The log keeps its update time and version, moves to restore status "2" and records user
        // 1 as the restorer.
        assertEquals(Arrays.asList("2", 1L, log.getDate("updatetime"), version.getPkValue()), Arrays.asList(
                restored.getString("restorestatus"), restored.getDynamicObject("restorerid").getPkValue(),
                restored.getDate("updatetime"), restored.getDynamicObject("versionid").getPkValue()));

        // Closing the restore progress form also closes the detail list.
        Host.close(progress);
        assertTrue(detail.isClosed());
    }

    @Test
    void ADM_22_PRE_7_aRenamedParentRenamesTheFullNamesBelowAndTheRestoreTakesThemBack() {
        seed();
        // Only preset 2 differs from live data, by its name. Presets 3 to 5 copy the live rows, so
        // they compare as unchanged.
        division("bd_admindivision_preset", 2, "44", "广东", "0", stored("bd_admindivision", 2L).getString("basedatafield.id"), "020", "level", 1);
        for (long id : new long[]{3, 4, 5}) {
            DynamicObject live = stored("bd_admindivision", id);
            division("bd_admindivision_preset", id, live.getString("number"), live.getString("name"),
                    live.getString("parent.id"), live.getString("basedatafield.id"), live.getString("areacode"));
        }
        Host.close(sync(presetList(version.getPkValue()), 2L));
        // Renaming the parent rebuilds every full name below it, down to grandchild 5.
        assertEquals(Arrays.asList("44 广东 广东 020 1", "4401 广州 广东_广州 0201 1", "449901 旧区 广东_旧市_旧区 0998 1"),
                Arrays.asList(division(2), division(3), division(5)));
        DynamicObject log = BusinessDataServiceHelper.load("bd_preset_log", "", null)[0];
        List<String> details = new ArrayList<>();
        for (DynamicObject detail : BusinessDataServiceHelper.load("bd_admin_predata_log", "", null, "admindivisionid asc")) {
            details.add(detail.getLong("admindivisionid") + " " + detail.getString("updatemode") + " " + detail.getBoolean("ischildren"));
        }
        // The log holds the renamed row plus its descendants 3, 4 and 5, each marked ischildren
        // true.
        assertEquals(Arrays.asList("2 update false", "3 update true", "4 update true", "5 update true"), details);

        ListView detail = detail(log.getPkValue());
        // The detail list shows only the selected parent row, and the restore counts 1 of 1.
        assertEquals(Collections.singletonList("2 广东省→广东"), rows(detail, "admindivisionid", "name"));
        Host.itemClick(detail, "restore", null);
        assertEquals("1 1", text(restore(detail), "labelap2", "labelap5"));
        // Restoring the parent's name also rebuilds the descendants' full names from it.
        assertEquals(Arrays.asList("44 广东省 广东省 020 1", "4401 广州 广东省_广州 0201 1", "449901 旧区 广东省_旧市_旧区 0998 1"),
                Arrays.asList(division(2), division(3), division(5)));
    }

    @Test
    void PRE_8_restoreProgressFollowsTheCacheAndShowsAFailure() {
        DistributeSessionlessCache cache = CacheHelper.getBdAdminCache();
        // Progress is read from this cache key as done_total: "1_4" gives 1 of 4, which is 25
        // percent with the bar still running.
        cache.put("bdAdminRestoreProgress", "1_4");
        FormView progress = Host.open("bd_admin_restore_progress");
        ProgressBar bar = progress.getControl("progressbarap");
        assertEquals(Boolean.FALSE, progress.getVisible("flexpanelap3"));
        Host.pollProgress(progress);
        assertEquals(Arrays.asList(25, true, "1"), Arrays.asList(bar.getProgress(), bar.isRunning(), text(progress, "labelap2")));

        // At "4_4" the bar reaches 100 and stops, the success panel replaces the running panel,
        // and the key is removed from the cache.
        cache.put("bdAdminRestoreProgress", "4_4");
        Host.pollProgress(progress);
        assertEquals(Arrays.asList(100, false, "4 4", false, true), Arrays.asList(bar.getProgress(), bar.isRunning(),
                text(progress, "labelap2", "labelap5"), progress.getVisible("flexpanelap"), progress.getVisible("flexpanelap3")));
        assertNull(cache.get("bdAdminRestoreProgress"));

        // With no cache entry, a fresh form reports a restore failure with a count of 0 and a
        // stopped bar.
        FormView failed = Host.open("bd_admin_restore_progress");
        Host.pollProgress(failed);
        assertEquals("恢复失败 0", text(failed, "labelap", "labelap2"));
        assertEquals(Boolean.FALSE, failed.getVisible("flexpanelap2"));
        assertFalse(((ProgressBar) failed.getControl("progressbarap")).isRunning());
    }
}
