// Stand-in for the platform's kd.bos.form.MessageBoxResult: the button a user answered a message box with.
package kd.bos.form;

public enum MessageBoxResult {
    Yes,
    Cancel
}
