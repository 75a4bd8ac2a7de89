// Stand-in for the platform's kd.bos.entity.property.DateProp: a date field, kept as a java.util.Date.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.Converter;

public class DateProp extends FieldProp {
    @Override
    protected Object convert(Object value) {
        return Converter.toDate(value);
    }
}
