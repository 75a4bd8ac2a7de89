/*
 * Imports administrative divisions in batches. buildMainEntityType blanks the derived fields. save
 * then walks every row and first applies the strategy for the import type. It next validates time
 * zone, parent, name, level, country and level record, and fills in level, parent, country, level
 * record, long number and full name. A row that fails is logged and removed through the shared
 * iterator. The remaining rows go to the base save. After that the city cache is cleared, and leaf
 * flags and lower divisions are refreshed from the number-to-parent map built during the loop.
 */
package kd.bd.assistant.plugin.basedata;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.assistant.plugin.util.SystemPresetUtil;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.field.CityCacheUtil;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Import options are read from the inherited ctx. Every check adds a failure to the ImportLogger
 * at the row's start index.
 */
public class AdminDivisionImportPlugin extends BatchImportPlugin {
    private static final Log LOGGER = LogFactory.getLog(AdminDivisionImportPlugin.class);

    /**
     * Option key for the comma-separated list of fields that the user picked to match rows with
     * existing records in update imports.
     */
    private static final String KEY_FIELDS = "KeyFields";

    /**
     * One service per plugin instance, used by save, the strategy helpers and the post-save
     * updates.
     */
    private final AdminDivisionService adminDivisionService = new AdminDivisionService();

    /**
     * Nulls these derived fields so that values typed into the import file are ignored; save
     * computes each of them again per row. A null billdata is passed on unchanged.
     */
    @Override
    protected MainEntityType buildMainEntityType(JSONObject billdata) {
        // 以下字段在导入时由程序生成，置空处理
        if (billdata != null) {
            billdata.put("parent", null);
            billdata.put("longnumber", null);
            billdata.put("fullname", null);
            billdata.put("country", null);
            billdata.put("basedatafield", null);
            billdata.put("disabler", null);
            billdata.put("disabledate", null);
            // Level is also recomputed in save, from the upper-level type and upper-level number.
            billdata.put("level",null);
        }

        return super.buildMainEntityType(billdata);
    }

    /**
     * Order of the steps matters: level must exist before parent, country and level record; parent
     * and level feed the long number and full name. Any rejected row is removed before super.save,
     * so only fully derived rows are stored.
     */
    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        // 记录编码与上级编码的对应关系，用于更新是否叶子
        Map<String,String> recordNumber2ParentNumberMap = new HashMap<>(16);
        //获取导入规则
        Map<String, Object> option = ctx.getOption();
        // "override" and "new" select their own strategy; any other value is handled as
        // new-or-update.
        String importType = option.get("importtype").toString();
        // 获取导入重复编码
        Set<String> duplicateNumberSet = adminDivisionService.getDuplicateNumbers(rowdatas);

        // An explicit iterator allows rows to be removed while looping. The strategy helpers
        // receive the same iterator and remove rejected rows themselves.
        Iterator<ImportBillData> it  = rowdatas.iterator();
        // Collects the numbers of existing records matched in new-or-update mode.
        Set<String> recordForUpdateSet = new HashSet<>();
        while (it.hasNext()) {
            ImportBillData data = it.next();
            JSONObject jsonObject = data.getData();
            // 获取到 编码
            String number = jsonObject.getString("number");
            //获取到 名称
            Map<String, String> nameMap = (Map<String, String>)jsonObject.getObject("name",
                    new TypeReference<Map<String, String>>(){});
            //获取到 上级类型，上级编码，是否城市，状态，启用 字段
            //上级类型
            String upLevelType = jsonObject.getString("upleveltype");
            //上级编码
            String upLevelNumber = jsonObject.getString("uplevelnum");
            //是否城市
            Boolean isCity = jsonObject.getBoolean("iscity");
            //状态
            String status = jsonObject.getString("status");
            //启用
            String enable = jsonObject.getString("enable");

            // When this returns true the row has already been logged and removed, so the loop must
            // skip it without calling remove again.
            boolean isContinue = importStrategyContinue(logger, importType, it, option, number, data, upLevelNumber,
                    duplicateNumberSet, recordForUpdateSet);
            if (isContinue) {
                continue;
            }
            // 时区不能为禁用状态
            Object timezone = jsonObject.get("timezone");
            // The check applies only when the time zone is given as an object with a non-empty
            // number. A number with no matching inte_timezone record is not rejected here.
            if (timezone instanceof JSONObject) {
                String timezoneNumber = ((JSONObject) timezone).getString("number");
                if (!StringUtils.isEmpty(timezoneNumber)) {
                  QFilter numberFilter = new QFilter("number", "=", timezoneNumber);
                  DynamicObject timeZoneDy =
                      BusinessDataServiceHelper.loadSingleFromCache("inte_timezone", new QFilter[] {numberFilter});
                  if (timeZoneDy != null && !timeZoneDy.getBoolean("enable")) {
                    logger
                        .log(data.getStartIndex(),
                            ResManager.loadKDString("“时区”不能被禁用。", "AdminDivisionImportPlugin_0",
                            "bos-i18nbd-formplugin", new Object[0]))
                        .fail();
                    it.remove();
                    continue;
                  }
                }
            }
            //上级编码和编码不能相同
            if (adminDivisionService.isSelfAsParent(number, upLevelNumber, upLevelType)) {
                logger.log(data.getStartIndex(),
                        ResManager
                        .loadKDString("“上级编码”不能与“编码”相同。", "AdminDivisionImportPlugin_1",
                                "bos-i18nbd-formplugin", new Object[0]))
                        .fail();
                it.remove();
                continue;
            }
            // 判断名称必填校验，需要至少保留一个不为空
            if (!adminDivisionService.isNameExist(nameMap)) {
                logger.log(data.getStartIndex(),
                        ResManager
                        .loadKDString("“名称”必填，如果启用多语言，请至少输入一个语种。",
                                "AdminDivisionImportPlugin_3", "bos-i18nbd-formplugin", new Object[0]))
                        .fail();
                it.remove();
                continue;
            }
            // 判断上级编码业务有效性
            if (!adminDivisionService.isUpLevelTypeMatchUpLevel(upLevelType, upLevelNumber)) {
                logger.log(data.getStartIndex(),
                        ResManager
                        .loadKDString("“上级类型”和“上级编码”不匹配或“上级编码”不存在。",
                                "AdminDivisionImportPlugin_4", "bos-i18nbd-formplugin", new Object[0]))
                        .fail();
                it.remove();
                continue;
            }
            // 行政区划级次
            int level = adminDivisionService.generateLevel(upLevelType, upLevelNumber);
            // A level of zero or below means no level could be derived from the given upper level,
            // so the row is rejected.
            if (level <= 0) {
                logger.log(data.getStartIndex(),
                        ResManager
                        .loadKDString("请检查该数据所需的“上级类型”对应的“上级编码”是否存在。",
                                "AdminDivisionImportPlugin_5", "bos-i18nbd-formplugin", new Object[0]))
                        .fail();
                it.remove();
                continue;
            }
            // The level is stored before parent and country are derived, because both lookups
            // depend on it.
            data.getData().put("level", level);

            // 上级行政区划：级次不为1时不能为空
            JSONObject parent = adminDivisionService.generateParent(level, upLevelNumber);
            if (level != AdminDivisionConst.FIRST_LEVEL && parent == null) {
                logger.log(data.getStartIndex(),
                        ResManager
                        .loadKDString("请确认“国家/地区”和“行政级次”是否正确。",
                                "AdminDivisionImportPlugin_6", "bos-i18nbd-formplugin", new Object[0]))
                        .fail();
                it.remove();
                continue;
            }
            // Only rows with a parent get a new-parent entry; for first-level rows the later
            // lookup returns null.
            if (parent != null) {
                recordNumber2ParentNumberMap.put(number,parent.getString("number"));
            }
            data.getData().put("parent", parent);
            // 更新前先获取一下数据，用于判断数据父级
            Set<DynamicObject> dynamicObjects = adminDivisionService.loadAdminDivision(new String[]{number});
            if (dynamicObjects.size() > 0) {
                // If several records match, findFirst on the set takes whichever comes first in
                // iteration order.
                String oldParentNum = dynamicObjects.stream().findFirst().get().getString("parent.number");
                recordNumber2ParentNumberMap.put("old"+number,oldParentNum);
            }

            // 默认国家，必须有值
            JSONObject country = adminDivisionService.generateDefaultCountry(level, upLevelNumber);
            if (country == null) {
                logger.log(data.getStartIndex(),
                        ResManager
                        .loadKDString("请确认“国家/地区”和“行政级次”是否正确。",
                                "AdminDivisionImportPlugin_6", "bos-i18nbd-formplugin", new Object[0]))
                        .fail();
                it.remove();
                continue;
            }
            data.getData().put("country", country);

            // 此级行政区划的层级应对应有此级的行政级次
            if (!adminDivisionService.isCountLevelEnough(number, country.getString("number"), level)) {
                logger.log(data.getStartIndex(),
                        ResManager
                        .loadKDString("当前”行政区划“或其下级”行政区划“对应的行政级次不存在。",
                                "AdminDivisionImportPlugin_7", "bos-i18nbd-formplugin", new Object[0]))
                        .fail();
                it.remove();
                continue;
            }

            // 行政级次，不能为空
            JSONObject adminDivisionLevel = adminDivisionService.generateDefaultAdminDivisionLevel(level, country.getString("number"));
            if (adminDivisionLevel == null) {
                logger.log(data.getStartIndex(),
                        ResManager
                        .loadKDString("请确认“国家/地区”和“行政级次”是否正确。",
                                "AdminDivisionImportPlugin_6", "bos-i18nbd-formplugin", new Object[0]))
                        .fail();
                it.remove();
                continue;
            }
            data.getData().put("basedatafield", adminDivisionLevel);

            // 是否城市
            String isCityVal = adminDivisionService.generateIsCity(adminDivisionLevel.getString("number"),isCity);
            data.getData().put("iscity", isCityVal);
            // 状态
            String statusVal = adminDivisionService.generateDataStatus(status);
            data.getData().put("status", statusVal);
            // 启用，停用时记录禁用人和禁用日期
            String enableVal = adminDivisionService.generateEnable(enable);
            data.getData().put("enable", enableVal);
            // Disabling stamps the current user, with importprop "number", and the server's local
            // time in yyyy-MM-dd HH:mm:ss, for example 2020-01-02 03:04:05.
            if (AdminDivisionConst.DISABLE_VAL.equals(enableVal)) {
                JSONObject currentUserJson = new JSONObject();
                currentUserJson.put("id", RequestContext.get().getUserId());
                currentUserJson.put("importprop", "number");
                data.getData().put("disabler", currentUserJson);

                LocalDateTime dateTime = LocalDateTime.now();
                DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
                String disableDate = dateFormat.format(dateTime);
                data.getData().put("disabledate", disableDate);
            }
            // 完整长编码，必填
            String longNumber = adminDivisionService.generateLongNumber(number, parent, level);
            if (longNumber == null) {
                logger.log(data.getStartIndex(),
                        ResManager
                                .loadKDString("请确认“国家/地区”和“行政级次”是否正确。",
                                        "AdminDivisionImportPlugin_6", "bos-i18nbd-formplugin", new Object[0]))
                        .fail();
                it.remove();
                continue;
            }
            data.getData().put("longnumber", longNumber);
            // 完全名称，必填
            Map<String, String> fullNameMap = adminDivisionService.generateFullName(nameMap, parent, level);
            if (fullNameMap == null) {
                logger.log(data.getStartIndex(),
                        ResManager
                                .loadKDString("请确认“国家/地区”和“行政级次”是否正确。",
                                        "AdminDivisionImportPlugin_6", "bos-i18nbd-formplugin", new Object[0]))
                        .fail();
                it.remove();
                continue;
            }
            data.getData().put("fullname", fullNameMap);
        }
        // Only rows that survived every check above reach the base save.
        ApiResult apiResult = super.save(rowdatas, logger);

        // The city cache is cleared only when the save succeeded and returned at least one saved
        // row; the data is cast to a List.
        if ((apiResult != null && apiResult.getSuccess()) && ((List)apiResult.getData()).size() >0) {
            CityCacheUtil.clearCityCache();
        }

        // Runs even after a failed save; updateFields checks success itself and then does nothing.
        updateFields(apiResult,importType, recordNumber2ParentNumberMap, recordForUpdateSet);

        return apiResult;
    }

    /**
     * Dispatches on the import type and returns true when the row was rejected and removed.
     */
    private boolean importStrategyContinue(ImportLogger logger, String importType, Iterator<ImportBillData> it,
        Map<String, Object> option, String number, ImportBillData data,
        String upLevelNumber, Set<String> duplicateNumberSet, Set<String> recordForUpdateSet) {
        boolean isContinue = false;
        if ("override".equals(importType)) {
            isContinue = handleUpdateOpt(logger, it, option, number, data, upLevelNumber);
        } else if ("new".equals(importType)) {
            isContinue = handleNewOpt(logger, data, it, number, duplicateNumberSet);
        } else {
            isContinue = handleNewAndUpdate(logger, importType, it, option, number, data, upLevelNumber, duplicateNumberSet,recordForUpdateSet);
        }
        return isContinue;
    }

    /**
     * In new mode, or in new-or-update mode when no existing record matches, a number that
     * isNumberUnique rejects for this duplicate set is logged and removed.
     */
    private boolean handleNewOpt(ImportLogger logger, ImportBillData data, Iterator<ImportBillData> it, String number,
        Set<String> duplicateNumberSet) {
        boolean isContinue = false;
        if (!adminDivisionService.isNumberUnique(number, duplicateNumberSet)) {
            logger.log(data.getStartIndex(),
                    ResManager
                    .loadKDString("请填写唯一编码。", "AdminDivisionImportPlugin_8",
                            "bos-i18nbd-formplugin", new Object[0]))
                    .fail();
            it.remove();
            isContinue = true;
        }
        return isContinue;
    }

    /**
     * Runs three checks in order and stops at the first failure: the number is among the update
     * fields, the row moves a division under its own child, or the row changes a preset record.
     */
    private boolean handleUpdateOpt(ImportLogger logger, Iterator<ImportBillData> it, Map<String,Object> option,
        String number, ImportBillData data, String upLevelNumber) {
        // 判断用户选择字段是否包含编码，包含时提示不能更新编码
        String selectedPropsForUpdate = option.get(KEY_FIELDS).toString();
        if (adminDivisionService.isUpdateNumber(number, selectedPropsForUpdate)) {
            logger.log(data.getStartIndex(),
                    ResManager.loadKDString("不能更新编码。", "AdminDivisionImportPlugin_9",
                            "bos-i18nbd-formplugin", new Object[0]))
                    .fail();
            it.remove();
            return true;
        }
        // 判断是否跨级更新行政区划
        if (adminDivisionService.isUpdateToCurrentChild(number,upLevelNumber)) {
            logger.log(data.getStartIndex(),
                    ResManager
                            .loadKDString("不能跨级更新行政区划。", "AdminDivisionImportPlugin_10",
                                    "bos-i18nbd-formplugin", new Object[0]))
                    .fail();
            it.remove();
            return true;
        }

        // 判断用户是否修改了行政区划系统预置数据的预置字段
        boolean changingSystem = SystemPresetUtil.isChangingSystem("bd_admindivision", AdminDivisionConst.IMPORT_SYSTEM_FIELD, data.getData());
        // 判断用户是否修改了行政区划系统预置数据的"上级类型”或"上级编码“
        if (!changingSystem) {
            // Evaluated only when no preset field changed, so a preset record is reported once
            // even if several things differ.
            changingSystem = isUpLevelChanging(number,
                    data.getData().getString("upleveltype"),
                    data.getData().getString("uplevelnum"));
        }
        if (changingSystem) {
            logger.log(data.getStartIndex(),ResManager
                            .loadKDString("%s：该数据为预置数据，不能修改。",
                                    "AdminDivisionImportPlugin_11",
                                    "bos-i18nbd-formplugin", new Object[]{number}))
                    .fail();
            it.remove();
            return true;
        }
        return false;
    }

    /**
     * 判断用户是否修改的是行政区划的系统预置数据，且修改了"上级类型”或"上级编码“其中一个
     *
     * @param number        本数据编码
     * @param upLevelType   上级类型
     * @param upLevelNumber 上级编码
     * @return 预置数据的上级类型或上级编码发生变化时返回 true
     */
    private boolean isUpLevelChanging(String number, String upLevelType, String upLevelNumber) {
        // Only records flagged issystem=1 are loaded, so a non-preset or unknown number always
        // yields false.
        QFilter qFilter = new QFilter("number", "=", number);
        qFilter.and("issystem", "=", "1");
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bd_admindivision",
                "level,parent,country",
                qFilter.toArray());
        String dbUpLevelType = AdminDivisionConst.UP_LEVEL_TYPE_DIVISION;
        String dbUpLevelNumber = "";
        if (dynamicObject != null) {
            // A stored first-level record expects the country type with the country's number. Any
            // other level expects the division type with the parent's number. A null upLevelType
            // therefore counts as a change.
            if (AdminDivisionConst.FIRST_LEVEL == dynamicObject.getInt("level")) {
                dbUpLevelType = AdminDivisionConst.UP_LEVEL_TYPE_COUNTRY;
                dbUpLevelNumber = dynamicObject.getDynamicObject("country").getString("number");
            } else {
                dbUpLevelNumber = dynamicObject.getDynamicObject("parent").getString("number");
            }
            if (!dbUpLevelType.equals(upLevelType)) {
                return true;
            }
            if (!dbUpLevelNumber.equals(upLevelNumber)) {
                return true;
            }
        }

        return false;
    }

    private boolean handleNewAndUpdate(ImportLogger logger, String importType, Iterator<ImportBillData> it,
        Map<String,Object> option, String number, ImportBillData data, String upLevelNumber,
        Set<String> duplicateNumberSet, Set<String> recordForUpdateSet) {
        boolean isContinue = false;
        // Blank entries from the split are dropped, so "number,,name" yields the two fields number
        // and name.
        String selectedPropsForUpdate = option.get(KEY_FIELDS).toString();
        List<String> selectedPropList = Arrays
            .stream(selectedPropsForUpdate.split(",")).filter(StringUtils::isNotEmpty)
            .collect(Collectors.toList());
        List<QFilter> qFilterList = new ArrayList<>();
        selectedPropList.forEach(selectedProp -> {
            Object value = data.getData().get(selectedProp);
            // The id value is converted to a Long, for example "123" to 123L, before it is used in
            // the filter.
            if ("id".equals(selectedProp)) {
                qFilterList.add(new QFilter(selectedProp,"=",Long.valueOf(value.toString())));
            } else {
                qFilterList.add(new QFilter(selectedProp,"=",value));
            }
        });

        // All selected key fields must match together, because the filters are passed as one
        // array.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bd_admindivision", "number",
            qFilterList.toArray(new QFilter[] {}));
        // A match routes the row to the update checks and records the matched number. Without a
        // match the row is treated as new and must have a unique number.
        if (dynamicObject != null) {
            recordForUpdateSet.add(dynamicObject.getString("number"));
            isContinue = handleUpdateOpt(logger, it, option, number, data, upLevelNumber);
        } else {
            isContinue = handleNewOpt(logger, data, it, number, duplicateNumberSet);
        }
        return isContinue;
    }

    /**
     * For each saved number, collects the leaf-flag changes for both the new and the old parent.
     * It then refreshes lower divisions for the records that the service loads with "1", and
     * finally writes the leaf flags.
     */
    private void updateFields(ApiResult apiResult, String importType, Map<String,String> recordNumber2ParentNumberMap, Set<String> recordForUpdateSet) {
        if (apiResult != null && apiResult.getSuccess()) {
            List<Map<String, Object>> resultDataList = (List<Map<String, Object>>)apiResult.getData();
            // 需要更新是否叶子的行政区划
            HashMap<String,Character> updateLeafParam = new HashMap<>();
            // 本次导入的行政区划编码，用于更新下级数据
            HashSet<String> updateAdmindivision = new HashSet<>();
            for (Map<String, Object> itemMap:resultDataList) {
                // 获取编码
                String number = itemMap.get("number").toString();
                String parentNumber = recordNumber2ParentNumberMap.get(number);
                String OldParentNumber = recordNumber2ParentNumberMap.get("old" + number);
                // 更新新旧上级的是否叶子
                updateLeafParam.putAll(adminDivisionService.updateParentIsLeafParam(number, parentNumber));
                updateLeafParam.putAll(adminDivisionService.updateParentIsLeafParam(number,OldParentNumber));
                updateAdmindivision.add(number);
            }

            // Loads the records for all saved numbers at once. Each non-empty list is passed by
            // number to the batch update of lower divisions.
            HashMap<String,List<DynamicObject>> firstAdmindivision = adminDivisionService.loadAdminDivision(
                    updateAdmindivision.toArray(new String[updateAdmindivision.size()]), "1");
            for (Map.Entry entry: firstAdmindivision.entrySet()) {
                List<DynamicObject> divisions = (List<DynamicObject>)entry.getValue();
                if (divisions.size() > 0) {
                    List<String> numbers = divisions.stream().map(x -> x.getString("number")).collect(Collectors.toList());
                    //批量更新下级行政区划
                    adminDivisionService.batchUpdateChildrenAdminDivision(numbers);
                }
            }
            updateAdmindivisionIsLeaf(updateLeafParam);
        }
    }

    /**
     * Saves the new isleaf values and then writes the previous modify time and modifier back with
     * direct SQL. An empty map skips both the load and the writes.
     */
    private void updateAdmindivisionIsLeaf(HashMap<String,Character> updateLeafParam) {
        if (updateLeafParam.size() > 0) {
            QFilter qFilters = new QFilter("number", "in" ,
                    updateLeafParam.keySet().stream().collect(Collectors.toList()));
            // 批量加载行政区划
            Map<Object, DynamicObject> divisions = BusinessDataReader.loadFromCache("bd_admindivision",
                    "id,number,isleaf,modifier,modifytime",qFilters.toArray());
            List<DynamicObject> updateList = new ArrayList<>(16);
            List<Object[]> updateKeys = new ArrayList<>(16);
            // 处理批量修改
            for (DynamicObject dynamicObject : divisions.values()) {
                dynamicObject.set("isleaf", updateLeafParam.get(dynamicObject.getString("number")));
                updateList.add(dynamicObject);
                // 记录原修改时间、修改人，保存后回写
                long id = dynamicObject.getLong("id");
                DynamicObject user = dynamicObject.getDynamicObject("modifier");
                // A record with no modifier gets 0 written back as its modifier id.
                long userId = 0;
                if (user != null) {
                    userId = user.getLong("id");
                }
                // 修改时间
                Object modifyTime = dynamicObject.get("modifytime");
                // The element order matches the SQL placeholders: modify time, modifier id, then
                // the record id.
                updateKeys.add(new Object[] {modifyTime,userId,id});
            }
            // 保存是否叶子
            SaveServiceHelper.update(updateList.toArray(new DynamicObject[0]));
            // 批量回写原修改时间、修改人
            String sql = "update t_bd_admindivision set fmodifytime = ?,fmodifierid = ? WHERE fid = ?";
            DB.executeBatch(DBRoute.basedata, sql, updateKeys);
        }
    }

    /**
     * Removes from the base list of override fields any field that the service forbids in imports,
     * so the user cannot pick it.
     */
    @Override
    public List<ComboItem> getOverrideFieldsConfig() {
        Set<String> notAllowedFieldSet = adminDivisionService.getNotAllowedImportFieldSet();
        List<ComboItem> comboItemList = super.getOverrideFieldsConfig();
        return comboItemList.stream().filter(item -> !notAllowedFieldSet.contains(item.getValue())).collect(Collectors.toList());
    }
}
