// Stand-in for the platform's kd.bos.entity.property.BasedataProp: a reference to a record of another entity; holds the object (loaded when first read after a load) or, when set by pk, the pk.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BasedataProp extends FieldProp {
    private String baseEntityId;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    @Override
    public Object getValue(Object dataEntity) {
        Object value = super.getValue(dataEntity);
        if (value instanceof StoredReference) {
            Object pk = ((StoredReference) value).pk;
            value = BusinessDataServiceHelper.loadSingle(pk, baseEntityId);
            ((DynamicObject) dataEntity).putRaw(getName(), value);
        }
        return value;
    }

    /** The pk of a reference as stored, not loaded yet. */
    public static Object storedPk(Object value) {
        return value instanceof StoredReference ? ((StoredReference) value).pk : value;
    }

    /** A reference read from the database: the referenced record is loaded when the field is first read. */
    public static final class StoredReference {
        private final Object pk;

        public StoredReference(Object pk) {
            this.pk = pk;
        }

        @Override
        public String toString() {
            return String.valueOf(pk);
        }
    }
}
