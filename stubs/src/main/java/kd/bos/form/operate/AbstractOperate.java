// Stand-in for the platform's kd.bos.form.operate.AbstractOperate: an operation a form runs, identified by its operate key.
package kd.bos.form.operate;

public abstract class AbstractOperate {

    private String operateKey;

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }
}
