// Stand-in for the platform's kd.bos.form.control.TreeView: tree control; keeps the nodes the client shows (by id, under their parent), its state (focus, selection, expanded nodes) and fires its node listeners; kd.bos.standin.TreeHost acts on it as the user.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.list.BillList;
import kd.bos.standin.TreeHost;

public class TreeView extends Control {
    private TreeState treeState = new TreeState();
    private final List<TreeNodeQueryListener> treeNodeQueryListeners = new ArrayList<>();
    private final List<TreeNodeClickListener> treeNodeClickListeners = new ArrayList<>();
    /** The shown nodes by id; their parent is the node they hang under. */
    private final Map<String, TreeNode> nodes = new LinkedHashMap<>();
    private final Map<String, String> parents = new HashMap<>();
    /** Nodes whose children have been loaded (given with the node or queried). */
    private final Set<String> loaded = new LinkedHashSet<>();
    private final Set<String> expanded = new LinkedHashSet<>();
    private String querying;

    public TreeState getTreeState() {
        return treeState;
    }

    public void setTreeState(TreeState treeState) {
        this.treeState = treeState;
    }

    public void addTreeNodeQueryListener(TreeNodeQueryListener listener) {
        treeNodeQueryListeners.add(listener);
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        treeNodeClickListeners.add(listener);
    }

    /**
     * Shows a node (and the children it carries) under its parentid; a node of the same id is replaced. A parentid
     * the client does not show ("0") leaves the node where it was, else puts it under the node whose children are
     * being asked for, else under the root.
     */
    public void addNode(TreeNode node) {
        if (node == null) {
            return;
        }
        String parentId = node.getParentid();
        if (parentId != null && !parentId.isEmpty() && !nodes.containsKey(parentId)) {
            parentId = parents.containsKey(node.getId()) ? parents.get(node.getId()) : querying != null ? querying
                    : root() != null ? root() : parentId;
        }
        put(parentId, node);
    }

    /** The top node the client shows (the tree's root), or null. */
    private String root() {
        for (Map.Entry<String, String> entry : parents.entrySet()) {
            if (entry.getValue() == null || entry.getValue().isEmpty()) {
                return entry.getKey();
            }
        }
        return null;
    }

    /** The host's part: the node whose children the client is asking for (null when done). */
    public void setQuerying(String nodeId) {
        querying = nodeId;
    }

    public void addNodes(List<TreeNode> nodes) {
        for (TreeNode node : nodes == null ? new ArrayList<TreeNode>() : nodes) {
            addNode(node);
        }
    }

    /** The host's part: shows the children a node was refreshed with, under that node. */
    public void addChildNodes(String parentId, List<TreeNode> children) {
        for (TreeNode child : children) {
            if (child != null) {
                put(parentId, child);
            }
        }
        loaded.add(parentId);
    }

    private void put(String parentId, TreeNode node) {
        deleteNode(node.getId());
        nodes.put(node.getId(), node);
        parents.put(node.getId(), parentId);
        List<TreeNode> children = node.getChildren();
        if (children != null && !children.isEmpty()) {
            for (TreeNode child : new ArrayList<>(children)) {
                if (child != null) {
                    put(node.getId(), child);
                }
            }
            loaded.add(node.getId());
        }
    }

    /** Refreshes a shown node: the client shows it as given (as it is when the page's actions are sent) and loads its children again (at once when it is expanded). */
    public void updateNode(TreeNode node) {
        if (node == null || !nodes.containsKey(node.getId())) {
            return;
        }
        boolean wasExpanded = expanded.contains(node.getId());
        put(parents.get(node.getId()), node);
        if (wasExpanded) {
            expand(node.getId());
        }
    }

    public void deleteNode(String nodeId) {
        if (nodeId == null || !nodes.containsKey(nodeId)) {
            return;
        }
        for (String child : childIds(nodeId)) {
            deleteNode(child);
        }
        nodes.remove(nodeId);
        parents.remove(nodeId);
        loaded.remove(nodeId);
        expanded.remove(nodeId);
    }

    public void deleteNodes(List<String> nodeIds) {
        for (String nodeId : nodeIds == null ? new ArrayList<String>() : nodeIds) {
            deleteNode(nodeId);
        }
    }

    public void deleteAllNodes() {
        nodes.clear();
        parents.clear();
        loaded.clear();
        expanded.clear();
    }

    /** Focuses (and selects) a node, as the client does. */
    public void focusNode(TreeNode node) {
        if (node == null) {
            return;
        }
        TreeNode shown = nodes.get(node.getId());
        Map<String, Object> focus = new HashMap<>();
        focus.put("id", node.getId());
        focus.put("parentid", shown != null ? parents.get(node.getId()) : node.getParentid());
        focus.put("text", shown != null ? shown.getText() : node.getText());
        treeState.setFocusNodeId(node.getId());
        treeState.setFocusNode(focus);
        List<String> selected = new ArrayList<>();
        selected.add(node.getId());
        treeState.setSelectedNodeId(selected);
    }

    /** Makes a node visible: its ancestors are expanded on the client. */
    public void showNode(String nodeId) {
        for (String id = parents.get(nodeId); id != null && nodes.containsKey(id); id = parents.get(id)) {
            expanded.add(id);
        }
    }

    /** Expands a node; the client asks for its children when they are not loaded yet. */
    public void expand(String nodeId) {
        TreeNode node = nodes.get(nodeId);
        if (node == null) {
            return;
        }
        expanded.add(nodeId);
        if (!loaded.contains(nodeId) && node.getChildren() != null) {
            loaded.add(nodeId);
            TreeHost.queryChildren(this, parents.get(nodeId), nodeId);
        }
    }

    public List<TreeNodeQueryListener> getTreeNodeQueryListeners() {
        return treeNodeQueryListeners;
    }

    /** Clicks a node, as the client does: it gets the focus, the click listeners run, the list beside refreshes. */
    public void treeNodeClick(String parentId, String nodeId) {
        TreeNode node = nodes.get(nodeId);
        focusNode(node != null ? node : new TreeNode(parentId, nodeId, null, false));
        TreeNodeEvent event = new TreeNodeEvent(this, parentId, nodeId);
        for (TreeNodeClickListener listener : new ArrayList<>(treeNodeClickListeners)) {
            listener.treeNodeClick(event);
        }
        Control list = getView() == null ? null : getView().getControl("billlistap");
        if (list instanceof BillList) {
            ((BillList) list).refresh();
        }
    }

    // ---- what the client shows, for a caller ----

    public TreeNode getNode(String nodeId) {
        return nodes.get(nodeId);
    }

    /** The id of the node a shown node hangs under. */
    public String getParentNodeId(String nodeId) {
        return parents.get(nodeId);
    }

    /** The ids of the nodes shown under a node, in the order shown. */
    public List<String> childIds(String parentId) {
        List<String> ids = new ArrayList<>();
        for (Map.Entry<String, String> entry : parents.entrySet()) {
            if (entry.getValue() != null && entry.getValue().equals(parentId)) {
                ids.add(entry.getKey());
            }
        }
        ids.sort((a, b) -> indexOf(a) - indexOf(b));
        return ids;
    }

    private int indexOf(String nodeId) {
        int i = 0;
        for (String id : nodes.keySet()) {
            if (id.equals(nodeId)) {
                return i;
            }
            i++;
        }
        return -1;
    }

    /** The texts of the nodes shown under a node. */
    public List<String> childTexts(String parentId) {
        List<String> texts = new ArrayList<>();
        for (String id : childIds(parentId)) {
            texts.add(nodes.get(id).getText());
        }
        return texts;
    }

    public boolean isExpanded(String nodeId) {
        return expanded.contains(nodeId);
    }

    /** Opened nodes whose children are not loaded yet (the client queries them once shown). */
    public List<String> openedUnloadedIds() {
        List<String> ids = new ArrayList<>();
        for (TreeNode node : nodes.values()) {
            if (node.getIsOpened() && node.getChildren() != null && !loaded.contains(node.getId())) {
                ids.add(node.getId());
            }
        }
        return ids;
    }

    public static class TreeState {
        private String focusNodeId;
        private Map<String, Object> focusNode;
        private List<String> selectedNodeId = new ArrayList<>();

        public String getFocusNodeId() {
            return focusNodeId;
        }

        public void setFocusNodeId(String focusNodeId) {
            this.focusNodeId = focusNodeId;
        }

        public Map<String, Object> getFocusNode() {
            return focusNode;
        }

        public void setFocusNode(Map<String, Object> focusNode) {
            this.focusNode = focusNode;
        }

        public List<String> getSelectedNodeId() {
            return selectedNodeId;
        }

        public void setSelectedNodeId(List<String> selectedNodeId) {
            this.selectedNodeId = selectedNodeId;
        }
    }
}
