// Stand-in for the platform's kd.bos.entity.property.TextProp: a text field, kept as a String.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.Converter;
import kd.bos.dataentity.entity.DynamicObject;

public class TextProp extends FieldProp {
    @Override
    protected Object defaultValue(DynamicObject dataEntity) {
        return "";
    }

    @Override
    protected Object convert(Object value) {
        return Converter.toStr(value);
    }
}
