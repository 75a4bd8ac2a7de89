// Stand-in for the platform's kd.bos.entity.operate.StatusConvert: a status-changing form operation (enable, disable...).
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class StatusConvert extends FormOperate {
}
