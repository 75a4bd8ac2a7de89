// Stand-in for the platform's kd.bos.form.control.EntryGrid: entry (detail rows) grid control.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.control.events.RowClickEventListener;

public class EntryGrid extends AbstractGrid {
    private EntryData entryData = new EntryData();
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();

    /** The rows the grid shows: the entry's rows in the view's model (or the data set on it when not bound). */
    public EntryData getEntryData() {
        IDataModel model = getView() == null ? null : getView().getModel();
        if (model != null && model.getProperty(getKey()) instanceof EntryProp) {
            entryData.setDataEntitys(model.getEntryEntity(getKey()).toArray(new DynamicObject[0]));
        }
        return entryData;
    }

    public void setEntryData(EntryData entryData) {
        this.entryData = entryData;
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    /** The row click listeners (for the host's row click, kd.bos.standin.GridHost). */
    public List<RowClickEventListener> getRowClickListeners() {
        return rowClickListeners;
    }
}
