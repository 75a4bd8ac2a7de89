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
}
