// Stand-in helper (no platform class): the host's part for a click on an entry grid row — the row becomes the entry's current row and selection, then the grid's row click listeners get entryRowClick.
package kd.bos.standin;

import java.util.ArrayList;

import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.form.FormView;

final class GridHost {
    private GridHost() {
    }

    static void rowClick(FormView view, String entryKey, int row) {
        EntryGrid grid = view.getControl(entryKey);
        grid.selectRows(row);
        ((BillModel) view.getModel()).setEntryCurrentRowIndex(entryKey, row);
        RowClickEvent event = new RowClickEvent(grid, row);
        for (RowClickEventListener listener : new ArrayList<>(grid.getRowClickListeners())) {
            listener.entryRowClick(event);
        }
    }
}
