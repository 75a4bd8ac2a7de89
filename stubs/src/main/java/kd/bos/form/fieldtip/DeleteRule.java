// Stand-in for the platform's kd.bos.form.fieldtip.DeleteRule: when a field tip is removed (on which fields, which action).
package kd.bos.form.fieldtip;

import java.util.List;

public class DeleteRule {
    private List<String> fields;
    private String action;

    public List<String> getFields() {
        return fields;
    }

    public void setFields(List<String> fields) {
        this.fields = fields;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }
}
