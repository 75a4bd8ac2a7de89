package kd.bd.assistant.plugin.basedata;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.assistant.plugin.util.PermissionUtil;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.StringUtils;

public class AdminDivisionService {

    /**
     * Permission item checked in handlePreSetNotify, together with APP_ID, before preset-data
     * notices are offered.
     */
    private static final String PERM_ITEM_UPDATE = "0+QWS0TKCRIL";
    private static final String APP_ID = "basedata";
    private static final String SOURCE = "source";
    private static final String BD_PREDATA_VERSION = "bd_predata_version";
    private static final String IS_UPDATE = "isupdate";
    private static final String CREATE_TIME = "createtime";
    private static final String MODIFY_TIME = "modifytime";
    private static final String MODIFIER = "modifier";
    private static final String USER_ID = "userid";
    private static final String ID = "id";
    private static final String BD_PRESET_VERSION_IGNORE = "bd_preset_version_ignore";
    /**
     * Column alias used to filter division-level records by their country's number.
     */
    private final static Log LOGGER = LogFactory.getLog(AdminDivisionService.class);
    private static final String COUNTRY_NUMBER = "country.number";

    /**
     * 检查行政区化是否系统预置
     *
     * @param val 行政区化编码
     * @return boolean
     */
    public boolean isSystemFromNumber(String val) {
        // A division counts as preset only when a record with this number has issystem set to 1;
        // an unknown number gives false.
        QFilter filter = new QFilter("number", "=", val);
        filter.and("issystem", "=", "1");
        return QueryServiceHelper.exists("bd_admindivision", filter.toArray());
    }

    /**
     * 检查行政区化是否已被引用
     *
     * @param primaryKey 行政区化主键Id
     * @return boolean
     */
    public Boolean isReferenced(Long primaryKey) {
        // 查询该节点及所有的子子孙孙节点
        List<Long> childIds = childIds(primaryKey);
        // Scans the node and every descendant and stops at the first one the platform reports as
        // referenced, so a deep tree is checked only until a hit.
        for (Long id : childIds) {
            boolean refrenced = BaseDataRefrenceHelper.isRefrenced("bd_admindivision", id);
            if (refrenced) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * Expands the id set one generation per loop by loading every record whose parent is already
     * in the set. It stops when no record has such a parent, or when a pass adds nothing new. For
     * example, root 10 with children 11 and 12 and grandchild 13 gives {10,11,12} on pass one and
     * {10,11,12,13} on pass two. Pass three finds no new id and returns. The result always
     * contains the starting id itself.
     */
    private List<Long> childIds(Long primaryKey) {
        Set<Long> ids = new HashSet<>(16);
        ids.add(primaryKey);
        while (true) {
            QFilter[] qFilters = new QFilter[]{new QFilter("parent", "in", ids)};
            // Each pass reloads all children of the whole set, not just of the newest generation,
            // which is why an unchanged set is the stop signal.
            Map<Object, DynamicObject> id2Dy = BusinessDataServiceHelper.loadFromCache("bd_admindivision", qFilters);
            if (id2Dy == null || id2Dy.size() == 0) {
                break;
            } else {
                boolean added = ids.addAll(id2Dy.keySet().stream().map(id -> Long.valueOf(id.toString())).collect(Collectors.toList()));
                if (!added) {
                    return new ArrayList<>(ids);
                }
            }
        }
        return new ArrayList<>(ids);
    }

    /**
     * 检查行政区化是否系统预置
     *
     * @param val 行政区化id
     * @return boolean
     */
    public boolean isSystemFromId(String val) {
        // An empty or non-numeric value leaves id at -1, and the failure is only logged. The query
        // still runs and will normally return false.
        long id = -1;
        try {
            if (StringUtils.isNotEmpty(val)) {
                id = Long.parseLong(val);
            }
        } catch (Exception e) {
            LOGGER.error("行政区划Id必须为Long类型： " + e.getMessage(), e);
        }
        QFilter qFilter = new QFilter(ID, "=", id);
        qFilter.and("issystem", "=", "1");
        return QueryServiceHelper.exists("bd_admindivision", qFilter.toArray());
    }

    /**
     * 检查在父下是否重名
     *
     * @param rowdatas 导入源数据集合
     * @return Set<String>
     */
    public Set<String> getDuplicateNameInParent(List<ImportBillData> rowdatas) {
        // Returns the Excel numbers of every row whose compositeKey was already produced by an
        // earlier row. The first row that produced the key is included as well, so both sides of a
        // clash are reported.
        Set<String> hasDuplicateNumbers = new HashSet<>(16);
        Map<String, String> duplicateName2Number = new HashMap<>(16);
        rowdatas.forEach(rowdata -> {
            // 编码
            String numberInExcel = rowdata.getData().getString("number");
            // 名称
            String nameInExcel = rowdata.getData().getString("name");
            // 上级类型
            String upLevelType = rowdata.getData().getString("upleveltype");
            // 上级编码
            String upLevelNumber = rowdata.getData().getString("uplevelnum");
            String compositeKey = String.join(nameInExcel, upLevelType, upLevelNumber);
            // The first row seen for a key claims it; later rows with the same key add both their
            // own number and the claiming row's number.
            String number = duplicateName2Number.get(compositeKey);
            if (number == null) {
                duplicateName2Number.put(compositeKey, numberInExcel);
            } else {
                // 重名数据
                hasDuplicateNumbers.add(number);
                hasDuplicateNumbers.add(numberInExcel);
            }
        });
        return hasDuplicateNumbers;
    }

    /**
     * 检查在父下是否重名
     *
     * @param number          编码
     * @param level           级别
     * @param parentNumber    父级Number
     * @param name            名称
     * @param duplicateSet    重名数据Number集合
     * @param operateType     操作类型：新增:new,覆盖:override,启用:enable
     * @param countryNumber   国家Number
     * @return boolean
     */
    public boolean isDuplicateNameInParent(String number, int level, String name, String parentNumber, String countryNumber, Set<String> duplicateSet, String operateType) {
        // 校验Excel行政区划在父下是否重名
        if (!CollectionUtils.isEmpty(duplicateSet) && duplicateSet.contains(number)) {
            // A row already flagged as a name clash within the Excel file fails before any
            // database lookup.
            return true;
        }
        // Only enabled records at the same level, with the same name and the same country, are
        // compared. Level-1 nodes hang directly under the country, so the parent filter applies
        // from level 2 down.
        QFilter qFilter = new QFilter("level", "=", level);
        qFilter.and(new QFilter("name", "=", name));
        qFilter.and(new QFilter(COUNTRY_NUMBER, "=", countryNumber));
        qFilter.and(new QFilter("enable", "=", "1"));
        if (level != 1) {
            qFilter.and(new QFilter("parent.number", "=", parentNumber));
        }
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bd_admindivision", qFilter.toArray());
        // For new rows any same-named sibling is a clash. For override and enable, a match is a
        // clash only when it is a different record, because finding the row's own number means it
        // is renaming itself. Any other operateType gives false.
        if ("new".equals(operateType)) {
            if (dynamicObject != null) {
                return true;
            }
        } else if ("override".equals(operateType)) {
            return Optional.ofNullable(dynamicObject)
                    .map(item -> item.getString("number"))
                    .map(adminDivisionNumber -> !adminDivisionNumber.equals(number))
                    .orElseGet(() -> Boolean.FALSE);
        } else if ("enable".equals(operateType)) {
                return Optional.ofNullable(dynamicObject).map(item -> item.getString("number")).map(num -> !(number.equals(num))).orElse(Boolean.FALSE);
        }
        return false;
    }

    /**
     * 检查导入EXCEL行政区划编码重复的数据
     *
     * @param rowdatas 导入源数据集合
     * @return Set<String>
     */
    public Set<String> getDuplicateNumbers(List<ImportBillData> rowdatas) {
        // seenNumbers.add returns false from the second occurrence on, so the result holds each
        // number that appears two or more times, once. For rows A, B, A, A it yields {A}. The
        // stateful filter relies on the stream being sequential.
        Set<String> seenNumbers = new HashSet<>(16);
        // 根据number分组出来大于1的数据
        return rowdatas.stream().map(row -> row.getData().getString("number")).filter(number -> !seenNumbers.add(number)).collect(Collectors.toSet());
    }

    /**
     * 判断是否将自己设置成父
     *
     * @param number        行政区划编码
     * @param parentNumber  父级编码
     * @param upLevelType   上级类型
     * @return boolean
     */
    public boolean isSelfAsParent(String number, String parentNumber, String upLevelType) {
        // Type B means the upper level is another division; type A means a country, which can
        // never equal the row's own division number.
        boolean parentIsAdminDivision = "B".equals(upLevelType);
        if (StringUtils.isNotEmpty(number) && StringUtils.isNotEmpty(parentNumber) && parentIsAdminDivision) {
            return number.equals(parentNumber);
        }
        return false;
    }

    /**
     * 判断是否将父级挪到自己子级下
     *
     * @param number        行政区划编码
     * @param parentNumber  父级编码
     * @return boolean
     */
    public boolean isUpdateToCurrentChild(String number, String parentNumber) {
        // Detects a move that would place a node under one of its own descendants, by finding a
        // stored path where number comes before parentNumber.
        boolean isTrue = false;
        // 父下存在数据
        QFilter qFilter = new QFilter("longnumber", "like", '%' + parentNumber + '%');
        qFilter.and("longnumber", "like", '%' + number + '%');
        Map<Object, DynamicObject> objectDynamicObjectMap = BusinessDataReader.loadFromCache("bd_admindivision", qFilter.toArray());
        if (objectDynamicObjectMap.size() > 0) {
            Set<String> longNumberSet = objectDynamicObjectMap.values().stream()
                    .map(adminDivision -> adminDivision.getString("longnumber")).collect(Collectors.toSet());
            for (String longNumber : longNumberSet) {
                // Example: longnumber "CN.GD.SZ", number "GD" and parentNumber "SZ" give indexes 1
                // and 2. Since 1 < 2, the target parent already lies below the node, and the
                // method returns true.
                List<String> numbers = Arrays.asList(longNumber.split("\\."));
                if (numbers.contains(number) && numbers.contains(parentNumber)) {
                    int currentNodeIndex = numbers.indexOf(number);
                    int parentNodeIndex = numbers.indexOf(parentNumber);
                    if (currentNodeIndex < parentNodeIndex) {
                        isTrue = true;
                        return isTrue;
                    }
                }
            }
            return isTrue;
        } else {
            return isTrue;
        }
    }

    /**
     * 修改父是否为末级
     *
     * @param number        行政区划编码
     * @param parentNumber  父级编码
     */
    public void updateParentIsLeaf(String number, String parentNumber) {
        // Recomputes the isleaf flag of the node and, when given, its parent, because a move or
        // insert can change whether either has children.
        if (number == null) {
            return;
        }
        List<String> numberList = new ArrayList<>(2);
        numberList.add(number);
        if (StringUtils.isNotEmpty(parentNumber)) {
            numberList.add(parentNumber);
        }
        QFilter qFilters = new QFilter("number", "in", numberList);
        Map<Object, DynamicObject> resultMap = BusinessDataReader.loadFromCache("bd_admindivision", qFilters.toArray());
        if (resultMap == null) {
            return;
        }
        // A record with children but marked leaf is set to '0'; a record without children but not
        // marked leaf is set to '1'. Records already correct are not saved.
        resultMap.forEach((o, dynamicObject) -> {
            // 编码
            String itemNumber = dynamicObject.getString("number");
            // 是否末级
            boolean isLeaf = dynamicObject.getBoolean("isleaf");
            // 是否修改
            boolean isNeedUpdate = false;
            // 末级状态
            char updateToLeaf = '0';
            // 判断是否含有子级
            if (hasChildren(itemNumber)) {
                if (isLeaf) {
                    isNeedUpdate = true;
                }
            } else {
                if (!isLeaf) {
                    updateToLeaf = '1';
                    isNeedUpdate = true;
                }
            }
            if (isNeedUpdate) {
                dynamicObject.set("isleaf", updateToLeaf);
                // Saved through the path that keeps modify time and modifier, so a flag correction
                // does not look like a user edit.
                updateAdminDivisionWithoutTime(new DynamicObject[]{dynamicObject}, new DynamicObject[0]);
            }
        });
    }

    private void updateAdminDivision(DynamicObject[] dataEntities) {
        SaveServiceHelper.update(dataEntities);
    }

    /**
     * Saves two groups. Records in dataEntitiesWithTime are saved normally. For records in
     * dataEntitiesWithoutTime, modify time and modifier id are captured first, then the records
     * are saved, then a direct SQL batch writes the captured values back. The capture must happen
     * before the save, or the SQL would write the values produced by the save. A missing modifier
     * is written as id 0.
     */
    private void updateAdminDivisionWithoutTime(DynamicObject[] dataEntitiesWithoutTime, DynamicObject[] dataEntitiesWithTime) {
        List<Object[]> updateKeys = new ArrayList<>(16);
        for (DynamicObject dataEntity : dataEntitiesWithoutTime) {
            long id = dataEntity.getLong(ID);
            DynamicObject user = (DynamicObject) dataEntity.get(MODIFIER);
            long userId = 0;
            if (user != null) {
                userId = user.getLong(ID);
            }
            Object modifyTime = dataEntity.get(MODIFY_TIME);
            updateKeys.add(new Object[]{modifyTime, userId, id});
        }
        SaveServiceHelper.update(dataEntitiesWithTime);
        // The SQL batch runs only when there are records whose time must be kept, so an empty
        // first array costs just the normal save.
        if (dataEntitiesWithoutTime.length > 0) {
            SaveServiceHelper.update(dataEntitiesWithoutTime);
            String sql = "update t_bd_admindivision set fmodifytime = ?,fmodifierid = ? WHERE fid = ?";
            DB.executeBatch(DBRoute.basedata, sql, updateKeys);
        }
    }

    /**
     * 判断是否含有子级
     *
     * @param number 行政区划编码
     * @return boolean
     */
    private boolean hasChildren(String number) {
        QFilter qFilter = new QFilter("parent.number", "=", number);
        return QueryServiceHelper.exists("bd_admindivision", qFilter.toArray());
    }

    /**
     * 更新行政区划子节点信息
     *
     * @param number 行政区划编码
     */
    public void updateChildrenAdminDivision(String number) {
        // Depth-first rebuild of the subtree under number. Each child's long number, full name,
        // level and division-level reference are recomputed from the current node. Those children
        // are saved, and then the method recurses into each child by number.
        if (number == null) {
            return;
        }
        Set<DynamicObject> adminDivisionSet = loadAdminDivision(new String[]{number});
        if (adminDivisionSet.size() > 0) {
            // A number identifies one record, so the first loaded node is taken as the current
            // node. An unknown number leaves the subtree untouched.
            DynamicObject currentNode = adminDivisionSet.stream().findFirst().get();
            QFilter childrenQFilters = new QFilter("parent.number", "=", number);
            Map<Object, DynamicObject> childrenMap = BusinessDataReader.loadFromCache("bd_admindivision", childrenQFilters.toArray());
            if (childrenMap != null && childrenMap.size() > 0) {
                DynamicObject[] adminDivisions = childrenMap.values().toArray(new DynamicObject[0]);
                QFilter levelQFilter = new QFilter("country.id", "=", currentNode.getDynamicObject("country").getLong(ID));
                Map<Object, DynamicObject> adminDivisionLevelMap = BusinessDataReader.loadFromCache("bd_admindivisionlevel", levelQFilter.toArray());
                // Maps level number to the country's division-level record. A child whose new
                // level has no record gets a null basedatafield.
                Map<Integer, DynamicObject> level2AdminDivisionLevel = new HashMap<>(16);
                adminDivisionLevelMap.forEach((key, adminDivisionLevel) -> {
                    level2AdminDivisionLevel.put(adminDivisionLevel.getInt("level"), adminDivisionLevel);
                });
                List<DynamicObject> dataEntitiesWithoutTime = new ArrayList<>();
                List<DynamicObject> dataEntitiesWithTime = new ArrayList<>();
                for (DynamicObject adminDivision : adminDivisions) {
                    // Example: a parent with longnumber "CN.GD" and level 2 gives child "SZ" the
                    // longnumber "CN.GD.SZ" and level 3.
                    adminDivision.set("longnumber", currentNode.getString("longnumber") + "." + adminDivision.getString("number"));
                    // 全称
                    ILocaleString localeFullName = currentNode.getLocaleString("fullname");
                    LocaleString localeString = new LocaleString();
                    // Builds the full name per language present on the parent's full name, as
                    // parent full name + "_" + child name in that language. Languages the parent
                    // lacks are dropped from the child's full name.
                    localeFullName.forEach((localeId, value) -> {
                        localeString.setItem(localeId,
                                localeFullName.get(localeId) + "_" + adminDivision.getLocaleString("name").get(localeId));
                    });
                    adminDivision.set("fullname", localeString);
                    // A missing parent level is treated as 0, so its children become level 1.
                    int childLevel = Integer.parseInt(Optional.ofNullable(currentNode.getString("level")).orElse("0")) + 1;
                    // Children whose stored level is already correct keep their modify time and
                    // modifier. Only children whose level actually changes are saved as a normal
                    // edit.
                    if (String.valueOf(childLevel).equals(adminDivision.getString("level"))) {
                        dataEntitiesWithoutTime.add(adminDivision);
                    } else {
                        dataEntitiesWithTime.add(adminDivision);
                    }
                    adminDivision.set("level", String.valueOf(childLevel));
                    adminDivision.set("basedatafield", level2AdminDivisionLevel.get(childLevel));
                }
                updateAdminDivisionWithoutTime(dataEntitiesWithoutTime.toArray(new DynamicObject[0]), dataEntitiesWithTime.toArray(new DynamicObject[0]));
                // The recursion runs after this level is saved and reloads each child by number,
                // so grandchildren are rebuilt from the child's new long number and level.
                for (DynamicObject adminDivision : adminDivisions) {
                    String childNumber = adminDivision.getString("number");
                    updateChildrenAdminDivision(childNumber);
                }
            }
        }
    }

    /**
     * 判断编码在系统中是否已经存在
     *
     * @param number             行政区划编码
     * @param duplicateNumberSet 重复编码数据
     * @return boolean
     */
    public boolean isNumberUnique(String number, Set<String> duplicateNumberSet) {
        // Returns false when the number clashes inside the import file or already exists in the
        // system; true only when it is new in both places.
        if (!CollectionUtils.isEmpty(duplicateNumberSet) && duplicateNumberSet.contains(number)) {
            return false;
        }
        Set<DynamicObject> set = loadAdminDivision(new String[]{number});
        return set.size() <= 0;
    }

    /**
     * 判断国际化名称是否已经存在
     *
     * @param nameMap 名称
     * @return boolean
     */
    public boolean isNameExist(Map<String, String> nameMap) {
        // Returns true when the map holds at least one non-empty name in any language. It does not
        // look at stored records.
        boolean result = false;
        if (!CollectionUtils.isEmpty(nameMap)) {
            List<String> langNameList = nameMap.values().stream().filter(StringUtils::isNotEmpty).collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(langNameList)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * 校验上级类型和上级编码是否匹配
     *
     * @param upLevelType      上级类型
     * @param upLevelNumber    上级编码
     * @return boolean
     */
    public boolean isUpLevelTypeMatchUpLevel(String upLevelType, String upLevelNumber) {
        // Type A must name an existing country and type B an existing division; any other type, or
        // an unknown number, gives false.
        boolean isMatch = false;
        if ("A".equals(upLevelType)) {
            if (loadCountry(new String[]{upLevelNumber}).size() > 0) {
                isMatch = true;
            }
        } else if ("B".equals(upLevelType)) {
            if (loadAdminDivision(new String[]{upLevelNumber}).size() > 0) {
                isMatch = true;
            }
        }
        return isMatch;
    }

    /**
     * 生成级次
     *
     * @param upLevelType      上级类型
     * @param upLevelNumber    上级编码
     * @return int
     */
    public int generateLevel(String upLevelType, String upLevelNumber) {
        // Type A makes a level-1 node, and type B makes one level below the parent. A missing
        // parent is read as level 0, giving 1. An unknown type returns 0.
        int level = 0;
        if ("A".equals(upLevelType)) {
            level = 1;
        } else if ("B".equals(upLevelType)) {
            Set<DynamicObject> adminDivisionSet = loadAdminDivision(new String[]{upLevelNumber});
            int upLevel = 0;
            if (adminDivisionSet.size() > 0) {
                upLevel = adminDivisionSet.stream().findFirst().get().getInt("level");
            }
            level = upLevel + 1;
        }
        return level;
    }

    /**
     * 判断number是否已更新
     *
     * @param number           编码
     * @param selectProps      selectProps
     * @return boolean
     */
    public boolean isUpdateNumber(String number, String selectProps) {
        boolean isUpdate = false;
        // The first character of selectProps is dropped before splitting on commas. For example,
        // ",name,enable" yields {name, enable}.
        Set<String> keySet = Arrays.stream(selectProps.substring(1).split("\\,")).collect(Collectors.toSet());
        // Returns true only when the imported columns do not include number and no record with
        // this number exists yet.
        if (!keySet.contains("number")) {
            Set<DynamicObject> adminDivisionSet = loadAdminDivision(new String[]{number});
            if (adminDivisionSet.size() <= 0) {
                isUpdate = true;
            }
        }
        return isUpdate;
    }

    /**
     * 根据父编码和国家编码获取当前行政区划可以建立的最大层级数，判断该依赖的行政区划级别是否足够
     *
     * @param number           编码
     * @param countryNumber    国家编码
     * @param level            级次
     * @return boolean
     */
    public boolean isCountLevelEnough(String number, String countryNumber, int level) {
        // 查询所有的子级
        int currentHasChildLevels = 0;
        int maxLevel = level;
        QFilter qFilter = new QFilter("longnumber", "like", '%' + number + '%');
        Map<Object, DynamicObject> objectDynamicObjectMap = BusinessDataReader.loadFromCache("bd_admindivision", qFilter.toArray());
        if (objectDynamicObjectMap.size() > 0) {
            Set<String> longNumberSet = objectDynamicObjectMap.values().stream()
                    .map(adminDivision -> adminDivision.getString("longnumber")).collect(Collectors.toSet());
            List<String> numberList = null;
            int maxLength = 0;
            // Only paths containing number as a whole segment count, and the longest such path
            // gives the depth of the subtree.
            for (String longNumber : longNumberSet) {
                List<String> numbers = Arrays.asList(longNumber.split("\\."));
                if (numbers.contains(number)) {
                    if (numbers.size() > maxLength) {
                        maxLength = numbers.size();
                        numberList = numbers;
                    }
                }
            }
            if (numberList == null) {
                currentHasChildLevels = 0;
            } else {
                // Example: number "GD" in the longest path "CN.GD.SZ.NS" sits at index 1 of 4
                // segments, so 4 - 1 - 1 = 2 levels lie below it. With level 2 the check needs
                // level 4 defined for the country.
                currentHasChildLevels = maxLength - numberList.indexOf(number) - 1;
            }
        }
        // 编码对应的级次和子级的级次加起来是否超过已存在的最大级次，若超出则判断所依赖的行政区划级别数不足，将不给后续操作该行数据
        maxLevel += currentHasChildLevels;
        return generateDefaultAdminDivisionLevel(maxLevel, countryNumber) != null;
    }

    /**
     * 设置默认父级编码
     *
     * @param level            级次
     * @param upLevelNumber    上级编码
     * @return JSONObject
     */
    public JSONObject generateParent(int level, String upLevelNumber) {
        // Level-1 nodes get no parent reference because their upper level is a country. Deeper
        // nodes get a reference that the import resolves by number.
        JSONObject upLevelJson = null;
        if (level != 1) {
            upLevelJson = new JSONObject();
            upLevelJson.put("importprop", "number");
            upLevelJson.put("number", upLevelNumber);
        }
        return upLevelJson;
    }

    /**
     * 设置默认国家编码
     *
     * @param level            级次
     * @param upLevelNumber    上级编码
     * @return JSONObject
     */
    public JSONObject generateDefaultCountry(int level, String upLevelNumber) {
        String countryNumber = null;
        // At level 1 the upper-level number is the country number itself. Deeper nodes inherit the
        // parent division's country, and the number is null when the parent is not found.
        if (level == 1) {
            countryNumber = upLevelNumber;
        } else {
            Set<DynamicObject> adminDivisionSet = loadAdminDivision(new String[]{upLevelNumber});
            if (adminDivisionSet.size() > 0) {
                countryNumber = adminDivisionSet.stream().findFirst().get().getDynamicObject("country").getString("number");
            }
        }
        JSONObject countryJson = new JSONObject();
        countryJson.put("importprop", "number");
        countryJson.put("number", countryNumber);
        return countryJson;
    }
    /**
     * 设置默认行政区划级别
     *
     * @param level            级次
     * @param countryNumber    国家编码
     * @return JSONObject
     */
    public JSONObject generateDefaultAdminDivisionLevel(int level, String countryNumber) {
        // Picks the country's division-level record whose level equals the given level. Returns
        // null when the country number is empty or no such level is defined, which
        // isCountLevelEnough treats as not enough levels.
        JSONObject currentLevelJson = new JSONObject();
        if (StringUtils.isNotEmpty(countryNumber)) {
            Set<DynamicObject> adminDivisionLevelSet = loadAdminDivisionLevel(countryNumber);
            String currentAdminDivisionLevelNumber = adminDivisionLevelSet.stream()
                    .filter(adminDivisionLevel -> adminDivisionLevel.getInt("level") == level).findFirst()
                    .map(item -> item.getString("number")).orElse(null);
            if (StringUtils.isEmpty(currentAdminDivisionLevelNumber)) {
                return null;
            }
            currentLevelJson.put("importprop", "number");
            currentLevelJson.put("number", currentAdminDivisionLevelNumber);
            return currentLevelJson;
        }
        return null;
    }

    /**
     * 设置默认是否为市
     *
     * @param adminDivisionLevelNumber    行政区化级别编码
     * @param isCity                      是否为市
     * @return String
     */
    public String generateIsCity(String adminDivisionLevelNumber, Boolean isCity) {
        // An explicit Excel value wins. Otherwise the division-level record's iscity default
        // applies, and "0" is used when that record is missing.
        String isCityVal = "0";
        if (isCity != null) {
            isCityVal = isCity ? "1" : "0";
        } else {
            // 默认什么都不填的话校验系统中该级次是否默认设置为市
            Set<DynamicObject> adminDivisionLevelSet = loadAdminDivisionLevel(new String[]{adminDivisionLevelNumber});
            if (adminDivisionLevelSet.size() > 0) {
                isCityVal = adminDivisionLevelSet.stream().findFirst().map(item -> item.getString("iscity")).orElse("0");
            }
        }
        return isCityVal;
    }


    /**
     * Works out the default iscity for a new child. parentPk is a country primary key when
     * isCountry is true, otherwise a division id. The child's level is 1 under a country, or the
     * parent's level plus 1. A null parent, a missing division or an undefined level record all
     * give "0".
     */
    public String getNextLevelIsCity(Object parentPk, boolean isCountry) {
        String isCity = "0";
        if (parentPk == null) {
            return isCity;
        }
        int nextLevel = 0;
        String countryNumber = null;
        if (isCountry) {
            nextLevel = 1;
            DynamicObjectType countryEntity = BusinessDataServiceHelper.newDynamicObject("bd_country").getDynamicObjectType();
            DynamicObject country = BusinessDataReader.loadSingle(parentPk, countryEntity);
            countryNumber = country.getString("number");
        } else {
            long id = Long.parseLong(parentPk.toString());
            DynamicObjectType adminDivisionType = BusinessDataServiceHelper.newDynamicObject("bd_admindivision").getDynamicObjectType();
            DynamicObject adminDivision = BusinessDataReader.loadSingle(id, adminDivisionType);
            // A division id that loads nothing gives level 0, which triggers the early "0" return
            // below.
            nextLevel = Optional.ofNullable(adminDivision).map(adminDivisionItem -> adminDivision.getInt("level") + 1).orElseGet(() -> 0);
            countryNumber = Optional.ofNullable(adminDivision).map(adminDivisionItem -> adminDivisionItem.getDynamicObject("country"))
                    .map(country -> country.getString("number")).orElseGet(() -> null);
        }
        if (nextLevel == 0) {
            return isCity;
        }
        if (StringUtils.isNotEmpty(countryNumber)) {
            Set<DynamicObject> adminDivisionLevelSet = loadAdminDivisionLevel(countryNumber);
            int finalNextLevel = nextLevel;
            String currentIsCity = adminDivisionLevelSet.stream().filter(adminDivisionLevel -> adminDivisionLevel.getInt("level") == finalNextLevel).findFirst()
                    .map(item -> item.getString("iscity")).orElse(null);
            if (StringUtils.isNotEmpty(currentIsCity)) {
                isCity = currentIsCity;
            }
        }
        return isCity;
    }

    /**
     * 设置默认数据状态
     *
     * @param status    状态
     * @return String
     */
    public String generateDataStatus(String status) {
        // A blank status becomes "C".
        if (StringUtils.isNotEmpty(status)) {
            return status;
        }
        // 默认值为暂存
        return "C";
    }

    /**
     * 设置默认使用状态
     *
     * @param enable    状态
     * @return String
     */
    public String generateEnable(String enable) {
        // A blank value becomes "1".
        if (StringUtils.isNotEmpty(enable)) {
            return enable;
        }
        // 默认值为使用
        return "1";
    }

    /**
     * 设置默认行政区划全编码
     *
     * @param number            行政区划编码
     * @param parent            父级行政区划
     * @param level             级次
     * @return String
     */
    public String generateLongNumber(String number, JSONObject parent, int level) {
        // Level-1 nodes use their own number as the long number. Deeper nodes prefix the parent's
        // long number and a dot, so parent "CN.GD" and number "SZ" give "CN.GD.SZ". A parent that
        // cannot be loaded gives null.
        String longNumber = null;
        if (level == 1) {
            longNumber = number;
        } else {
            String parentNumber = parent.getString("number");
            Set<DynamicObject> parentNodeSet = loadAdminDivision(new String[]{parentNumber});
            if (parentNodeSet.size() > 0) {
                String parentLongNumber = parentNodeSet.stream().findFirst().get().getString("longnumber");
                longNumber = parentLongNumber + "." +number;
            }
        }
        return longNumber;
    }

    /**
     * 设置默认行政区划全称
     *
     * @param nameMap           行政区划名称集合
     * @param parent            父级行政区划
     * @param level             级次
     * @return Map<String, String>
     */
    public Map<String, String> generateFullName(Map<String, String> nameMap, JSONObject parent, int level) {
        // Produces a one-language full name for an imported row. The value is stored under the
        // current language when that name is filled. Otherwise it uses the first non-empty name in
        // the map's iteration order, stored under that name's language.
        Map<String, String> fullNameMap = new HashMap<>(16);
        String langName = Lang.get().name();
        if (!CollectionUtils.isEmpty(nameMap)) {
            // 优先获取当前登录语言，若为空则默认取任意语言
            String nameStr = nameMap.get(langName);
            if (StringUtils.isEmpty(nameStr)) {
                nameStr = nameMap.values().stream().filter(StringUtils::isNotEmpty).collect(Collectors.toList()).stream()
                        .findFirst().orElseGet(() -> null);
                // Picked with the same filter and order as nameStr, so the language key belongs to
                // the chosen name. When every name is empty, the key falls back to the current
                // language and the value is null.
                langName = nameMap.entrySet().stream().filter(entry -> StringUtils.isNotEmpty(entry.getValue()))
                        .collect(Collectors.toList()).stream()
                        .findFirst().map(Map.Entry::getKey).orElseGet(() -> Lang.get().name());
            }
            if (level == 1) {
                fullNameMap.put(langName, nameStr);
            } else {
                // parent is read only for levels above 1, matching generateParent, which returns
                // null at level 1.
                String parentNumber = parent.getString("number");
                Set<DynamicObject> parentNodeSet = loadAdminDivision(new String[]{parentNumber});
                // If the parent cannot be loaded, an empty map is returned; a null return happens
                // only when nameMap itself is empty.
                if (parentNodeSet.size() > 0) {
                    String parentFullName = parentNodeSet.stream().findFirst().get().getString("fullname");
                    String fullNameStr = parentFullName + "_" +nameStr;
                    fullNameMap.put(langName, fullNameStr);
                }
            }
            return fullNameMap;
        }
        return null;
    }


    /**
     * Fills the uplevelnum and upleveltype columns of exported rows from the stored records, so
     * exported files carry the same upper-level columns the import checks. Level-1 rows point to
     * their country with type A, and deeper rows point to their parent with type B.
     */
    public DynamicObject[] getAfterExportQueryValues(DynamicObject[] queryValues) {
        List<String> adminDivisionNumberList = new ArrayList<>(16);
        for (DynamicObject queryValue : queryValues) {
            String number = queryValue.getString("number");
            adminDivisionNumberList.add(number);
        }
        // 执行查询
        Set<DynamicObject> adminDivisionSet = loadAdminDivision(adminDivisionNumberList.toArray(new String[0]));
        for (DynamicObject queryValue : queryValues) {
            int level = queryValue.getInt("level");
            String number = queryValue.getString("number");
            if (level == 1) {
                adminDivisionSet.forEach(adminDivision -> {
                    if (number.equals(adminDivision.getString("number"))) {
                        DynamicObject dynamicObject = adminDivision.getDynamicObject("country");
                        if (dynamicObject != null) {
                            String countryNumber = dynamicObject.getString("number");
                            queryValue.set("uplevelnum", countryNumber);
                            queryValue.set("upleveltype", "A");
                        }
                    }
                });
            } else {
                adminDivisionSet.forEach(adminDivision -> {
                    if (number.equals(adminDivision.getString("number"))) {
                        DynamicObject dynamicObject = adminDivision.getDynamicObject("parent");
                        if (dynamicObject != null) {
                            String parentNumber = dynamicObject.getString("number");
                            queryValue.set("uplevelnum", parentNumber);
                            queryValue.set("upleveltype", "B");
                        }
                    }
                });
            }
        }
        return queryValues;
    }

    /**
     * 获取不允许被导入值的字段Set集合
     *
     * @return Set<String>
     */
    public Set<String> getNotAllowedImportFieldSet() {
        // These fields are derived from upleveltype and uplevelnum by the generate methods or kept
        // by the system, so values for them in the file are not imported.
        Set<String> notAllowedImportFieldSet = new HashSet<>(16);
        notAllowedImportFieldSet.add("parent");
        notAllowedImportFieldSet.add("country");
        notAllowedImportFieldSet.add("basedatafield");
        notAllowedImportFieldSet.add("fullname");
        notAllowedImportFieldSet.add("longnumber");
        notAllowedImportFieldSet.add("disabler");
        notAllowedImportFieldSet.add("disabledate");
        notAllowedImportFieldSet.add("level");
        return notAllowedImportFieldSet;
    }


    /**
     * Returns the loaded records as a new set, or an empty immutable set when the reader returns
     * null, so callers can check size without a null test.
     */
    public Set<DynamicObject> loadCountry(String[] numbers) {
        QFilter qFilter = new QFilter("number", "in", numbers);
        Map<Object, DynamicObject> objectDynamicObjectMap = BusinessDataReader.loadFromCache("bd_country", qFilter.toArray());
        if (objectDynamicObjectMap != null) {
            return new HashSet<>(objectDynamicObjectMap.values());
        }
        return Collections.emptySet();
    }

    public Set<DynamicObject> loadAdminDivision(String[] numbers) {
        QFilter qFilter = new QFilter("number", "in", numbers);
        Map<Object, DynamicObject> objectDynamicObjectMap = BusinessDataReader.loadFromCache("bd_admindivision", qFilter.toArray());
        if (objectDynamicObjectMap != null) {
            return new HashSet<>(objectDynamicObjectMap.values());
        }
        return Collections.emptySet();
    }

    /**
     * Loads division-level records by their own numbers, as generateIsCity needs.
     */
    public Set<DynamicObject> loadAdminDivisionLevel(String[] numbers) {
        QFilter qFilter = new QFilter("number", "in", numbers);
        Map<Object, DynamicObject> objectDynamicObjectMap = BusinessDataReader.loadFromCache("bd_admindivisionlevel", qFilter.toArray());
        if (objectDynamicObjectMap != null) {
            return new HashSet<>(objectDynamicObjectMap.values());
        }
        return Collections.emptySet();
    }

    /**
     * Loads every division-level record defined for one country, used to find a record by level.
     */
    public Set<DynamicObject> loadAdminDivisionLevel(String countryNumber) {
        QFilter qFilter = new QFilter(COUNTRY_NUMBER, "=", countryNumber);
        Map<Object, DynamicObject> objectDynamicObjectMap = BusinessDataReader.loadFromCache("bd_admindivisionlevel", qFilter.toArray());
        if (objectDynamicObjectMap != null) {
            return new HashSet<>(objectDynamicObjectMap.values());
        }
        return Collections.emptySet();
    }

    /**
     * Returns the id of the newest preset-data version for entity when the user should be told
     * about it; otherwise returns 0. The user needs the update permission, preset data must be
     * enabled for the entity, the newest version must not be marked updated, and the user must not
     * have ignored a version created at or after it.
     */
    public static Long handlePreSetNotify(String entity) {
        Long versionId = 0L;
        // 判断权限
        if (!PermissionUtil.hasRight(APP_ID, entity, PERM_ITEM_UPDATE)) {
            return versionId;
        }
        QFilter sourceFilter = new QFilter(SOURCE, "=", entity);
        // Only the newest version by creation time is loaded, so older pending versions are never
        // offered.
        DynamicObject[] preDataVersionArray = BusinessDataServiceHelper.load(BD_PREDATA_VERSION, "id,createtime,isupdate", sourceFilter.toArray(),
                CREATE_TIME + " desc", 1);
        if (preDataVersionArray.length > 0) {
            Boolean isUsePresetData = (Boolean) SystemParamServiceHelper.getBillParameter(entity, "isusepresetdata");
            boolean isUpdate = preDataVersionArray[0].getBoolean(IS_UPDATE);
            // 未启用预置或已更新完成
            if (!isUsePresetData || isUpdate) {
                return versionId;
            }
            Date latestVersion = preDataVersionArray[0].getDate(CREATE_TIME);
            Long latestId = (Long) preDataVersionArray[0].getPkValue();
            QFilter ignoreSourceFilter = new QFilter("presetverid." + SOURCE, "=", entity);
            QFilter userFilter = new QFilter(USER_ID, "=", Long.valueOf(RequestContext.get().getUserId()));
            // The user's most recent ignore record for this source is compared by the ignored
            // version's creation time. No ignore record means the newest version is offered.
            DynamicObject[] userPreDataHandleArray = BusinessDataServiceHelper.load(BD_PRESET_VERSION_IGNORE, USER_ID + ",presetverid.createtime", ignoreSourceFilter.and(userFilter).toArray(),
                    "presetverid.createtime" + " desc", 1);
            if (userPreDataHandleArray.length == 0) {
                versionId = latestId;
                return versionId;
            } else {
                Date latestIgnoreVersion = userPreDataHandleArray[0].getDate("presetverid.createtime");
                // A version created after the last ignored one is offered again. An ignore of that
                // same version or a later one suppresses it.
                if (latestVersion.after(latestIgnoreVersion)) {
                    versionId = latestId;
                    return versionId;
                }
            }
        }
        return versionId;
    }

    /**
     * 根据id更新是否为市状态
     *
     * @param adminDivisionIds   行政区划id数组
     * @param status             是否为市
     */
    public void updateIsCityByIds(String[] adminDivisionIds, boolean status) {
        // Ids are trimmed before parsing. A non-numeric id throws before anything is loaded or
        // saved.
        List<Long> longIds = Arrays.stream(adminDivisionIds).map(id -> Long.parseLong(id.trim()))
                .collect(Collectors.toList());
        DynamicObject[] dynamicObjects = BusinessDataReader.load(longIds.toArray(new Long[0]),
                EntityMetadataCache.getDataEntityType("bd_admindivision"), Boolean.FALSE);
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            for (DynamicObject dy : dynamicObjects) {
                dy.set("iscity", status);
            }
            // Saved normally, so unlike the subtree rebuild this records a fresh modify time and
            // modifier.
            updateAdminDivision(dynamicObjects);
        }
    }

    /**
     * 更新行政区划子节点信息
     *
     * @param numbers 行政区划编码
     */
    public void batchUpdateChildrenAdminDivision(List<String> numbers) {
        // Breadth-first form of updateChildrenAdminDivision. Each call rebuilds all children of
        // the given numbers, saves them in one batch, and then recurses once with every child
        // number collected. An empty list ends the recursion.
        if (numbers.size() == 0) {
            return;
        }
        Map<Object, DynamicObject> adminDivisionMap = loadAdminDivision(numbers);
        if (adminDivisionMap.size() > 0) {
            List<DynamicObject> withoutTimeList = new ArrayList<DynamicObject>();
            List<DynamicObject> timeList = new ArrayList<DynamicObject>();
            List<String> childNumbers = new ArrayList<String>();

            for (Map.Entry entry : adminDivisionMap.entrySet()) {
                String number = ((DynamicObject) entry.getValue()).getString("number");
                DynamicObject currentNode = (DynamicObject)entry.getValue();
                // 查询当前父级的行政区划子节点
                QFilter childrenQFilters = new QFilter("parent.number", "=", number);
                // Only the fields rewritten here, plus those needed to restore modify time and
                // modifier, are loaded for the children.
                Map<Object, DynamicObject> childrenMap = BusinessDataReader.loadFromCache("bd_admindivision",
                                    "id,number,name,longnumber,fullname,modifier,modifytime,level,basedatafield",  childrenQFilters.toArray());
                if (childrenMap != null && childrenMap.size() > 0) {
                    DynamicObject[] adminDivisions = childrenMap.values().toArray(new DynamicObject[0]);
                    // 查询行政区划级别划分
                    QFilter levelQFilter = new QFilter("country.id", "=",
                            currentNode.getDynamicObject("country").getLong(ID));
                    Map<Object, DynamicObject> adminDivisionLevelMap = BusinessDataReader
                            .loadFromCache("bd_admindivisionlevel", levelQFilter.toArray());
                    Map<Integer, DynamicObject> level2AdminDivisionLevel = new HashMap<>(16);
                    adminDivisionLevelMap.forEach((key, adminDivisionLevel) -> {
                            level2AdminDivisionLevel.put(adminDivisionLevel.getInt("level"),
                                            adminDivisionLevel);
                            });
                    List<DynamicObject> dataEntitiesWithoutTime = new ArrayList<>();
                    List<DynamicObject> dataEntitiesWithTime = new ArrayList<>();
                    // 更新全编码、全称、级次、行政区划级别字段
                    for (DynamicObject adminDivision : adminDivisions) {
                        childNumbers.add(adminDivision.getString("number"));
                        adminDivision.set("longnumber",
                                        currentNode.getString("longnumber") + "." + adminDivision.getString("number"));
                        // 全称
                        ILocaleString localeFullName = currentNode.getLocaleString("fullname");
                        LocaleString localeString = new LocaleString();
                        localeFullName.forEach((localeId, value) -> {
                                localeString.setItem(localeId,
                                                localeFullName.get(localeId) + "_" + adminDivision.getLocaleString("name").get(localeId));
                                });
                        adminDivision.set("fullname", localeString);
                        // Same rule as the single-node version: a missing parent level counts as
                        // 0. Children whose level stays the same keep their modify time, and the
                        // others are saved as normal edits.
                        int childLevel = Integer.parseInt(Optional.ofNullable(currentNode.getString("level")).orElse("0"))
                                                        + 1;
                        if (String.valueOf(childLevel).equals(adminDivision.getString("level"))) {
                            dataEntitiesWithoutTime.add(adminDivision);
                        } else {
                            dataEntitiesWithTime.add(adminDivision);
                        }
                        adminDivision.set("level", String.valueOf(childLevel));
                        adminDivision.set("basedatafield", level2AdminDivisionLevel.get(childLevel));
                    }
                    withoutTimeList.addAll(dataEntitiesWithoutTime);
                    timeList.addAll(dataEntitiesWithTime);
                }
            }
            // One save covers the whole generation before the next generation is read, so
            // grandchildren are built from the children's new long numbers.
            updateAdminDivisionWithoutTime(withoutTimeList.toArray(new DynamicObject[0]), timeList.toArray(new DynamicObject[0]));
            batchUpdateChildrenAdminDivision(childNumbers);
        }
    }

    /**
     * 加载行政区划
     *
     * @param numbers 编码集合
     * @return Map<Object, DynamicObject>
     */
    public Map<Object, DynamicObject> loadAdminDivision(List<String> numbers) {
        // Returns the reader's map keyed by primary key, or a new empty map when it returns null,
        // so callers can call size() safely.
        QFilter qFilter = new QFilter("number", "in", numbers);
        Map<Object, DynamicObject> objectDynamicObjectMap = BusinessDataReader.loadFromCache("bd_admindivision", qFilter.toArray());
        if (objectDynamicObjectMap != null) {
            return objectDynamicObjectMap;
        }
        return new HashMap<>();
    }

    /**
     * 加载行政区划，按国家分组并只保留每个国家下级次最小的数据
     *
     * @param numbers 编码集合
     * @param type    类型
     * @return HashMap<String, List<DynamicObject>>
     */
    public HashMap<String, List<DynamicObject>> loadAdminDivision(String[] numbers, String type) {
        // Groups the loaded divisions by their country's primary key. For each country only the
        // records at the smallest level are kept. For example, one country with records at levels
        // 2, 1 and 1 keeps the two level-1 records.
        QFilter qFilter = new QFilter("number", "in", numbers);
        Map<Object, DynamicObject> objectDynamicObjectMap = BusinessDataReader.loadFromCache("bd_admindivision", qFilter.toArray());
        if (objectDynamicObjectMap != null) {
            HashMap<String, List<DynamicObject>> map = new HashMap<>(16);
            for (Map.Entry entry : objectDynamicObjectMap.entrySet()) {
                DynamicObject value = (DynamicObject) entry.getValue();
                String countryId = value.getDynamicObject("country").getPkValue().toString();
                if (null == map.get(countryId)) {
                    List<DynamicObject> list = new ArrayList<>();
                    list.add(value);
                    map.put(countryId, list);
                } else {
                    // A smaller level replaces the kept list, an equal level joins it, and a
                    // larger level is skipped.
                    if (map.get(countryId).get(0).getInt("level") > value.getInt("level")) {
                        map.get(countryId).clear();
                        map.get(countryId).add(value);
                    } else if (map.get(countryId).get(0).getInt("level") == value.getInt("level")) {
                        map.get(countryId).add(value);
                    }
                }
            }
            return map;
        }
        return new HashMap<>(16);
    }

    /**
     * 获取更新是否为末级的参数
     *
     * @param number           编码
     * @param parentNumber     父编码
     * @return HashMap<String, Character>
     */
    public HashMap<String, Character> updateParentIsLeafParam(String number, String parentNumber) {
        // Applies the same leaf rule as updateParentIsLeaf but saves nothing. It returns number to
        // '0' or '1' only for records whose flag is wrong, leaving the caller to write the
        // changes.
        HashMap<String, Character> updateParam = new HashMap<>();
        if (number == null) {
            return updateParam;
        }
        List<String> numberList = new ArrayList<>(2);
        numberList.add(number);
        if (StringUtils.isNotEmpty(parentNumber)) {
            numberList.add(parentNumber);
        }
        QFilter qFilters = new QFilter("number", "in", numberList);
        Map<Object, DynamicObject> resultMap = BusinessDataReader.loadFromCache("bd_admindivision", qFilters.toArray());
        if (resultMap == null) {
            return updateParam;
        }
        resultMap.forEach((o, dynamicObject) -> {
            // 编码
            String itemNumber = dynamicObject.getString("number");
            // 是否末级
            boolean isLeaf = dynamicObject.getBoolean("isleaf");
            // 是否修改
            boolean isNeedUpdate = false;
            // 末级状态
            char updateToLeaf = '0';
            // 判断是否含有子级
            if (hasChildren(itemNumber)) {
                if (isLeaf) {
                    isNeedUpdate = true;
                }
            } else {
                if (!isLeaf) {
                    updateToLeaf = '1';
                    isNeedUpdate = true;
                }
            }
            if (isNeedUpdate) {
                updateParam.put(itemNumber, updateToLeaf);
            }
        });
        return updateParam;
    }
}
