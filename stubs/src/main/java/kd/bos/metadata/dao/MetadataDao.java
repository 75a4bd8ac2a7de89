// Stand-in for the platform's kd.bos.metadata.dao.MetadataDao: reads design metadata from the metadata files (metadata/<formId>.json): a form's id is its number; an entity's runtime metadata lists its head fields as design items (boolean fields are check boxes; a field may name its item class with "item"; "import": false marks a field not importable).
package kd.bos.metadata.dao;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.Field;

public class MetadataDao {
    /**
     * Returns the number itself as the id and ignores the category in this stub, whereas the
     * platform looks the id up in its stored metadata.
     */
    public static String getIdByNumber(String number, MetaCategory category) {
        return number;
    }

    public static Object readRuntimeMeta(String id, MetaCategory category) {
        JSONObject metadata = id == null ? null : EntityMetadataCache.getMetadata(id);
        if (metadata == null) {
            return null;
        }
        Object entity = metadata.get("entity");
        if (entity instanceof String) {
            return readRuntimeMeta((String) entity, category);
        }
        EntityMetadata entityMetadata = new EntityMetadata();
        JSONObject fields = entity == null ? null : ((JSONObject) entity).getJSONObject("fields");
        for (Map.Entry<String, Object> spec : (fields == null ? new JSONObject() : fields).entrySet()) {
            JSONObject options = spec.getValue() instanceof JSONObject ? (JSONObject) spec.getValue() : new JSONObject();
            String type = spec.getValue() instanceof String ? (String) spec.getValue() : options.getString("type");
            Field<?> field = newField(options.getString("item"), "boolean".equals(type));
            field.setKey(spec.getKey());
            String column = options.getString(type.startsWith("mulbasedata") ? "table" : "column");
            boolean reference = type.startsWith("basedata") || type.startsWith("parent") || "user".equals(type);
            field.setFieldName(column != null ? column : "f" + spec.getKey() + (reference ? "id" : ""));
            field.getFeatures().setImportable(!Boolean.FALSE.equals(options.getBoolean("import")));
            entityMetadata.getItems().add(field);
        }
        return entityMetadata;
    }

    private static Field<?> newField(String itemClass, boolean checkBox) {
        if (itemClass == null) {
            return checkBox ? new CheckBoxField() : new Field<>();
        }
        for (String pkg : new String[]{"kd.bos.metadata.entity.commonfield.", "kd.bos.metadata.entity.businessfield."}) {
            try {
                return (Field<?>) Class.forName(pkg + itemClass).getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                // try the next package
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("unknown field item " + itemClass);
    }
}
