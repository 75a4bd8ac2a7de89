// Stand-in for the platform's kd.bos.form.events.PreOpenFormEventArgs: a form is about to open; the source is its show parameter, still changeable.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;

public class PreOpenFormEventArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    public PreOpenFormEventArgs(FormShowParameter formShowParameter) {
        super(formShowParameter);
    }

    public FormShowParameter getFormShowParameter() {
        return (FormShowParameter) getSource();
    }
}
