// Stand-in for the platform's kd.bos.dataentity.entity.DynamicObject: a data row typed by a DynamicObjectType; names are case-insensitive, dotted paths read through references.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Object parent;
    private final DataEntityState dataEntityState = new DataEntityState(this);
    private boolean initializing;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        if (type != null) {
            for (IDataEntityProperty property : type.getProperties()) {
                property.getValue(this);
            }
        }
    }

    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        if (pk != null) {
            set("id", pk);
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return dataEntityState;
    }

    /** While initializing, the form model does not report changed values. */
    public void beginInit() {
        initializing = true;
    }

    public void endInit() {
        initializing = false;
    }

    public boolean isInitializing() {
        return initializing;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    @Override
    public Object getPkValue() {
        return getRaw("id");
    }

    public boolean containsProperty(String name) {
        return (type != null && type.getProperty(name) != null) || values.containsKey(key(name));
    }

    /** The stored value as it is, no property involved (used by the property types and the ORM). */
    public Object getRaw(String name) {
        return values.get(key(name));
    }

    public boolean hasRaw(String name) {
        return values.containsKey(key(name));
    }

    public void putRaw(String name, Object value) {
        values.put(key(name), value);
    }

    public Object get(String name) {
        IDataEntityProperty property = type == null ? null : type.getProperty(name);
        if (property != null) {
            return property.getValue(this);
        }
        if (name.toLowerCase(Locale.ROOT).endsWith("_id") && !hasRaw(name)) {
            return Converter.pk(get(name.substring(0, name.length() - 3)));
        }
        int dot = name.indexOf('.');
        if (dot > 0 && !hasRaw(name)) {
            DynamicObject reference = getDynamicObject(name.substring(0, dot));
            return reference == null ? null : reference.get(name.substring(dot + 1));
        }
        return getRaw(name);
    }

    /** The value at a position: the type's property order, or, for an untyped (query) row, the order of its columns. */
    public Object get(int index) {
        if (type != null && !type.getProperties().isEmpty()) {
            return get(type.getProperties().get(index).getName());
        }
        return new java.util.ArrayList<>(values.values()).get(index);
    }

    public long getLong(int index) {
        return Converter.toLong(get(index));
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public void set(String name, Object value) {
        IDataEntityProperty property = type == null ? null : type.getProperty(name);
        if (property != null) {
            property.setValue(this, value);
            dataEntityState.markDirty(name);
        } else {
            putRaw(name, value);
        }
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    public String getString(String name) {
        return Converter.toStr(get(name));
    }

    public long getLong(String name) {
        return Converter.toLong(get(name));
    }

    public int getInt(String name) {
        return Converter.toInt(get(name));
    }

    public boolean getBoolean(String name) {
        return Converter.toBoolean(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        return Converter.toBigDecimal(get(name));
    }

    public Date getDate(String name) {
        return Converter.toDate(get(name));
    }

    public ILocaleString getLocaleString(String name) {
        Object value = get(name);
        if (value instanceof ILocaleString) {
            return (ILocaleString) value;
        }
        return value == null ? new LocaleString() : new LocaleString(value.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        if (value == null || value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        if (Converter.toStr(value).trim().isEmpty() || Converter.toLong(value) == 0L) {
            return null;
        }
        IDataEntityProperty property = type == null ? null : type.getProperty(name);
        if (property instanceof BasedataProp) {
            return BusinessDataServiceHelper.loadSingle(value, ((BasedataProp) property).getBaseEntityId());
        }
        return null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    @Override
    public String toString() {
        return (type == null ? "" : type.getName()) + values;
    }
}
