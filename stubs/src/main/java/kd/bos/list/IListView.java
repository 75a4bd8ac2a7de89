// Stand-in for the platform's kd.bos.list.IListView: a list form page, with its list model.
package kd.bos.list;

import kd.bos.form.IFormView;

public interface IListView extends IFormView {

    IListModel getListModel();
}
