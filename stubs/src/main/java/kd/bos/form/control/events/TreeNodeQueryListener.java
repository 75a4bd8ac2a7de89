// Stand-in for the platform's kd.bos.form.control.events.TreeNodeQueryListener: asked for a node's children when it expands.
package kd.bos.form.control.events;

public interface TreeNodeQueryListener {
    void queryTreeNodeChildren(TreeNodeEvent evt);
}
