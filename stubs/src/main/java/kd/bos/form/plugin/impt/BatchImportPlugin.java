// Stand-in for the platform's kd.bos.form.plugin.impt.BatchImportPlugin: base of bill import plug-ins; holds the import context, saves parsed bills.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.field.ComboItem;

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

    public List<ComboItem> getOverrideFieldsConfig() {
        return new ArrayList<>();
    }

    public MainEntityType getExportMainEntityType(String billFormId, DynamicObject templateData) {
        return null;
    }

    protected MainEntityType buildMainEntityType(JSONObject billdata) {
        return null;
    }

    protected boolean isForceBatch() {
        return false;
    }

    protected int getBatchImportSize() {
        return 0;
    }

    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
    }

    protected ApiResult save(List<ImportBillData> billdatas, ImportLogger logger) {
        return null;
    }
}
