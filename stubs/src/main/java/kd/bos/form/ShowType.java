// Stand-in for the platform's kd.bos.form.ShowType: how a form is opened (modal, floating, new tab).
package kd.bos.form;

public enum ShowType {
    Modal,
    Floating,
    MainNewTabPage;

    public int getValue() {
        return ordinal();
    }
}
