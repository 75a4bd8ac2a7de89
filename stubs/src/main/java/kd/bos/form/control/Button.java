// Stand-in for the platform's kd.bos.form.control.Button: a clickable button control.
package kd.bos.form.control;

public class Button extends Control {
}
