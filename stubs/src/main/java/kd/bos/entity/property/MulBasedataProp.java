// Stand-in for the platform's kd.bos.entity.property.MulBasedataProp: a multi-basedata field: rows whose "fbasedataid" references records of another entity.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;

public class MulBasedataProp extends EntryProp {
    private String baseEntityId;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    @Override
    protected DynamicObjectCollection newCollection(DynamicObject dataEntity) {
        return new MulBasedataDynamicObjectCollection(getItemType(), dataEntity);
    }

    /** Also takes the referenced pks (an array or a collection of them): one row per pk, "fbasedataid" set by pk. */
    @Override
    public void setValue(Object dataEntity, Object value) {
        Iterable<?> items = value instanceof Object[] ? java.util.Arrays.asList((Object[]) value)
                : value instanceof Iterable ? (Iterable<?>) value : null;
        if (items == null || value instanceof DynamicObjectCollection) {
            super.setValue(dataEntity, value);
            return;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(getItemType(), dataEntity);
        for (Object item : items) {
            DynamicObject row = item instanceof DynamicObject ? (DynamicObject) item : new DynamicObject(getItemType());
            if (!(item instanceof DynamicObject)) {
                row.set("fbasedataid", item);
            }
            rows.add(row);
        }
        super.setValue(dataEntity, rows);
    }
}
