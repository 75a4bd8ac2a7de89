// Stand-in for the platform's kd.bos.entity.filter.FilterParameter: the filter a list queries with (filters set one after another all hold).
package kd.bos.entity.filter;

import kd.bos.orm.query.QFilter;

public class FilterParameter {
    private QFilter filter;

    public QFilter getFilter() {
        return filter;
    }

    /** Sets a filter; one set before is kept, and both must hold (the given filters are not changed). */
    public void setFilter(QFilter filter) {
        this.filter = this.filter == null || filter == null ? filter
                : new QFilter("1", "=", 1).and(this.filter).and(filter);
    }
}
