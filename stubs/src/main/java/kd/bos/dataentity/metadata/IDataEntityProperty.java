// Stand-in for the platform's kd.bos.dataentity.metadata.IDataEntityProperty: a property of an entity type that reads and writes a DynamicObject's value.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty extends IMetadata {
    LocaleString getDisplayName();

    Object getValue(Object dataEntity);

    void setValue(Object dataEntity, Object value);
}
