/*
 * Validates the rows of an administrative division level import before the platform saves them.
 * Each rejected row gets a failure in the import log and is removed from the shared batch list.
 * beforeSave runs the checks in a fixed order: required fields and defaults first, then duplicate
 * numbers inside the file, then the checks chosen by the import type option. The "new" and
 * "overridenew" paths group rows by country and reject unknown countries, levels repeated within a
 * country, levels already stored under other numbers, and gaps in the level sequence. The
 * "override" path requires exactly one stored record that matches the configured key fields.
 */
package kd.bd.assistant.plugin.basedata;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * 行政区划导入插件
 * 「新增：相同国家行政级次不能在导入数据中重复。如有两条数据的国家和行政级次相同。则导入该数据时，在『导入日志』中报错。」
 * 「新增：相同的编码数据，不允许重复导入或新增。导入时，导入编码相同的数据，系统将直接提示编码重复，不论是否选择过了具体的更新策略。」
 * 「新增：国家和行政级次不能为空，级次范围为1~9之间的正整数。如果是层级结构，必须从低到高依次连续。例如：存在2级时，必须存在1级。」
 * 检查条件：
 * 1、导入数据编码不能重复
 * 2、导入数据不能为空
 * 3、覆盖时检查匹配条件
 * 4、新增时检查同一国家下级次不能重复
 * <p>
 * 覆盖时匹配条件规则如下
 * 国家和级次 匹配条件
 * 国家和名称 匹配条件
 * 国家和级次以及名称   匹配条件
 */
public class AdminDivisionLevelImportPlugin extends BatchImportPlugin {
    /**
     * 名称
     */
    private static final String NAME = "name";

    /**
     * 级次
     */
    private static final String LEVEL = "level";

    /**
     * 启用状态
     */
    private static final String ENABLE = "enable";

    /**
     * 数据状态
     */
    private static final String STATUS = "status";

    /**
     * 启用市辖区
     */
    private static final String IS_CITY = "iscity";

    /**
     * 编码
     */
    private static final String NUMBER = "number";

    /**
     * 国家
     */
    private static final String COUNTRY = "country";

    /**
     * 导入方式字段
     */
    private static final String IMPORT_TYPE = "importtype";
    /**
     * 导入方式 新增
     */
    private static final String OPT_NEW = "new";

    /**
     * 导入方式 覆盖
     */
    private static final String OPT_OVERRIDE = "override";

    /**
     * 导入方式 新增或覆盖
     */
    private static final String OPT_OVERRIDE_NEW = "overridenew";

    /**
     * 国家实体标识
     */
    private static final String BD_COUNTRY = "bd_country";

    /**
     * 行政级次实体标识
     */
    private static final String BD_ADMINDIVISIONLEVEL = "bd_admindivisionlevel";

    /**
     * 主键id
     */
    private static final String ID = "id";

    /**
     * 创建人
     */
    private static final String CREATOR = "creator";


    /**
     * 创建时间
     */
    private static final String CREATETIME = "createtime";

    /**
     * 修改时间
     */
    private static final String MODIFYTIME = "modifytime";

    /**
     * 主版本id
     */
    private static final String MASTERID = "masterid";

    /**
     * 禁用人
     */
    private static final String DISABLER = "disabler";

    /**
     * 禁用时间
     */
    private static final String DISABLETIME = "disabledate";

    /**
     * 总共有9级
     */
    private static Set<String> sumLevels = new HashSet<>(16);

    static {
        // The nine accepted level strings "1" through "9". Membership is an exact string match, so
        // "0", "10" or "01" are rejected, and the same set is the full range that gap detection
        // compares against.
        sumLevels.add("1");
        sumLevels.add("2");
        sumLevels.add("3");
        sumLevels.add("4");
        sumLevels.add("5");
        sumLevels.add("6");
        sumLevels.add("7");
        sumLevels.add("8");
        sumLevels.add("9");
    }


    /**
     * The field check must come first because every later step reads number, level and country
     * without null checks, and groupByCountry casts country to a JSON object. Every check changes
     * billdatas in place, so a row removed by one check is not seen by the next.
     */
    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        super.beforeSave(billdatas, logger);
        //检查字段必填、编号重复
        checkImportDataFieldMustInput(billdatas, logger);
        checkImportDataNumberUnique(billdatas, logger);

        // "new" first drops rows whose number already exists in storage, then runs the same
        // per-country level checks as "overridenew". "override" only looks for a matching stored
        // record, and any other value adds nothing beyond the first two checks.
        Map<String, Object> option = ctx.getOption();
        Object importtype = option.get(IMPORT_TYPE);
        switch (importtype.toString()) {
            case OPT_NEW:
                checkNewNumberUnique(billdatas, logger);
                overridenew(billdatas, logger);
                break;
            case OPT_OVERRIDE:
                checkOverideData(billdatas, logger);
                break;
            case OPT_OVERRIDE_NEW:
                overridenew(billdatas, logger);
                break;
            default:
                break;
        }
    }


    /**
     * 新增 检查编号数据是否存在
     */
    private void checkNewNumberUnique(List<ImportBillData> billdatas, ImportLogger logger) {
        //模板数据的编号的集合
        List<String> numbers = new ArrayList<>(10);
        //编号和对应模板数据的映射
        Map<String, ImportBillData> numberMappingData = new HashMap<>(16);
        // Duplicate numbers inside the file were already removed, so each number maps to a single
        // row here.
        billdatas.stream().forEach(billdata -> {
            JSONObject data = billdata.getData();
            String number = data.getString(NUMBER);
            numbers.add(number);
            numberMappingData.put(number, billdata);
        });
        //查询编码重复的数据
        DynamicObject[] load = BusinessDataServiceHelper.load(BD_ADMINDIVISIONLEVEL, NUMBER, new QFilter[]{new QFilter(NUMBER, "in", numbers)});
        // The in-filter over all imported numbers lets one load cover the whole batch, and each
        // stored record with a matching number fails its imported row.
        for (int i = 0; i < load.length; i++) {
            String number = load[i].getString(NUMBER);
            if (numbers.contains(number)) {
                //移除编号重复的 日志记录 并移除
                ImportBillData billData = numberMappingData.get(number);
                logger.log(billData.getStartIndex(), ResManager.loadKDString("编码重复，请修改。", "AdminDivisionLevelImportPlugin_0", "bos-i18nbd-formplugin", new Object[0])).fail();
                billdatas.remove(numberMappingData.get(number));
            }
        }
    }


    /**
     * 编码重复不允许导入 不管是新增 或覆盖
     */
    private void checkImportDataNumberUnique(List<ImportBillData> billdatas, ImportLogger logger) {
        //编号和对应模板数据的映射
        Map<String, List<ImportBillData>> numberMappingData = new HashMap<>(16);
        // The first pass groups every row by number so that, once a duplicate is seen, all rows
        // sharing that number can be logged and removed, including the first occurrence.
        for (int i = 0; i < billdatas.size(); i++) {
            ImportBillData billData = billdatas.get(i);
            String number = billData.getData().getString(NUMBER);
            List<ImportBillData> importBillDataList = numberMappingData.get(number);
            if (importBillDataList == null) {
                importBillDataList = new ArrayList<>(10);
            }
            importBillDataList.add(billData);
            //编号 和 导入数据映射
            numberMappingData.put(number, importBillDataList);
        }
        //导入数据的编号集合
        Set<String> numbers = new HashSet<>(16);
        //编号重复的编号集合 （用于后面导入数据的处理）
        Set<String> failNumber = new HashSet<>(16);
        Iterator<ImportBillData> iterator = billdatas.iterator();
        while (iterator.hasNext()) {
            ImportBillData billData = iterator.next();
            //导入数据的编号
            String number = billData.getData().getString(NUMBER);
            // Set.add returns false on the second and later occurrences of a number. For example,
            // rows A1, B, A1 put A1 in failNumber when the third row is reached, and both A1 rows
            // get the log entry.
            boolean add = numbers.add(number);
            if (!add) {
                //添加失败，说明集合中已存在该value  编号重复的编号集合
                failNumber.add(number);
                List<ImportBillData> importBillDataList = numberMappingData.get(number);
                //循环获取所有编号相同的导入数据
                for (int i = 0; i < importBillDataList.size(); i++) {
                    billData = importBillDataList.get(i);
                    logger.log(billData.getStartIndex(), ResManager.loadKDString("Excel导入数据编码重复。", "AdminDivisionLevelImportPlugin_1", "bos-i18nbd-formplugin", new Object[0]))
                            .fail();
                }
            }
        }
        //需从导入数据中删除编号重复的导入数据（没有导入日志的数据为导入成功的数据）
        for (String number : failNumber) {
            // Removal waits until the iterator loop has finished, because removing from billdatas
            // while iterating over it would invalidate the iterator.
            List<ImportBillData> importBillDataList = numberMappingData.get(number);
            billdatas.removeAll(importBillDataList);
        }
    }

    /**
     * 检查字段必填
     * 编码
     * 名称
     * 国家
     * 级次
     */
    private void checkImportDataFieldMustInput(List<ImportBillData> billdatas, ImportLogger logger) {
        // Rows are checked in the order number, name, country, level presence, level range. The
        // first failing check logs one message and removes the row through the iterator, so each
        // bad row gets a single error.
        Iterator<ImportBillData> iterator = billdatas.iterator();
        while (iterator.hasNext()) {
            ImportBillData billData = iterator.next();
            JSONObject jsonObject = billData.getData();
            String number = jsonObject.getString(NUMBER);
            if (StringUtils.isEmpty(number)) {
                logger.log(billData.getStartIndex(), ResManager.loadKDString("编码不能为空", "AdminDivisionLevelImportPlugin_2", "bos-i18nbd-formplugin", new Object[0]))
                        .fail();
                iterator.remove();
                continue;
            }
            // Name and country are read as nested JSON objects, and only their absence is checked
            // here, not their contents.
            JSONObject name = jsonObject.getJSONObject(NAME);
            if (name == null) {
                logger.log(billData.getStartIndex(), ResManager.loadKDString("名称不能为空", "AdminDivisionLevelImportPlugin_3", "bos-i18nbd-formplugin", new Object[0]))
                        .fail();
                iterator.remove();
                continue;
            }
            JSONObject country = jsonObject.getJSONObject(COUNTRY);
            if (country == null) {
                logger.log(billData.getStartIndex(), ResManager.loadKDString("国家编码不能为空。", "AdminDivisionLevelImportPlugin_4", "bos-i18nbd-formplugin", new Object[0]))
                        .fail();
                iterator.remove();
                continue;
            }
            String level = jsonObject.getString(LEVEL);
            if (level == null) {
                logger.log(billData.getStartIndex(), ResManager.loadKDString("级次不能为空", "AdminDivisionLevelImportPlugin_5", "bos-i18nbd-formplugin", new Object[0]))
                        .fail();
                iterator.remove();
                continue;
            }
            // Level is compared as a string against sumLevels, so "3" passes while "12" fails with
            // the range message.
            if (!sumLevels.contains(level)) {
                logger.log(billData.getStartIndex(), ResManager.loadKDString("级次为1至9的正整数。", "AdminDivisionLevelImportPlugin_6", "bos-i18nbd-formplugin", new Object[0]))
                        .fail();
                iterator.remove();
                continue;
            }
            //数据状态
            Object status = jsonObject.get(STATUS);
            if (status == null) {
                //数据状态为空时，使用默认值
                jsonObject.put(STATUS, 'C');
            }

            Object enable = jsonObject.get(ENABLE);
            if (enable == null) {
                //启用状态为空时，使用默认值
                jsonObject.put(ENABLE, '1');
            }


            Object iscity = jsonObject.get(IS_CITY);
            if (iscity == null) {
                //启用市辖区为空时，使用默认值
                jsonObject.put(IS_CITY, '0');
            }
        }

    }

    /**
     * 检查同一国家下级次是否唯一
     */
    private void checkImportDataCountryLevelUnique(List<ImportBillData> importBills, List<ImportBillData> billdatas, ImportLogger logger) {
        //级次和对应模板数据的映射
        Map<String, List<ImportBillData>> levelMappingData = new HashMap<>(16);

        // importBills holds the rows of a single country, so grouping by level here finds repeats
        // within that country only.
        for (int i = 0; i < importBills.size(); i++) {
            ImportBillData billData = importBills.get(i);
            String level = billData.getData().getString(LEVEL);
            List<ImportBillData> importBillDataList = levelMappingData.get(level);
            if (importBillDataList == null) {
                importBillDataList = new ArrayList<>(10);
            }
            importBillDataList.add(billData);
            //级次 和 导入数据映射
            levelMappingData.put(level, importBillDataList);
        }
        Iterator<ImportBillData> iterator = importBills.iterator();
        Set<String> importLevels = new HashSet<>(16);
        List<ImportBillData> failImportData = new ArrayList<>(10);
        while (iterator.hasNext()) {
            ImportBillData billData = iterator.next();
            String level = billData.getData().getString(LEVEL);
            // The first row of a level is accepted until a second row with that level appears. At
            // that point every row of the level goes into failImportData, so both rows of a
            // repeated level fail. The list may then hold a row more than once, which removeAll
            // handles.
            boolean success = importLevels.add(level);
            if (success) {
                continue;
            }
            List<ImportBillData> importBillDataList = levelMappingData.get(level);
            for (int i = 0; i < importBillDataList.size(); i++) {
                ImportBillData importBillData = importBillDataList.get(i);
                failImportData.add(importBillData);
                logger.fail().log(importBillData.getStartIndex(), ResManager.loadKDString("Excel中同一国家级次重复，请检查。", "AdminDivisionLevelImportPlugin_7", "bos-i18nbd-formplugin", new Object[0]));
            }

        }
        // Failed rows leave both the per-country list, which checkAddOrOverrideData reads next,
        // and the shared batch list.
        importBills.removeAll(failImportData);
        billdatas.removeAll(failImportData);
    }


    /**
     * 对名称字段进行多语言处理 返回FILTER对象
     */
    private QFilter nameFieldValue(JSONObject jsonObject, String keyField) {
        // The name value is cast to a map, and an equality filter on name is built for each map
        // entry. The filter built last is the one returned, and a null name gives a null filter.
        Object nameValue = jsonObject.get(keyField);
        QFilter qFilter = null;
        if (nameValue != null) {
            Map<String, String> name = (HashMap) nameValue;
            for (Map.Entry<String, String> entry : name.entrySet()) {
                qFilter = new QFilter(NAME, "=", entry.getValue());
            }
        }
        return qFilter;
    }

    /**
     * 根据国家编码 查询国家实体数据
     */
    private QFilter countryFieldValue(int index, Iterator<ImportBillData> iterator, JSONObject jsonObject, String keyField, ImportLogger logger) {
        // Looks up the country record by the imported country number. If it is found, the filter
        // compares country with that record's primary key.
        JSONObject country = jsonObject.getJSONObject(keyField);
        String countryNumber = country.getString(NUMBER);
        DynamicObject countryData = BusinessDataServiceHelper.loadSingle(BD_COUNTRY, "", new QFilter[]{new QFilter(NUMBER, "=", countryNumber)});
        QFilter qFilter = null;
        if (countryData != null) {
            qFilter = new QFilter(COUNTRY, "=", countryData.getPkValue());
        } else {
            // A missing country logs the row and removes it through the caller's iterator. This
            // must therefore run while that iterator's current element is this row, and the null
            // return tells the caller the row is gone.
            logger.log(index, ResManager.loadKDString("国家数据不存在。", "AdminDivisionLevelImportPlugin_8", "bos-i18nbd-formplugin", new Object[0])).fail();
            iterator.remove();
        }
        return qFilter;
    }


    /**
     * 覆盖导入检查 按匹配条件找到数据
     * 覆盖
     * 国家和级次 匹配条件
     * 国家和名称 匹配条件
     * 国家和级次以及名称   匹配条件
     */
    private void checkOverideData(List<ImportBillData> billdatas, ImportLogger logger) {
        Map<String, Object> option = ctx.getOption();
        //匹配条件
        String keyFieldString = option.get("KeyFields").toString();
        //国家、级次、名称
        String[] keysFields = keyFieldString.substring(1).split("\\,");
        // The first character of the KeyFields text is dropped before splitting on commas. For
        // example, ",country,level" gives country and level, which produces two filters per row.
        Iterator<ImportBillData> iterator = billdatas.iterator();
        while (iterator.hasNext()) {
            ImportBillData billData = iterator.next();
            QFilter[] keyFilters = new QFilter[keysFields.length];
            JSONObject jsonObject = billData.getData();
            //国家不存在时该数据已被移除
            boolean countryMissing = false;
            for (int i = 0; i < keysFields.length; i++) {
                String keyField = keysFields[i];
                // Each key field starts as an equality filter on its raw value. Country and name
                // are then replaced, because their raw values are nested objects rather than
                // comparable values.
                keyFilters[i] = new QFilter(keyField, "=", jsonObject.get(keyField));
                switch (keyField) {
                    case COUNTRY: {
                        keyFilters[i] = countryFieldValue(billData.getStartIndex(), iterator, jsonObject, keyField, logger);
                        countryMissing = keyFilters[i] == null;
                        break;
                    }
                    case NAME: {
                        keyFilters[i] = nameFieldValue(jsonObject, keyField);
                        break;
                    }
                    default:
                        break;
                }
            }
            // Skips the load for a row already removed by countryFieldValue, which would otherwise
            // be removed a second time through the same iterator.
            if (countryMissing) {
                continue;
            }
            // Loads at most two records, which is enough to tell a single match from several. Zero
            // matches or more than one fail the row.
            DynamicObject[] admindivisionlevels = BusinessDataServiceHelper.load(BD_ADMINDIVISIONLEVEL, "", keyFilters, null, 2);
            if (admindivisionlevels == null || admindivisionlevels.length != 1) {
                logger.log(billData.getStartIndex(), ResManager.loadKDString("未找到符合覆盖条件的数据。", "AdminDivisionLevelImportPlugin_9", "bos-i18nbd-formplugin", new Object[0])).fail();
                //未找到覆盖导入的数据标识异常 从导入数据中删除
                iterator.remove();
            }
        }
    }


    private Map<String, List<ImportBillData>> groupByCountry(List<ImportBillData> billdatas) {
        // Groups rows by the number inside their country object; the field check guarantees that
        // object exists.
        return billdatas.stream().collect(Collectors.groupingBy(importBillData -> {
            JSONObject country = (JSONObject) importBillData.getData().get(COUNTRY);
            return country.getString(NUMBER);
        }));
    }


    /**
     * 将模板数据中的 国家编码与对应id映射
     */
    private Map<String, String> numberMappingPk(Map<String, List<ImportBillData>> groupedCountry) {
        // One query loads every country whose number is a group key, mapping number to primary key
        // string. It runs after unknown countries are dropped, so each remaining group has an
        // entry.
        Set<String> countryNumbers = groupedCountry.keySet();
        QFilter[] qFilters = {new QFilter(NUMBER, "in", countryNumbers)};
        DynamicObject[] countries = BusinessDataServiceHelper.load(BD_COUNTRY, "id,number", qFilters);
        return Arrays.stream(countries).collect(Collectors.toMap(dynamicObject -> dynamicObject.getString(NUMBER),
                dynamicObject -> dynamicObject.getPkValue().toString()));
    }


    /**
     * 1.不存在的国家直接造成导入失败。end
     * 2.存在模板中的同一国家下的同一行政级次在excel中重复的情况直接造成导入失败，在『导入日志』中报错。end
     * 3.存在模板中的同一行政级次已存在本地的情况直接造成导入失败，在『导入日志』中报错
     * 4.存在模板中的同一国家下的行政级次不未连续起来的情况直接造成导入失败，在『导入日志』中报错
     * 按每个国家处理
     */
    private void overridenew(List<ImportBillData> billdatas, ImportLogger logger) {
        //按国家分组
        Map<String, List<ImportBillData>> countryImportData = groupByCountry(billdatas);
        // A country number with no stored country fails all its rows. Its group is dropped through
        // the entry iterator so later steps never look up its id.
        Iterator<Map.Entry<String, List<ImportBillData>>> iterator = countryImportData.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, List<ImportBillData>> countryEntry = iterator.next();
            QFilter nQ = new QFilter(NUMBER, "=", countryEntry.getKey());
            boolean exists = QueryServiceHelper.exists(BD_COUNTRY, nQ.toArray());
            if (!exists) {
                List<ImportBillData> billDataList = countryEntry.getValue();
                for (int i = 0; i < billDataList.size(); i++) {
                    ImportBillData billData = billDataList.get(i);
                    logger.log(billData.getStartIndex(), ResManager.loadKDString("国家或地区编码不存在", "AdminDivisionLevelImportPlugin_10", "bos-i18nbd-formplugin", new Object[0])).fail();
                    billdatas.remove(billData);
                }
                iterator.remove();
            }
        }
        //国家编码 国家id
        Map<String, String> numberMappingPk = numberMappingPk(countryImportData);
        Set<Map.Entry<String, List<ImportBillData>>> countryImportDataSet = countryImportData.entrySet();
        // Within each country, duplicates inside the file are removed first, because
        // checkAddOrOverrideData reads the same list and needs at most one row per level.
        for (Map.Entry<String, List<ImportBillData>> entry : countryImportDataSet) {
            List<ImportBillData> importBills = entry.getValue();
            //检查同一国家级次是否唯一
            checkImportDataCountryLevelUnique(entry.getValue(), billdatas, logger);
            //检查覆盖或新增级次问题
            checkAddOrOverrideData(importBills, numberMappingPk.get(entry.getKey()), billdatas, logger);
        }

    }


    /**
     * 检查行政级次级次是否在数据库存在或者不连续
     */
    private void checkAddOrOverrideData(List<ImportBillData> importBills, String countryId, List<ImportBillData> billdatas, ImportLogger logger) {
        //级次与导入数据的映射关系
        Map<String, ImportBillData> levelMap = new HashMap<>(16);
        //导入数据中的级次集合
        Set<String> importLevels = new HashSet<>(10);
        //导入的编号
        List<String> importNumbers = new ArrayList<>(10);
        // Collects the country's imported levels and numbers. levelMap holds one row per level,
        // since repeated levels were removed just before this call.
        for (int i = 0; i < importBills.size(); i++) {
            ImportBillData billData = importBills.get(i);
            JSONObject data = billData.getData();
            String level = data.getString(LEVEL);
            String number = data.getString(NUMBER);
            importNumbers.add(number);
            importLevels.add(level);
            levelMap.put(level, billData);
        }

        // Loads the stored levels of this country, leaving out records whose number is being
        // imported, so a row that rewrites its own record by number does not clash with itself.
        // countryId is the primary key string from numberMappingPk, parsed as a long.
        DynamicObject[] existsCountryLevels = BusinessDataServiceHelper.load(BD_ADMINDIVISIONLEVEL, LEVEL, new QFilter[]{new QFilter(NUMBER, "not in", importNumbers), new QFilter(COUNTRY, "=", Long.parseLong(countryId))});
        Set<String> existsLevels = new HashSet<>(10);
        if (existsCountryLevels != null && existsCountryLevels.length != 0) {
            existsLevels = Arrays.stream(existsCountryLevels).map(data -> data.getString(LEVEL)).collect(Collectors.toSet());
        }
        Iterator<String> levelIterator = importLevels.iterator();
        while (levelIterator.hasNext()) {
            String level = levelIterator.next();
            // An imported level already held by another record of this country fails that row, and
            // the level is dropped from importLevels.
            if (existsLevels.contains(level)) {
                ImportBillData billData = levelMap.get(level);
                logger.fail().log(billData.getStartIndex(), ResManager.loadKDString("国家存在重复行政级次，请修改。", "AdminDivisionLevelImportPlugin_11", "bos-i18nbd-formplugin", new Object[0]));
                levelIterator.remove();
                billdatas.remove(billData);
            }
        }
        //数据库中存在的级次与导入数据的级次集合
        importLevels.addAll(existsLevels);
        //计算出现断点的地方
        List<String> disjunction = (List<String>) CollectionUtils.disjunction(importLevels, sumLevels);
        String minLevel = "1";
        // When all nine levels are present the disjunction is empty and no row fails here.
        if (disjunction != null && disjunction.size() > 0) {
            //从小到大排序
            disjunction.sort((String l1, String l2) -> l1.compareTo(l2));
            //最小级次
            minLevel = disjunction.get(0);
            // Every imported row at or above the first missing level fails as not continuous,
            // unless a stored record with its number already has that same level. In the example
            // above, the row with level 4 fails.
            for (String newlevel : sumLevels) {
                if (Integer.parseInt(newlevel) >= Integer.parseInt(minLevel)) {
                    ImportBillData billData = levelMap.get(newlevel);
                    if (billData == null) {
                        continue;
                    }
                    String number = billData.getData().getString(NUMBER);
                    DynamicObject load = BusinessDataServiceHelper.loadSingle(BD_ADMINDIVISIONLEVEL, LEVEL, (new QFilter[]{new QFilter(NUMBER, "=", number)}));
                    if (load != null && load.getString(LEVEL).equals(newlevel)) {
                        continue;
                    }
                    logger.log(billData.getStartIndex(), ResManager.loadKDString("级次不连续", "AdminDivisionLevelImportPlugin_12", "bos-i18nbd-formplugin", new Object[0])).fail();
                    billdatas.remove(billData);
                }
            }
        }
    }

    /**
     * 强制走批量导入
     */
    protected boolean isForceBatch() {
        // Always routes this import through the batch path.
        return true;
    }

    /**
     * 批量导入的每批数量
     */
    protected int getBatchImportSize() {
        // Number of rows per batch on the batch import path.
        return 5000;
    }

    /**
     * 覆盖匹配字段中过滤掉 主键id、主版本、创建人、创建时间、最后修改时间、禁用人、禁用时间
     */
    @Override
    public List<ComboItem> getOverrideFieldsConfig() {
        // Removes system fields from the field options that the base class offers as override
        // match conditions.
        List<ComboItem> overrideFields = super.getOverrideFieldsConfig();
        return overrideFields.stream().filter(comboItem -> {
            String value = comboItem.getValue();
            return filter(value);
        }).collect(Collectors.toList());
    }

    private Boolean filter(String fieldValue) {
        // Returns false for id, masterid, disabler, createtime, modifytime, disabledate and
        // creator, and true for any other value, including null.
        if (ID.equals(fieldValue)) {
            return Boolean.FALSE;
        }
        if (MASTERID.equals(fieldValue)) {
            return Boolean.FALSE;
        }

        if (DISABLER.equals(fieldValue)) {
            return Boolean.FALSE;
        }

        if (CREATETIME.equals(fieldValue)) {
            return Boolean.FALSE;
        }

        if (MODIFYTIME.equals(fieldValue)) {
            return Boolean.FALSE;
        }

        if (DISABLETIME.equals(fieldValue)) {
            return Boolean.FALSE;
        }

        if (CREATOR.equals(fieldValue)) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }


}
