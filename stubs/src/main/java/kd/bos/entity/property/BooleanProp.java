// Stand-in for the platform's kd.bos.entity.property.BooleanProp: a check box field, kept as a Boolean ('1', "1", "true" count as true).
package kd.bos.entity.property;

import kd.bos.dataentity.entity.Converter;
import kd.bos.dataentity.entity.DynamicObject;

public class BooleanProp extends FieldProp {
    @Override
    protected Object defaultValue(DynamicObject dataEntity) {
        return Boolean.FALSE;
    }

    @Override
    protected Object convert(Object value) {
        return Converter.toBoolean(value);
    }
}
