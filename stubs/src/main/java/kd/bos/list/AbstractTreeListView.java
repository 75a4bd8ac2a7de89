// Stand-in for the platform's kd.bos.list.AbstractTreeListView: the tree beside a list; holds the list view, its tree control and tree model.
package kd.bos.list;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.control.TreeView;

public abstract class AbstractTreeListView {

    protected IListView view;
    protected TreeView treeview;
    protected ITreeModel treeModel;

    public void initialize(IListView view, TreeView treeView) {
        this.view = view;
        this.treeview = treeView;
    }

    public TreeView getTreeView() {
        return treeview;
    }

    public ITreeModel getTreeModel() {
        return treeModel;
    }

    public void refresh() {
    }

    public void refreshTreeView() {
    }

    public void queryTreeNodeChildren(String nodeId, String parentId) {
    }
}
