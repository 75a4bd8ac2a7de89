// Stand-in for the platform's kd.bos.entity.ExtendedDataEntity: a data entity handed to validators, with its bill number.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {
    private final DynamicObject dataEntity;
    private final String billNo;

    public ExtendedDataEntity(DynamicObject dataEntity, String billNo) {
        this.dataEntity = dataEntity;
        this.billNo = billNo;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public String getBillNo() {
        return billNo;
    }
}
