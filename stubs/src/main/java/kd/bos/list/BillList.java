// Stand-in for the platform's kd.bos.list.BillList: the list grid control of a list form (selection, filter, refresh, cell styles).
package kd.bos.list;

import java.util.EventObject;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.list.events.CreateListColumnsListener;

public class BillList extends Control {

    public ListSelectedRowCollection getSelectedRows() {
        return null;
    }

    public void clearSelection() {
    }

    public void setClearSelection(boolean clearSelection) {
    }

    public void refresh() {
    }

    public AbstractGrid.GridState getEntryState() {
        return null;
    }

    public IListModel getListModel() {
        return null;
    }

    public List<ListField> getListFields() {
        return null;
    }

    public FilterParameter getFilterParameter() {
        return null;
    }

    public FilterParameter getQueryFilterParameter() {
        return null;
    }

    public void setQueryFilterParameter(FilterParameter filterParameter) {
    }

    public void setCellStyle(List<CellStyle> cellStyles) {
    }

    public void addBeforeBindDataListener(Consumer<EventObject> listener) {
    }

    public void addBeforePackageDataListener(Consumer<BeforePackageDataEvent> listener) {
    }

    public void addCreateListColumnsListener(CreateListColumnsListener listener) {
    }
}
