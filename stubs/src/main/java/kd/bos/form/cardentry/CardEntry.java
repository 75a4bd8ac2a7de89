// Stand-in for the platform's kd.bos.form.cardentry.CardEntry: card-style entry grid.
package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {
    public void selectCard(int row) {
        selectRows(row);
    }
}
