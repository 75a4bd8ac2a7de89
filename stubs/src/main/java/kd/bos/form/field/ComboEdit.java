// Stand-in for the platform's kd.bos.form.field.ComboEdit: drop-down field editor whose options can be replaced.
package kd.bos.form.field;

import java.util.List;

public class ComboEdit extends FieldEdit {
    private List<ComboItem> comboItems;

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }

    /** The items the drop-down offers now (null until a plug-in sets them). */
    public List<ComboItem> getComboItems() {
        return comboItems;
    }
}
