// Stand-in for the platform's kd.bos.form.operatecol.OperationColItem: one link in a list operation column.
package kd.bos.form.operatecol;

import kd.bos.dataentity.entity.LocaleString;

/**
 * Plain holder of key, localized name and visibility, which starts false here.
 */
public class OperationColItem {
    private String operationKey;
    private LocaleString operationName;
    private boolean visible;

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    public LocaleString getOperationName() {
        return operationName;
    }

    public void setOperationName(LocaleString operationName) {
        this.operationName = operationName;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
