// Stand-in for the platform's kd.bos.entity.property.DecimalProp: a decimal field with its scale, kept as a BigDecimal.
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.Converter;
import kd.bos.dataentity.entity.DynamicObject;

public class DecimalProp extends FieldProp {
    private int scale = 10;

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    @Override
    protected Object defaultValue(DynamicObject dataEntity) {
        return BigDecimal.ZERO;
    }

    @Override
    protected Object convert(Object value) {
        BigDecimal decimal = Converter.toBigDecimal(value);
        return decimal == null ? BigDecimal.ZERO : decimal;
    }
}
