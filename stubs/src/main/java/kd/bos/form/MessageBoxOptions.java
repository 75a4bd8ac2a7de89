// Stand-in for the platform's kd.bos.form.MessageBoxOptions: which buttons a confirm box shows.
package kd.bos.form;

public enum MessageBoxOptions {
    OKCancel,
    YesNo
}
