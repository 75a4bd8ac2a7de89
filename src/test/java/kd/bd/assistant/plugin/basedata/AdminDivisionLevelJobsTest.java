/*
 * Drives the administrative-level list, bill form, delete, disable, import and export through the
 * Host harness, in the order a user would. Each test starts from the same seed: China with levels
 * 1 to 3 and the United States with level 1. It then checks notifications, stored rows and list
 * contents. The helpers for countries, levels, rows and lookups come from AdminDivisionJobsTest.
 * The assertions rely on level(...) numbering each level as the country number, "-L" and the
 * level, for example CN-L2.
 */
package kd.bd.assistant.plugin.basedata;

import static kd.bd.assistant.plugin.basedata.AdminDivisionJobsTest.byNumber;
import static kd.bd.assistant.plugin.basedata.AdminDivisionJobsTest.country;
import static kd.bd.assistant.plugin.basedata.AdminDivisionJobsTest.division;
import static kd.bd.assistant.plugin.basedata.AdminDivisionJobsTest.errors;
import static kd.bd.assistant.plugin.basedata.AdminDivisionJobsTest.id;
import static kd.bd.assistant.plugin.basedata.AdminDivisionJobsTest.level;
import static kd.bd.assistant.plugin.basedata.AdminDivisionJobsTest.listNumbers;
import static kd.bd.assistant.plugin.basedata.AdminDivisionJobsTest.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Search;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.standin.ExportHost;
import kd.bos.standin.Host;
import kd.bos.standin.ImportHost;
import kd.bos.standin.TreeHost;

/** Administrative-level jobs, started as the platform starts them: the bd_admindivisionlevel tree list, bill form, save operation, import and export. */
class AdminDivisionLevelJobsTest {
    /**
     * The tree's root node id is the one AdminDivisionJobsTest uses. Clicking it drops the country
     * filter, so the list shows the levels of every country.
     */
    static final String ROOT = AdminDivisionJobsTest.ROOT;

    /**
     * Reassigned by start() before every test, so no test sees another test's countries.
     */
    DynamicObject cn;
    DynamicObject us;

    @BeforeEach
    void start() {
        // The host is started before any row is saved, so every fixture below is created inside
        // it.
        Host.start(1L);
        cn = country("CN", "中国");
        us = country("US", "美国");
        // CN gets the consecutive levels 1, 2 and 3, and US gets level 1 only. ADM_16 relies on
        // this when it expects 4 as the next CN level, and ADM_17 relies on CN-L3 being the lowest
        // CN level.
        level(cn, 1);
        level(cn, 2);
        level(cn, 3);
        level(us, 1);
    }

    @Test
    void ADM_15_levelListFollowsTheCountryTreeAndItsSearch() {
        ListView list = Host.openList("bd_admindivisionlevel");
        // The countries are the root's children in this order, and the first country takes the
        // focus, so the list opens filtered to CN.
        assertEquals(Arrays.asList("中国", "美国"), TreeHost.tree(list).childTexts(ROOT));
        assertEquals(id(cn), TreeHost.tree(list).getTreeState().getFocusNodeId());
        assertEquals(Arrays.asList("CN-L1", "CN-L2", "CN-L3"), listNumbers(list));
        TreeHost.click(list, id(us));
        assertEquals(Arrays.asList("US-L1"), listNumbers(list));
        TreeHost.click(list, ROOT);
        // At the root no country filter applies: 3 CN levels plus 1 US level gives 4.
        assertEquals(4, listNumbers(list).size());

        // "美" matches the 美国 node, which moves the focus and re-filters the list to US-L1.
        TreeHost.search(list, "美");
        assertEquals(Arrays.asList("US-L1"), listNumbers(list));
        // The same key has no further match, so the list shows the last-item tip and the focus
        // stays on 美国.
        TreeHost.search(list, "美");
        assertEquals("[tip: 已检索至最后一项。]", list.getNotifications().toString());
        assertEquals(id(us), TreeHost.tree(list).getTreeState().getFocusNodeId());

        // Refresh clears the search key and rebuilds the tree with both countries.
        Host.itemClick(list, "tblrefresh", "refresh");
        assertEquals("", ((Search) list.getControl("searchap")).getSearchKey());
        assertEquals(Arrays.asList("中国", "美国"), TreeHost.tree(list).childTexts(ROOT));
    }

    /**
     * Clicks a tree node and then New. The returned form is only used when the clicked node is a
     * country.
     */
    FormView newLevel(ListView list, String node) {
        TreeHost.click(list, node);
        Host.itemClick(list, "tblnew", "new");
        return Host.lastChild(list);
    }

    @Test
    void ADM_16_newLevelIsProposedCheckedAndLocked() {
        ListView list = Host.openList("bd_admindivisionlevel");
        // With the root focused no country is chosen, so New is refused with a tip and no child
        // form opens.
        newLevel(list, ROOT);
        assertEquals("[tip: 请选择国家/地区，再新增行政级次。]", list.getNotifications().toString());
        assertTrue(list.getChildren().isEmpty());

        FormView bill = newLevel(list, id(cn));
        // The bill takes its country from the focused node and proposes the next level: the
        // highest CN level is 3, so it proposes 4.
        assertEquals(cn.getPkValue(), bill.getModel().getDataEntity().getDynamicObject("country").getPkValue());
        assertEquals(4, bill.getModel().getValue("level"));
        Host.setValue(bill, "number", "CN-L4");
        Host.setValue(bill, "name", "村");
        bill.invokeOperation("save");
        assertEquals(4, byNumber("bd_admindivisionlevel", "CN-L4").getInt("level"));
        Host.close(bill);
        // After the bill closes, the list reloads and shows the new CN-L4.
        assertEquals(Arrays.asList("CN-L1", "CN-L2", "CN-L3", "CN-L4"), listNumbers(list));

        // This bill first asks for level 2, which CN-L2 already holds, so its first save fails.
        bill = newLevel(list, id(cn));
        Host.setValue(bill, "number", "CN-X");
        Host.setValue(bill, "level", 2);
        bill.invokeOperation("save");
        // The lock name is the text above, then the country pk, "_" and the level. Holding it for
        // CN level 5 makes both the bill's save and the direct save of another level 5 fail with
        // the duplicate-level message.
        DLock other = DLock.create("bos/adminDivisionLevel/save" + cn.getPkValue() + "_" + 5);
        assertTrue(other.tryLock());
        DynamicObject level6 = BusinessDataServiceHelper.newDynamicObject("bd_admindivisionlevel");
        Executable saveLevel6 = () -> OperationServiceHelper.executeOperate("save", "bd_admindivisionlevel",
                new DynamicObject[]{level6}, OperateOption.create());
        try {
            Host.setValue(bill, "level", 5);
            bill.invokeOperation("save");
            level6.set("number", "CN-L6");
            level6.set("country", cn);
            level6.set("level", 5);
            assertEquals("行政级次已存在。", assertThrows(KDBizException.class, saveLevel6).getMessage());
        } finally {
            other.unlock();
        }
        // The set merges the two failures, the duplicate level 2 and the locked level 5, into one
        // notification.
        assertEquals(Collections.singleton("error: 行政级次已存在。"), new HashSet<>(bill.getNotifications()));
        assertNull(byNumber("bd_admindivisionlevel", "CN-X"));
        assertNull(byNumber("bd_admindivisionlevel", "CN-L6"));
        // The lock is released, so the same level-5 bill now saves. Afterwards the direct save of
        // level 5 fails because the level is stored.
        bill.invokeOperation("save");
        assertEquals(5, byNumber("bd_admindivisionlevel", "CN-X").getInt("level"));
        assertThrows(KDBizException.class, saveLevel6); // level 5 is stored now
        assertNull(byNumber("bd_admindivisionlevel", "CN-L6"));

        // A form opened directly, not from a country node, has no country, so saving hits the
        // required-country check.
        FormView noCountry = Host.open("bd_admindivisionlevel");
        Host.setValue(noCountry, "number", "CN-Y");
        noCountry.invokeOperation("save");
        assertTrue(noCountry.getNotifications().contains("error: 请填写“国家/地区”。"));
        assertNull(byNumber("bd_admindivisionlevel", "CN-Y"));
    }

    @Test
    void ADM_17_onlyTheLowestLevelsCanBeDeleted() {
        ListView list = Host.openList("bd_admindivisionlevel");
        // CN-L2 still has CN-L3 below it, so its delete is refused with a per-row message.
        list.getBillList().select(byNumber("bd_admindivisionlevel", "CN-L2").getPkValue());
        OperationResult result = list.invokeOperation("delete");
        assertEquals(Collections.singletonList("CN-L2：存在下级行政级次，不能删除。"), errors(result, "delete"));
        assertFalse(byNumber("bd_admindivisionlevel", "CN-L2") == null);

        list.getBillList().select(byNumber("bd_admindivisionlevel", "CN-L1").getPkValue(),
                byNumber("bd_admindivisionlevel", "CN-L3").getPkValue(), byNumber("bd_admindivisionlevel", "US-L1").getPkValue());
        list.invokeOperation("delete");
        assertFalse(byNumber("bd_admindivisionlevel", "CN-L1") == null);
        assertNull(byNumber("bd_admindivisionlevel", "US-L1"));

        // Once CN-L2 is selected together with the level below it, both are deleted.
        list.getBillList().select(byNumber("bd_admindivisionlevel", "CN-L2").getPkValue(),
                byNumber("bd_admindivisionlevel", "CN-L3").getPkValue());
        list.invokeOperation("delete");
        assertNull(byNumber("bd_admindivisionlevel", "CN-L2"));
        assertNull(byNumber("bd_admindivisionlevel", "CN-L3"));
    }

    @Test
    void ADM_18_levelsInUseCannotBeDisabled() {
        // Creating a division under China puts CN-L1 in use.
        division("44", "广东省", cn, null);
        ListView list = Host.openList("bd_admindivisionlevel");
        list.getBillList().select(byNumber("bd_admindivisionlevel", "CN-L1").getPkValue(),
                byNumber("bd_admindivisionlevel", "CN-L3").getPkValue());
        // Disable is decided row by row: CN-L1 is refused and keeps enable "1", while CN-L3 is
        // disabled to "0".
        OperationResult result = list.invokeOperation("disable");
        assertEquals(Collections.singletonList("CN-L1: 该行政级次已存在行政区划，请先禁用该级次下所有行政区划。"),
                errors(result, "disable"));
        assertEquals("1", byNumber("bd_admindivisionlevel", "CN-L1").getString("enable"));
        assertEquals("0", byNumber("bd_admindivisionlevel", "CN-L3").getString("enable"));
    }

    @Test
    void ADM_20_importChecksNumbersCountriesAndLevelGaps() {
        country("JP", "日本");
        // The rows are indexed from 0. Row 0 has no number, row 1 is valid, and row 2 skips JP
        // level 2. Row 3 repeats CN level 2. Rows 4 and 5 share the number D within the file. Row
        // 6 names a country that was never saved.
        ImportHost.Run run = ImportHost.importRows("bd_admindivisionlevel", row("importtype", "overridenew"),
                Arrays.asList(row("name", "无编码", "country", "JP", "level", "1"),
                        row("number", "JP-L1", "name", "都道府県", "country", "JP", "level", "1"),
                        row("number", "JP-L3", "name", "町", "country", "JP", "level", "3"),
                        row("number", "CN-X", "name", "市", "country", "CN", "level", "2"),
                        row("number", "D", "name", "甲", "country", "US", "level", "2"),
                        row("number", "D", "name", "乙", "country", "US", "level", "3"),
                        row("number", "KR-L1", "name", "道", "country", "KR", "level", "1")));

        assertEquals(Collections.singletonList("编码不能为空"), run.messages(0));
        assertTrue(run.messages(1).isEmpty());
        assertEquals(Collections.singletonList("级次不连续"), run.messages(2));
        assertEquals(Collections.singletonList("国家存在重复行政级次，请修改。"), run.messages(3));
        assertEquals(Collections.singletonList("Excel导入数据编码重复。"), run.messages(4));
        // The second D row's messages are not checked, but neither D row is stored.
        assertEquals(Collections.singletonList("国家或地区编码不存在"), run.messages(6));
        DynamicObject jp1 = byNumber("bd_admindivisionlevel", "JP-L1");
        // An imported level is stored with status C, enabled, and iscity false.
        assertEquals("C|1|false", jp1.getString("status") + "|" + jp1.getString("enable") + "|" + jp1.getBoolean("iscity"));
        assertNull(byNumber("bd_admindivisionlevel", "JP-L3"));
        assertNull(byNumber("bd_admindivisionlevel", "D"));
    }

    @Test
    void ADM_19_exportHidesTheCountryNameColumn() throws Exception {
        ExportHost.Export export = ExportHost.exportTemplate(Host.openList("bd_admindivisionlevel"));
        try (XSSFWorkbook book = new XSSFWorkbook(new FileInputStream(export.file))) {
            XSSFSheet sheet = book.getSheetAt(0);
            int name = -1;
            int number = -1;
            // The third sheet row (index 2) holds the field keys. The loop keeps the column index
            // of each key it is looking for.
            for (int i = 0; i < sheet.getRow(2).getLastCellNum(); i++) {
                String key = sheet.getRow(2).getCell(i).getStringCellValue();
                name = "country.name".equals(key) ? i : name;
                number = "country.number".equals(key) ? i : number;
            }
            // The template hides the country name column but keeps the country number column
            // visible.
            assertTrue(sheet.isColumnHidden(name));
            assertFalse(sheet.isColumnHidden(number));
        }
    }
}
