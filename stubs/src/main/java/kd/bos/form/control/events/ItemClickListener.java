// Stand-in for the platform's kd.bos.form.control.events.ItemClickListener: listener for toolbar/menu item clicks.
package kd.bos.form.control.events;

public interface ItemClickListener {
    default void beforeItemClick(BeforeItemClickEvent evt) {
    }

    default void itemClick(ItemClickEvent evt) {
    }
}
