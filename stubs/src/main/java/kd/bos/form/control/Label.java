// Stand-in for the platform's kd.bos.form.control.Label: text label control (its text kept for a caller to read).
package kd.bos.form.control;

public class Label extends Control {
    private String text;

    public void setText(String text) {
        this.text = text;
    }

    /** What the label shows (for a caller). */
    public String getText() {
        return text;
    }
}
