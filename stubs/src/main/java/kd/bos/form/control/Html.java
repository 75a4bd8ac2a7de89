// Stand-in for the platform's kd.bos.form.control.Html: control showing an HTML fragment (kept for a caller to read).
package kd.bos.form.control;

public class Html extends Control {
    private String content;

    public void setConent(String content) {
        this.content = content;
    }

    /** What the control shows (for a caller). */
    public String getContent() {
        return content;
    }
}
