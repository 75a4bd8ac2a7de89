/*
 * Decides whether an incoming JSON row for an entity no longer matches a system preset record. It
 * first queries by the row's number to set aside unknown or non-system records. It then converts
 * each unique-check field through a base-then-multilingual handler chain, ANDs the non-null
 * results into one filter and loads one matching record. A missing record counts as a change;
 * otherwise multilingual fields are compared locale by locale.
 */
package kd.bd.assistant.plugin.util;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bd.assistant.plugin.handler.BasePropertyMappingHandler;
import kd.bd.assistant.plugin.handler.MultiLangPropertyMappingHandler;
import kd.bd.assistant.plugin.handler.ValuePropertyMappingHandler;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 系统预置数据工具类
 */
public class SystemPresetUtil {
    private static final String NUMBER = "number";
    private static final String IS_SYSTEM = "issystem";
    private static final String IS_SYSTEM_NO = "0";

    /**
     * 判断基础资料是否为非预置数据或 被修改后不再是预置数据-获取不到该预置数据时
     *
     * @param entityName  实体名称
     * @param systemField 唯一性校验字段
     * @param jsonObject  子表信息
     * @return 预置数据是否被修改
     */
    public static boolean isChangingSystem(String entityName, String[] systemField, JSONObject jsonObject) {
        // 非预置数据（编码不存在或非系统预置）直接返回
        if (isSystemFieldNo(entityName, jsonObject)) {
            return false;
        }
        // 根据唯一性校验字段构造查询条件
        DataEntityPropertyCollection properties = EntityMetadataCache.getDataEntityType(entityName).getProperties();
        // Each requested field's JSON value is converted according to its entity property, giving
        // one entry per field name, possibly with a null value.
        Map<String, Object> filterKeyValue = getSelectedFieldValueMap(systemField, jsonObject, properties);
        // 多语言字段过滤条件
        Map<String, LocaleString> fieldValueMap = new HashMap<>(16);
        QFilter filter = null;
        for (Map.Entry<String, Object> entry : filterKeyValue.entrySet()) {
            String field = entry.getKey();
            Object value = entry.getValue();
            // Null values add no condition, and multilingual values are also collected into
            // fieldValueMap for the later per-locale check.
            filter = getFilter(fieldValueMap, filter, field, value);
        }
        // At least one field must produce a non-null value, or filter stays null and the load
        // below cannot build its query.
        assert filter != null;
        DynamicObject loadData =
                BusinessDataServiceHelper.loadSingle(entityName, selectFieldsString(systemField), filter.toArray());
        // No record matches all the field values, so the method reports a change.
        if (loadData == null) {
            return true;
        }
        // 判断多语言字段是否任一语言发生变化
        return isChangingMultiLangField(fieldValueMap, loadData);
    }

    /**
     * Returns true when no record has the given number, or when a record with that number has
     * issystem equal to "0".
     */
    private static boolean isSystemFieldNo(String entityName, JSONObject jsonObject) {
        String number = jsonObject.getString(NUMBER);
        QFilter qFilter = new QFilter(NUMBER, "=", number);
        boolean exists = QueryServiceHelper.exists(entityName, qFilter.toArray());
        if (!exists) {
            return true;
        }
        // and() extends the same filter, so the second query requires both the number and the
        // non-system flag.
        qFilter.and(IS_SYSTEM, "=", IS_SYSTEM_NO);
        return QueryServiceHelper.exists(entityName, qFilter.toArray());
    }

    private static Map<String, Object> getSelectedFieldValueMap(String[] systemField, JSONObject jsonObject,
                                                                DataEntityPropertyCollection properties) {
        // 实体字段map
        Map<String, IDataEntityProperty> selectPropMap = properties.stream()
                .filter(item -> Arrays.asList(systemField)
                        .contains(item.getName()))
                .collect(Collectors.toMap(IMetadata::getName, item -> item));
        // Values go to the base handler first, which can pass them on to the multilingual handler
        // linked here.
        ValuePropertyMappingHandler baseHandler = new BasePropertyMappingHandler();
        ValuePropertyMappingHandler multiLangHandler = new MultiLangPropertyMappingHandler();
        baseHandler.setNextHandler(multiLangHandler);
        Map<String, Object> filterKeyValue = new HashMap<>();
        Arrays.stream(systemField).forEach(field -> {
            Object value = jsonObject.get(field);
            IDataEntityProperty property = selectPropMap.get(field);
            Object filterValue = baseHandler.handle(property, value);
            filterKeyValue.put(field, filterValue);
        });
        return filterKeyValue;
    }

    private static QFilter getFilter(Map<String, LocaleString> fieldValueMap, QFilter filter, String field,
                                     Object value) {
        QFilter qFilterItem = null;
        if (value == null) {
            return filter;
        }
        // A LocaleString is matched in the query by its toString() form, and the full value is
        // kept so each locale can be compared afterwards.
        if (value instanceof LocaleString) {
            fieldValueMap.put(field, (LocaleString) value);
            qFilterItem = new QFilter(field, "=", value.toString());
        } else {
            qFilterItem = new QFilter(field, "=", value);
        }
        // The first condition starts the filter, and each later one is ANDed onto it in place.
        if (filter == null) {
            filter = qFilterItem;
        } else {
            filter.and(qFilterItem);
        }
        return filter;
    }

    /**
     * Only locales present in the incoming value are compared, and one mismatch is enough:
     * incoming zh_CN "A" and en_US "B" against a stored en_US of "C" gives true.
     */
    private static boolean isChangingMultiLangField(Map<String, LocaleString> fieldValueMap, DynamicObject loadData) {
        boolean result = false;
        for (Map.Entry<String, LocaleString> entry : fieldValueMap.entrySet()) {
            String field = entry.getKey();
            LocaleString value = entry.getValue();
            for (Map.Entry<String, String> e : value.entrySet()) {
                String localeId = e.getKey();
                String nameVal = e.getValue();
                String dbNameVal = loadData.getLocaleString(field).get(localeId);
                if (!StringUtils.equals(nameVal, dbNameVal)) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Builds the select list for loadSingle, trimming each name, so " number" and "name " become
     * "number,name".
     */
    private static String selectFieldsString(String[] fields) {
        StringJoiner joiner = new StringJoiner(",");
        for (String field : fields) {
            joiner.add(field.trim());
        }
        return joiner.toString();
    }
}
