// Stand-in for the platform's kd.bos.form.ConfirmTypes: the kind of confirmation a confirm box asks for.
package kd.bos.form;

public enum ConfirmTypes {
    Default,
    Save
}
