// Stand-in for the platform's kd.bos.form.field.events.BeforeF7ViewDetailEvent: cancellable event before an F7 value's detail form opens.
package kd.bos.form.field.events;

import java.util.EventObject;

/**
 * Row key and pk id are fixed at construction; only the cancel flag changes, starting false.
 */
public class BeforeF7ViewDetailEvent extends EventObject {
    private final int rowKey;
    private final Object pkId;
    private boolean cancel;

    public BeforeF7ViewDetailEvent(Object source, int rowKey, Object pkId) {
        super(source);
        this.rowKey = rowKey;
        this.pkId = pkId;
    }

    public int getRowKey() {
        return rowKey;
    }

    public Object getPkId() {
        return pkId;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
