// Stand-in for the platform's kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection: the rows of a multi-basedata field, each holding one referenced object in "fbasedataid".
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {
    private static final long serialVersionUID = 1L;

    public MulBasedataDynamicObjectCollection(DynamicObjectType dynamicItemPropertyType, Object parent) {
        super(dynamicItemPropertyType, parent);
    }
}
