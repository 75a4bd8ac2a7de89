// Stand-in for the platform's kd.bos.servicehelper.operation.OperationServiceHelper: runs an entity operation (plug-ins, validators) on data objects, through the host's operation service.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.standin.Host;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
                                                 OperateOption option) {
        return Host.execute(operationKey, null, entityNumber, dataEntities,
                option == null ? OperateOption.create() : option);
    }
}
