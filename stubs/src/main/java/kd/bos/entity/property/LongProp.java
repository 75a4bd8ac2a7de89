// Stand-in for the platform's kd.bos.entity.property.LongProp: a long field (such as a primary key), kept as a Long.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.Converter;
import kd.bos.dataentity.entity.DynamicObject;

public class LongProp extends FieldProp {
    @Override
    protected Object defaultValue(DynamicObject dataEntity) {
        return 0L;
    }

    @Override
    protected Object convert(Object value) {
        return Converter.toLong(value);
    }
}
