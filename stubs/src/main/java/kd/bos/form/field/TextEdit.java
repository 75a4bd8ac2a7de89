// Stand-in for the platform's kd.bos.form.field.TextEdit: text field editor.
package kd.bos.form.field;

public class TextEdit extends FieldEdit {
}
