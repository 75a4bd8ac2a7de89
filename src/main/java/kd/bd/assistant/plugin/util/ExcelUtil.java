/*
 * Builds an xlsx workbook of string rows under a localized three-column header (error message,
 * code, name). It stores the workbook in the temporary file cache and returns the cache URL, all
 * within the single static method createExcel.
 */
package kd.bd.assistant.plugin.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelUtil {
    private static final Log logger = LogFactory.getLog(ExcelUtil.class);
    private static final String PROJECT_NAME = "bos-i18nbd-formplugin";

    public static String createExcel(List<List<String>> excelData, String fileName){
        XSSFWorkbook workbook = new XSSFWorkbook();
        XSSFSheet sheet = workbook.createSheet();
        XSSFRow row = sheet.createRow(0);
        row.createCell(0).setCellValue(ResManager.loadKDString("错误信息", "ExcelUtil_0", PROJECT_NAME));
        row.createCell(1).setCellValue(ResManager.loadKDString("编码", "ExcelUtil_1", PROJECT_NAME));
        row.createCell(2).setCellValue(ResManager.loadKDString("名称", "ExcelUtil_2", PROJECT_NAME));
        // Data row i goes to sheet row i+1 with its values starting at column 1. Only the first
        // data row gets the localized duplicate-code message in column 0, e.g. two lists fill rows
        // 1 and 2 with the message on row 1 only.
        for (int i = 0; i < excelData.size(); i++) {
            List<String> cellInfo = excelData.get(i);
            XSSFRow dataRow = sheet.createRow(i + 1);
            if(i == 0){
                dataRow.createCell(0).setCellValue(ResManager.loadKDString("编码重复，请修改原有数据的编码并重新执行向导。", "ExcelUtil_3", PROJECT_NAME));
            }
            for (int j = 0; j < cellInfo.size(); j++) {
                XSSFCell cell = dataRow.createCell(j + 1);
                cell.setCellValue(cellInfo.get(j));
            }
        }
        fileName = fileName + ".xlsx";
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // A write failure is only logged; the returned URL then holds whatever bytes were written,
        // possibly none.
        try {
            workbook.write(os);
        } catch (IOException e) {
            logger.error("Create excel exception", e);
        }
        byte[] content = os.toByteArray();
        InputStream in = new ByteArrayInputStream(content);
        return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, in, 5000);
    }
}
