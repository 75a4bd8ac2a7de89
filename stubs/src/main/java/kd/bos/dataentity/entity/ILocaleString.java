// Stand-in for the platform's kd.bos.dataentity.entity.ILocaleString: a text per locale id (zh_CN, en_US, ...).
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString extends Map<String, String> {
    String getLocaleValue();

    void setLocaleValue(String value);

    String getItem(String localeId);

    void setItem(String localeId, String value);
}
