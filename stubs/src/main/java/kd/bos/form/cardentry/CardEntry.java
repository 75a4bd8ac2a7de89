// Stand-in for the platform's kd.bos.form.cardentry.CardEntry: card-style entry grid; selecting a card makes its row the entry's current row.
package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.bill.BillModel;

public class CardEntry extends EntryGrid {
    public void selectCard(int row) {
        selectRows(row);
        if (getView() != null && getView().getModel() instanceof BillModel) {
            ((BillModel) getView().getModel()).setEntryCurrentRowIndex(getKey(), row);
        }
    }
}
