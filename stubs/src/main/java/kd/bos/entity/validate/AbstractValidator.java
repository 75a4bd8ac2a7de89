// Stand-in for the platform's kd.bos.entity.validate.AbstractValidator: base of operation validators (data entities, option, messages).
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities;
    private OperateOption option;
    private final List<OperateErrorInfo> errorInfos = new ArrayList<>();

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        OperateErrorInfo errorInfo = new OperateErrorInfo();
        errorInfo.setMessage(message);
        errorInfo.setLevel(level);
        DynamicObject entity = dataEntity == null ? null : dataEntity.getDataEntity();
        errorInfo.setPkValue(entity == null ? null : entity.getPkValue());
        errorInfos.add(errorInfo);
    }

    public List<OperateErrorInfo> getErrorInfos() {
        return errorInfos;
    }
}
