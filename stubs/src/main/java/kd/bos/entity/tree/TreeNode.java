// Stand-in for the platform's kd.bos.entity.tree.TreeNode: a tree view node (id, parent id, text, children); a JSON bean.
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

public class TreeNode {
    private String id;
    private String parentid;
    private String text;
    private boolean isOpened;
    private List<TreeNode> children;

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text, boolean isOpened) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
        this.isOpened = isOpened;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean getIsOpened() {
        return isOpened;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    public void addChildren(List<TreeNode> nodes) {
        if (nodes == null) {
            return;
        }
        if (children == null) {
            children = new ArrayList<>();
        }
        children.addAll(nodes);
    }

    // Collects the descendants whose text contains the given text, searching at most maxLevel levels down.
    public List<TreeNode> getTreeNodeListByText(List<TreeNode> result, String text, int maxLevel) {
        if (children == null || text == null || maxLevel <= 0) {
            return result;
        }
        for (TreeNode child : children) {
            if (child == null) {
                continue;
            }
            if (child.getText() != null && child.getText().contains(text)) {
                result.add(child);
            }
            child.getTreeNodeListByText(result, text, maxLevel - 1);
        }
        return result;
    }
}
