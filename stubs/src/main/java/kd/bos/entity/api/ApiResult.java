// Stand-in for the platform's kd.bos.entity.api.ApiResult: the outcome of an API call (success flag, data).
package kd.bos.entity.api;

public class ApiResult {
    private boolean success;
    private Object data;

    public boolean getSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
