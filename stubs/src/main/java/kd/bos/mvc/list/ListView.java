// Stand-in for the platform's kd.bos.mvc.list.ListView: the page of a list form; its list model and refresh are its BillList's.
package kd.bos.mvc.list;

import kd.bos.list.BillList;
import kd.bos.list.IListModel;
import kd.bos.list.IListView;
import kd.bos.mvc.form.FormView;

public class ListView extends FormView implements IListView {

    public BillList getBillList() {
        return getControl("billlistap");
    }

    @Override
    public IListModel getListModel() {
        return getBillList().getListModel();
    }

    public void refresh() {
        getBillList().refresh();
    }

    /** A list page shown anew reloads its list. */
    @Override
    public void updateView() {
        refresh();
    }
}
