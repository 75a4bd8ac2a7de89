// Stand-in for the platform's kd.bos.form.operate.FormOperate: a form operation with its type, option variables and parameters.
package kd.bos.form.operate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;

public class FormOperate extends AbstractOperate {

    private String type;
    private OperateOption option = OperateOption.create();
    private Map<String, Object> parameter = new HashMap<>();

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public Map<String, Object> getParameter() {
        return parameter;
    }
}
