// Stand-in for the platform's kd.bos.form.control.TreeView: tree control with its client state and node listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;

public class TreeView extends Control {
    private TreeState treeState = new TreeState();
    private final List<TreeNodeQueryListener> treeNodeQueryListeners = new ArrayList<>();
    private final List<TreeNodeClickListener> treeNodeClickListeners = new ArrayList<>();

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

    public void addNode(TreeNode node) {
    }

    public void addNodes(List<TreeNode> nodes) {
    }

    public void updateNode(TreeNode node) {
    }

    public void deleteNode(String nodeId) {
    }

    public void deleteNodes(List<String> nodeIds) {
    }

    public void deleteAllNodes() {
    }

    public void focusNode(TreeNode node) {
    }

    public void showNode(String nodeId) {
    }

    public void expand(String nodeId) {
    }

    public void treeNodeClick(String parentId, String nodeId) {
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
