// Stand-in for the platform's kd.bos.form.field.events.AfterF7SelectListener: called after an F7 selection.
package kd.bos.form.field.events;

public interface AfterF7SelectListener {
    void afterF7Select(AfterF7SelectEvent evt);
}
