// Stand-in for the platform's kd.bos.filter.FilterContainer: the filter panel control of a list.
package kd.bos.filter;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class FilterContainer extends Control {
    private LocaleString title;

    public void setTitle(LocaleString title) {
        this.title = title;
    }
}
