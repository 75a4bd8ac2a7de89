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

    public void click() {
    }
}
