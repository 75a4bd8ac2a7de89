package kd.bd.assistant.plugin.handler;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.exception.KDException;

/**
 * Base of a handler chain. Each handler converts the values it recognises and otherwise delegates
 * to next, or returns null when next is unset.
 */
public abstract class ValuePropertyMappingHandler {
    /**
     * 处理者类
     */
    protected ValuePropertyMappingHandler next;
    /**
     * @Descripton: 处理方法
     * @param property 字段信息
     * @param value 值
     */
    public abstract Object handle(IDataEntityProperty property, Object value) throws KDException;

    /**
     * @Descripton: 设置处理者
     * @param handler 处理者类
     */
    public void setNextHandler(ValuePropertyMappingHandler handler) {
        // Replaces any successor set before.
        this.next = handler;
    }
}
