// Stand-in for the platform's kd.bos.dataentity.entity.LocaleString: a map of locale id to text; its plain value is the current locale's text.
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.lang.Lang;

public class LocaleString extends HashMap<String, String> implements ILocaleString {
    private static final long serialVersionUID = 1L;

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public static LocaleString fromMap(Map<String, String> map) {
        LocaleString localeString = new LocaleString();
        if (map != null) {
            localeString.putAll(map);
        }
        return localeString;
    }

    @Override
    public String getLocaleValue() {
        return get(Lang.get().name());
    }

    @Override
    public void setLocaleValue(String value) {
        put(Lang.get().name(), value);
    }

    @Override
    public String getItem(String localeId) {
        return get(localeId);
    }

    @Override
    public void setItem(String localeId, String value) {
        put(localeId, value);
    }

    @Override
    public String toString() {
        String value = getLocaleValue();
        return value == null ? "" : value;
    }
}
