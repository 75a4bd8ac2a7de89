// Stand-in for the platform's kd.bos.mvc.list.TreeListModel: the tree model of a tree list page (root node, list filter, page cache).
package kd.bos.mvc.list;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.list.plugin.ListViewPluginProxy;
import kd.bos.orm.query.QFilter;

public class TreeListModel implements ITreeModel {

    private String pageId;
    private MainEntityType entityType;
    private TreeNode root;
    private IPageCache cache;
    private ListViewPluginProxy pluginProxy;

    public TreeListModel(String pageId, MainEntityType entityType) {
        this.pageId = pageId;
        this.entityType = entityType;
    }

    @Override
    public TreeNode getRoot() {
        return root;
    }

    @Override
    public void setRoot(TreeNode root) {
        this.root = root;
    }

    @Override
    public QFilter getListFilter() {
        // This stub always gives null and keeps no filter of its own, so no filter is built from
        // the tree's state whatever nodes it holds.
        return null;
    }

    public void setCache(IPageCache cache) {
        this.cache = cache;
    }

    public void setPluginProxy(ListViewPluginProxy pluginProxy) {
        this.pluginProxy = pluginProxy;
    }
}
