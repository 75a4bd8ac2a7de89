// Stand-in for the platform's kd.bos.form.field.events.AfterF7SelectEvent: the row picked in an F7 list, or the values typed instead.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;

public class AfterF7SelectEvent extends EventObject {
    private ListSelectedRow listSelectedRow;
    private List<Object> inputValues = new ArrayList<>();

    public AfterF7SelectEvent(Object source) {
        super(source);
    }

    public ListSelectedRow getListSelectedRow() {
        return listSelectedRow;
    }

    public void setListSelectedRow(ListSelectedRow listSelectedRow) {
        this.listSelectedRow = listSelectedRow;
    }

    public List<Object> getInputValues() {
        return inputValues;
    }

    public void setInputValues(List<Object> inputValues) {
        this.inputValues = inputValues;
    }
}
