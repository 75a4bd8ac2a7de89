/*
 * Adjusts the exchange-rate list around the config record's expirydate switch. Before the list
 * opens, if the switch is on and an enabled rate table with expiry dates exists, the bill form is
 * changed to bd_exrate_layout. Adding a new bill is refused while one particular tree node has
 * focus. After an export with the switch off, the expiry-date column of the written workbook is
 * hidden and the file is rewritten. Each handler loads bd_exrate_config itself and acts only when
 * exactly one record exists.
 */
package kd.bd.assistant.plugin.basedata;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExRateListPlugin extends AbstractListPlugin {

    private  final static Log logger = LogFactory.getLog(ExRateListPlugin.class);
    private static final String BOS_I18NBD_FORMPLUGIN = "bos-i18nbd-formplugin";
    public static final String EXPIRYDATE = "expirydate";
    public static final String BD_EXRATE_CONFIG = "bd_exrate_config";
    public static final String BD_EXRATETABLE = "bd_exratetable";
    public static final String ID="id";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.getView().setVisible(Boolean.FALSE, "iscontainlower");
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);

        DynamicObject[] exRateConfig = BusinessDataServiceHelper.load(
                BD_EXRATE_CONFIG,
                ID + "," + EXPIRYDATE,
                new QFilter[]{}
        );

        boolean isBigOpen = false;
        if (exRateConfig != null && exRateConfig.length == 1) {
            isBigOpen = exRateConfig[0].getBoolean(EXPIRYDATE);
        }

        // Both filters must hold, so only a bd_exratetable row with expirydate and enable both set
        // causes the form to be replaced.
        if (isBigOpen) {
            QFilter[] filters = new QFilter[]{
                    new QFilter(EXPIRYDATE, "=", "1"),
                    new QFilter("enable", "=", "1")
            };
            boolean exists = QueryServiceHelper.exists(BD_EXRATETABLE, filters);
            if (exists) {
                ((ListShowParameter) e.getSource()).setBillFormId("bd_exrate_layout");
            }
        }
    }

    /**
     * Opening a bill in ADDNEW status is cancelled while the focused tree node is the fixed id
     * below, with a notice asking the user to pick a rate table first; other statuses or nodes
     * open normally.
     */
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        TreeView tv = (TreeView) this.getControl("treeview");
        String focusNodeId = tv.getTreeState().getFocusNodeId();
        if("8609760E-EF83-4775-A9FF-CCDEC7C0B689".equals(focusNodeId)){
            if("ADDNEW".equals(e.getParameter().getBillStatus().toString())){
                this.getView().showErrorNotification(ResManager.loadKDString("请选择汇率表后再进行操作。", "ExRateListPlugin_0", BOS_I18NBD_FORMPLUGIN));
                e.setCancel(true);
            }
        }
    }

    @Override
    public void afterExportFile(ExportFileEvent e) {
        File file = e.getFile();
        // Returning here also skips super.afterExportFile.
        if(file == null) return;
        // XSSFWorkbook reads the whole stream when it is constructed, so the same file can
        // afterwards be overwritten, once the whole new workbook has been written.
        try(FileInputStream fis = new FileInputStream(file);Workbook wb = new XSSFWorkbook(fis)){
            try(ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                DynamicObject[] exRateConfig = BusinessDataServiceHelper.load(
                         BD_EXRATE_CONFIG,
                        ID + "," + EXPIRYDATE,
                        new QFilter[]{}
                );

                // The column is hidden only when exactly one config record exists and its switch
                // is off; otherwise the workbook is written back unchanged.
                if (exRateConfig != null && exRateConfig.length == 1) {
                    boolean isBigOpen = exRateConfig[0].getBoolean(EXPIRYDATE);
                    if (!isBigOpen) {
                        Sheet sheet = wb.getSheetAt(0);
                        // Row 0 normally holds the headings; when its last cell number is 1 it has
                        // only one cell, and the headings are read from row 3 instead.
                        Row row = sheet.getRow(0);
                        if (row.getLastCellNum() == 1) {
                            row = sheet.getRow(3);
                        }
                        // Hides the first column whose heading equals the localised expiry-date
                        // caption, then stops. A non-text cell would make getStringCellValue
                        // throw, and a missing row would cause a NullPointerException. Both are
                        // caught below before the file is rewritten, so the exported file stays as
                        // it was.
                        for (int i = 0; i < row.getLastCellNum(); i++) {
                            Cell cell = row.getCell(i);
                            if (cell != null) {
                                String stringCellValue = cell.getStringCellValue();
                                if (StringUtils.isNotEmpty(stringCellValue)) {
                                    if (stringCellValue.equals(ResManager.loadKDString("失效日期","ExRateListPlugin_1",BOS_I18NBD_FORMPLUGIN))) {
                                        sheet.setColumnHidden(i, true);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                wb.write(out);
                Files.write(file.toPath(), out.toByteArray());
            }
        }catch(Exception ex){
            // Failures are only logged; the base handler still runs afterwards.
            logger.error("exrate export exception",ex);
        }
        super.afterExportFile(e);
    }


}
