// Stand-in helper (no platform class): the host's part for trees — after a tree list is bound its tree list view gets its model and refreshes and the client loads the opened nodes; a node's children are asked for (tree list plug-ins' refreshNode unless the list's tree list view answers node queries itself, then the query listeners); a caller expands, clicks and searches as the user; the save of tree base data keeps level and longnumber.
package kd.bos.standin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.AbstractTreeListView;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.list.plugin.ListViewPluginProxy;
import kd.bos.mvc.form.FormView;

public final class TreeHost {
    private TreeHost() {
    }

    /** After a list is bound: its tree list view (if any) gets its model and refreshes; the client then loads the opened nodes. */
    static void open(FormView view) {
        AbstractTreeListView treeList = treeListView(view);
        if (treeList == null || treeList.getTreeView() == null) {
            return;
        }
        treeList.getTreeModel();
        treeList.refresh();
        TreeView tree = treeList.getTreeView();
        for (String nodeId : tree.openedUnloadedIds()) {
            tree.expand(nodeId);
        }
    }

    /** The tree list view a tree list plug-in created for the list, or null. */
    public static AbstractTreeListView treeListView(FormView view) {
        Object proxy = view.getService(FormViewPluginProxy.class);
        return proxy instanceof ListViewPluginProxy ? ((ListViewPluginProxy) proxy).getTreeListView() : null;
    }

    public static TreeView tree(FormView view) {
        return view.getControl("treeview");
    }

    /**
     * The client asks for the children of a node: the base tree list view asks the tree list plug-ins' refreshNode
     * (children they give are shown under the node), unless the list's own tree list view answers node queries
     * itself; then the tree's query listeners.
     */
    public static void queryChildren(TreeView tree, String parentId, String nodeId) {
        if (tree.getView() instanceof FormView
                && !(treeListView((FormView) tree.getView()) instanceof TreeNodeQueryListener)) {
            RefreshNodeEvent refresh = new RefreshNodeEvent(tree, nodeId);
            Host.fire((FormView) tree.getView(), p -> {
                if (p instanceof AbstractTreeListPlugin) {
                    ((AbstractTreeListPlugin) p).refreshNode(refresh);
                }
            });
            if (refresh.getChildNodes() != null) {
                tree.addChildNodes(nodeId, refresh.getChildNodes());
            }
        }
        TreeNodeEvent event = new TreeNodeEvent(tree, parentId == null ? "" : parentId, nodeId);
        tree.setQuerying(nodeId);
        try {
            for (TreeNodeQueryListener listener : new java.util.ArrayList<>(tree.getTreeNodeQueryListeners())) {
                listener.queryTreeNodeChildren(event);
            }
        } finally {
            tree.setQuerying(null);
        }
    }

    /** The user expands a node of the view's tree. */
    public static void expand(FormView view, String nodeId) {
        tree(view).expand(nodeId);
    }

    /** The user clicks a node of the view's tree (it gets the focus; the list beside follows). */
    public static void click(FormView view, String nodeId) {
        TreeView tree = tree(view);
        String parentId = tree.getParentNodeId(nodeId);
        tree.treeNodeClick(parentId == null ? "" : parentId, nodeId);
    }

    /** The user types text in the tree's search box ("searchap") and presses Enter. */
    public static void search(FormView view, String text) {
        Control box = view.getControl("searchap");
        SearchEnterEvent event = new SearchEnterEvent(box != null ? box : tree(view), text);
        Host.fire(view, p -> {
            if (p instanceof AbstractTreeListPlugin) {
                ((AbstractTreeListPlugin) p).search(event);
            }
        });
    }

    /**
     * The platform's save of tree base data (an entity with a parent field, a number and a longnumber): each
     * record's longnumber ("parent's.number") and level follow its parent.
     */
    static void treeFields(DynamicObject[] entities) {
        for (DynamicObject entity : entities) {
            DynamicObjectType type = entity.getDynamicObjectType();
            String parentKey = null;
            for (IDataEntityProperty property : type.getProperties()) {
                if (property instanceof ParentBasedataProp) {
                    parentKey = property.getName();
                }
            }
            if (parentKey == null || type.getProperty("longnumber") == null || type.getProperty("number") == null) {
                continue;
            }
            DynamicObject parent = entity.getDynamicObject(parentKey);
            String number = entity.getString("number");
            entity.set("longnumber", parent == null ? number : parent.getString("longnumber") + "." + number);
            if (type.getProperty("level") != null) {
                entity.set("level", parent == null ? 1 : parent.getInt("level") + 1);
            }
        }
    }
}
