// Stand-in for the platform's kd.bos.form.plugin.impt.BatchImportPlugin: base of bill import plug-ins; holds the import context, saves parsed bills (through kd.bos.standin.ImportHost).
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.field.ComboItem;
import kd.bos.standin.ImportHost;

public abstract class BatchImportPlugin {

    protected ImportContext ctx;

    public void setContext(ImportContext ctx) {
        this.ctx = ctx;
    }

    public ImportContext getContext() {
        return ctx;
    }

    public String getBillFormId() {
        return ctx == null ? null : ctx.getBillFormId();
    }

    /** The entity's fields an override import may write (its head fields). */
    public List<ComboItem> getOverrideFieldsConfig() {
        List<ComboItem> items = new ArrayList<>();
        for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(getBillFormId()).getProperties()) {
            if (!"id".equals(property.getName()) && !(property instanceof EntryProp)) {
                items.add(new ComboItem(property.getDisplayName(), property.getName()));
            }
        }
        return items;
    }

    public MainEntityType getExportMainEntityType(String billFormId, DynamicObject templateData) {
        return null;
    }

    /** The entity type a parsed row is read into: the form's entity. */
    protected MainEntityType buildMainEntityType(JSONObject billdata) {
        return EntityMetadataCache.getDataEntityType(getBillFormId());
    }

    protected boolean isForceBatch() {
        return false;
    }

    protected int getBatchImportSize() {
        return 0;
    }

    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
    }

    /** Turns the rows into objects of the form's entity (new, or the stored ones to override) and saves them. */
    protected ApiResult save(List<ImportBillData> billdatas, ImportLogger logger) {
        return ImportHost.save(getBillFormId(), ctx.getOption(), isForceBatch(), billdatas, logger);
    }
}
