// Stand-in for the platform's kd.bos.form.control.Label: text label control.
package kd.bos.form.control;

public class Label extends Control {
    private String text;

    public void setText(String text) {
        this.text = text;
    }
}
