// Stand-in for the platform's kd.bos.form.control.Html: control showing an HTML fragment.
package kd.bos.form.control;

public class Html extends Control {
    private String content;

    public void setConent(String content) {
        this.content = content;
    }
}
