// Stand-in for the platform's kd.bos.entity.property.ComboProp: a combo field, its value kept as the item's String value.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.Converter;
import kd.bos.dataentity.entity.DynamicObject;

public class ComboProp extends FieldProp {
    @Override
    protected Object defaultValue(DynamicObject dataEntity) {
        return "";
    }

    @Override
    protected Object convert(Object value) {
        return Converter.toStr(value);
    }
}
