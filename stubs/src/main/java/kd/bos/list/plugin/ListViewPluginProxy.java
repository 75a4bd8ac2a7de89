// Stand-in for the platform's kd.bos.list.plugin.ListViewPluginProxy: the list view's plug-in dispatcher; knows the tree list view.
package kd.bos.list.plugin;

import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.AbstractTreeListView;

public class ListViewPluginProxy extends FormViewPluginProxy {

    private AbstractTreeListView treeListView;

    public AbstractTreeListView getTreeListView() {
        return treeListView;
    }

    public void setTreeListView(AbstractTreeListView treeListView) {
        this.treeListView = treeListView;
    }
}
