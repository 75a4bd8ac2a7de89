// Stand-in for the platform's kd.bos.mvc.list.ListView: the server-side page of a list form.
package kd.bos.mvc.list;

import kd.bos.list.IListModel;
import kd.bos.list.IListView;
import kd.bos.mvc.form.FormView;

public class ListView extends FormView implements IListView {

    @Override
    public IListModel getListModel() {
        return null;
    }

    public void refresh() {
    }
}
