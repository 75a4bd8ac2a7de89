/*
 * Drives the country base-data forms end to end through Host and ImportHost, and asserts on stored
 * records, notifications and the child forms that get opened. The static helpers store countries
 * and preset-data versions through Seed.save, reload a record by primary key, open the country
 * list nested inside bd_country_main, and flatten an OperationResult's validation errors into
 * plain messages. Each test seeds its own data after start() and then acts through list
 * operations, bill saves, toolbar clicks, client callbacks or import rows. Several tests first
 * expect a permission refusal, then grant UPDATE_RIGHT on bd_country and repeat the same action.
 */
package kd.bd.assistant.plugin.basedata;

import static kd.bd.assistant.Seed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.param.ParameterWriter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.standin.Host;
import kd.bos.standin.ImportHost;

/**
 * Country jobs, started as the platform starts them: the country list (bos_country_list) inside its main form, the
 * country bill, its batch import, the country configuration and the default-country form.
 */
class CountryJobsTest {
    /**
     * Permission item granted on bd_country in CTY_7 to CTY_9; until the user holds it, the preset
     * guide, update log and notification buttons answer with an error instead of acting.
     */
    static final String UPDATE_RIGHT = "0+QWS0TKCRIL";

    /**
     * Runs before every test, so every action is made as user 1, the same id that later receives
     * grants and is stored as userid on the ignore record in CTY_9.
     */
    @BeforeEach
    void start() {
        Host.start(1L);
    }

    /**
     * Every country gets area code 86; enable is the string "1" or "0", and system marks preset
     * data, which delete, import and field locking treat differently.
     */
    static DynamicObject country(long id, String number, Object name, boolean system, String enable) {
        return save("bd_country", "id", id, "number", number, "name", name, "issystem", system, "enable", enable,
                "areacode", "86");
    }

    /**
     * Stores a preset-data version for the source entity with isupdate false; createtime is passed
     * as a string, and a later value is what brings the notice panel back in CTY_9.
     */
    static DynamicObject version(String source, String createTime, String guide) {
        return save("bd_predata_version", "source", source, "createtime", createTime, "guideinfo", guide,
                "isupdate", false);
    }

    /**
     * Yields null when no record has that pk, which CTY_2 uses to prove that a row was deleted.
     */
    static DynamicObject stored(String entity, Object pk) {
        return BusinessDataServiceHelper.loadSingle(pk, entity);
    }

    /** The country list as the menu shows it: inside bd_country_main, the form of CountryFormPlugin. */
    static ListView countryList(FormView main) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("bd_country");
        // Passing main as the parent nests the list in that form, so list button handlers can
        // change main's notice panel and page cache, as CTY_8 checks.
        return (ListView) Host.open(parameter, main);
    }

    /**
     * Gathers the messages of every validator's errors; an empty list does not mean every bill
     * passed the operation unchanged, and getBillCount still counts the refused rows.
     */
    static List<String> errors(OperationResult result) {
        List<String> messages = new ArrayList<>();
        for (ValidateResult validateResult : result.getValidateResult().getValidateErrors().values()) {
            for (OperateErrorInfo error : validateResult.getAllErrorInfo()) {
                messages.add(error.getMessage());
            }
        }
        return messages;
    }

    @Test
    void CTY_1_enablingACountryWhoseNameIsTakenIsRefused() {
        country(1L, "CN", "中国", false, "1");
        country(2L, "CN2", "中国", false, "0");
        country(3L, "JP", "日本", false, "0");
        ListView list = Host.openList("bd_country");
        // With no row selected the operation stops at a selection prompt and changes no record.
        list.invokeOperation("enable");
        assertEquals("[error: 请选择要执行的数据。]", list.getNotifications().toString());

        // Row 2 shares its name with the enabled row 1 and is refused, while row 3 has a unique
        // name and passes, so the bill count is 2 but only row 3 becomes "1".
        list.getBillList().select(2L, 3L);
        OperationResult result = list.invokeOperation("enable");

        assertEquals(Collections.singletonList("CN2:：该国家已存在，不能启用。"), errors(result));
        assertEquals(2, result.getBillCount());
        assertEquals("0", stored("bd_country", 2L).getString("enable"));
        assertEquals("1", stored("bd_country", 3L).getString("enable"));
    }

    @Test
    void CTY_2_presetCountriesAreNotDeleted() {
        // CN is preset and ZZ is not; deleting both removes only ZZ and reports a single error,
        // for CN.
        country(1L, "CN", "中国", true, "1");
        country(2L, "ZZ", "自建", false, "1");
        ListView list = Host.openList("bd_country");
        list.getBillList().select(1L, 2L);

        OperationResult result = list.invokeOperation("delete");

        assertEquals(Collections.singletonList("CN：此数据为厂商预置数据，不能删除。"), errors(result));
        assertEquals(2, result.getBillCount());
        assertTrue(stored("bd_country", 1L) != null);
        assertNull(stored("bd_country", 2L));
    }

    @Test
    void CTY_3_presetFieldsAreLockedAndNamesStayUnique() {
        country(1L, "CN", "中国", true, "1");
        country(2L, "JP", "日本", false, "1");
        // Header fields are queried with index -1, whereas entry fields take a row index; a preset
        // country's areacode comes back disabled.
        assertFalse(Host.openBill("bd_country", 1L).getEnable("areacode", -1));
        FormView japan = Host.openBill("bd_country", 2L);
        // On a non-preset bill number has no enable state set at all, so the result is null rather
        // than false.
        assertNull(japan.getEnable("number", -1));

        // Renaming JP to an existing name fails on save and leaves the stored name untouched.
        Host.setValue(japan, "name", "中国");
        japan.invokeOperation("save");
        assertEquals("[error: \"名称\"已存在，请修改。]", japan.getNotifications().toString());
        assertEquals("日本", stored("bd_country", 2L).getString("name"));

        // Copy from the nested list sets the iscopy custom parameter and carries over the source's
        // areacode and issystem true, yet saving the copy stores issystem false while the source
        // stays preset.
        ListView list = countryList(Host.open("bd_country_main"));
        list.getBillList().select(1L);
        list.invokeOperation("copy");
        FormView copied = Host.lastChild(list);
        assertEquals(Arrays.asList("true", "86", true), Arrays.asList(
                copied.getFormShowParameter().getCustomParam("iscopy"), copied.getModel().getValue("areacode"),
                copied.getModel().getValue("issystem")));
        Host.setValue(copied, "number", "CN3");
        Host.setValue(copied, "name", "中国三");
        copied.invokeOperation("save");
        assertFalse(BusinessDataServiceHelper.loadSingle("bd_country", new QFilter("number", "=", "CN3").toArray())
                .getBoolean("issystem"));
        assertTrue(stored("bd_country", 1L).getBoolean("issystem"));
        // Copy from an open bill gives an unsaved bill with pk 0 and the source's number.
        japan.invokeOperation("copy");
        assertEquals(Arrays.asList("JP", 0L), Arrays.asList(Host.lastChild(japan).getModel().getValue("number"),
                Host.lastChild(japan).getModel().getDataEntity().getPkValue()));
    }

    @Test
    void CTY_4_importDropsBadRowsAndSavesTheRest() {
        // TZ2 is a disabled time zone and RF1 a regional format; CN is preset and US already holds
        // the name 美国, which row 4 reuses.
        save("inte_timezone", "number", "TZ1", "enable", "1");
        save("inte_timezone", "number", "TZ2", "enable", "0");
        save("inte_programme", "number", "RF1");
        country(1L, "CN", "中国", true, "1");
        country(2L, "US", "美国", false, "1");
        // Rows are matched to stored countries on the key field number.
        Map<String, Object> option = new HashMap<>();
        option.put("importtype", "overridenew");
        option.put("KeyFields", ",number");

        ImportHost.Run run = ImportHost.importRows("bd_country", option, Arrays.asList(
                row("CN", "中国", "areacode", "87"),
                row("CN", "中国", "name", new HashMap<>(PresetDataJobsTest.name("中国", "China"))),
                row("", "无编码"),
                row("FR", "法国", "timezone", "TZ2"),
                row("DE", "美国"),
                row("DE", "德国", "timezone", "TZ1", "regionalformat", "RF1"),
                row("CN", "中国", "areacode", "86", "simplespell", "ZG")));

        // Row results by index: 0 changes areacode and 1 changes name on preset CN, 2 lacks a
        // number, 3 points at disabled TZ2, 4 reuses US's name, while 5 and 6 pass, 6 because it
        // keeps areacode 86 and only adds simplespell.
        List<List<String>> messages = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            messages.add(run.messages(i));
        }
        assertEquals("[[CN：该数据为预置数据，不能修改。], [CN：该数据为预置数据，不能修改。], [\"编码\"不能为空], [TZ2: 时区已禁用。], "
                + "[\"名称\"已存在，请修改。], [], []]", messages.toString());
        DynamicObject germany = BusinessDataServiceHelper.loadSingle("bd_country", new QFilter("number", "=", "DE").toArray());
        assertEquals("TZ1", germany.getDynamicObject("timezone").getString("number"));
        assertEquals("ZG", stored("bd_country", 1L).getString("simplespell"));
        // Three countries remain, CN, US and DE from row 5; the refused FR row and the first DE
        // row left nothing behind.
        assertEquals(3, BusinessDataServiceHelper.load("bd_country", "id", null).length);

        // The override field choices include areacode but leave out masterid and formatplanid.
        List<String> fields = new ArrayList<>();
        for (ComboItem item : ImportHost.overrideFields("bd_country")) {
            fields.add(item.getValue());
        }
        assertTrue(fields.contains("areacode") && !fields.contains("masterid") && !fields.contains("formatplanid"));
    }

    /**
     * Builds an import row with a number and a name holding only zh_CN; values are read as
     * key/value pairs, so an odd-length array throws ArrayIndexOutOfBoundsException when reading
     * the last value.
     */
    static Map<String, Object> row(String number, String name, Object... values) {
        Map<String, Object> row = new HashMap<>();
        row.put("number", number);
        row.put("name", new HashMap<>(Collections.singletonMap("zh_CN", name)));
        for (int i = 0; i < values.length; i += 2) {
            row.put((String) values[i], values[i + 1]);
        }
        return row;
    }

    @Test
    void CTY_4_importCannotDisableACountryWithDivisionsNorRenumberIt() {
        country(1L, "CN", "中国", false, "1");
        save("bd_admindivision", "number", "110000", "name", "北京", "country", 1L);
        Map<String, Object> option = new HashMap<>();
        option.put("importtype", "override");
        option.put("KeyFields", ",name");

        // Keyed on name: row 0 tries to disable CN, which still has a division in
        // bd_admindivision; row 1 matches CN by name but changes its number; row 2 matches no
        // stored country.
        ImportHost.Run run = ImportHost.importRows("bd_country", option, Arrays.asList(
                row("CN", "中国", "enable", "0"), row("CHN", "中国"), row("XX", "无此国")));

        assertEquals("[[该国家/地区已存在行政区划，请先禁用所属行政区划。], [不能更新编码。], [不存在符合覆盖条件的数据。]]",
                Arrays.asList(run.messages(0), run.messages(1), run.messages(2)).toString());
    }

    @Test
    void CTY_5_configurationRowsAreCheckedSavedAndLocked() {
        DynamicObject china = country(1L, "CN", "中国", false, "1");
        DynamicObject japan = country(2L, "JP", "日本", false, "1");
        // The configuration opens with no pk; saving an empty new row fails with a message naming
        // row 1.
        FormView config = Host.openBill("bd_country_config", null);
        config.invokeOperation("newentry");
        config.invokeOperation("save");
        assertEquals("[tip: 第1行国家编码不能为空。]", config.getNotifications().toString());

        // Row 0 gets CN and the new row 1 is still editable; putting CN in row 1 as well is
        // reported as an existing configuration.
        Host.setValue(config, "country", china.getPkValue(), 0);
        config.invokeOperation("newentry");
        assertTrue(config.getEnable("country", 1));
        Host.setValue(config, "country", china.getPkValue(), 1);
        config.invokeOperation("save");
        assertEquals("tip: CN-中国: 配置已存在。", config.getNotifications().get(1));

        // Notifications accumulate, so index 2 is the third message; with JP in row 1 the save
        // succeeds.
        Host.setValue(config, "country", japan.getPkValue(), 1);
        config.invokeOperation("save");
        assertEquals("success: 保存成功。", config.getNotifications().get(2));
        // Reopening shows both saved rows with the country locked in each.
        FormView reopened = Host.openBill("bd_country_config", null);
        assertEquals(2, reopened.getModel().getEntryRowCount("entryentity"));
        assertFalse(reopened.getEnable("country", 0) || reopened.getEnable("country", 1));
    }

    @Test
    void CTY_6_theDefaultCountryIsFilledWhenEnabled() {
        DynamicObject china = country(1000001L, "CN", "中国", true, "1");
        FormView form = Host.open("bd_country_default");
        // The enabled preset country is filled in as defaultcountry when the form opens.
        assertEquals(china.getPkValue(), ((DynamicObject) form.getModel().getValue("defaultcountry")).getPkValue());

        // After the same record is disabled and saved, the next open leaves defaultcountry null.
        china.set("enable", "0");
        SaveServiceHelper.save(new DynamicObject[]{china});
        assertNull(Host.open("bd_country_default").getModel().getValue("defaultcountry"));
    }

    @Test
    void CTY_7_presetGuideAndUpdateLogOpenFromTheList() {
        // One version and one update-log row each for country and admin division, so the log list
        // can be checked to show only the country's row.
        DynamicObject countryVersion = version("bd_country", "2024-01-01 10:00:00", "<p>国家</p>");
        DynamicObject adminVersion = version("bd_admindivision", "2024-01-01 10:00:00", "<p>行政区划</p>");
        DynamicObject countryLog = save("bd_preset_version_log", "versionid", countryVersion.getPkValue());
        save("bd_preset_version_log", "versionid", adminVersion.getPkValue());
        ListView list = countryList(Host.open("bd_country_main"));
        // Without the right, the guide button and the update-log button give the same refusal,
        // hence two equal notifications.
        Host.itemClick(list, "tblpreset", null);
        Host.itemClick(list, "btn_update_log", null);
        assertEquals(Collections.nCopies(2, "error: 没有更新权限，请联系管理员。"), list.getNotifications());

        // After the grant the guide opens as bd_predata_guide with source bd_country.
        PermissionServiceHelper.grant(1L, "bd_country", UPDATE_RIGHT, null);
        Host.itemClick(list, "tblpreset", null);
        FormView guide = Host.lastChild(list);
        assertEquals("bd_predata_guide", guide.getFormShowParameter().getFormId());
        assertEquals("bd_country", guide.getFormShowParameter().getCustomParam("source"));

        Host.itemClick(list, "btn_update_log", null);
        ListView log = (ListView) Host.lastChild(list);
        assertEquals("bd_preset_version_log", ((ListShowParameter) log.getFormShowParameter()).getBillFormId());
        // Only the country's log row is listed; the admin-division row is filtered out.
        assertEquals(Collections.singletonList(countryLog.getPkValue()), pks(log));
    }

    /**
     * Reads the pks of the rows returned by the list's query, in the order it returned them.
     */
    static List<Object> pks(ListView list) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject row : list.getBillList().getListModel().getQueryResult().getCollection()) {
            pks.add(row.getPkValue());
        }
        return pks;
    }

    @Test
    void CTY_8_updateNotificationsAreSwitchedOnAndOff() {
        DynamicObject pending = version("bd_country", "2024-01-01 10:00:00", "新版本");
        FormView main = Host.open("bd_country_main");
        ListView list = countryList(main);
        // With notifications off, only the enable button is visible.
        assertTrue(list.getVisible("btn_enable_notify") && !list.getVisible("btn_disable_notify"));
        Host.itemClick(list, "btn_enable_notify", null);
        assertEquals("[error: 没有更新权限，请联系管理员。]", list.getNotifications().toString());

        PermissionServiceHelper.grant(1L, "bd_country", UPDATE_RIGHT, null);
        // With the right, enabling sets isusepresetdata to true, shows main's notice panel and
        // caches the pending version's id as latestId; a freshly opened list then shows only the
        // disable button.
        Host.itemClick(list, "btn_enable_notify", null);
        assertEquals(Boolean.TRUE, SystemParamServiceHelper.getBillParameter("bd_country", "isusepresetdata"));
        assertEquals("success: 更新通知已启用。", list.getNotifications().get(1));
        assertTrue(main.getVisible("presetnotifyflexpanel"));
        assertEquals(pending.getPkValue().toString(), main.getPageCache().get("latestId"));
        ListView reopened = countryList(Host.open("bd_country_main"));
        assertTrue(!reopened.getVisible("btn_enable_notify") && reopened.getVisible("btn_disable_notify"));

        // Disabling sets the parameter back to false, hides the panel and shows the enable button
        // again.
        Host.itemClick(list, "btn_disable_notify", null);
        assertEquals(Boolean.FALSE, SystemParamServiceHelper.getBillParameter("bd_country", "isusepresetdata"));
        assertFalse(main.getVisible("presetnotifyflexpanel"));
        assertTrue(list.getVisible("btn_enable_notify"));
    }

    @Test
    void CTY_9_theNoticePanelShowsIgnoresAndOpensTheGuide() {
        DynamicObject pending = version("bd_country", "2024-01-01 10:00:00", "新版本");
        PermissionServiceHelper.grant(1L, "bd_country", UPDATE_RIGHT, null);
        ParameterWriter.saveBillParameter("bd_country", Collections.singletonMap("isusepresetdata", true));
        // With notifications on and the right held, opening main keeps the panel hidden and asks
        // the client for handlePreSetNotify; the panel appears only once that callback runs.
        FormView main = Host.open("bd_country_main");
        assertFalse(main.getVisible("presetnotifyflexpanel"));
        assertEquals(Collections.singletonList("handlePreSetNotify"), main.getClientCallBacks());

        Host.clientCallBack(main, "handlePreSetNotify");
        assertTrue(main.getVisible("presetnotifyflexpanel"));
        Host.click(main, "viewnow");
        assertEquals("bd_predata_guide", Host.lastChild(main).getFormShowParameter().getFormId());
        // With every right revoked, viewnow refuses and opens no second child form.
        PermissionServiceHelper.revokeAll();
        Host.click(main, "viewnow");
        assertEquals("[error: 没有预置数据的更新权限，请联系管理员。]", main.getNotifications().toString());
        assertEquals(1, main.getChildren().size());

        // ignore stores a bd_preset_version_ignore row for user 1 and the pending version, so a
        // new main form shows no panel even with the right granted again.
        Host.click(main, "ignore");
        DynamicObject ignored = BusinessDataServiceHelper.load("bd_preset_version_ignore", "", null)[0];
        assertEquals(1L, ignored.getLong("userid"));
        assertEquals(pending.getPkValue(), ignored.getDynamicObject("presetverid").getPkValue());
        PermissionServiceHelper.grant(1L, "bd_country", UPDATE_RIGHT, null);
        FormView again = Host.open("bd_country_main");
        Host.clientCallBack(again, "handlePreSetNotify");
        assertFalse(again.getVisible("presetnotifyflexpanel"));

        // A version with a later createtime is not covered by that ignore row, so the panel
        // returns; hide then closes it.
        version("bd_country", "2024-02-01 10:00:00", "更新版本");
        Host.clientCallBack(again, "handlePreSetNotify");
        assertTrue(again.getVisible("presetnotifyflexpanel"));
        Host.click(again, "hide");
        assertFalse(again.getVisible("presetnotifyflexpanel"));
    }
}
