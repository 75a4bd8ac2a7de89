/*
 * Turns a map of language codes to text into a LocaleString for multi-language text fields, as one
 * link in the handler chain. A non-map value for such a field raises a KDException. Other fields
 * go to the next handler, or map to null when none is set.
 */
package kd.bd.assistant.plugin.handler;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * @description: 多语言文本处理类
 */
public class MultiLangPropertyMappingHandler extends ValuePropertyMappingHandler {

    /**
     * @Descripton: 处理多语言文本的字段
     * @param property 字段信息
     * @param value 值
     */
    @SuppressWarnings("unchecked")
    @Override
    public Object handle(IDataEntityProperty property, Object value) throws KDException {
        // Null is returned before the property type is checked, so a null value never reaches the
        // map check or the next handler.
        if(value == null){
            return null;
        }
        if (property instanceof MuliLangTextProp) {
            LocaleString localeString = null;
            if(value instanceof Map){
                Map<String, String> multiLangString = (Map)value;
                // 语种到文本的映射，如 {"zh_CN":"中文","en_US":"English"}
                localeString = LocaleString.fromMap(multiLangString);
            }else {
                // Any value that is not a Map, such as a plain string, is rejected with error code
                // 001 and a localized message instead of being converted.
                throw new KDException(
                        new ErrorCode("001", ResManager.loadKDString("多语言字段处理异常。",
                                "MultiLangPropertyMappingHandler_0", "bos-i18nbd-formplugin", new Object[0])), new Object[0]);
            }
            return localeString;
        }
        if (null == next) {
            return null;
        }
        return next.handle(property, value);
    }
}
