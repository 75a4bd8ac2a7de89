// Stand-in for the platform's kd.bos.list.events.CreateListColumnsListener: told before a bill list builds its columns.
package kd.bos.list.events;

import kd.bos.form.events.BeforeCreateListColumnsArgs;

public interface CreateListColumnsListener {

    void createListColumns(BeforeCreateListColumnsArgs args);
}
