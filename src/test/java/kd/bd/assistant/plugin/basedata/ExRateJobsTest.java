/*
 * Drives the exchange-rate lists and forms end to end, acting as a user would. Each test stores
 * currencies, rate tables, rates and configuration through Seed.save and the helpers here. It then
 * opens a list or form through Host, sets values, clicks and invokes operations, and checks
 * notifications, control state and stored records. The start hook gives every test USD, CNY and
 * EUR plus table T1, quoted in CNY without expiry dates. config and crossConfig must run before
 * the form that reads them is opened. rates turns stored rates into short strings so a whole
 * result compares in one assertion.
 */
package kd.bd.assistant.plugin.basedata;

import static kd.bd.assistant.Seed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.DateProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.ExportHost;
import kd.bos.standin.Host;
import kd.bos.standin.ImportHost;
import kd.bos.standin.TreeHost;

/**
 * Exchange-rate jobs, started as the platform starts them: the rate list and form, the rate-table form, the FX
 * configuration, the cross-rate forms, import and export.
 */
class ExRateJobsTest {
    /**
     * Key of the tree root node; clicking it in EXR_6 leaves no rate table selected.
     */
    private static final String ROOT = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";
    /**
     * Fixed primary key of the cross-rate configuration, so every crossConfig call writes the same
     * record and EXR_12 can expect the form to open on it.
     */
    private static final long CROSS_CONFIG = 1615103559727292416L;
    private Object usd;
    private Object cny;
    private Object eur;
    /**
     * Table T1, quoted in CNY with expiry dates off; most tests save their rates into it.
     */
    private DynamicObject t1;

    /**
     * Runs before each test so every test starts from the same three enabled currencies and table
     * T1. The currency keys are kept because rate rows and configuration rows reference currencies
     * by primary key.
     */
    @BeforeEach
    void start() {
        Host.start(1L);
        usd = save("bd_currency", "number", "USD", "name", "美元", "enable", "1").getPkValue();
        cny = save("bd_currency", "number", "CNY", "name", "人民币", "enable", "1").getPkValue();
        eur = save("bd_currency", "number", "EUR", "name", "欧元", "enable", "1").getPkValue();
        t1 = table("T1", false);
    }

    /**
     * Saves an enabled table quoted in CNY; expiry sets the table's expiry-date switch, which the
     * rate form, the import and the configuration check.
     */
    private DynamicObject table(String number, boolean expiry) {
        return save("bd_exratetable", "number", number, "name", number, "cur", cny, "expirydate", expiry, "enable", "1");
    }

    /**
     * Saves a rate directly, bypassing form checks, with the indirect rate derived as 1/excval to
     * ten places, rounded half up; "0.03125" gives 32.0000000000. excval must be non-zero or the
     * division throws; effect and expiry are date strings and expiry may be null.
     */
    private static DynamicObject rate(DynamicObject table, Object org, Object cur, String excval, String effect,
                                      String expiry, String source) {
        BigDecimal value = new BigDecimal(excval);
        return save("bd_exrate_tree", "exctable", table.getPkValue(), "orgcur", org, "cur", cur, "excval", value,
                "indirectexrate", BigDecimal.ONE.divide(value, 10, BigDecimal.ROUND_HALF_UP), "effectdate", effect,
                "expirydate", expiry, "datasource", source, "enable", "1");
    }

    /** The FX configuration: expiry dates, rate control, precision control with the pairs' precision (a, b, p ...). */
    private static DynamicObject config(boolean expiry, boolean rateControl, Object... precisions) {
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("bd_exrate_config");
        config.set("expirydate", expiry);
        config.set("ratecontrol", rateControl);
        // Precision control is on exactly when precision values are given.
        config.set("precisioncontrol", precisions.length > 0);
        // Precisions come in threes (currency1, currency2, precision); any other count throws when
        // reading precisions[i + 1] or [i + 2].
        for (int i = 0; i < precisions.length; i += 3) {
            DynamicObject row = config.getDynamicObjectCollection("int_precision_entry").addNew();
            row.set("currency1", precisions[i]);
            row.set("currency2", precisions[i + 1]);
            row.set("precision", precisions[i + 2]);
        }
        // Stored at once so forms opened afterwards read it; the returned object carries the new
        // key, which EXR_8 uses to extend and resave the record.
        SaveServiceHelper.save(new DynamicObject[]{config});
        return config;
    }

    /**
     * Lists one data source's rates, oldest effective date first, as "ORG/CUR value yyyy-MM-dd".
     * Trailing zeros and exponent form are dropped, so 8.0000000000 prints as "8" and 1E+2 as
     * "100".
     */
    private static List<String> rates(String source) {
        List<String> rates = new ArrayList<>();
        for (DynamicObject rate : BusinessDataServiceHelper.load("bd_exrate_tree", "",
                new QFilter[]{new QFilter("datasource", "=", source)}, "effectdate asc")) {
            rates.add(rate.getDynamicObject("orgcur").getString("number") + "/" + rate.getDynamicObject("cur")
                    .getString("number") + " " + rate.getBigDecimal("excval").stripTrailingZeros().toPlainString() + " "
                    + new java.text.SimpleDateFormat("yyyy-MM-dd").format(rate.getDate("effectdate")));
        }
        return rates;
    }

    /**
     * Builds a map from alternating keys and values, used for import rows and options; an odd
     * count throws on the missing value, and a repeated key keeps its last value.
     */
    private static Map<String, Object> row(Object... values) {
        Map<String, Object> row = new HashMap<>();
        for (int i = 0; i < values.length; i += 2) {
            row.put((String) values[i], values[i + 1]);
        }
        return row;
    }

    /**
     * Reads a decimal field of the form model; a field holding another type throws
     * ClassCastException.
     */
    private static BigDecimal decimal(FormView view, String key) {
        return (BigDecimal) view.getModel().getValue(key);
    }

    @Test
    void EXR_1_rateFormDefaultsLocksAndComputesTheOppositeRate() {
        // USD/CNY precision 4 decides the rounding of the opposite rate further down.
        config(false, false, usd, cny, 4);
        ListView list = Host.openList("bd_exrate_tree");
        // With T1 selected in the tree, the new rate form starts on T1 with target currency CNY.
        TreeHost.click(list, t1.getPkValue().toString());
        Host.itemClick(list, "tblnew", "new");
        FormView bill = Host.lastChild(list);
        assertEquals("CNY", ((DynamicObject) bill.getModel().getValue("cur")).getString("number"));
        assertFalse(bill.getVisible("expirydate"));
        // The rate stays locked until a source currency is chosen.
        assertFalse(bill.getEnable("excval", -1));

        Host.setValue(bill, "orgcur", usd);
        Host.setValue(bill, "effectdate", Timestamp.valueOf("2024-01-01 00:00:00"));
        assertTrue(bill.getEnable("excval", -1));
        // The expiry date's minimum follows the effective date.
        assertEquals(Timestamp.valueOf("2024-01-01 00:00:00"), ((DateEdit) bill.getControl("expirydate")).getMinDate());
        Map<?, ?> item = (Map<?, ?>) bill.getControlMetadata("indirectexrate").get("item");
        // The pair precision 4 shows up in the indirect rate's control metadata as sc, with sz
        // false.
        assertEquals(Arrays.asList(4, false), Arrays.asList(item.get("sc"), item.get("sz")));
        Host.setValue(bill, "excval", new BigDecimal("7.2"));
        // 1/7.2 = 0.13888..., rounded to the pair's 4 places, gives 0.1389.
        assertEquals(new BigDecimal("0.1389"), decimal(bill, "indirectexrate"));
        Host.setValue(bill, "indirectexrate", new BigDecimal("0.125"));
        // Editing the indirect rate recomputes the direct one: 1/0.125 = 8, held at scale 4.
        assertEquals(new BigDecimal("8.0000"), decimal(bill, "excval"));

        // With source equal to target, the rate is forced to 1 and locked. compareTo checks the
        // indirect rate because its scale may differ from ONE.
        Host.setValue(bill, "orgcur", cny);
        assertEquals(BigDecimal.ONE, decimal(bill, "excval"));
        assertEquals(0, BigDecimal.ONE.compareTo(decimal(bill, "indirectexrate")));
        assertFalse(bill.getEnable("excval", -1));

        // A stored FX_002 rate opens read-only with sc 5 on the direct rate, not the pair
        // precision 4.
        Object cross = rate(t1, usd, cny, "0.03125", "2024-01-01", null, "FX_002").getPkValue();
        FormView view = Host.openBill("bd_exrate_tree", cross);
        assertEquals(OperationStatus.VIEW, view.getStatus());
        assertEquals(5, ((Map<?, ?>) view.getControlMetadata("excval").get("item")).get("sc"));

        // Copying a stored rate keeps its table but clears both rates.
        Object stored = rate(t1, eur, cny, "7.8", "2024-02-01", null, "FX_001").getPkValue();
        list.getBillList().select(stored);
        list.invokeOperation("copy");
        FormView copy = Host.lastChild(list);
        assertEquals(Arrays.asList(OperationStatus.ADDNEW, "T1", BigDecimal.ZERO, BigDecimal.ZERO),
                Arrays.asList(copy.getStatus(), copy.getModel().getDataEntity().getString("exctable.number"),
                        decimal(copy, "excval"), decimal(copy, "indirectexrate")));
        Host.setValue(copy, "excval", new BigDecimal("8"));
        copy.invokeOperation("save");
        // Saving the copy adds a second EUR/CNY row with the same date beside the original.
        assertEquals(Arrays.asList("EUR/CNY 7.8 2024-02-01", "EUR/CNY 8 2024-02-01"), rates("FX_001"));
    }

    @Test
    void EXR_2_saveChecksRatesAndOverlappingValidity() {
        // T2 has expiry dates on, so the expiry field becomes mandatory and validity periods are
        // compared on save.
        DynamicObject t2 = table("T2", true);
        rate(t2, usd, cny, "7", "2024-01-01", "2024-06-30", "FX_001");
        FormView bill = Host.openBill("bd_exrate_tree", null);
        Host.setValue(bill, "exctable", t2.getPkValue());
        Host.setValue(bill, "orgcur", usd);
        Host.setValue(bill, "cur", cny);
        Host.setValue(bill, "effectdate", "2024-07-01");
        Host.setValue(bill, "expirydate", "2024-12-31");
        assertTrue(((DateEdit) bill.getControl("expirydate")).isMustInput());

        // The first save is refused because neither rate is filled.
        bill.invokeOperation("save");
        assertEquals("[tip: 直接汇率和间接汇率不能同时为空。]", bill.getNotifications().toString());
        Host.setValue(bill, "excval", new BigDecimal("7.1"));
        // 2024-06-30 lies inside the stored period 2024-01-01 to 2024-06-30, so the save is
        // refused as an overlap and only the seeded row exists.
        Host.setValue(bill, "effectdate", "2024-06-30");
        bill.invokeOperation("save");
        assertEquals("error: “美元”/“人民币”在生效期内的汇率已存在，请修改。", bill.getNotifications().get(1));
        assertEquals(1, BusinessDataServiceHelper.load("bd_exrate_tree", "id", null).length);

        // Starting the day after the stored period ends, the save succeeds.
        Host.setValue(bill, "effectdate", "2024-07-01");
        bill.invokeOperation("save");
        assertEquals(2, BusinessDataServiceHelper.load("bd_exrate_tree", "id", null).length);
    }

    @Test
    void EXR_3_formImportFillsTheOppositeRateOrCancelsTheRow() {
        // messages(i) holds row i's errors; a bad row is dropped without stopping the others. Row
        // 1 lacks a table, row 2 gives an expiry date for T1, whose expiry dates are off, and row
        // 3 has equal currencies with a rate other than 1.
        Map<String, Object> option = row("importtype", "new");
        ImportHost.Run run = ImportHost.importRows("bd_exrate_tree", option, Arrays.asList(
                row("exctable", "T1", "orgcur", "USD", "cur", "CNY", "excval", "8", "effectdate", "2024-01-01"),
                row("orgcur", "USD", "cur", "CNY", "excval", "7", "effectdate", "2024-01-01"),
                row("exctable", "T1", "orgcur", "USD", "cur", "CNY", "excval", "9", "effectdate", "2024-01-01",
                        "expirydate", "2024-02-01"),
                row("exctable", "T1", "orgcur", "CNY", "cur", "CNY", "excval", "2", "effectdate", "2024-01-01")));

        assertEquals(Collections.emptyList(), run.messages(0));
        assertEquals(Collections.singletonList("请输入汇率表。"), run.messages(1));
        assertEquals(Collections.singletonList("T1汇率表未启用失效日期，不能填写失效日期。"), run.messages(2));
        assertEquals(Collections.singletonList("原币与目标币相同，汇率值应为1，请检查。"), run.messages(3));
        // Only row 0 is stored, with its indirect rate filled in as 1/8 = 0.125.
        DynamicObject saved = BusinessDataServiceHelper.load("bd_exrate_tree", "", null)[0];
        assertEquals(new BigDecimal("0.125"), saved.getBigDecimal("indirectexrate").stripTrailingZeros());
    }

    @Test
    void EXR_4_batchImportDropsBadRatesAndNormalisesTheRest() {
        Map<String, Object> option = row("importtype", "new");
        Map<String, Object> byId = new HashMap<>();
        byId.put("id", t1.getPkValue().toString());
        // Row 0 gives both rates, row 1 writes the rate as "1e3", and row 2 has a zero indirect
        // rate. Row 3 names its table by an id map and gives only the indirect rate; row 4 is
        // imported disabled.
        ImportHost.Run run = ImportHost.importRows("bd_exrate_tree", option, Arrays.asList(
                row("exctable", "T1", "orgcur", "USD", "cur", "CNY", "excval", "8", "indirectexrate", "0.125",
                        "effectdate", "2024-01-01"),
                row("exctable", "T1", "orgcur", "USD", "cur", "CNY", "excval", "1e3", "effectdate", "2024-01-01"),
                row("exctable", "T1", "orgcur", "USD", "cur", "CNY", "indirectexrate", "0.00", "effectdate", "2024-01-01"),
                row("exctable", byId, "orgcur", "EUR", "cur", "CNY", "indirectexrate", "0.125", "effectdate",
                        "2024-01-01", "enable", "可用"),
                row("exctable", "T1", "orgcur", "USD", "cur", "CNY", "excval", "7", "effectdate", "2024-01-01",
                        "enable", "禁用")));

        assertEquals(Collections.singletonList("不能同时输入直接汇率和间接汇率。"), run.messages(0));
        assertEquals(Collections.singletonList("直接汇率值应为数字，请检查。"), run.messages(1));
        assertEquals(Collections.singletonList("间接汇率值不应为0，请检查。"), run.messages(2));
        // Row 3's direct rate is derived as 1/0.125 = 8; the two surviving rows carry no data
        // source.
        assertEquals(Arrays.asList("EUR/CNY 8 2024-01-01", "USD/CNY 7 2024-01-01"), rates(null));
        // Sorted by excval descending, EUR/CNY 8 and USD/CNY 7 hold enable "1" and "0", taken from
        // the import texts 可用 and 禁用.
        assertEquals("1,0", Arrays.stream(BusinessDataServiceHelper.load("bd_exrate_tree", "", null, "excval desc"))
                .map(r -> r.getString("enable")).reduce((a, b) -> a + "," + b).orElse(""));

        List<String> fields = new ArrayList<>();
        // The expected override fields list exctable twice.
        for (ComboItem item : ImportHost.overrideFields("bd_exrate_tree")) {
            fields.add(item.getValue());
        }
        assertEquals("[exctable, exctable, orgcur, cur, excval, indirectexrate, effectdate, expirydate, datasource, "
                + "computationrules, name, enable, creator, createtime]", fields.toString());
    }

    @Test
    void EXR_5_exportWidensDecimalsAndHidesTheExpiryColumn() throws Exception {
        // USD/CNY gets precision 6 and EUR/CNY precision 2.
        config(false, false, usd, cny, 6, eur, cny, 2);
        rate(t1, usd, cny, "7.12", "2024-01-01", null, "FX_001");
        rate(t1, eur, cny, "8", "2024-01-01", null, "FX_001");
        ListView list = Host.openList("bd_exrate_tree");

        ExportHost.Export data = ExportHost.exportList(list);
        try (XSSFWorkbook book = new XSSFWorkbook(new FileInputStream(data.file))) {
            Sheet sheet = book.getSheetAt(0);
            int excval = column(sheet.getRow(0), "直接汇率");
            // Both exported rates are text with six decimals, the larger configured precision,
            // even EUR/CNY whose own precision is 2. With expiry dates off in the configuration
            // and in T1, the expiry column is hidden.
            assertEquals("7.120000", sheet.getRow(1).getCell(excval).getStringCellValue());
            assertEquals("8.000000", sheet.getRow(2).getCell(excval).getStringCellValue());
            assertTrue(sheet.isColumnHidden(column(sheet.getRow(0), "失效日期")));
        }
        ExportHost.Export template = ExportHost.exportTemplate(list);
        assertEquals(193, ((DateProp) template.type.getProperty("expirydate")).getFeatures());
        try (XSSFWorkbook book = new XSSFWorkbook(new FileInputStream(template.file))) {
            Sheet sheet = book.getSheetAt(0);
            // Template captions are read from row index 3, not the first row.
            assertTrue(sheet.isColumnHidden(column(sheet.getRow(3), "失效日期")));
            assertFalse(sheet.isColumnHidden(column(sheet.getRow(3), "生效日期")));
        }
    }

    /**
     * Returns the index of the first header cell whose text equals caption; when none matches, it
     * fails the test with AssertionError.
     */
    private static int column(Row header, String caption) {
        for (int i = 0; i < header.getLastCellNum(); i++) {
            if (caption.equals(header.getCell(i).getStringCellValue())) {
                return i;
            }
        }
        throw new AssertionError("no column " + caption);
    }

    @Test
    void EXR_6_listSwitchesToTheLayoutFormAndNeedsATable() {
        // With expiry dates on in the configuration, the rate list uses form bd_exrate_layout and
        // hides iscontainlower.
        config(true, false);
        DynamicObject t2 = table("T2", true);
        ListView list = Host.openList("bd_exrate_tree");
        assertEquals("bd_exrate_layout", ((ListShowParameter) list.getFormShowParameter()).getBillFormId());
        assertFalse(list.getVisible("iscontainlower"));

        // With the root node selected no table is chosen, so new is refused and no child form
        // opens.
        TreeHost.click(list, ROOT);
        Host.itemClick(list, "tblnew", "new");
        assertEquals("[error: 请选择汇率表后再进行操作。]", list.getNotifications().toString());
        assertTrue(list.getChildren().isEmpty());

        // Once T2 is selected, new opens the layout form with T2 filled in.
        TreeHost.click(list, t2.getPkValue().toString());
        Host.itemClick(list, "tblnew", "new");
        FormView bill = Host.lastChild(list);
        assertEquals("bd_exrate_layout", bill.getFormShowParameter().getFormId());
        assertEquals("T2", ((DynamicObject) bill.getModel().getValue("exctable")).getString("number"));
    }

    @Test
    void EXR_7_rateTableFormGuardsTheExpirySwitch() {
        // Rate control on makes forbidmodifyrate visible; T1 gets a rate so the expiry switch has
        // data to guard.
        config(false, true);
        rate(t1, usd, cny, "7", "2024-01-01", null, "FX_001");
        FormView form = Host.openBill("bd_exratetable", t1.getPkValue());
        assertTrue(form.getVisible("forbidmodifyrate"));
        assertFalse(form.getVisible("expirydate"));

        // Turning expiry dates on is refused for a table that already has rates, and the switch
        // flips back.
        Host.setValue(form, "expirydate", true);
        assertEquals("[error: 汇率表已存在汇率数据，不能开启。]", form.getNotifications().toString());
        assertEquals(Boolean.FALSE, form.getModel().getValue("expirydate"));

        // A new table without rates may turn expiry on; saveandnew stores it and opens the next
        // blank form floating.
        FormView fresh = Host.openBill("bd_exratetable", null);
        Host.setValue(fresh, "number", "T9");
        Host.setValue(fresh, "expirydate", true);
        fresh.invokeOperation("saveandnew");
        assertEquals(Boolean.TRUE, BusinessDataServiceHelper.loadSingle("bd_exratetable",
                new QFilter("number", "=", "T9").toArray()).get("expirydate"));
        FormView next = Host.lastChild(fresh);
        assertEquals("bd_exratetable", next.getFormShowParameter().getFormId());
        assertEquals(ShowType.Floating, next.getFormShowParameter().getOpenStyle().getShowType());
    }

    @Test
    void EXR_8_configOpensOnTheStoredRecord() {
        // Three message channels, sms disabled, and two currency pairs that new sync rows pick up.
        save("msg_channel", "number", "sysnotice", "name", "系统通知", "enable", "1");
        save("msg_channel", "number", "email", "name", "邮件", "enable", "1");
        save("msg_channel", "number", "sms", "name", "短信", "enable", "0");
        save("bd_exrate_currpair", "number", "USD/CNY");
        save("bd_exrate_currpair", "number", "EUR/CNY");
        // Two precision rows, the second without currency2. The rule row and the "email,sms" sync
        // row are added after config has saved, so the record is saved again.
        DynamicObject config = config(false, false, usd, cny, 4, usd, null, 4);
        DynamicObject rule = config.getDynamicObjectCollection("entryentity").addNew();
        rule.set("sourcecur", usd);
        rule.set("effectivedate", "2024-01-01");
        config.getDynamicObjectCollection("exratesync_entry").addNew().set("snotifytype", "email,sms");
        SaveServiceHelper.save(new DynamicObject[]{config});

        // Opened with no primary key, the form loads the stored configuration.
        FormView form = Host.openBill("bd_exrate_config", null);
        assertEquals(config.getPkValue(), form.getModel().getDataEntity().getPkValue());
        // The notify-type combo offers email alone, and the stored "email,sms" reads back as
        // email.
        assertEquals("email", ((kd.bos.form.field.ComboEdit) form.getControl("snotifytype")).getComboItems().get(0).getValue());
        assertEquals(1, ((kd.bos.form.field.ComboEdit) form.getControl("snotifytype")).getComboItems().size());
        assertEquals("email", form.getModel().getValue("snotifytype", 0));
        // A stored rule row's source currency is locked, while a newly added row's is editable.
        assertFalse(form.getEnable("sourcecur", 0));

        form.invokeOperation("newentry");
        assertTrue(form.getEnable("sourcecur", 1));
        // A new sync row starts with both stored currency pairs.
        form.invokeOperation("newsyncentry");
        assertEquals(2, form.getModel().getEntryEntity("exratesync_entry").get(1)
                .getDynamicObjectCollection("currpair").size());
        List<String> offered = new ArrayList<>();
        // The currency2 lookup on precision row 1 offers USD and EUR only.
        for (DynamicObject currency : Host.openF7(form, "currency2", 1)) {
            offered.add(currency.getString("number"));
        }
        assertEquals(Arrays.asList("USD", "EUR"), offered);
    }

    @Test
    void EXR_9_configSaveChecksSortsLogsAndSaves() {
        // Rule row 0 has no source currency and row 1 is USD to CNY; the precision row lacks
        // currency2 at first.
        FormView form = Host.openBill("bd_exrate_config", null);
        form.invokeOperation("newentry");
        Host.setValue(form, "targetcur", eur, 0);
        Host.setValue(form, "effectivedate", "2024-01-01", 0);
        form.invokeOperation("newentry");
        Host.setValue(form, "sourcecur", usd, 1);
        Host.setValue(form, "targetcur", cny, 1);
        Host.setValue(form, "effectivedate", "2024-01-01", 1);
        form.invokeOperation("newprecisionentry");
        Host.setValue(form, "currency1", usd, 0);

        // btn_save refuses the incomplete precision row and stores nothing.
        Host.click(form, "btn_save");
        assertEquals("[tip: 请输入第1行币种。]", form.getNotifications().toString());
        assertTrue(BusinessDataServiceHelper.load("bd_exrate_config", "id", null).length == 0);

        Host.setValue(form, "currency2", cny, 0);
        Host.click(form, "btn_save");
        assertEquals("success: 保存成功。", form.getNotifications().get(1));
        // The stored first rule row has USD as source although USD was entered on form row 1, so
        // rows are reordered on save.
        DynamicObject saved = BusinessDataServiceHelper.load("bd_exrate_config", "", null)[0];
        assertEquals("USD", saved.getDynamicObjectCollection("entryentity").get(0).getDynamicObject("sourcecur")
                .getString("number"));

        // Changing isindirect on a saved row and saving writes one operation log with optype 0,
        // old value 0 and new value 1, and locks row 1's source currency.
        Host.setValue(form, "isindirect", true, 0);
        Host.click(form, "btn_save");
        assertFalse(form.getEnable("sourcecur", 1));
        DynamicObject log = BusinessDataServiceHelper.load("bd_exrate_config_oplog", "", null)[0];
        assertEquals("0:0>1", log.getString("optype") + ":" + log.getString("oldvalue") + ">" + log.getString("newvalue"));
        // querylog opens a list whose first row is that log.
        Host.click(form, "querylog");
        assertEquals(log.getPkValue(), ((ListView) Host.lastChild(form)).getBillList().getListModel().getQueryResult()
                .getCollection().get(0).getPkValue());

        // A third row repeating row 0's target EUR and date is refused as an existing
        // configuration, reported for row 3.
        form.invokeOperation("newentry");
        Host.setValue(form, "targetcur", eur, 2);
        Host.setValue(form, "effectivedate", "2024-01-01", 2);
        Host.click(form, "btn_save");
        assertEquals("tip: 第3行已存在配置，请检查。", form.getNotifications().get(3));
        Host.click(form, "exit");
        assertTrue(form.isClosed());
    }

    @Test
    void EXR_10_switchesAreGuarded() {
        // T2 has forbidmodifyrate and expiry dates on, and the configuration has expiry and rate
        // control both on.
        save("bd_exratetable", "number", "T2", "name", "美元表", "cur", cny, "forbidmodifyrate", true,
                "expirydate", true, "enable", "1");
        config(true, true);
        FormView form = Host.openBill("bd_exrate_config", null);

        // Turning rate control off is refused with a message and reverted.
        Host.setValue(form, "ratecontrol", false);
        assertEquals("[不能执行该操作。]", form.getMessages().toString());
        assertEquals(Boolean.TRUE, form.getModel().getValue("ratecontrol"));
        // Expiry dates can't be turned off while a table has them on.
        Host.setValue(form, "expirydate", false);
        assertEquals("存在汇率表已“启用失效日期”，无法关闭。", form.getMessages().get(1));
        assertEquals(Boolean.TRUE, form.getModel().getValue("expirydate"));

        // Turning on the indirect rate asks for confirmation; cancelling reverts the switch.
        Host.setValue(form, "indirect_exrate", true);
        assertEquals("确定启用间接汇率？", form.getConfirm().message);
        Host.answerConfirm(form, MessageBoxResult.Cancel);
        assertEquals(Boolean.FALSE, form.getModel().getValue("indirect_exrate"));
    }

    @Test
    void EXR_11_settingOpensTheConfigAndClosesWithIt() {
        // Opening the setting opens the configuration modally as its child; closing that child
        // closes the setting too.
        FormView setting = Host.open("bd_exrate_setting");
        FormView config = Host.lastChild(setting);
        assertEquals("bd_exrate_config", config.getFormShowParameter().getFormId());
        assertEquals(ShowType.Modal, config.getFormShowParameter().getOpenStyle().getShowType());
        Host.close(config);
        assertTrue(setting.isClosed());
    }

    @Test
    void EXR_12_crossRateConfigOpensOnTheFirstRecord() {
        // Opened with no primary key, the cross-rate form loads the stored record in edit status.
        DynamicObject cross = crossConfig(t1, usd, eur, true);
        FormView form = Host.openBill("bd_exrate_cross", null);
        assertEquals(OperationStatus.EDIT, form.getStatus());
        assertEquals(cross.getPkValue(), form.getModel().getDataEntity().getPkValue());
    }

    /**
     * Writes the cross-rate configuration under CROSS_CONFIG with one entry per triple (source,
     * target, overlay) on the given table; pairs must come in threes or the loop throws.
     */
    private static DynamicObject crossConfig(DynamicObject table, Object... pairs) {
        DynamicObject cross = new DynamicObject(kd.bos.entity.EntityMetadataCache.getDataEntityType("bd_exrate_cross"),
                CROSS_CONFIG);
        for (int i = 0; i < pairs.length; i += 3) {
            DynamicObject entry = cross.getDynamicObjectCollection("bd_exrate_crossentry").addNew();
            entry.set("exratetable", table.getPkValue());
            entry.set("orgcur", pairs[i]);
            entry.set("targetcur", pairs[i + 1]);
            entry.set("overlay", pairs[i + 2]);
        }
        SaveServiceHelper.save(new DynamicObject[]{cross});
        return cross;
    }

    @Test
    void EXR_13_calculatorComputesCrossRatesOfTheRange() {
        // USD to EUR will be crossed from USD/CNY 7.2 and EUR/CNY 7.8.
        crossConfig(t1, usd, eur, true);
        rate(t1, usd, cny, "7.2", "2024-01-10", null, "FX_001");
        rate(t1, eur, cny, "7.8", "2024-01-01", null, "FX_001");
        ListView list = Host.openList("bd_exrate_tree");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bd_exrate_calculate");
        list.showForm(parameter);
        FormView calculator = Host.lastChild(list);
        Host.setValue(calculator, "exratetable", t1.getPkValue());
        Host.setValue(calculator, "exratedate_startdate", "2024-01-01");
        Host.setValue(calculator, "exratedate_enddate", "2024-01-31");
        // btnok computes and closes the calculator. 7.2 / 7.8 = 0.923076923..., which gives
        // 0.9230769231 to ten places. The cross rate is dated 2024-01-10, the later effective
        // date, and stored as FX_002, so the list holds 3 rows.
        Host.click(calculator, "btnok");

        assertTrue(calculator.isClosed());
        assertEquals(Collections.singletonList("USD/EUR 0.9230769231 2024-01-10"), rates("FX_002"));
        assertEquals(3, list.getBillList().getListModel().getQueryResult().getCollection().size());
    }

    @Test
    void EXR_14_savedRatesComputeAndOverlayCrossRates() {
        DynamicObject t2 = table("T2", true);
        // USD/EUR is not overlaid, EUR/USD is.
        crossConfig(t2, usd, eur, false, eur, usd, true);
        rate(t2, eur, cny, "8", "2024-01-01", "2024-12-31", "FX_001");
        // A stored USD/EUR rate valid through February will block the computed USD/EUR.
        rate(t2, usd, eur, "0.5", "2024-02-01", "2024-02-28", "FX_001");
        FormView bill = Host.openBill("bd_exrate_tree", null);
        Host.setValue(bill, "exctable", t2.getPkValue());
        Host.setValue(bill, "orgcur", usd);
        Host.setValue(bill, "cur", cny);
        Host.setValue(bill, "effectdate", "2024-02-01");
        Host.setValue(bill, "expirydate", "2024-02-29");
        // With EUR/CNY 8 and USD/CNY 6, EUR/USD = 8 / 6 = 1.3333333333 to ten places.
        Host.setValue(bill, "excval", new BigDecimal("6"));
        bill.invokeOperation("save");
        // USD/EUR overlaps the stored one and is skipped; EUR/USD is still saved
        assertEquals(Collections.singletonList("EUR/USD 1.3333333333 2024-02-01"), rates("FX_002"));

        // Saving again with 4 overwrites the overlaid EUR/USD rather than adding one: 8 / 4 = 2.
        Host.setValue(bill, "excval", new BigDecimal("4"));
        bill.invokeOperation("save");
        assertEquals(Collections.singletonList("EUR/USD 2 2024-02-01"), rates("FX_002"));
    }
}
