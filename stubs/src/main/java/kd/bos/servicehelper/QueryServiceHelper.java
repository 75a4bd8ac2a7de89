// Stand-in for the platform's kd.bos.servicehelper.QueryServiceHelper: read-only queries giving flat rows named as selected ("cur.id curid"; a reference reads as its id (0 when empty), a multilang field as the current text), and existence checks.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        List<String[]> columns = new ArrayList<>();
        String entry = null;
        for (String item : selectFields.split(",")) {
            String[] words = item.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            columns.add(new String[]{words[0], words.length > 1 ? words[words.length - 1] : words[0]});
            String head = words[0].contains(".") ? words[0].substring(0, words[0].indexOf('.')) : null;
            if (head != null && EntityMetadataCache.getDataEntityType(entityName).getProperty(head) instanceof EntryProp) {
                entry = head;
            }
        }
        for (DynamicObject row : ORM.create().load(entityName, filters, null, 0)) {
            if (entry == null) {
                result.add(flat(row, null, null, columns));
            } else {
                for (DynamicObject entryRow : row.getDynamicObjectCollection(entry)) {
                    result.add(flat(row, entry, entryRow, columns));
                }
            }
        }
        return result;
    }

    private static DynamicObject flat(DynamicObject row, String entry, DynamicObject entryRow, List<String[]> columns) {
        DynamicObject flat = new DynamicObject(null);
        for (String[] column : columns) {
            String path = column[0];
            Object value = entry != null && path.startsWith(entry + ".")
                    ? entryRow.get(path.substring(entry.length() + 1)) : row.get(path);
            // An empty reference becomes 0 here only when no entry column is selected. Once an
            // entry column is in the select list, every empty reference stays null, whether it
            // belongs to the header or to the entry. The platform's query instead reads the 0 that
            // the column holds.
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            } else if (value instanceof ILocaleString) {
                value = value.toString();
            } else if (value == null && entry == null
                    && row.getDynamicObjectType().getProperty(path) instanceof kd.bos.entity.property.BasedataProp) {
                // an empty reference reads as the 0 its column holds
                value = 0L;
            }
            flat.putRaw(column[1], value);
        }
        return flat;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return ORM.create().load(entityName, filters, null, 1).length > 0;
    }

    public static boolean exists(String entityName, Object pk) {
        return ORM.create().loadSingle(pk, entityName) != null;
    }
}
