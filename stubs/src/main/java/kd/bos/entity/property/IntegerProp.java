// Stand-in for the platform's kd.bos.entity.property.IntegerProp: an integer field, kept as an Integer.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.Converter;
import kd.bos.dataentity.entity.DynamicObject;

public class IntegerProp extends FieldProp {
    @Override
    protected Object defaultValue(DynamicObject dataEntity) {
        return 0;
    }

    @Override
    protected Object convert(Object value) {
        return Converter.toInt(value);
    }
}
