// Stand-in for the platform's kd.bos.entity.EntityMetadataCache: the entity types of the forms, built from the metadata files (classpath metadata/<formId>.json).
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.UserProp;

public final class EntityMetadataCache {
    private static final Map<String, JSONObject> FILES = new ConcurrentHashMap<>();
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entityName) {
        return TYPES.computeIfAbsent(entityName, EntityMetadataCache::build);
    }

    public static MainEntityType getDataEntityTypeNoCache(String entityName) {
        return build(entityName);
    }

    /** The whole metadata file of a form id, or null when there is none. */
    public static JSONObject getMetadata(String formId) {
        if (!FILES.containsKey(formId)) {
            InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("metadata/" + formId + ".json");
            if (in == null) {
                return null;
            }
            try (InputStream stream = in) {
                byte[] bytes = readAll(stream);
                FILES.put(formId, JSON.parseObject(new String(bytes, StandardCharsets.UTF_8), Feature.OrderedField));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return FILES.get(formId);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * When "entity" is a string, the form reuses the named form's fields and tables under its own
     * name. That type is built afresh, so the rename does not touch the type cached for the other
     * form.
     */
    private static MainEntityType build(String entityName) {
        JSONObject metadata = getMetadata(entityName);
        if (metadata == null || metadata.get("entity") == null) {
            throw new IllegalArgumentException("no entity metadata for " + entityName);
        }
        Object entity = metadata.get("entity");
        if (entity instanceof String) {
            MainEntityType shared = build((String) entity);
            shared.setName(entityName);
            return shared;
        }
        JSONObject spec = (JSONObject) entity;
        MainEntityType type = new MainEntityType(entityName);
        type.setAlias(spec.getString("table"));
        type.setAppId(spec.getString("app"));
        fill(type, spec, "fid");
        return type;
    }

    private static void fill(DynamicObjectType type, JSONObject spec, String pkColumn) {
        LongProp id = new LongProp();
        id.setName("id");
        id.setAlias(pkColumn);
        type.addProperty(id);
        if (!"fid".equals(pkColumn)) {
            IntegerProp seq = new IntegerProp();
            seq.setName("seq");
            seq.setAlias("fseq");
            type.addProperty(seq);
        }
        JSONObject fields = spec.getJSONObject("fields");
        if (fields != null) {
            for (Map.Entry<String, Object> field : fields.entrySet()) {
                type.addProperty(field(field.getKey(), field.getValue()));
            }
        }
        JSONObject entries = spec.getJSONObject("entries");
        if (entries != null) {
            for (Map.Entry<String, Object> entry : entries.entrySet()) {
                JSONObject entrySpec = (JSONObject) entry.getValue();
                EntryProp prop = new EntryProp();
                prop.setName(entry.getKey());
                prop.setAlias(entrySpec.getString("table"));
                DynamicObjectType itemType = new DynamicObjectType(entry.getKey());
                fill(itemType, entrySpec, "fentryid");
                prop.setItemType(itemType);
                type.addProperty(prop);
            }
        }
    }

    private static FieldProp field(String key, Object spec) {
        JSONObject options = spec instanceof JSONObject ? (JSONObject) spec : new JSONObject();
        String text = spec instanceof String ? (String) spec : options.getString("type");
        String kind = text.contains(":") ? text.substring(0, text.indexOf(':')) : text;
        String target = text.contains(":") ? text.substring(text.indexOf(':') + 1) : null;
        FieldProp prop;
        switch (kind) {
            case "text":
                prop = new TextProp();
                break;
            case "multilang":
                prop = new MuliLangTextProp();
                break;
            case "integer":
                prop = new IntegerProp();
                break;
            case "long":
                prop = new LongProp();
                break;
            case "decimal":
                DecimalProp decimal = new DecimalProp();
                decimal.setScale(options.getIntValue("scale") == 0 ? 10 : options.getIntValue("scale"));
                prop = decimal;
                break;
            case "boolean":
                prop = new BooleanProp();
                break;
            case "date":
                prop = new DateProp();
                break;
            case "datetime":
                prop = new DateTimeProp();
                break;
            case "combo":
                prop = new ComboProp();
                break;
            case "basedata":
            case "parent":
            case "user":
                BasedataProp basedata = "parent".equals(kind) ? new ParentBasedataProp()
                        : "user".equals(kind) ? new UserProp() : new BasedataProp();
                basedata.setBaseEntityId("user".equals(kind) ? "bos_user" : target);
                prop = basedata;
                break;
            case "mulbasedata":
                MulBasedataProp mul = new MulBasedataProp();
                mul.setBaseEntityId(target);
                DynamicObjectType itemType = new DynamicObjectType(key);
                LongProp pk = new LongProp();
                pk.setName("id");
                pk.setAlias("fpkid");
                itemType.addProperty(pk);
                BasedataProp reference = new BasedataProp();
                reference.setName("fbasedataid");
                reference.setAlias("fbasedataid");
                reference.setBaseEntityId(target);
                itemType.addProperty(reference);
                mul.setItemType(itemType);
                prop = mul;
                break;
            default:
                throw new IllegalArgumentException("unknown field type " + text + " of " + key);
        }
        prop.setName(key);
        boolean reference = prop instanceof BasedataProp;
        String column = options.getString(prop instanceof MulBasedataProp ? "table" : "column");
        // Without a column option the column is "f" plus the key, with "id" added for basedata,
        // parent and user fields. For example, key "org" of type basedata maps to forgid and key
        // "amount" maps to famount. A mulbasedata field reads its table option here instead.
        prop.setAlias(column != null ? column : "f" + key + (reference ? "id" : ""));
        prop.setMustInput(options.getBooleanValue("mustInput"));
        prop.setDefaultValue(options.get("default"));
        prop.setNullDefault(options.containsKey("default") && options.get("default") == null);
        prop.setDisplayName(new LocaleString(options.getString("caption") == null ? key : options.getString("caption")));
        return prop;
    }
}
