// Stand-in for the platform's kd.bos.entity.datamodel.ITreeModel: the model behind a tree list (root node, list filter).
package kd.bos.entity.datamodel;

import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;

public interface ITreeModel {
    TreeNode getRoot();

    void setRoot(TreeNode root);

    QFilter getListFilter();
}
