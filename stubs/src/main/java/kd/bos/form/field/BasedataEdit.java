// Stand-in for the platform's kd.bos.form.field.BasedataEdit: base-data (F7 picker) field editor with its filters and F7 listeners.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailListener;
import kd.bos.orm.query.QFilter;

public class BasedataEdit extends FieldEdit {
    private QFilter qFilter;
    private List<QFilter> qFilters;
    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();
    private final List<AfterF7SelectListener> afterF7SelectListeners = new ArrayList<>();
    private final List<BeforeF7ViewDetailListener> beforeF7ViewDetailListeners = new ArrayList<>();
    private List<kd.bos.dataentity.entity.DynamicObject> f7List;

    public void setQFilter(QFilter qFilter) {
        this.qFilter = qFilter;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
        afterF7SelectListeners.add(listener);
    }

    public void addBeforeF7ViewDetailListener(BeforeF7ViewDetailListener listener) {
        beforeF7ViewDetailListeners.add(listener);
    }

    /**
     * A plug-in clicks the field's F7 button: the picker opens as on the user's click, its beforeF7Select listeners
     * get no source method (not the user's click); the records it lists are kept (getF7List).
     */
    public void click() {
        f7List = kd.bos.standin.Host.openF7((kd.bos.mvc.form.FormView) getView(), getKey(), -1, null);
    }

    // ---- for the host's F7 (kd.bos.standin.F7Host) ----

    public QFilter getQFilter() {
        return qFilter;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public List<BeforeF7SelectListener> getBeforeF7SelectListeners() {
        return beforeF7SelectListeners;
    }

    public List<AfterF7SelectListener> getAfterF7SelectListeners() {
        return afterF7SelectListeners;
    }

    public List<BeforeF7ViewDetailListener> getBeforeF7ViewDetailListeners() {
        return beforeF7ViewDetailListeners;
    }

    /** The records the picker listed when a plug-in last clicked the field (null: never clicked). */
    public List<kd.bos.dataentity.entity.DynamicObject> getF7List() {
        return f7List;
    }
}
