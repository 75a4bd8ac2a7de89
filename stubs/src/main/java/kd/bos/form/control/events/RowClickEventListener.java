// Stand-in for the platform's kd.bos.form.control.events.RowClickEventListener: listener for grid row clicks.
package kd.bos.form.control.events;

public interface RowClickEventListener {
    void entryRowClick(RowClickEvent evt);
}
