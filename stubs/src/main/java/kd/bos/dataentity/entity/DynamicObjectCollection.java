// Stand-in for the platform's kd.bos.dataentity.entity.DynamicObjectCollection: a list of DynamicObjects of one item type, owned by a parent object.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private final DynamicObjectType dynamicItemPropertyType;
    private final Object parent;

    public DynamicObjectCollection() {
        this(null, null);
    }

    public DynamicObjectCollection(DynamicObjectType dynamicItemPropertyType, Object parent) {
        this.dynamicItemPropertyType = dynamicItemPropertyType;
        this.parent = parent;
    }

    public DynamicObjectCollection(DynamicObjectType dynamicItemPropertyType, Object parent, List<DynamicObject> items) {
        this(dynamicItemPropertyType, parent);
        addAll(items);
    }

    public DynamicObjectType getDynamicObjectType() {
        return dynamicItemPropertyType;
    }

    public Object getParent() {
        return parent;
    }

    public DynamicObject addNew() {
        DynamicObject item = new DynamicObject(dynamicItemPropertyType);
        item.setParent(parent);
        add(item);
        return item;
    }
}
