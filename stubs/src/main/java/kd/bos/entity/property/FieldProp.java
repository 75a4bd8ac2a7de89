// Stand-in for the platform's kd.bos.entity.property.FieldProp: the base of field properties: name, caption, column, must-input flag, features; stores values in the property's type.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class FieldProp implements IDataEntityProperty {
    private String name;
    private LocaleString displayName = new LocaleString();
    private String alias;
    private boolean mustInput;
    private int features;
    private Object defaultValue;
    private boolean nullDefault;

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    /** The column the field is stored in. */
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public int getFeatures() {
        return features;
    }

    public void setFeatures(int features) {
        this.features = features;
    }

    /** The value a new object starts with, given in the metadata ("default"). */
    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    /** Set when the metadata gives `"default": null`: a new object starts with null (nothing chosen), not the type's empty value. */
    public void setNullDefault(boolean nullDefault) {
        this.nullDefault = nullDefault;
    }

    @Override
    public Object getValue(Object dataEntity) {
        DynamicObject row = (DynamicObject) dataEntity;
        if (!row.hasRaw(name)) {
            row.putRaw(name, defaultValue != null ? convert(defaultValue) : nullDefault ? null : defaultValue(row));
        }
        return row.getRaw(name);
    }

    @Override
    public void setValue(Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).putRaw(name, convert(value));
    }

    protected Object defaultValue(DynamicObject dataEntity) {
        return null;
    }

    protected Object convert(Object value) {
        return value;
    }
}
