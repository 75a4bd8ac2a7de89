// Stand-in for the platform's kd.bos.list.plugin.AbstractTreeListPlugin: base of plug-ins for lists with a tree beside them.
package kd.bos.list.plugin;

import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.list.events.CreateTreeListViewEvent;

public abstract class AbstractTreeListPlugin extends AbstractListPlugin {

    public void createTreeListView(CreateTreeListViewEvent e) {
    }

    public void refreshNode(RefreshNodeEvent e) {
    }

    public void search(SearchEnterEvent evt) {
    }
}
