// Stand-in for the platform's kd.bos.dataentity.entity.DataEntityState: which properties of a DynamicObject were set since it was made or loaded.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityState {
    private final DynamicObject owner;
    private final Set<String> dirtyNames = new LinkedHashSet<>();

    DataEntityState(DynamicObject owner) {
        this.owner = owner;
    }

    void markDirty(String name) {
        dirtyNames.add(name.toLowerCase());
    }

    public void clearDirty() {
        dirtyNames.clear();
    }

    public List<IDataEntityProperty> GetDirtyProperties() {
        List<IDataEntityProperty> properties = new ArrayList<>();
        for (IDataEntityProperty property : owner.getDynamicObjectType().getProperties()) {
            if (dirtyNames.contains(property.getName().toLowerCase())) {
                properties.add(property);
            }
        }
        return properties;
    }
}
