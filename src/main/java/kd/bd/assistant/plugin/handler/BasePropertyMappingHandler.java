/*
 * Converts a raw value into the Java type a basic field needs, as one link in a chain of
 * ValuePropertyMappingHandler objects. Long, integer and boolean fields are parsed from the
 * value's string form, and qualifying text fields become strings. Any other field goes to the next
 * handler.
 */
package kd.bd.assistant.plugin.handler;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDException;

public class BasePropertyMappingHandler extends ValuePropertyMappingHandler {

    /**
     * @Descripton: 处理基础类型的字段
     * @param property 字段信息
     * @param value 值
     */
    @Override
    public Object handle(IDataEntityProperty property, Object value) throws KDException {
        // A null value returns null at once, so it is never passed down the chain.
        if(value == null){
            return null;
        }
        if (property instanceof LongProp) {
            return Long.parseLong(String.valueOf(value));
        } else if (property instanceof TextProp && property.getClass().getSuperclass() != TextProp.class) {
            return String.valueOf(value);
        } else if (property instanceof IntegerProp) {
            return Integer.parseInt(String.valueOf(value));
        } else if (property instanceof BooleanProp) {
            // 默认false
            return Boolean.parseBoolean(String.valueOf(value));
        }
        // With no next handler set, an unmatched field maps to null rather than failing.
        if (null == next) {
            return null;
        }
        return next.handle(property, value);
    }
}
