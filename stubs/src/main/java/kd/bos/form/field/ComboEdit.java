// Stand-in for the platform's kd.bos.form.field.ComboEdit: drop-down field editor whose options can be replaced.
package kd.bos.form.field;

import java.util.List;

public class ComboEdit extends FieldEdit {
    private List<ComboItem> comboItems;

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }
}
