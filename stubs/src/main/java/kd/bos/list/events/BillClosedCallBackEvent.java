// Stand-in for the platform's kd.bos.list.events.BillClosedCallBackEvent: a bill form opened from a list was closed.
package kd.bos.list.events;

import kd.bos.form.events.ClosedCallBackEvent;

public class BillClosedCallBackEvent extends ClosedCallBackEvent {

    private static final long serialVersionUID = 1L;

    public BillClosedCallBackEvent(Object source, String actionId, Object returnData) {
        super(source, actionId, returnData);
    }
}
