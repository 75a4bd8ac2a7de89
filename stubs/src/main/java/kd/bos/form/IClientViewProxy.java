// Stand-in for the platform's kd.bos.form.IClientViewProxy: the page's client-side state as the server last received it.
package kd.bos.form;

import kd.bos.form.control.AbstractGrid;

public interface IClientViewProxy {

    AbstractGrid.GridState getEntryState(String key);
}
