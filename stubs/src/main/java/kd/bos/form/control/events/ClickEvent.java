// Stand-in for the platform's kd.bos.form.control.events.ClickEvent: a control was clicked (source is the control).
package kd.bos.form.control.events;

import java.util.EventObject;

public class ClickEvent extends EventObject {
    public ClickEvent(Object source) {
        super(source);
    }
}
