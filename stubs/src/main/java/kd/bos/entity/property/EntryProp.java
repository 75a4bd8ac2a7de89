// Stand-in for the platform's kd.bos.entity.property.EntryProp: an entry (a collection of rows of its own type) of an entity.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryProp extends FieldProp {
    private DynamicObjectType itemType;

    public DynamicObjectType getItemType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    @Override
    protected Object defaultValue(DynamicObject dataEntity) {
        return newCollection(dataEntity);
    }

    protected DynamicObjectCollection newCollection(DynamicObject dataEntity) {
        return new DynamicObjectCollection(itemType, dataEntity);
    }

    @Override
    public void setValue(Object dataEntity, Object value) {
        DynamicObjectCollection rows = (DynamicObjectCollection) getValue(dataEntity);
        if (value != rows) {
            rows.clear();
            if (value != null) {
                for (Object row : (Iterable<?>) value) {
                    ((DynamicObject) row).setParent(dataEntity);
                    rows.add((DynamicObject) row);
                }
            }
        }
    }
}
