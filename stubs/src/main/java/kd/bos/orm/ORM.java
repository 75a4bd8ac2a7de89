// Stand-in for the platform's kd.bos.orm.ORM: makes new objects of an entity; here it also is the stand-in ORM: it makes the tables from the metadata and loads, saves and deletes objects in them.
package kd.bos.orm;

import java.io.File;
import java.net.URL;
import java.sql.Connection;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.Converter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.orm.query.QFilter;

public class ORM {
    private static final String DEFAULT_LOCALE = "zh_CN";

    public static ORM create() {
        return new ORM();
    }

    public DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    // ---- schema ----

    /** Makes the tables of every entity in the metadata files (tables shared by several entities get all their columns). */
    public static void createSchema(Connection connection) {
        try (Statement statement = connection.createStatement()) {
            for (String formId : metadataFormIds()) {
                JSONObject metadata = EntityMetadataCache.getMetadata(formId);
                if (metadata != null && metadata.get("entity") instanceof JSONObject
                        && ((JSONObject) metadata.get("entity")).getString("table") != null) {
                    MainEntityType type = EntityMetadataCache.getDataEntityType(formId);
                    registerEntryTables(type);
                    createTables(statement, type, "fid", null);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The form ids of every metadata file (product and platform). */
    public static List<String> metadataFormIds() {
        List<String> ids = new ArrayList<>();
        try {
            Enumeration<URL> folders = ORM.class.getClassLoader().getResources("metadata");
            while (folders.hasMoreElements()) {
                URL folder = folders.nextElement();
                File[] files = "file".equals(folder.getProtocol()) ? new File(folder.toURI()).listFiles() : null;
                for (File file : files == null ? new File[0] : files) {
                    if (file.getName().endsWith(".json")) {
                        ids.add(file.getName().substring(0, file.getName().length() - 5));
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        Collections.sort(ids);
        return ids;
    }

    private static void createTables(Statement statement, DynamicObjectType type, String pkColumn, String parentColumn)
            throws SQLException {
        String table = table(type);
        statement.execute("CREATE TABLE IF NOT EXISTS " + table + " (" + pkColumn + " BIGINT PRIMARY KEY)");
        if (parentColumn != null) {
            addColumn(statement, table, parentColumn, "BIGINT");
        }
        List<String> multiLang = new ArrayList<>();
        for (IDataEntityProperty property : type.getProperties()) {
            FieldProp field = (FieldProp) property;
            if (field instanceof MulBasedataProp) {
                String mulTable = field.getAlias();
                statement.execute("CREATE TABLE IF NOT EXISTS " + mulTable + " (fpkid BIGINT PRIMARY KEY)");
                addColumn(statement, mulTable, pkColumn, "BIGINT");
                addColumn(statement, mulTable, "fbasedataid", "BIGINT");
            } else if (field instanceof EntryProp) {
                if (stored(field)) {
                    createTables(statement, ((EntryProp) field).getItemType(), "fentryid", pkColumn);
                }
            } else if (!"id".equals(field.getName())) {
                addColumn(statement, table, field.getAlias(), sqlType(field));
                if (field instanceof MuliLangTextProp) {
                    multiLang.add(field.getAlias());
                }
            }
        }
        if (!multiLang.isEmpty()) {
            statement.execute("CREATE TABLE IF NOT EXISTS " + table + "_l (fpkid VARCHAR(64) PRIMARY KEY)");
            addColumn(statement, table + "_l", pkColumn, "BIGINT");
            addColumn(statement, table + "_l", "flocaleid", "VARCHAR(20)");
            for (String column : multiLang) {
                addColumn(statement, table + "_l", column, "VARCHAR");
            }
        }
    }

    private static void addColumn(Statement statement, String table, String column, String sqlType) throws SQLException {
        statement.execute("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + column + " " + sqlType);
    }

    private static String sqlType(FieldProp field) {
        if (field instanceof BasedataProp || field instanceof LongProp) {
            return "BIGINT";
        }
        if (field instanceof IntegerProp) {
            return "INT";
        }
        if (field instanceof DecimalProp) {
            return "DECIMAL(38," + Math.max(((DecimalProp) field).getScale(), 10) + ")";
        }
        if (field instanceof BooleanProp) {
            return "CHAR(1)";
        }
        if (field instanceof DateProp) {
            return "TIMESTAMP";
        }
        return "VARCHAR";
    }

    /** An entry the metadata gives no table is not stored: it lives in the form's model only. */
    private static boolean stored(IDataEntityProperty entry) {
        return ((EntryProp) entry).getAlias() != null;
    }

    private static String table(DynamicObjectType type) {
        if (type instanceof MainEntityType) {
            return ((MainEntityType) type).getAlias();
        }
        return tableOfEntry(type);
    }

    private static final Map<DynamicObjectType, String> ENTRY_TABLES = Collections.synchronizedMap(new java.util.IdentityHashMap<>());

    private static String tableOfEntry(DynamicObjectType type) {
        return ENTRY_TABLES.get(type);
    }

    private static void registerEntryTables(DynamicObjectType type) {
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp && !(property instanceof MulBasedataProp)) {
                ENTRY_TABLES.put(((EntryProp) property).getItemType(), ((EntryProp) property).getAlias());
                registerEntryTables(((EntryProp) property).getItemType());
            }
        }
    }

    // ---- load ----

    /** Loads the records of an entity that meet the filters, ordered ("a asc, b desc") and cut to top (0 = all). */
    public DynamicObject[] load(String entityName, QFilter[] filters, String orderBy, int top) {
        // This stub reads every stored row of the entity, with its entries, and applies the
        // filters, the order and the top in Java, whereas the platform's ORM puts them into the
        // database query.
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : readRows(type, null, null)) {
            if (QFilter.testAll(filters, row)) {
                rows.add(row);
            }
        }
        sort(rows, orderBy);
        if (top > 0 && rows.size() > top) {
            rows = rows.subList(0, top);
        }
        return rows.toArray(new DynamicObject[0]);
    }

    public DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        Set<Long> wanted = new LinkedHashSet<>();
        for (Object pk : pks) {
            wanted.add(Converter.toLong(pk));
        }
        Map<Long, DynamicObject> byPk = new HashMap<>();
        // Here the whole table is read and matched by pk in memory, where the platform's ORM
        // queries only the given pks.
        for (DynamicObject row : readRows((MainEntityType) type, null, null)) {
            byPk.put(Converter.toLong(row.getPkValue()), row);
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (Long pk : wanted) {
            if (byPk.containsKey(pk)) {
                rows.add(byPk.get(pk));
            }
        }
        return rows.toArray(new DynamicObject[0]);
    }

    public DynamicObject loadSingle(Object pk, String entityName) {
        if (pk == null) {
            return null;
        }
        DynamicObject[] rows = load(new Object[]{pk}, EntityMetadataCache.getDataEntityType(entityName));
        return rows.length == 0 ? null : rows[0];
    }

    public static void sort(List<DynamicObject> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> comparator = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            String name = words[0];
            boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            Comparator<DynamicObject> next = (a, b) -> QFilter.compare(value(a, name), value(b, name));
            next = desc ? next.reversed() : next;
            comparator = comparator == null ? next : comparator.thenComparing(next);
        }
        rows.sort(comparator);
    }

    private static Object value(DynamicObject row, String path) {
        Object value = row.get(path);
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    private List<DynamicObject> readRows(DynamicObjectType type, String parentColumn, Object parentPk) {
        registerEntryTables(type);
        String table = table(type);
        String pkColumn = parentColumn == null ? "fid" : "fentryid";
        String sql = "SELECT * FROM " + table + (parentColumn == null ? "" : " WHERE " + parentColumn + " = ?")
                + (type instanceof MainEntityType ? "" : " ORDER BY fseq");
        List<Map<String, Object>> records = select(sql, parentColumn == null ? new Object[0] : new Object[]{parentPk});
        List<DynamicObject> rows = new ArrayList<>();
        for (Map<String, Object> record : records) {
            DynamicObject row = new DynamicObject(type);
            Object pk = record.get(pkColumn);
            Map<String, LocaleString> locales = null;
            for (IDataEntityProperty property : type.getProperties()) {
                FieldProp field = (FieldProp) property;
                if (field instanceof MulBasedataProp) {
                    DynamicObjectCollection items = (DynamicObjectCollection) field.getValue(row);
                    for (Map<String, Object> item : select("SELECT * FROM " + field.getAlias() + " WHERE " + pkColumn
                            + " = ? ORDER BY fpkid", new Object[]{pk})) {
                        DynamicObject itemRow = new DynamicObject(((MulBasedataProp) field).getItemType());
                        itemRow.putRaw("id", item.get("fpkid"));
                        itemRow.putRaw("fbasedataid", new BasedataProp.StoredReference(item.get("fbasedataid")));
                        itemRow.setParent(row);
                        items.add(itemRow);
                    }
                } else if (field instanceof EntryProp) {
                    DynamicObjectCollection items = (DynamicObjectCollection) field.getValue(row);
                    for (DynamicObject item : !stored(field) ? new ArrayList<DynamicObject>() : readRows(((EntryProp) field).getItemType(), pkColumn, pk)) {
                        item.setParent(row);
                        items.add(item);
                    }
                } else if (field instanceof MuliLangTextProp) {
                    if (locales == null) {
                        locales = readLocales(table, pkColumn, pk);
                    }
                    LocaleString text = locales.get(field.getAlias());
                    if (text == null) {
                        text = new LocaleString();
                        Object main = record.get(field.getAlias());
                        if (main != null) {
                            text.put(DEFAULT_LOCALE, main.toString());
                        }
                    }
                    field.setValue(row, text);
                } else if (field instanceof BasedataProp) {
                    Object ref = record.get(field.getAlias());
                    row.putRaw(field.getName(), ref == null || Converter.toLong(ref) == 0L ? null
                            : new BasedataProp.StoredReference(ref));
                } else {
                    field.setValue(row, "id".equals(field.getName()) ? pk : record.get(field.getAlias()));
                }
            }
            rows.add(row);
        }
        return rows;
    }

    private Map<String, LocaleString> readLocales(String table, String pkColumn, Object pk) {
        Map<String, LocaleString> texts = new HashMap<>();
        for (Map<String, Object> record : select("SELECT * FROM " + table + "_l WHERE " + pkColumn + " = ?", new Object[]{pk})) {
            String locale = String.valueOf(record.get("flocaleid"));
            for (Map.Entry<String, Object> column : record.entrySet()) {
                if (column.getValue() != null && !Arrays.asList("fpkid", "flocaleid", pkColumn).contains(column.getKey())) {
                    texts.computeIfAbsent(column.getKey(), k -> new LocaleString()).put(locale, column.getValue().toString());
                }
            }
        }
        return texts;
    }

    private static List<Map<String, Object>> select(String sql, Object[] params) {
        return DB.query(DBRoute.basedata, sql, params, rs -> {
            List<Map<String, Object>> records = new ArrayList<>();
            ResultSetMetaData meta = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> record = new LinkedHashMap<>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    record.put(meta.getColumnLabel(i).toLowerCase(Locale.ROOT), rs.getObject(i));
                }
                records.add(record);
            }
            return records;
        });
    }

    // ---- save and delete ----

    /** Saves the objects: new ones (pk 0 or none) get an id, the given ids are kept; entries, multilang texts and multi-basedata rows are written anew. */
    public Object[] save(DynamicObject[] objects) {
        Object[] pks = new Object[objects.length];
        for (int i = 0; i < objects.length; i++) {
            DynamicObjectType type = objects[i].getDynamicObjectType();
            registerEntryTables(type);
            pks[i] = saveRow(objects[i], type, "fid", null, null, 0);
            objects[i].getDataEntityState().clearDirty();
        }
        return pks;
    }

    private Object saveRow(DynamicObject row, DynamicObjectType type, String pkColumn, String parentColumn, Object parentPk,
                           int seq) {
        String table = table(type);
        if (Converter.toLong(row.getPkValue()) == 0L) {
            row.set("id", DB.genGlobalLongId());
        }
        Object pk = Converter.toLong(row.getPkValue());
        Map<String, Object> columns = new LinkedHashMap<>();
        columns.put(pkColumn, pk);
        if (parentColumn != null) {
            columns.put(parentColumn, parentPk);
            if (type.getProperty("seq") != null) {
                // entry rows are stored in the order of their collection
                row.set("seq", seq);
            }
        }
        Map<String, LocaleString> locales = new LinkedHashMap<>();
        for (IDataEntityProperty property : type.getProperties()) {
            FieldProp field = (FieldProp) property;
            if ("id".equals(field.getName()) || field instanceof EntryProp) {
                continue;
            }
            Object value = field instanceof BasedataProp ? BasedataProp.storedPk(row.getRaw(field.getName())) : field.getValue(row);
            if (field instanceof MuliLangTextProp) {
                @SuppressWarnings("unchecked")
                LocaleString text = LocaleString.fromMap((Map<String, String>) value);
                locales.put(field.getAlias(), text);
                value = text.get(DEFAULT_LOCALE) != null ? text.get(DEFAULT_LOCALE) : text.values().stream().findFirst().orElse(null);
            } else if (field instanceof BasedataProp) {
                value = value == null ? 0L : Converter.toLong(Converter.pk(value));
            } else if (field instanceof BooleanProp) {
                value = Converter.toBoolean(value) ? "1" : "0";
            } else if (value instanceof java.util.Date) {
                value = new java.sql.Timestamp(((java.util.Date) value).getTime());
            }
            columns.put(field.getAlias(), value);
        }
        boolean exists = !select("SELECT " + pkColumn + " FROM " + table + " WHERE " + pkColumn + " = ?", new Object[]{pk}).isEmpty();
        List<String> names = new ArrayList<>(columns.keySet());
        if (exists) {
            StringBuilder sql = new StringBuilder("UPDATE " + table + " SET ");
            for (int i = 1; i < names.size(); i++) {
                sql.append(i > 1 ? ", " : "").append(names.get(i)).append(" = ?");
            }
            List<Object> params = new ArrayList<>(columns.values()).subList(1, names.size());
            List<Object> all = new ArrayList<>(params);
            all.add(pk);
            if (names.size() > 1) {
                DB.update(DBRoute.basedata, sql + " WHERE " + pkColumn + " = ?", all.toArray());
            }
        } else {
            DB.update(DBRoute.basedata, "INSERT INTO " + table + " (" + String.join(", ", names) + ") VALUES ("
                    + String.join(", ", Collections.nCopies(names.size(), "?")) + ")", columns.values().toArray());
        }
        if (!locales.isEmpty()) {
            saveLocales(table, pkColumn, pk, locales);
        }
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof MulBasedataProp) {
                String mulTable = ((FieldProp) property).getAlias();
                DB.update(DBRoute.basedata, "DELETE FROM " + mulTable + " WHERE " + pkColumn + " = ?", new Object[]{pk});
                for (DynamicObject item : (DynamicObjectCollection) row.get(property.getName())) {
                    if (Converter.toLong(item.getPkValue()) == 0L) {
                        item.set("id", DB.genGlobalLongId());
                    }
                    Object ref = Converter.pk(BasedataProp.storedPk(item.getRaw("fbasedataid")));
                    DB.update(DBRoute.basedata, "INSERT INTO " + mulTable + " (fpkid, " + pkColumn + ", fbasedataid) VALUES (?, ?, ?)",
                            new Object[]{Converter.toLong(item.getPkValue()), pk, Converter.toLong(ref)});
                }
            } else if (property instanceof EntryProp && stored(property)) {
                DynamicObjectType itemType = ((EntryProp) property).getItemType();
                List<Object> kept = new ArrayList<>();
                int index = 0;
                for (DynamicObject item : (DynamicObjectCollection) row.get(property.getName())) {
                    kept.add(saveRow(item, itemType, "fentryid", pkColumn, pk, ++index));
                }
                deleteEntryRows(itemType, pkColumn, pk, kept);
            }
        }
        return pk;
    }

    private void saveLocales(String table, String pkColumn, Object pk, Map<String, LocaleString> locales) {
        DB.update(DBRoute.basedata, "DELETE FROM " + table + "_l WHERE " + pkColumn + " = ?", new Object[]{pk});
        Set<String> localeIds = new LinkedHashSet<>();
        for (LocaleString text : locales.values()) {
            localeIds.addAll(text.keySet());
        }
        List<String> columns = new ArrayList<>(locales.keySet());
        for (String localeId : localeIds) {
            List<Object> params = new ArrayList<>(Arrays.asList(pk + "_" + localeId, pk, localeId));
            for (String column : columns) {
                params.add(locales.get(column).get(localeId));
            }
            DB.update(DBRoute.basedata, "INSERT INTO " + table + "_l (fpkid, " + pkColumn + ", flocaleid, " + String.join(", ", columns)
                    + ") VALUES (" + String.join(", ", Collections.nCopies(columns.size() + 3, "?")) + ")", params.toArray());
        }
    }

    private void deleteEntryRows(DynamicObjectType itemType, String parentColumn, Object parentPk, List<Object> kept) {
        for (Map<String, Object> record : select("SELECT fentryid FROM " + table(itemType) + " WHERE " + parentColumn + " = ?",
                new Object[]{parentPk})) {
            Object entryId = record.get("fentryid");
            if (!kept.contains(entryId)) {
                deleteRow(itemType, "fentryid", entryId);
            }
        }
    }

    /** Deletes the records with their entries, texts and multi-basedata rows. */
    public int delete(DynamicObjectType type, Object[] pks) {
        registerEntryTables(type);
        int count = 0;
        for (Object pk : pks) {
            count += deleteRow(type, "fid", Converter.toLong(pk));
        }
        return count;
    }

    private int deleteRow(DynamicObjectType type, String pkColumn, Object pk) {
        String table = table(type);
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof MulBasedataProp) {
                DB.update(DBRoute.basedata, "DELETE FROM " + ((FieldProp) property).getAlias() + " WHERE " + pkColumn + " = ?", new Object[]{pk});
            } else if (property instanceof EntryProp && stored(property)) {
                deleteEntryRows(((EntryProp) property).getItemType(), pkColumn, pk, Collections.emptyList());
            } else if (property instanceof MuliLangTextProp) {
                DB.update(DBRoute.basedata, "DELETE FROM " + table + "_l WHERE " + pkColumn + " = ?", new Object[]{pk});
            }
        }
        return DB.update(DBRoute.basedata, "DELETE FROM " + table + " WHERE " + pkColumn + " = ?", new Object[]{pk});
    }
}
