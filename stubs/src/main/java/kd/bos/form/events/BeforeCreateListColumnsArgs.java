// Stand-in for the platform's kd.bos.form.events.BeforeCreateListColumnsArgs: the columns a list is about to build, open to changes.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.list.IListColumn;

public class BeforeCreateListColumnsArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private List<IListColumn> listColumns = new ArrayList<>();

    public BeforeCreateListColumnsArgs(Object source) {
        super(source);
    }

    public List<IListColumn> getListColumns() {
        return listColumns;
    }

    public IListColumn getListColumn(String key) {
        for (IListColumn column : listColumns) {
            if (key != null && key.equals(column.getListFieldKey())) {
                return column;
            }
        }
        return null;
    }
}
