// Stand-in for the platform's kd.bos.entity.property.MuliLangTextProp: a multilang text field, kept as a LocaleString (a plain String is the current locale's text).
package kd.bos.entity.property;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;

public class MuliLangTextProp extends TextProp {
    @Override
    protected Object defaultValue(DynamicObject dataEntity) {
        return new OrmLocaleValue();
    }

    @Override
    @SuppressWarnings("unchecked")
    protected Object convert(Object value) {
        OrmLocaleValue localeValue = new OrmLocaleValue();
        if (value instanceof Map) {
            for (Map.Entry<Object, Object> entry : ((Map<Object, Object>) value).entrySet()) {
                localeValue.put(String.valueOf(entry.getKey()), entry.getValue() == null ? null : entry.getValue().toString());
            }
        } else if (value != null) {
            localeValue.putAll(new LocaleString(value.toString()));
        }
        return localeValue;
    }
}
