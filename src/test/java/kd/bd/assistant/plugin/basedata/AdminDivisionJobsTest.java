/*
 * Drives the administrative-division list, its bill form, its import and its export through the
 * test host as user 1. The tests check tree loading, list filtering by the focused node, search,
 * the rules for new, delete and enable, preset-data update notices, city flags, and the columns
 * that import and export derive. Before each test start() resets the host, and most tests call
 * seed() to build two countries, their level rows and five divisions. Each test then opens a view
 * and acts on it through Host and TreeHost, asserting on node texts, list numbers, notifications
 * and reloaded records. grantUpdate() unlocks the buttons that need an update right.
 */
package kd.bd.assistant.plugin.basedata;

import static kd.bd.assistant.Seed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.io.FileInputStream;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ShowType;
import kd.bos.form.field.CityCacheUtil;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.form.control.TreeView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.form.field.ComboItem;
import kd.bos.param.ParameterWriter;
import kd.bos.standin.ExportHost;
import kd.bos.standin.Host;
import kd.bos.standin.ImportHost;
import kd.bos.standin.TreeHost;

/**
 * Administrative-division jobs, started as the platform starts them: the bd_admindivision tree list, its bill
 * form, its import.
 */
class AdminDivisionJobsTest {
    /**
     * Id of the tree's root node, under which every test finds the country nodes.
     */
    static final String ROOT = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";

    /**
     * Runs before each test so that every test starts as user 1; grantUpdate() and the ignore
     * record checked in ADM_9 and ADM_25 use the same user id.
     */
    @BeforeEach
    void start() {
        Host.start(1L);
    }

    /**
     * Saves an enabled country; its number later prefixes the numbers of its level rows.
     */
    static DynamicObject country(String number, String name) {
        return save("bd_country", "number", number, "name", name, "enable", "1");
    }

    /**
     * The level number is the country number plus "-L" plus the level, for example "CN-L2", which
     * ADM_12 and ADM_14 look up with byNumber.
     */
    static DynamicObject level(DynamicObject country, int level) {
        return save("bd_admindivisionlevel", "number", country.getString("number") + "-L" + level, "name", "级" + level,
                "country", country, "level", level, "enable", "1", "status", "C");
    }

    /** A division under the parent (or the country when parent is null), with the derived fields the form writes. */
    static DynamicObject division(String number, String name, DynamicObject country, DynamicObject parent) {
        // A top division gets level 1 and a child gets its parent's level plus one, so sz under gd
        // (level 1) gets level 2.
        int level = parent == null ? 1 : parent.getInt("level") + 1;
        // Looks up the level row for the country and the derived level, so seed() must save the
        // levels before the divisions that use them.
        DynamicObject levelRow = BusinessDataServiceHelper.loadSingle("bd_admindivisionlevel", new QFilter[]{
            new QFilter("country", "=", country.getPkValue()), new QFilter("level", "=", level)});
        // longnumber chains numbers with dots ("44.4403") and fullname chains names with
        // underscores ("广东省_深圳市"). isleaf is written as true even for a division that later gets
        // children, because this helper never updates the parent.
        return save("bd_admindivision", "number", number, "name", name, "country", country, "parent", parent,
                "level", level, "basedatafield", levelRow, "enable", "1", "status", "C",
                "longnumber", parent == null ? number : parent.getString("longnumber") + "." + number,
                "fullname", parent == null ? name : parent.getString("fullname") + "_" + name, "isleaf", true);
    }

    /**
     * Writes the primary key as a string, the form that tree node ids and the countryTreeData
     * cache entries take.
     */
    static String id(DynamicObject object) {
        return String.valueOf(object.getPkValue());
    }

    /**
     * Collects the numbers of the rows in the list's current query result, in the order the list
     * holds them.
     */
    static List<String> listNumbers(ListView list) {
        List<String> numbers = new ArrayList<>();
        for (DynamicObject row : list.getBillList().getListModel().getQueryResult().getCollection()) {
            numbers.add(row.getString("number"));
        }
        return numbers;
    }

    DynamicObject cn;
    DynamicObject us;
    DynamicObject gd;
    DynamicObject sz;

    /**
     * CN gets three levels and US one. The divisions are 44 with its children 4403 and 4401, plus
     * 11, all under CN, and CA under US: five in all, as ADM_2 counts.
     */
    void seed() {
        cn = country("CN", "中国");
        us = country("US", "美国");
        level(cn, 1);
        level(cn, 2);
        level(cn, 3);
        level(us, 1);
        gd = division("44", "广东省", cn, null);
        sz = division("4403", "深圳市", cn, gd);
        division("4401", "广州市", cn, gd);
        division("11", "北京市", cn, null);
        division("CA", "California", us, null);
    }

    @Test
    void ADM_1_treeLoadsCountriesThenDivisionsLazily() {
        seed();
        ListView list = Host.openList("bd_admindivision");
        TreeView tree = TreeHost.tree(list);
        // Countries come back ordered by number, so CN (中国) comes before US (美国).
        assertEquals(Arrays.asList("中国", "美国"), tree.childTexts(ROOT));
        // The page cache keeps the loaded country ids as a JSON array of strings.
        assertEquals("[\"" + id(cn) + "\",\"" + id(us) + "\"]", list.getPageCache().get("countryTreeData"));
        // Child nodes are not loaded until a node is expanded.
        assertTrue(tree.childIds(id(cn)).isEmpty());

        TreeHost.expand(list, id(cn));
        // Divisions are ordered by number, so 11 (北京市) comes before 44 (广东省), and below 4401 comes
        // before 4403.
        assertEquals(Arrays.asList("北京市", "广东省"), tree.childTexts(id(cn)));
        TreeHost.expand(list, id(gd));
        assertEquals(Arrays.asList("广州市", "深圳市"), tree.childTexts(id(gd)));

        // Disabling a division removes its node from the tree and sends the client command that
        // clears the city cache.
        list.getBillList().select(sz.getPkValue());
        list.invokeOperation("disable");
        assertNull(tree.getNode(id(sz)));
        assertTrue(list.getClientCommands().contains("clearCityDataCache"));

        // A country saved after the list opened appears only after refresh, placed by number
        // between CN and US.
        save("bd_country", "number", "JP", "name", "日本", "enable", "1");
        Host.itemClick(list, "tblrefresh", null);
        assertEquals(Arrays.asList("中国", "日本", "美国"), tree.childTexts(ROOT));

        // A lookup that passes countryId and id narrows the tree to that country, focuses its node
        // and lists only that country's divisions.
        ListShowParameter lookup = new ListShowParameter();
        lookup.setBillFormId("bd_admindivision");
        lookup.setLookUp(true);
        lookup.setCustomParam("countryId", cn.getPkValue());
        lookup.setCustomParam("id", id(sz));
        ListView picker = (ListView) Host.open(lookup, null);
        assertEquals(Arrays.asList("中国"), TreeHost.tree(picker).childTexts(ROOT));
        assertEquals(id(cn), TreeHost.tree(picker).getTreeState().getFocusNodeId());
        assertEquals(Arrays.asList("44", "4403", "4401", "11"), listNumbers(picker));
        TreeHost.expand(picker, id(cn));
        TreeHost.click(picker, id(gd));
        assertEquals(Arrays.asList("44", "4403", "4401"), listNumbers(picker));
    }

    @Test
    void ADM_2_listFollowsTheFocusedNode() {
        seed();
        ListView list = Host.openList("bd_admindivision");
        // With no node focused, the list shows all five seeded divisions.
        assertEquals(5, listNumbers(list).size());
        TreeHost.click(list, id(cn));
        // Clicking a country lists its divisions. Clicking gd then lists gd itself together with
        // its children.
        assertEquals(Arrays.asList("44", "4403", "4401", "11"), listNumbers(list));
        TreeHost.expand(list, id(cn));
        TreeHost.click(list, id(gd));
        assertEquals(Arrays.asList("44", "4403", "4401"), listNumbers(list));

        // HI is saved after the list opened, but the lookup list opened afterwards already
        // includes it, listed after CA.
        division("HI", "Hawaii", us, null);
        ListShowParameter lookUp = new ListShowParameter();
        lookUp.setBillFormId("bd_admindivision");
        lookUp.setLookUp(true);
        ListView f7 = (ListView) Host.open(lookUp, null);
        assertEquals(Arrays.asList("44", "4403", "4401", "11", "CA", "HI"), listNumbers(f7));
    }

    @Test
    void ADM_3_searchStepsThroughMatchesThenSaysItIsTheLast() {
        seed();
        // 刚果 has no "国" in its name, so the search matches only 中国 and then 美国; the third search
        // finds nothing more and shows the last-item tip.
        country("CG", "刚果");
        ListView list = Host.openList("bd_admindivision");
        TreeHost.search(list, "国");
        assertEquals(id(cn), TreeHost.tree(list).getTreeState().getFocusNodeId());
        assertEquals(Arrays.asList("44", "4403", "4401", "11"), listNumbers(list));
        TreeHost.search(list, "国");
        assertEquals(id(us), TreeHost.tree(list).getTreeState().getFocusNodeId());
        TreeHost.search(list, "国");
        assertEquals("[tip: 已检索至最后一项。]", list.getNotifications().toString());

        // An empty search moves the focus back to the root. The roots stay ordered by number: CG,
        // CN, US.
        TreeHost.search(list, "");
        assertEquals(ROOT, TreeHost.tree(list).getTreeState().getFocusNodeId());
        assertEquals(Arrays.asList("刚果", "中国", "美国"), TreeHost.tree(list).childTexts(ROOT));
        assertFalse(listNumbers(list).isEmpty());
    }

    /**
     * Sets enable to "0" on each object in memory and saves them all in one call.
     */
    static void disable(DynamicObject... objects) {
        for (DynamicObject object : objects) {
            object.set("enable", "0");
        }
        SaveServiceHelper.save(objects);
    }

    /**
     * Reads the validation messages filed under the operation's display name, such as "删除" or
     * "启用".
     */
    static List<String> errors(OperationResult result, String key) {
        List<String> messages = new ArrayList<>();
        for (OperateErrorInfo error : result.getValidateResult().getValidateErrors().get(key).getAllErrorInfo()) {
            messages.add(error.getMessage());
        }
        return messages;
    }

    /**
     * Reloads a record by its key and entity name; a deleted record comes back null, which ADM_5
     * relies on.
     */
    static DynamicObject reload(DynamicObject object) {
        return BusinessDataServiceHelper.loadSingle(object.getPkValue(), object.getDynamicObjectType().getName());
    }

    /**
     * Grants user 1 the permission item without which the preset-update, notice-switch and
     * city-flag buttons answer with an error.
     */
    static void grantUpdate() {
        PermissionServiceHelper.grant(1L, "bd_admindivision", "0+QWS0TKCRIL", null);
    }

    @Test
    void ADM_4_newNeedsANodeWithANextLevel() {
        seed();
        DynamicObject jp = country("JP", "日本");
        ListView list = Host.openList("bd_admindivision");
        // The first "new" has no focused node and gets the country tip. The second focuses JP,
        // which has no level rows, and gets the no-next-level tip; no bill form opens in either
        // case.
        Host.itemClick(list, "tblnew", "new");
        TreeHost.click(list, id(jp));
        Host.itemClick(list, "tblnew", "new");
        assertEquals("[tip: 请选择国家/地区进行新增操作。, tip: 所选节点无下级行政级次，请设置。]",
                list.getNotifications().toString());
        assertTrue(list.getChildren().isEmpty());

        TreeHost.expand(list, id(cn));
        TreeHost.click(list, id(gd));
        Host.itemClick(list, "tblnew", "new");
        // With gd focused, the bill form receives gd's id and isCountry FALSE as custom params.
        FormView bill = Host.lastChild(list);
        assertEquals(id(gd), bill.getFormShowParameter().getCustomParam("id"));
        assertEquals(Boolean.FALSE, bill.getFormShowParameter().getCustomParam("isCountry"));
    }

    @Test
    void ADM_5_deleteKeepsPresetRowsAndTheirNodes() {
        seed();
        // Marking 11 as a system row makes it preset data, which delete must keep.
        DynamicObject bj = BusinessDataServiceHelper.loadSingle("bd_admindivision", new QFilter("number", "=", "11").toArray());
        bj.set("issystem", true);
        SaveServiceHelper.save(new DynamicObject[]{bj});
        DynamicObject ca = BusinessDataServiceHelper.loadSingle("bd_admindivision", new QFilter("number", "=", "CA").toArray());
        ListView list = Host.openList("bd_admindivision");
        TreeHost.expand(list, id(cn));
        TreeHost.expand(list, id(us));
        int clears = CityCacheUtil.getClearCount();

        list.getBillList().select(bj.getPkValue(), ca.getPkValue());
        OperationResult result = list.invokeOperation("delete");

        // Of the two selected rows only 11 is rejected; CA is deleted, the bill count is still 2,
        // and the city cache is cleared exactly once.
        assertEquals(Arrays.asList("11：该数据为预置数据，不能删除。"), errors(result, "删除"));
        assertEquals(2, result.getBillCount());
        assertTrue(reload(bj) != null && reload(ca) == null);
        TreeView tree = TreeHost.tree(list);
        assertTrue(tree.getNode(id(bj)) != null && tree.getNode(id(ca)) == null);
        assertEquals(clears + 1, CityCacheUtil.getClearCount());
        assertTrue(list.getClientCommands().contains("clearCityDataCache"));
    }

    @Test
    void ADM_6_enableRejectsOnlySameNamedSiblings() {
        seed();
        DynamicObject bj = BusinessDataServiceHelper.loadSingle("bd_admindivision", new QFilter("number", "=", "11").toArray());
        // An enabled 中山市 under gd makes the disabled 4499 of the same name a duplicate sibling.
        division("4420", "中山市", cn, gd);
        // X1 and X2 share a name but have different parents, as do Y1 and Y2, so all four may be
        // enabled. Z1 and Z2 share both name and parent.
        DynamicObject[] off = {division("X1", "X", cn, gd), division("Y1", "Y", cn, gd), division("X2", "X", cn, bj),
            division("Y2", "Y", cn, bj), division("Z1", "Z", cn, gd), division("Z2", "Z", cn, gd),
            division("4499", "中山市", cn, gd)};
        disable(off);
        ListView list = Host.openList("bd_admindivision");
        Object[] pks = new Object[off.length];
        for (int i = 0; i < off.length; i++) {
            pks[i] = off[i].getPkValue();
        }
        list.getBillList().select(pks);

        OperationResult result = list.invokeOperation("enable");

        List<String> rejected = errors(result, "启用");
        // Two rows are rejected: 4499 because of the enabled 中山市, and one of Z1/Z2 because of the
        // other. The remaining five are enabled, out of a bill count of seven.
        assertEquals(2, rejected.size());
        assertTrue(rejected.contains("4499: 当前上级“行政区划”已存在相同名称的下级行政区划。"));
        List<String> enabled = new ArrayList<>();
        for (DynamicObject division : off) {
            if ("1".equals(reload(division).getString("enable"))) {
                enabled.add(division.getString("number"));
            }
        }
        assertEquals(5, enabled.size());
        assertTrue(enabled.containsAll(Arrays.asList("X1", "Y1", "X2", "Y2")));
        assertEquals(7, result.getBillCount());
    }

    @Test
    void ADM_7_levelMaintenanceOpensInATab() {
        seed();
        ListView list = Host.openList("bd_admindivision");
        // The level-maintenance button opens the level list in a new main tab.
        Host.itemClick(list, "btnadmaintenance", null);
        ListShowParameter parameter = (ListShowParameter) Host.lastChild(list).getFormShowParameter();
        assertEquals("bd_admindivisionlevellist", parameter.getFormId());
        assertEquals("bd_admindivisionlevel", parameter.getBillFormId());
        assertEquals("行政级次", parameter.getCaption());
        assertEquals(ShowType.MainNewTabPage, parameter.getOpenStyle().getShowType());
    }

    @Test
    void ADM_8_presetUpdateNeedsTheRightThenGuidesByCountry() {
        // Runs without seed(); without the right, the button shows an error and opens nothing.
        ListView list = Host.openList("bd_admindivision");
        Host.itemClick(list, "btn_predate_update", null);
        assertEquals("[error: 没有预置数据的更新权限，请联系管理员。]", list.getNotifications().toString());
        assertTrue(list.getChildren().isEmpty());

        grantUpdate();
        Host.itemClick(list, "btn_predate_update", null);
        FormView picker = Host.lastChild(list);
        assertEquals("bd_admin_pre_country", picker.getFormShowParameter().getFormId());
        // Closing the country picker with "bd_admindivision" opens the preset guide with that
        // value as its source param.
        Host.closeWith(picker, "bd_admindivision");
        FormView guide = Host.lastChild(list);
        assertEquals("bd_predata_guide", guide.getFormShowParameter().getFormId());
        assertEquals("bd_admindivision", guide.getFormShowParameter().getCustomParam("source"));

        Host.itemClick(list, "btn_update_log", null);
        ListShowParameter log = (ListShowParameter) Host.lastChild(list).getFormShowParameter();
        assertEquals("bd_preset_log", log.getBillFormId());
        assertEquals("bd_admindivision", log.getCustomParam("source"));

        // "viewnow" hides the notice panel and opens the country picker again.
        Host.click(list, "viewnow");
        assertEquals(Boolean.FALSE, list.getVisible("presetnotifyflexpanel"));
        assertEquals("bd_admin_pre_country", Host.lastChild(list).getFormShowParameter().getFormId());
    }

    /**
     * Saves a preset version row for a source; updated=false makes it pending.
     */
    static DynamicObject version(String source, Date createTime, boolean updated) {
        return save("bd_predata_version", "source", source, "createtime", createTime, "isupdate", updated);
    }

    @Test
    void ADM_9_updateNoticesCanBeSwitchedAndIgnored() {
        ListView list = Host.openList("bd_admindivision");
        Host.itemClick(list, "btn_enable_notify", null);
        assertEquals("[error: 没有预置数据的更新权限，请联系管理员。]", list.getNotifications().toString());

        grantUpdate();
        DynamicObject version = version("bd_admindivision", new Date(), false);
        // The list is reopened after the right and a pending version exist. The panel stays hidden
        // until the client answers the handlePreSetNotify callback, and the enable switch shows
        // because the bill parameter is off.
        list = Host.openList("bd_admindivision");
        assertEquals(Arrays.asList("handlePreSetNotify"), list.getClientCallBacks());
        assertEquals(Boolean.FALSE, list.getVisible("presetnotifyflexpanel"));
        assertEquals(Boolean.TRUE, list.getVisible("btn_enable_notify"));

        // Turning notices on writes isusepresetdata as true and shows the panel together with the
        // disable button.
        Host.itemClick(list, "btn_enable_notify", null);
        assertEquals(Boolean.TRUE, SystemParamServiceHelper.getBillParameter("bd_admindivision", "isusepresetdata"));
        assertEquals(Boolean.TRUE, list.getVisible("btn_disable_notify"));
        assertEquals(Boolean.TRUE, list.getVisible("presetnotifyflexpanel"));
        assertEquals("[success: 更新通知已启用。]", list.getNotifications().toString());

        // "ignore" hides the panel and stores an ignore row linking user 1 to the pending version.
        Host.click(list, "ignore");
        assertEquals(Boolean.FALSE, list.getVisible("presetnotifyflexpanel"));
        DynamicObject ignored = BusinessDataServiceHelper.loadSingle("bd_preset_version_ignore", new QFilter[0]);
        assertEquals(1L, ignored.getLong("userid"));
        assertEquals(version.getPkValue(), ignored.getDynamicObject("presetverid").getPkValue());

        Host.itemClick(list, "btn_disable_notify", null);
        assertEquals(Boolean.FALSE, SystemParamServiceHelper.getBillParameter("bd_admindivision", "isusepresetdata"));
        assertEquals(Boolean.TRUE, list.getVisible("btn_enable_notify"));
        Host.click(list, "hide");
        assertEquals(Boolean.FALSE, list.getVisible("presetnotifyflexpanel"));
    }

    @Test
    void ADM_10_cityFlagForTheSelectedRows() {
        seed();
        ListView list = Host.openList("bd_admindivision");
        // Three clicks build up three notifications in order: no right, then no selection, then
        // success once gd and sz are selected.
        Host.itemClick(list, "btn_enable_city", null);
        grantUpdate();
        Host.itemClick(list, "btn_enable_city", null);
        list.getBillList().select(gd.getPkValue(), sz.getPkValue());
        Host.itemClick(list, "btn_enable_city", null);
        assertEquals("[error: 没有数据的更新权限，请联系管理员。, tip: 请选择要执行的数据。, success: 城市已启用。]",
                list.getNotifications().toString());
        assertTrue(reload(gd).getBoolean("iscity") && reload(sz).getBoolean("iscity"));
        // The selection is cleared after the flag is set.
        assertTrue(list.getBillList().getSelectedRows().isEmpty());

        list.getBillList().select(gd.getPkValue());
        // Only the selected gd loses the city flag; sz keeps it.
        Host.itemClick(list, "btn_disable_city", null);
        assertFalse(reload(gd).getBoolean("iscity"));
        assertTrue(reload(sz).getBoolean("iscity"));
    }

    static DynamicObject byNumber(String entity, String number) {
        return BusinessDataServiceHelper.loadSingle(entity, new QFilter("number", "=", number).toArray());
    }

    /** The list's "new" with the given node focused: the bill form it opens. */
    static FormView newFrom(ListView list, DynamicObject node) {
        TreeHost.click(list, id(node));
        Host.itemClick(list, "tblnew", "new");
        return Host.lastChild(list);
    }

    @Test
    void ADM_12_newDivisionTakesItsDefaultsFromTheNode() {
        seed();
        // Marking CN's level-2 row as a city lets the test see iscity copied from the level into a
        // new child of gd.
        DynamicObject level2 = byNumber("bd_admindivisionlevel", "CN-L2");
        level2.set("iscity", true);
        SaveServiceHelper.save(new DynamicObject[]{level2});
        ListView list = Host.openList("bd_admindivision");
        // A new row from a country takes that country, no parent and the level-1 row. Its level
        // field is locked, and its picker offers CN's three levels.
        FormView bill = newFrom(list, cn);
        DynamicObject data = bill.getModel().getDataEntity();
        assertEquals(cn.getPkValue(), data.getDynamicObject("country").getPkValue());
        assertNull(data.get("parent"));
        assertEquals(1, data.getDynamicObject("basedatafield").getInt("level"));
        assertFalse(data.getBoolean("iscity"));
        assertEquals(Boolean.FALSE, bill.getEnable("basedatafield", -1));
        assertEquals(3, Host.openF7(bill, "basedatafield", -1).size());

        TreeHost.expand(list, id(cn));
        // A new row from gd takes gd as parent and CN-L2 as level, so iscity comes out true. The
        // parent is locked, and the two pickers offer two levels and four parents.
        bill = newFrom(list, gd);
        data = bill.getModel().getDataEntity();
        assertEquals(gd.getPkValue(), data.getDynamicObject("parent").getPkValue());
        assertEquals(level2.getPkValue(), data.getDynamicObject("basedatafield").getPkValue());
        assertTrue(data.getBoolean("iscity"));
        assertEquals(Boolean.FALSE, bill.getEnable("parent", -1));
        assertEquals(2, Host.openF7(bill, "basedatafield", -1).size());
        assertEquals(4, Host.openF7(bill, "parent", -1).size());
        // Changing the parent to sz clears the chosen level.
        Host.setValue(bill, "parent", sz.getPkValue());
        assertNull(bill.getModel().getValue("basedatafield"));

        // A preset row opens with its number locked, while iscity stays editable.
        gd.set("issystem", true);
        SaveServiceHelper.save(new DynamicObject[]{gd});
        FormView preset = Host.openBill("bd_admindivision", gd.getPkValue());
        assertEquals(Boolean.FALSE, preset.getEnable("number", -1));
        assertEquals(Boolean.TRUE, preset.getEnable("iscity", -1));

        BaseShowParameter missing = new BaseShowParameter();
        missing.setFormId("bd_admindivision");
        missing.setStatus(OperationStatus.ADDNEW);
        // A non-country id with no record behind it makes opening fail with the generic
        // program-error message.
        missing.setCustomParam("id", "42");
        missing.setCustomParam("isCountry", Boolean.FALSE);
        KDBizException error = assertThrows(KDBizException.class, () -> Host.open(missing, list));
        assertEquals("程序异常，请联系管理员。", error.getMessage());
        // A country with no level rows opens, but shows the missing-level error.
        missing.setCustomParam("id", id(country("JP", "日本")));
        missing.setCustomParam("isCountry", Boolean.TRUE);
        assertEquals("[error: 行政级次不存在，请检查。]", Host.open(missing, list).getNotifications().toString());
        // A form opened with no custom params starts with iscity false.
        BaseShowParameter bare = new BaseShowParameter();
        bare.setFormId("bd_admindivision");
        bare.setStatus(OperationStatus.ADDNEW);
        assertFalse(Host.open(bare, list).getModel().getDataEntity().getBoolean("iscity"));
    }

    @Test
    void ADM_13_saveWritesFullNameLeafFlagsAndRefreshesTheTree() {
        seed();
        ListView list = Host.openList("bd_admindivision");
        TreeHost.expand(list, id(cn));
        TreeHost.expand(list, id(gd));
        int clears = CityCacheUtil.getClearCount();
        // Saving a child of sz derives fullname and level 3 from the chain, turns sz into a
        // non-leaf, adds the new node under sz and clears the city cache once.
        FormView bill = newFrom(list, sz);
        Host.setValue(bill, "number", "440301");
        Host.setValue(bill, "name", "福田区");
        bill.invokeOperation("save");

        DynamicObject ft = byNumber("bd_admindivision", "440301");
        assertEquals("广东省_深圳市_福田区", ft.getString("fullname"));
        assertEquals(3, ft.getInt("level"));
        assertFalse(reload(sz).getBoolean("isleaf"));
        assertTrue(ft.getBoolean("isleaf"));
        TreeHost.expand(list, id(sz));
        assertEquals(Arrays.asList("福田区"), TreeHost.tree(list).childTexts(id(sz)));
        assertTrue(bill.getClientCommands().contains("clearCityDataCache"));
        assertEquals(clears + 1, CityCacheUtil.getClearCount());

        // A second 深圳市 under gd fails on a name field tip. With the level-3 row and gd as parent,
        // save fails as a cross-level add.
        bill = newFrom(list, gd);
        Host.setValue(bill, "number", "4499");
        Host.setValue(bill, "name", "深圳市");
        bill.invokeOperation("save");
        assertEquals("name:数据已存在", bill.getFieldTips().get(0).getFieldKey() + ":" + bill.getFieldTips().get(0).getTip());
        Host.setValue(bill, "basedatafield", byNumber("bd_admindivisionlevel", "CN-L3").getPkValue());
        bill.invokeOperation("save");
        assertEquals("[error: 不能跨级新增行政区划。]", bill.getNotifications().toString());
        Host.setValue(bill, "parent", sz.getPkValue());
        bill.invokeOperation("save");
        // After the parent is set to sz, the form holds two notifications and no 4499 row is
        // saved.
        assertEquals(2, bill.getNotifications().size());
        assertNull(byNumber("bd_admindivision", "4499"));

        // Renaming gd rewrites the fullname of its saved descendants, so 440301 becomes
        // "粤_深圳市_福田区".
        Host.hyperLinkClick(list, "number", gd.getPkValue());
        FormView edit = Host.lastChild(list);
        Host.setValue(edit, "name", "粤");
        edit.invokeOperation("save");
        assertEquals("粤_深圳市_福田区", byNumber("bd_admindivision", "440301").getString("fullname"));
    }

    /**
     * Pairs the arguments as key/value in order; an odd count fails on the missing value.
     */
    static Map<String, Object> row(Object... values) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (int i = 0; i < values.length; i += 2) {
            row.put((String) values[i], values[i + 1]);
        }
        return row;
    }

    /**
     * Import option with the given import type and ",number" as the key-field setting.
     */
    static Map<String, Object> option(String importType) {
        return row("importtype", importType, "KeyFields", ",number");
    }

    @Test
    void ADM_14_importDerivesLevelParentCountryAndNames() {
        seed();
        // upleveltype A means a country and B a division, as the export in ADM_11 shows. Row 0 is
        // saved, row 1 repeats the number 4403, and row 2 names country code XX, which does not
        // exist.
        ImportHost.Run run = ImportHost.importRows("bd_admindivision", option("new"), Arrays.asList(
                row("number", "4404", "name", "珠海市", "upleveltype", "B", "uplevelnum", "44"),
                row("number", "4403", "name", "深圳", "upleveltype", "B", "uplevelnum", "44"),
                row("number", "99", "name", "某省", "upleveltype", "A", "uplevelnum", "XX")));

        assertEquals(Arrays.asList("请填写唯一编码。"), run.messages(1));
        assertEquals(Arrays.asList("“上级类型”和“上级编码”不匹配或“上级编码”不存在。"), run.messages(2));
        DynamicObject zh = byNumber("bd_admindivision", "4404");
        // From upper level B/44 the import derives level 2, parent gd, country CN, level row
        // CN-L2, longnumber "44.4404", fullname "广东省_珠海市", enable "1" and status "C".
        assertEquals(Arrays.asList(2, id(gd), id(cn), "CN-L2", "44.4404", "广东省_珠海市", "1", "C"), Arrays.asList(
                zh.getInt("level"), id(zh.getDynamicObject("parent")), id(zh.getDynamicObject("country")),
                zh.getDynamicObject("basedatafield").getString("number"), zh.getString("longnumber"),
                zh.getString("fullname"), zh.getString("enable"), zh.getString("status")));
        assertTrue(zh.getBoolean("isleaf"));
        // Adding a child under gd also clears gd's leaf flag.
        assertFalse(reload(gd).getBoolean("isleaf"));

        List<String> keys = new ArrayList<>();
        for (ComboItem item : ImportHost.overrideFields("bd_admindivision")) {
            keys.add(item.getValue());
        }
        // The override field choices include number and name, but not the derived parent, level or
        // longnumber.
        assertTrue(keys.contains("number") && keys.contains("name"));
        assertFalse(keys.contains("parent") || keys.contains("level") || keys.contains("longnumber"));
    }

    /** The pending preset version the list's notice panel shows once the client calls back, or null. */
    static String notice() {
        ListView list = Host.openList("bd_admindivision");
        Host.clientCallBack(list, "handlePreSetNotify");
        return Boolean.TRUE.equals(list.getVisible("presetnotifyflexpanel")) ? list.getPageCache().get("latestId") : null;
    }

    @Test
    void ADM_25_pendingVersionNeedsRightSwitchNewerVersionAndNoIgnore() {
        DynamicObject older = version("bd_admindivision", new Date(System.currentTimeMillis() - 60000), false);
        // A pending version of another source never shows on this list.
        version("bd_country", new Date(), false);
        // The older version stays hidden until both the right and the isusepresetdata switch are
        // in place.
        assertNull(notice());
        grantUpdate();
        assertNull(notice());
        ParameterWriter.saveBillParameter("bd_admindivision", Collections.singletonMap("isusepresetdata", true));
        assertEquals(id(older), notice());

        // After user 1 ignores it, the older version is hidden; a newer pending version shows, and
        // once it is marked updated nothing is left to show.
        save("bd_preset_version_ignore", "userid", 1L, "presetverid", older.getPkValue());
        assertNull(notice());
        DynamicObject newer = version("bd_admindivision", new Date(), false);
        assertEquals(id(newer), notice());
        newer.set("isupdate", true);
        SaveServiceHelper.save(new DynamicObject[]{newer});
        assertNull(notice());
    }

    @Test
    void ADM_26_importCannotChangePresetFields() {
        seed();
        gd.set("issystem", true);
        gd.set("simplespell", "GD");
        SaveServiceHelper.save(new DynamicObject[]{gd});
        // gd is preset. Rows 0 to 2 change the name, the simple spell and the upper level
        // respectively, and each is rejected. Row 3 changes only areacode and is accepted, so gd
        // ends as 广东省, GD, 020.
        ImportHost.Run run = ImportHost.importRows("bd_admindivision", option("override"), Arrays.asList(
                row("number", "44", "name", "广东", "simplespell", "GD", "upleveltype", "A", "uplevelnum", "CN"),
                row("number", "44", "name", "广东省", "simplespell", "GDS", "upleveltype", "A", "uplevelnum", "CN"),
                row("number", "44", "name", "广东省", "simplespell", "GD", "upleveltype", "B", "uplevelnum", "11"),
                row("number", "44", "name", "广东省", "simplespell", "GD", "upleveltype", "A", "uplevelnum", "CN",
                        "areacode", "020")));

        for (int i = 0; i < 3; i++) {
            assertEquals(Arrays.asList("44：该数据为预置数据，不能修改。"), run.messages(i));
        }
        assertTrue(run.messages(3).isEmpty());
        assertEquals("广东省|GD|020", reload(gd).getString("name") + "|" + reload(gd).getString("simplespell") + "|"
                + reload(gd).getString("areacode"));
    }

    @Test
    void ADM_11_exportFillsTheUpperLevelColumns() throws Exception {
        seed();
        ListView list = Host.openList("bd_admindivision");
        list.getBillList().select(gd.getPkValue(), sz.getPkValue());
        // Exports the two selected rows; rows 1 and 2 below the header row hold gd (A, CN) and sz
        // (B, 44).
        ExportHost.Export export = ExportHost.exportList(list);
        try (XSSFWorkbook book = new XSSFWorkbook(new FileInputStream(export.file))) {
            Sheet sheet = book.getSheetAt(0);
            List<String> lines = new ArrayList<>();
            for (int r = 1; r <= 2; r++) {
                lines.add(cell(sheet, r, "编码") + ":" + cell(sheet, r, "上级类型") + cell(sheet, r, "上级编码"));
            }
            assertEquals(Arrays.asList("44:ACN", "4403:B44"), lines);
        }
    }

    /**
     * Finds the column by its caption in header row 0 and reads the cell as a string; a missing
     * caption fails the test.
     */
    static String cell(Sheet sheet, int row, String caption) {
        Row header = sheet.getRow(0);
        for (int i = 0; i < header.getLastCellNum(); i++) {
            if (caption.equals(header.getCell(i).getStringCellValue())) {
                return sheet.getRow(row).getCell(i).getStringCellValue();
            }
        }
        throw new AssertionError("no column " + caption);
    }
}
