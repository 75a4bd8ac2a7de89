// Stand-in for the platform's kd.bos.form.control.EntryGrid: entry (detail rows) grid control.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.RowClickEventListener;

public class EntryGrid extends AbstractGrid {
    private EntryData entryData = new EntryData();
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();

    public EntryData getEntryData() {
        return entryData;
    }

    public void setEntryData(EntryData entryData) {
        this.entryData = entryData;
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }
}
