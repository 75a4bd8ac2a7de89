/*
 * Filters imported country rows before the platform's batch save stores them. For each row, save
 * first applies the overwrite conditions when KeyFields is set. It then requires a number, checks
 * that referenced time zones exist and are enabled and that referenced regional formats exist, and
 * rejects a name already used by another enabled country. For non-new imports that match an
 * existing record, it rejects changes to system fields. A rejected row is logged as failed at its
 * start index and removed through the shared iterator, so only surviving rows reach super.save.
 * The override field list offered to users also drops masterid and formatplanid.
 */
package kd.bd.assistant.plugin.basedata;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bd.assistant.plugin.util.SystemPresetUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 国家导入插件
 *
 *         功能描述 国家的导入需要满足：
 *         1.编码不能为空，已启用国家的名称不能重复
 *         2.引用的时区和区域格式必须存在，时区必须已启用
 *         3.覆盖导入时不能修改预置数据的系统字段
 */
public class CountryImportPlugin extends BatchImportPlugin {
    private static final Log log = LogFactory.getLog(CountryImportPlugin.class);
    private static final String ID = "id'";
    private static final String NAME = "name";
    private static final String NUMBER = "number";
    private static final String ENABLE = "enable";
    private static final String COUNTRY_META = "bd_country";
    private static final String ADMINDIVISION = "bd_admindivision";
    private static final String IMPORTTYPE = "importtype";
    private static final String KEY_FIELDS = "KeyFields";
    private static final String SPLIT_REGEX = "\\,";
    private static final String OVERRIDENEW = "overridenew";
    private static final String QUERY_PROPERTIES = "number,enable,name";
    private static final String FIELD_COUNTRY = "country";
    private static final String FIELD_MASTERID = "masterid";
    private static final String FIELD_FORMATPLANID = "formatplanid";
    private static final String TIMEZONE = "timezone";
    private static final String REGIONAL_FORMAT = "regionalformat";
    private static final String INTE_PROGRAMME = "inte_programme";
    private static final String INTE_TIMEZONE = "inte_timezone";
    private final CountryService service = new CountryService();

    /**
     * 控制数据是否更新
     *
     * @param jsonObject Excel导入的一条数据
     * @param logger     日志
     * @return 返回一个Boolean，表示当前数据是否支持保存
     */
    private Boolean isSaveData(JSONObject jsonObject, ImportLogger logger, int index) {
        // 选择的导入模式
        Map<String, Object> option = this.ctx.getOption();
        // 指定更新的，按照条件更新
        Object keyField = option.get(KEY_FIELDS);
        // Without overwrite key fields every row passes this step and goes on to the other checks.
        if (keyField != null) {
            return checkUpdateCondition(jsonObject, logger, index);
        } else {
            return Boolean.TRUE;
        }
    }

    /**
     * 获取Excel中指定字段的值
     *
     * @param jsonObject Excel导入的一条数据
     * @param field      根据field取不同字段的值
     * @return object返回值
     */
    private Object getFieldValue(JSONObject jsonObject, String field) {
        Object fieldValue = jsonObject.get(field);
        // The id key is parsed as a long, a missing id becomes 0L, and non-numeric text throws
        // NumberFormatException.
        if ("id".equals(field)) {
            return fieldValue == null ? 0L : Long.parseLong(fieldValue.toString());
        }
        // Multilingual cells arrive as a map keyed by locale text; only the current language's
        // entry is returned.
        if (fieldValue instanceof HashMap) {
            HashMap<String, String> hashMap = (HashMap<String, String>)fieldValue;
            String language = Lang.get().getLocale().toString();
            return hashMap.get(language);
        } else {
            // Other values are compared as text, with a missing cell turned into an empty string.
            return fieldValue == null ? "" : fieldValue.toString();
        }
    }

    /**
     * 检查更新条件
     *
     * @param jsonObject 传入的参数
     * @return 返回true和false
     */
    private Boolean checkUpdateCondition(JSONObject jsonObject, ImportLogger logger, int index) {
        // 选择的导入模式
        Map<String, Object> option = this.ctx.getOption();
        String keyFieldString = option.get(KEY_FIELDS).toString();
        DynamicObject[] countrys = getDataByUniqueCondition(jsonObject);
        // Only exactly one match counts as a hit; zero or several matches fall to the import-type
        // branches.
        if (countrys != null && countrys.length == 1) {
            // When number is not among the key fields it must stay unchanged: a row matched by
            // name whose number CN02 differs from the stored CN01 is rejected. The test is
            // substring containment on the option text.
            if (!keyFieldString.contains(NUMBER)) {
                String number = jsonObject.getString(NUMBER);
                String dbNumber = countrys[0].getString(NUMBER);
                if (!dbNumber.equals(number)) {
                    logger.log(index, ResManager.loadKDString("不能更新编码。", "CountryImportPlugin_1", CountryConst.BOS_BD_FORMPLUGIN)).fail();
                    return false;
                }
            }
            // 1.当启用字段为启用的时候可以修改
            // 2.当启用字段为禁用的时候需要判断当前国家是否有行政区划，如果有行政区划就不能更新，如果没有行政区划就可以更新。
            Object updatedEnable = jsonObject.get(ENABLE);
            QFilter countryF = new QFilter(FIELD_COUNTRY, QCP.equals, countrys[0].getPkValue());
            Boolean exists = QueryServiceHelper.exists(ADMINDIVISION, new QFilter[]{countryF});
            // Only an explicit "0" blocks, and only when bd_admindivision rows point at this
            // country; enabling or leaving enable blank passes.
            if (exists && "0".equals(updatedEnable)) {
                logger.log(index, ResManager.loadKDString("该国家/地区已存在行政区划，请先禁用所属行政区划。",
                    "CountryImportPlugin_2", CountryConst.BOS_BD_FORMPLUGIN)).fail();
                return false;
            }
            return true;
        } else if (OVERRIDENEW.equals(option.get(IMPORTTYPE).toString())) {
            return true;
        } else {
            logger.log(index,
                ResManager.loadKDString("不存在符合覆盖条件的数据。", "CountryImportPlugin_0", CountryConst.BOS_BD_FORMPLUGIN))
                .fail();
            return false;
        }
    }

    /**
     * 根据覆盖条件查询数据
     *
     * @param jsonObject 传入的参数
     * @return 返回数据库中符合覆盖条件的数据
     */
    private DynamicObject[] getDataByUniqueCondition(JSONObject jsonObject) {
        // 选择的导入模式
        Map<String, Object> option = this.ctx.getOption();
        // 使用的更新字段集合
        String keyFieldString = option.get(KEY_FIELDS).toString();
        // The first character of the option text is dropped and the rest split on commas, e.g.
        // ",number,name" gives the keys number and name.
        String[] keysFields = keyFieldString.substring(1).split(SPLIT_REGEX);
        QFilter[] keysFilter = new QFilter[keysFields.length];
        // Each key field becomes an equality filter on the row's value, read through getFieldValue
        // so names compare in the current language and id as a long.
        for (int i = 0; i < keysFields.length; i++) {
            Object fieldValue = getFieldValue(jsonObject, keysFields[i]);
            // 编写查询语句
            keysFilter[i] = new QFilter(keysFields[i], QCP.equals, fieldValue);
        }
        // 在预置国家中是唯一的，在数据库中不一定是唯一的。
        return BusinessDataServiceHelper.load(COUNTRY_META, QUERY_PROPERTIES,
                keysFilter);
    }

    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        Map<String, Object> option = this.ctx.getOption();
        Object importType = option.get(IMPORTTYPE);
        Iterator<ImportBillData> it = rowdatas.iterator();
        while (it.hasNext()) {
            ImportBillData data = it.next();
            JSONObject jsonObject = data.getData();
            // Removing through the iterator keeps the row out of super.save; isSaveData has
            // already logged why.
            if (!isSaveData(jsonObject, logger, data.getStartIndex())) {
                it.remove();
                continue;
            }
            // 国家编码不能为空
            Object number = jsonObject.get(NUMBER);
            // An empty string counts as missing, the same as an absent cell.
            if (number == null || StringUtils.isEmpty(number.toString())) {
                logger.log(data.getStartIndex(),
                    ResManager.loadKDString("\"编码\"不能为空", "CountryImportPlugin_3", CountryConst.BOS_BD_FORMPLUGIN)).fail();
                it.remove();
                continue;
            }

            //校验启用的基础资料是否被禁用：时区、区域格式
            boolean zoneIsDisable =verifyDisabledBaseData(logger,it,data,jsonObject,INTE_TIMEZONE,TIMEZONE);
            // 行已被移除时不再校验，避免重复移除
            boolean regionIsDisable=!zoneIsDisable && verifyDisabledBaseData(logger,it,data,jsonObject,INTE_PROGRAMME,REGIONAL_FORMAT);
            // Either check has already logged and removed the row, so the remaining checks are
            // skipped.
            if (zoneIsDisable||regionIsDisable){
                continue;
            }
            // 国家的名称在已启用数据中是唯一的
            // 已禁用的可以重用名称
            Object name = getFieldValue(jsonObject, NAME);
            Object enable = jsonObject.get(ENABLE);
            // A missing enable cell is treated as "1", so the row is checked as an enabled
            // country.
            enable = enable == null ? "1" : enable.toString();
            QFilter enableF = new QFilter(ENABLE, QCP.equals, "1");
            QFilter langNameF = new QFilter(NAME, QCP.equals, name);
            // Excluding the row's own number lets a country be reimported under its current name.
            QFilter numberQ = new QFilter(NUMBER,QCP.not_equals,number);
            // Only other enabled countries count; e.g. a clash with an enabled country is still
            // allowed when the row's enable is "0".
            boolean exists = QueryServiceHelper.exists(COUNTRY_META, new QFilter[]{langNameF,numberQ,enableF});
            // 保存禁用的数据时，新的名称可以和已启用的重复。
            if (exists && !enable.equals("0")) {
                logger.log(data.getStartIndex(), ResManager.loadKDString("\"名称\"已存在，请修改。", "CountryImportPlugin_4",
                        CountryConst.BOS_BD_FORMPLUGIN)).fail();
                it.remove();
                continue;
            }
            // 在覆盖导入且覆盖条件命中的时候判断是否为预置数据
            if (!"new".equals(importType.toString())) {
                // Repeats the key-field lookup; when any existing record matches and
                // SystemPresetUtil reports that the row changes a COUNTRY_SYSTEM_FIELD field, the
                // row fails. Being the last check, no continue is needed after the removal.
                if (getDataByUniqueCondition(jsonObject).length > 0) {
                    if (SystemPresetUtil.isChangingSystem(COUNTRY_META, CountryConst.COUNTRY_SYSTEM_FIELD, jsonObject)) {
                        logger.log(data.getStartIndex(), ResManager
                            .loadKDString("%s：该数据为预置数据，不能修改。", "CountryImportPlugin_5", CountryConst.BOS_BD_FORMPLUGIN, number))
                            .fail();
                        it.remove();
                    }
                }
            }
        }
        // The base batch save receives only the rows that survived every check.
        return super.save(rowdatas, logger);
    }

    /**
     * 记录日志信息
     */
    private void loggerExcel(String field, ImportLogger logger, ImportBillData data, String number, boolean exists) {
        // exists picks between the not-found and disabled messages, field picks time zone or
        // regional format; any other field logs nothing.
        if (!exists) {
            if (TIMEZONE.equals(field)) {
                logger.log(data.getStartIndex(),
                        ResManager.loadKDString("%s: 时区不存在。",
                                "CountryImportPlugin_8", CountryConst.BOS_BD_FORMPLUGIN, number)).fail();
            } else if (REGIONAL_FORMAT.equals(field)) {
                logger.log(data.getStartIndex(),
                        ResManager.loadKDString("%s: 区域格式不存在。",
                                "CountryImportPlugin_9", CountryConst.BOS_BD_FORMPLUGIN, number)).fail();
            }
        } else {
            if (TIMEZONE.equals(field)) {
                logger.log(data.getStartIndex(),
                        ResManager.loadKDString("%s: 时区已禁用。",
                                "CountryImportPlugin_6", CountryConst.BOS_BD_FORMPLUGIN, number)).fail();
            } else if (REGIONAL_FORMAT.equals(field)) {
                logger.log(data.getStartIndex(),
                        ResManager.loadKDString("%s: 区域格式已禁用。",
                                "CountryImportPlugin_7", CountryConst.BOS_BD_FORMPLUGIN, number)).fail();
            }
        }

    }

    /**
     * 校验非可用基础数据信息
     */
    private boolean verifyDisabledBaseData(ImportLogger logger, Iterator<ImportBillData> it, ImportBillData data,
                                           JSONObject jsonObject, String entityName,String field) {
        // Held in an AtomicBoolean because the lambda below cannot assign a local variable.
        AtomicBoolean result=new AtomicBoolean(false);
        // An absent reference or one without a number is not checked and yields false.
        Optional.ofNullable(jsonObject.getJSONObject(field))
                .map(item->item.getString(NUMBER))
                .ifPresent(number->{
            QFilter qFilter = new QFilter(NUMBER, QCP.equals, number);
            boolean exists = QueryServiceHelper.exists(entityName, qFilter.toArray());
            if (!exists) {
                loggerExcel(field, logger, data, number, exists);
                // Removes the current row through the caller's iterator, which is why save must
                // not run the second check after the first one removed it.
                it.remove();
                result.set(true);
            }else{
                // Only time zones must also be enabled; a regional format only has to exist.
                if(INTE_TIMEZONE.equals(entityName)){
                    // Narrows the same number filter to enabled records, so time zones that exist
                    // but are disabled fail.
                    qFilter.and(ENABLE,QCP.equals,true);
                    boolean enabled =QueryServiceHelper.exists(entityName,qFilter.toArray());
                    if(!enabled){
                        loggerExcel(field, logger, data, number, true);
                        it.remove();
                        result.set(true);
                    }
                }
    }
        });
        return result.get();
    }


    /**
     * 覆盖字段集合
     *
     * @return 返回覆盖字段集合
     */
    @Override
    public List<ComboItem> getOverrideFieldsConfig() {
        List<ComboItem> overrideFields = super.getOverrideFieldsConfig();
        // 过滤掉不能修改的字段：主数据和格式化方案
        return overrideFields.stream().filter(comboItem -> {
            String value = comboItem.getValue();
            // masterid and formatplanid are never offered as overwrite fields.
            return !(FIELD_MASTERID.equals(value) || FIELD_FORMATPLANID.equals(value));
        }).collect(Collectors.toList());
    }

}
