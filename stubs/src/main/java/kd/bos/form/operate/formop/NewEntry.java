// Stand-in for the platform's kd.bos.form.operate.formop.NewEntry: the form operation that adds an entry row.
package kd.bos.form.operate.formop;

import kd.bos.form.operate.FormOperate;

public class NewEntry extends FormOperate {
}
