// Stand-in for the platform's kd.bos.form.MessageTypes: the style of a message box.
package kd.bos.form;

public enum MessageTypes {
    Default
}
