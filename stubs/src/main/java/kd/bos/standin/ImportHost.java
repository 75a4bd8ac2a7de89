// Stand-in helper (no platform class): the platform's batch import — runs a form's import plug-in (metadata "import": {"plugins"}) on rows shaped as the platform gives them, and is the base BatchImportPlugin.save: rows matched by the import type and key fields, turned into objects of the form's entity (through the bill form's import events unless the plug-in forces the batch path) and saved by the save operation.
package kd.bos.standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.lang.Lang;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class ImportHost {
    /** The sheet row of the first data row (under the template's title and three header rows); a row's startIndex. */
    public static final int DATA_START_ROW = 4;

    private ImportHost() {
    }

    /** What an import run gave: the plug-in's result and the log of the rows. */
    public static final class Run {
        public final ApiResult result;
        public final ImportLogger logger;

        Run(ApiResult result, ImportLogger logger) {
            this.result = result;
            this.logger = logger;
        }

        /** The messages logged for the row at this position of the given rows. */
        public List<String> messages(int position) {
            return logger.getLogs().getOrDefault(DATA_START_ROW + position, Collections.emptyList());
        }
    }

    /**
     * Imports rows into a form as the platform does: each row becomes the platform's JSON (basedata: a number as
     * {importprop:"number", number}, a map as given; multilang: a locale map; other values as text), the import
     * plug-in gets its context (form, option: importtype, KeyFields ...), buildMainEntityType per row, beforeSave,
     * then save.
     */
    public static Run importRows(String formId, Map<String, Object> option, List<Map<String, Object>> rows) {
        BatchImportPlugin plugin = plugin(formId, option);
        MainEntityType type = EntityMetadataCache.getDataEntityType(formId);
        List<ImportBillData> billDatas = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            JSONObject data = new JSONObject(new java.util.LinkedHashMap<>());
            for (Map.Entry<String, Object> value : rows.get(i).entrySet()) {
                data.put(value.getKey(), platformValue(type.getProperty(value.getKey()), value.getValue()));
            }
            call(plugin, "buildMainEntityType", new Class<?>[]{JSONObject.class}, data);
            billDatas.add(new ImportBillData(data, DATA_START_ROW + i));
        }
        ImportLogger logger = new ImportLogger();
        Class<?>[] types = {List.class, ImportLogger.class};
        // the rows go in batches of the plug-in's getBatchImportSize (all at once when it gives none)
        int size = (Integer) call(plugin, "getBatchImportSize", new Class<?>[0]);
        size = size > 0 ? size : Math.max(1, billDatas.size());
        ApiResult result = new ApiResult();
        result.setSuccess(true);
        List<Object> saved = new ArrayList<>();
        for (int from = 0; from < billDatas.size(); from += size) {
            List<ImportBillData> batch = new ArrayList<>(billDatas.subList(from, Math.min(from + size, billDatas.size())));
            call(plugin, "beforeSave", types, batch, logger);
            ApiResult batchResult = (ApiResult) call(plugin, "save", types, batch, logger);
            result.setSuccess(result.getSuccess() && batchResult != null && batchResult.getSuccess());
            if (batchResult != null && batchResult.getData() instanceof List) {
                saved.addAll((List<?>) batchResult.getData());
            }
        }
        result.setData(saved);
        return new Run(result, logger);
    }

    /** The override key fields the import dialog offers (the plug-in's getOverrideFieldsConfig). */
    public static List<ComboItem> overrideFields(String formId) {
        return plugin(formId, new HashMap<>()).getOverrideFieldsConfig();
    }

    private static BatchImportPlugin plugin(String formId, Map<String, Object> option) {
        JSONObject metadata = EntityMetadataCache.getMetadata(formId);
        JSONObject part = metadata == null ? null : metadata.getJSONObject("import");
        JSONArray names = part == null ? null : part.getJSONArray("plugins");
        BatchImportPlugin plugin = names == null || names.isEmpty() ? new BatchImportPlugin() {
        } : (BatchImportPlugin) Host.newInstance(names.getString(0));
        ImportContext context = new ImportContext();
        context.setBillFormId(formId);
        context.setOption(option);
        plugin.setContext(context);
        return plugin;
    }

    private static Object platformValue(IDataEntityProperty property, Object value) {
        if (value == null) {
            return null;
        }
        if (property instanceof BasedataProp) {
            if (value instanceof Map) {
                return new JSONObject(new HashMap<>(castMap(value)));
            }
            JSONObject reference = new JSONObject();
            reference.put("importprop", "number");
            reference.put("number", value.toString());
            return reference;
        }
        if (property instanceof MuliLangTextProp) {
            return value instanceof Map ? new HashMap<>(castMap(value)) : new HashMap<>(new LocaleString(value.toString()));
        }
        return value instanceof Map ? value : value.toString();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> castMap(Object value) {
        return (Map<String, Object>) value;
    }

    /** Calls a (protected) member of the import plug-in, as the platform's import service does. */
    private static Object call(BatchImportPlugin plugin, String name, Class<?>[] types, Object... args) {
        try {
            Method method = BatchImportPlugin.class.getDeclaredMethod(name, types);
            method.setAccessible(true);
            return method.invoke(plugin, args);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                    : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- the base save ----

    /** BatchImportPlugin.save of a plug-in that does not force the batch path. */
    public static ApiResult save(String formId, Map<String, Object> option, List<ImportBillData> rows,
                                 ImportLogger logger) {
        return save(formId, option, false, rows, logger);
    }

    /**
     * BatchImportPlugin.save: per row the stored record the import type asks for (new: none; override: the one
     * record the key fields match, else the row fails; overridenew: that record or a new one), its values set from
     * the row (through the bill form's beforeImportData/afterImportData unless forceBatch), then the save
     * operation. The result's data are the saved rows as maps (id, number).
     */
    public static ApiResult save(String formId, Map<String, Object> option, boolean forceBatch,
                                 List<ImportBillData> rows, ImportLogger logger) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(formId);
        String importType = option.get("importtype") == null ? "new" : option.get("importtype").toString();
        List<DynamicObject> batch = new ArrayList<>();
        List<Map<String, Object>> saved = new ArrayList<>();
        for (ImportBillData row : rows) {
            JSONObject data = row.getData();
            DynamicObject stored = null;
            if (!"new".equals(importType)) {
                DynamicObject[] found = BusinessDataServiceHelper.load(formId, "", keyFilters(type, option, data));
                if (found.length == 1) {
                    stored = found[0];
                } else if (found.length > 1 || "override".equals(importType)) {
                    logger.log(row.getStartIndex(), "未找到符合覆盖条件的唯一数据。").fail();
                    continue;
                }
            }
            if (forceBatch) {
                DynamicObject object = stored != null ? stored : newObject(type);
                if (fill(type, object, data, logger, row.getStartIndex())) {
                    batch.add(object);
                }
                continue;
            }
            FormView view = Host.openModel(formId, stored == null ? null : stored.getPkValue());
            BillModel model = (BillModel) view.getModel();
            // the import sets values without change events (also those the import events set)
            model.getDataEntity().beginInit();
            BeforeImportDataEventArgs before = new BeforeImportDataEventArgs(model, data, option);
            Host.fire(view, p -> p.beforeImportData(before));
            if (before.isCancel()) {
                logger.log(row.getStartIndex(), before.getCancelMessage()).fail();
                continue;
            }
            if (!fill(type, model.getDataEntity(), data, logger, row.getStartIndex())) {
                continue;
            }
            ImportDataEventArgs after = new ImportDataEventArgs(model, data);
            Host.fire(view, p -> p.afterImportData(after));
            model.getDataEntity().endInit();
            if (after.isCancel()) {
                after.getCancelMessages().values().forEach(m -> m.values().forEach(
                        messages -> messages.forEach(message -> logger.log(row.getStartIndex(), message))));
                logger.fail();
                continue;
            }
            saveAll(formId, type, new DynamicObject[]{model.getDataEntity()}, logger, row.getStartIndex(), saved);
        }
        if (!batch.isEmpty()) {
            saveAll(formId, type, batch.toArray(new DynamicObject[0]), logger, rows.get(0).getStartIndex(), saved);
        }
        ApiResult result = new ApiResult();
        result.setSuccess(true);
        result.setData(saved);
        return result;
    }

    private static void saveAll(String formId, MainEntityType type, DynamicObject[] objects, ImportLogger logger,
                                int rowIndex, List<Map<String, Object>> saved) {
        OperationResult result = Host.execute("save", null, formId, objects, OperateOption.create());
        for (DynamicObject object : objects) {
            if (!result.getSuccessPkIds().contains(object.getPkValue())) {
                continue;
            }
            Map<String, Object> map = new HashMap<>();
            map.put("id", object.getPkValue());
            if (type.getProperty("number") != null) {
                map.put("number", object.getString("number"));
            }
            saved.add(map);
        }
        for (kd.bos.entity.validate.ValidateResult errors : result.getValidateResult().getValidateErrors().values()) {
            for (OperateErrorInfo error : errors.getAllErrorInfo()) {
                logger.log(rowIndex, error.getMessage()).fail();
            }
        }
    }

    /** A new record with the form's defaults: enabled, saved-state "A". */
    private static DynamicObject newObject(MainEntityType type) {
        DynamicObject object = new DynamicObject(type);
        if (type.getProperty("enable") instanceof ComboProp) {
            object.set("enable", "1");
        }
        if (type.getProperty("status") instanceof ComboProp) {
            object.set("status", "A");
        }
        return object;
    }

    /** The key-field filters of a row: KeyFields (",number,name"), else the number. */
    private static QFilter[] keyFilters(MainEntityType type, Map<String, Object> option, JSONObject data) {
        Object keyFields = option.get("KeyFields");
        List<QFilter> filters = new ArrayList<>();
        for (String key : (keyFields == null ? "number" : keyFields.toString()).split(",")) {
            if (key.trim().isEmpty()) {
                continue;
            }
            Object value = data.get(key);
            IDataEntityProperty property = type.getProperty(key);
            if ("id".equals(key)) {
                filters.add(new QFilter("id", "=", value == null ? 0L : Long.valueOf(value.toString())));
            } else if (property instanceof BasedataProp && value instanceof Map) {
                Map<String, Object> reference = castMap(value);
                String by = reference.get("id") != null ? "id" : importProp(reference);
                filters.add(new QFilter(key + "." + by, "=", "id".equals(by) ? Long.valueOf(reference.get("id").toString())
                        : reference.get(by)));
            } else if (property instanceof MuliLangTextProp && value instanceof Map) {
                filters.add(new QFilter(key, "=", castMap(value).get(Lang.get().getLocale().toString())));
            } else {
                filters.add(new QFilter(key, "=", value));
            }
        }
        return filters.toArray(new QFilter[0]);
    }

    private static String importProp(Map<String, Object> reference) {
        Object prop = reference.get("importprop");
        return prop == null ? "number" : prop.toString();
    }

    /** Sets the row's values on the object (head fields); a reference that finds no record fails the row. */
    private static boolean fill(MainEntityType type, DynamicObject object, JSONObject data, ImportLogger logger,
                                int rowIndex) {
        for (Map.Entry<String, Object> value : data.entrySet()) {
            IDataEntityProperty property = type.getProperty(value.getKey());
            if (property == null || property instanceof EntryProp || "id".equals(value.getKey())) {
                continue;
            }
            Object given = value.getValue();
            if (property instanceof BasedataProp && given instanceof Map) {
                Map<String, Object> reference = castMap(given);
                String entity = ((BasedataProp) property).getBaseEntityId();
                DynamicObject found;
                if (reference.get("id") != null) {
                    found = BusinessDataServiceHelper.loadSingle(Long.valueOf(reference.get("id").toString()), entity);
                } else {
                    String by = importProp(reference);
                    DynamicObject[] matches = reference.get(by) == null ? new DynamicObject[0] : BusinessDataServiceHelper
                            .load(entity, "", new QFilter[]{new QFilter(by, "=", reference.get(by))});
                    found = matches.length == 1 ? matches[0] : null;
                }
                if (found == null) {
                    logger.log(rowIndex, "“" + property.getDisplayName() + "”的值不存在。").fail();
                    return false;
                }
                object.set(value.getKey(), found);
            } else if (given instanceof String && ((String) given).isEmpty() && !(property instanceof MuliLangTextProp)) {
                object.set(value.getKey(), null);
            } else {
                object.set(value.getKey(), given);
            }
        }
        return true;
    }
}
