// Stand-in for the platform's kd.bos.servicehelper.mulilang.GLDataServiceHelper: fills missing default-locale texts of multilang fields from their main column.
package kd.bos.servicehelper.mulilang;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.FieldProp;
import kd.bos.id.ID;

public class GLDataServiceHelper {
    public static String getDefaultLocaleId() {
        // Always zh_CN in this stub, whereas the platform returns the default locale configured
        // for the system.
        return "zh_CN";
    }

    /** For each record and field: a missing locale row is added, an empty text in it is filled, from the main column. */
    public static void repairData(String entityNumber, List<String> fields, String localeId, boolean flag) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        String table = type.getAlias();
        for (String field : fields) {
            String column = ((FieldProp) type.getProperty(field)).getAlias();
            List<Object[]> rows = DB.query(DBRoute.basedata, "SELECT fid, " + column + " FROM " + table, rs -> {
                List<Object[]> list = new ArrayList<>();
                while (rs.next()) {
                    list.add(new Object[]{rs.getLong(1), rs.getString(2)});
                }
                return list;
            });
            for (Object[] row : rows) {
                if (row[1] == null) {
                    continue;
                }
                Map<String, Object> locale = DB.query(DBRoute.basedata, "SELECT fpkid, " + column + " FROM " + table
                        + "_l WHERE fid = ? AND flocaleid = ?", new Object[]{row[0], localeId}, rs -> rs.next()
                        ? java.util.Collections.singletonMap(rs.getString(1), (Object) rs.getString(2)) : null);
                if (locale == null) {
                    DB.update(DBRoute.basedata, "INSERT INTO " + table + "_l (fpkid, fid, flocaleid, " + column
                            + ") VALUES (?, ?, ?, ?)", new Object[]{ID.genStringId(), row[0], localeId, row[1]});
                } else if (locale.values().iterator().next() == null) {
                    DB.update(DBRoute.basedata, "UPDATE " + table + "_l SET " + column + " = ? WHERE fid = ? AND flocaleid = ?",
                            new Object[]{row[1], row[0], localeId});
                }
            }
        }
    }
}
