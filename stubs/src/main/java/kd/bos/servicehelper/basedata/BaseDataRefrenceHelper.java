// Stand-in for the platform's kd.bos.servicehelper.basedata.BaseDataRefrenceHelper: tells whether a base-data record is referenced: looks for stored rows of any entity (main, entry or multi-basedata tables) whose reference field to that entity holds its pk; a tree's own parent field does not count.
package kd.bos.servicehelper.basedata;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.Converter;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.orm.ORM;

public class BaseDataRefrenceHelper {
    public static boolean isRefrenced(String entityNumber, Object pk) {
        long id = Converter.toLong(pk);
        for (String formId : ORM.metadataFormIds()) {
            JSONObject metadata = EntityMetadataCache.getMetadata(formId);
            Object entity = metadata == null ? null : metadata.get("entity");
            if (entity instanceof JSONObject && ((JSONObject) entity).getString("table") != null) {
                MainEntityType type = EntityMetadataCache.getDataEntityType(formId);
                if (referenced(type, type.getAlias(), entityNumber, id)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean referenced(DynamicObjectType type, String table, String entityNumber, long id) {
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof MulBasedataProp) {
                if (entityNumber.equals(((MulBasedataProp) property).getBaseEntityId())
                        && exists(((MulBasedataProp) property).getAlias(), "fbasedataid", id)) {
                    return true;
                }
            } else if (property instanceof EntryProp) {
                if (referenced(((EntryProp) property).getItemType(), ((EntryProp) property).getAlias(), entityNumber, id)) {
                    return true;
                }
            } else if (property instanceof BasedataProp && !(property instanceof ParentBasedataProp)
                    && entityNumber.equals(((BasedataProp) property).getBaseEntityId())
                    && exists(table, ((FieldProp) property).getAlias(), id)) {
                return true;
            }
        }
        return false;
    }

    private static boolean exists(String table, String column, long id) {
        return DB.query(DBRoute.basedata, "SELECT COUNT(*) FROM " + table + " WHERE " + column + " = ?",
                new Object[]{id}, rs -> rs.next() && rs.getLong(1) > 0);
    }
}
