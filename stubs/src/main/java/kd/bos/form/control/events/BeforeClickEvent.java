// Stand-in for the platform's kd.bos.form.control.events.BeforeClickEvent: cancellable event before a control click.
package kd.bos.form.control.events;

public class BeforeClickEvent extends ClickEvent {
    private boolean cancel;

    public BeforeClickEvent(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
