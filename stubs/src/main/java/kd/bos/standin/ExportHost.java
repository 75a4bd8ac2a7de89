// Stand-in helper (no platform class): the platform's list export — the list plug-ins' beforeQueryOfExport, the query, afterQueryOfExport, an xlsx written with POI (the data, or the import template of getExportMainEntityType), then afterExportFile on the written file.
package kd.bos.standin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeQueryOfExportEvent;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;

public final class ExportHost {
    private ExportHost() {
    }

    /** A written export: the file and the entity type its columns came from. */
    public static final class Export {
        public final File file;
        public final MainEntityType type;

        Export(File file, MainEntityType type) {
            this.file = file;
            this.type = type;
        }
    }

    /**
     * Exports the list's selected rows (all its rows when none is selected): the rows are read with an export type
     * of their own (decimals as stored, trailing zeros dropped), shown to afterQueryOfExport, then written one sheet:
     * row 0 the captions, one row per record; decimals at their property's scale, references as their number.
     */
    public static Export exportList(ListView list) {
        String formId = ((ListShowParameter) list.getFormShowParameter()).getBillFormId();
        MainEntityType type = EntityMetadataCache.getDataEntityTypeNoCache(formId);
        BeforeQueryOfExportEvent before = new BeforeQueryOfExportEvent(list, String.join(",", columns(type)));
        eachListPlugin(list, p -> p.beforeQueryOfExport(before));
        List<Object> pks = new ArrayList<>();
        for (ListSelectedRow row : list.getBillList().getSelectedRows()) {
            pks.add(row.getPrimaryKeyValue());
        }
        if (pks.isEmpty() && list.getBillList().getListModel().getQueryResult().getCollection() != null) {
            for (DynamicObject row : list.getBillList().getListModel().getQueryResult().getCollection()) {
                pks.add(row.getPkValue());
            }
        }
        DynamicObject[] rows = ORM.create().load(pks.toArray(), type);
        for (DynamicObject row : rows) {
            for (IDataEntityProperty property : type.getProperties()) {
                if (property instanceof DecimalProp && row.get(property.getName()) != null) {
                    BigDecimal value = row.getBigDecimal(property.getName()).stripTrailingZeros();
                    row.set(property.getName(), value.scale() < 0 ? value.setScale(0) : value);
                }
            }
        }
        AfterQueryOfExportEvent after = new AfterQueryOfExportEvent(list, rows);
        eachListPlugin(list, p -> p.afterQueryOfExport(after));
        try (Workbook workbook = new XSSFWorkbook()) {
            Sheet sheet = workbook.createSheet();
            List<String> columns = columns(type);
            Row header = sheet.createRow(0);
            for (int i = 0; i < columns.size(); i++) {
                header.createCell(i).setCellValue(String.valueOf(type.getProperty(columns.get(i)).getDisplayName()));
            }
            DynamicObject[] values = after.getQueryValues();
            for (int r = 0; r < values.length; r++) {
                Row row = sheet.createRow(r + 1);
                for (int i = 0; i < columns.size(); i++) {
                    row.createCell(i).setCellValue(text(values[r], columns.get(i)));
                }
            }
            return new Export(written(list, workbook), type);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Exports the import template of the list's form: the type is the import plug-in's getExportMainEntityType (the
     * form's entity when it gives none); row 0 holds the form id, row 1 "*" for must-input fields, row 2 the field
     * keys (a reference: "<field>.number" and its name column "<field>.name"), row 3 the captions (data rows follow
     * from ImportHost.DATA_START_ROW).
     */
    public static Export exportTemplate(ListView list) {
        String formId = ((ListShowParameter) list.getFormShowParameter()).getBillFormId();
        JSONObject metadata = EntityMetadataCache.getMetadata(formId);
        JSONObject part = metadata == null ? null : metadata.getJSONObject("import");
        JSONArray names = part == null ? null : part.getJSONArray("plugins");
        MainEntityType type = null;
        if (names != null && !names.isEmpty()) {
            BatchImportPlugin plugin = (BatchImportPlugin) Host.newInstance(names.getString(0));
            ImportContext context = new ImportContext();
            context.setBillFormId(formId);
            plugin.setContext(context);
            type = plugin.getExportMainEntityType(formId, null);
        }
        type = type == null ? EntityMetadataCache.getDataEntityTypeNoCache(formId) : type;
        try (Workbook workbook = new XSSFWorkbook()) {
            Sheet sheet = workbook.createSheet();
            sheet.createRow(0).createCell(0).setCellValue(formId);
            List<String[]> cells = new ArrayList<>();
            for (String column : columns(type)) {
                FieldProp property = (FieldProp) type.getProperty(column);
                String caption = String.valueOf(property.getDisplayName());
                String mark = property.isMustInput() ? "*" : "";
                if (property instanceof BasedataProp) {
                    cells.add(new String[]{mark, column + ".number", caption});
                    cells.add(new String[]{"", column + ".name", caption + ".名称"});
                } else {
                    cells.add(new String[]{mark, column, caption});
                }
            }
            for (int line = 1; line <= 3; line++) {
                Row row = sheet.createRow(line);
                for (int i = 0; i < cells.size(); i++) {
                    row.createCell(i).setCellValue(cells.get(i)[line - 1]);
                }
            }
            return new Export(written(list, workbook), type);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Writes the workbook to a new file, then the list plug-ins' afterExportFile on it. */
    private static File written(ListView list, Workbook workbook) throws IOException {
        File file = Files.createTempFile("export", ".xlsx").toFile();
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            workbook.write(out);
        }
        ExportFileEvent event = new ExportFileEvent(list, file);
        eachListPlugin(list, p -> p.afterExportFile(event));
        return file;
    }

    /** The exported fields: the head fields but the id. */
    private static List<String> columns(DynamicObjectType type) {
        List<String> columns = new ArrayList<>();
        for (IDataEntityProperty property : type.getProperties()) {
            if (!"id".equals(property.getName()) && !(property instanceof EntryProp)) {
                columns.add(property.getName());
            }
        }
        return columns;
    }

    private static String text(DynamicObject row, String key) {
        IDataEntityProperty property = row.getDynamicObjectType().getProperty(key);
        Object value = row.get(key);
        if (value == null) {
            return "";
        }
        if (property instanceof BasedataProp) {
            DynamicObject reference = row.getDynamicObject(key);
            return reference == null ? "" : reference.getDynamicObjectType().getProperty("number") != null
                    ? reference.getString("number") : String.valueOf(reference.getPkValue());
        }
        if (property instanceof DecimalProp) {
            return ((BigDecimal) value).setScale(((DecimalProp) property).getScale(), RoundingMode.HALF_UP).toPlainString();
        }
        if (property instanceof DateProp) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
        }
        return value instanceof ILocaleString ? ((ILocaleString) value).getLocaleValue() : String.valueOf(value);
    }

    private static void eachListPlugin(ListView list, java.util.function.Consumer<AbstractListPlugin> event) {
        Host.fire(list, p -> {
            if (p instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) p);
            }
        });
    }
}
