// Stand-in for the platform's kd.bos.entity.operate.Save: the save form operation.
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class Save extends FormOperate {
}
