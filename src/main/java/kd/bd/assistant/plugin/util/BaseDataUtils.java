package kd.bd.assistant.plugin.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Builds the node data of the country / administrative-division tree. Each node is a map with the
 * keys id, name, parentid and isleaf ("true"/"false"); ids are primary keys written as strings.
 * Countries hang under parent "0", first-level divisions under their country and the other
 * divisions under their parent division. Only enabled records are returned, ordered by number.
 */
public class BaseDataUtils {
    private static final String BD_COUNTRY = "bd_country";
    private static final String BD_ADMINDIVISION = "bd_admindivision";
    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String NUMBER = "number";
    private static final String PARENT = "parent";
    private static final String COUNTRY = "country";
    private static final String LEVEL = "level";
    private static final String ENABLE = "enable";
    private static final String ENABLE_VAL = "1";
    private static final String PARENT_ID = "parentid";
    private static final String IS_LEAF = "isleaf";
    /**
     * 国家节点的上级
     */
    private static final String ROOT_PARENT_ID = "0";

    /**
     * 获取所有可用的国家或地区
     */
    public static List<Map<String, String>> getCountryTreeDataWithEnabled() {
        return getCountryTreeData(new QFilter[]{new QFilter(ENABLE, "=", ENABLE_VAL)});
    }

    /**
     * 获取指定的可用国家或地区; an empty or null id list gives an empty list.
     */
    public static List<Map<String, String>> getCountryTreeDataByCountryIdWithEnabled(List<Long> countryIds) {
        if (countryIds == null || countryIds.isEmpty()) {
            return new ArrayList<>();
        }
        return getCountryTreeData(new QFilter[]{new QFilter(ENABLE, "=", ENABLE_VAL),
                new QFilter(ID, "in", countryIds)});
    }

    /**
     * 获取国家下可用的一级行政区划, each hung under the country id.
     */
    public static List<Map<String, String>> getAdminDivisionTreeDataByCountryidWithEnabled(String countryId) {
        QFilter[] filters = new QFilter[]{new QFilter(COUNTRY, "=", Long.valueOf(countryId)),
                new QFilter(LEVEL, "=", 1), new QFilter(ENABLE, "=", ENABLE_VAL)};
        DynamicObjectCollection rows = query(BD_ADMINDIVISION, "id,name,number", filters);
        return toTreeData(rows, countryId, getIdsWithChildren(rows, PARENT, new QFilter[0]));
    }

    /**
     * 获取行政区划下可用的直接下级行政区划
     */
    public static List<Map<String, String>> getAdminDivisionTreeDataWithEnabled(String parentId) {
        QFilter[] filters = new QFilter[]{new QFilter(PARENT, "=", Long.valueOf(parentId)),
                new QFilter(ENABLE, "=", ENABLE_VAL)};
        DynamicObjectCollection rows = query(BD_ADMINDIVISION, "id,name,number", filters);
        return toTreeData(rows, parentId, getIdsWithChildren(rows, PARENT, new QFilter[0]));
    }

    /**
     * A country is a leaf when it has no enabled first-level division.
     */
    private static List<Map<String, String>> getCountryTreeData(QFilter[] filters) {
        DynamicObjectCollection rows = query(BD_COUNTRY, "id,name,number", filters);
        Set<String> withChildren = getIdsWithChildren(rows, COUNTRY, new QFilter[]{new QFilter(LEVEL, "=", 1)});
        return toTreeData(rows, ROOT_PARENT_ID, withChildren);
    }

    /**
     * Returns the ids among the rows that are referenced through refField by at least one enabled
     * administrative division matching the extra filters.
     */
    private static Set<String> getIdsWithChildren(DynamicObjectCollection rows, String refField, QFilter[] extraFilters) {
        Set<String> result = new HashSet<>();
        if (rows.isEmpty()) {
            return result;
        }
        List<Long> ids = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            ids.add(row.getLong(ID));
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter(refField, "in", ids));
        filters.add(new QFilter(ENABLE, "=", ENABLE_VAL));
        for (QFilter extraFilter : extraFilters) {
            filters.add(extraFilter);
        }
        DynamicObjectCollection children = QueryServiceHelper.query(BD_ADMINDIVISION, refField,
                filters.toArray(new QFilter[0]));
        for (DynamicObject child : children) {
            result.add(child.getString(refField));
        }
        return result;
    }

    /**
     * 按编码排序查询
     */
    private static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = QueryServiceHelper.query(entityName, selectFields, filters);
        Comparator<String> byText = Comparator.nullsLast(Comparator.naturalOrder());
        rows.sort(Comparator.comparing((DynamicObject row) -> row.getString(NUMBER), byText));
        return rows;
    }

    private static List<Map<String, String>> toTreeData(DynamicObjectCollection rows, String parentId, Set<String> withChildren) {
        List<Map<String, String>> treeData = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            String id = row.getString(ID);
            Map<String, String> node = new LinkedHashMap<>(4);
            node.put(ID, id);
            node.put(NAME, row.getString(NAME));
            node.put(PARENT_ID, parentId);
            node.put(IS_LEAF, String.valueOf(!withChildren.contains(id)));
            treeData.add(node);
        }
        return treeData;
    }
}
