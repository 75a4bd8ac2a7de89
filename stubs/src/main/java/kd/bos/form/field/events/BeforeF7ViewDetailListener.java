// Stand-in for the platform's kd.bos.form.field.events.BeforeF7ViewDetailListener: called before an F7 value's detail form opens.
package kd.bos.form.field.events;

public interface BeforeF7ViewDetailListener {
    void beforeF7ViewDetail(BeforeF7ViewDetailEvent evt);
}
