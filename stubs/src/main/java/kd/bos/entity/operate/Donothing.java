// Stand-in for the platform's kd.bos.entity.operate.Donothing: the do-nothing form operation.
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class Donothing extends FormOperate {
}
