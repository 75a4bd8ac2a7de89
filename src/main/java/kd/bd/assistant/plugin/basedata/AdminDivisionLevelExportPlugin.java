/*
 * After the list export writes its xlsx file, the file is reopened. The third row of the first
 * sheet is searched for the first cell whose text contains "country.name", that column is hidden,
 * and the workbook is written back over the same file. The superclass handler then runs whether or
 * not this succeeded.
 */
package kd.bd.assistant.plugin.basedata;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import kd.bos.form.events.ExportFileEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class AdminDivisionLevelExportPlugin extends AbstractListPlugin {
    private static final Log logger = LogFactory.getLog(AdminDivisionLevelExportPlugin.class);


    @Override
    public void afterExportFile(ExportFileEvent e) {

        File file = e.getFile();
        if (file == null){
            return;
        }
        // The workbook reads the whole file first; the output stream truncates it for rewriting
        // only after the third row is searched, so a failure before that leaves the export as it was.
        try (FileInputStream fis = new FileInputStream(file);
             Workbook wb = new XSSFWorkbook(fis)
        ) {
            Sheet sheet = wb.getSheetAt(0); // 获取第一个工作表

            Row row = sheet.getRow(2); // 获取第三行
            // getLastCellNum is one past the last cell index, so the loop reaches every cell;
            // absent cells are skipped.
            for (int i = 0; i < row.getLastCellNum(); i++) {
                Cell cell = row.getCell(i);
                if (cell == null) {
                    continue;
                }
                // A numeric cell here makes POI throw, which the outer catch logs.
                String stringCellValue = cell.getStringCellValue();
                if (StringUtils.isNotEmpty(stringCellValue) && stringCellValue.contains("country.name")){
                    sheet.setColumnHidden(i, true); // 隐藏国家名称列
                    // Only the first matching column is hidden.
                    break;
                }
            }

            try (FileOutputStream out = new FileOutputStream(file)) {
                wb.write(out);
            }
        }catch (Throwable ex){
            logger.error("admindivisionlevel export exception", ex);
        }
        super.afterExportFile(e);

    }
}
