// Stand-in for the platform's kd.bos.form.plugin.impt.ImportContext: what an import run was started with (bill form, the user's import options).
package kd.bos.form.plugin.impt;

import java.util.HashMap;
import java.util.Map;

public class ImportContext {

    private String billFormId;
    private Map<String, Object> option = new HashMap<>();

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public Map<String, Object> getOption() {
        return option;
    }

    public void setOption(Map<String, Object> option) {
        this.option = option;
    }
}
