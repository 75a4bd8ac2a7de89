// Stand-in for the platform's kd.bos.mvc.bill.BillModel: the data model of a bill form (source of import events).
package kd.bos.mvc.bill;

import kd.bos.entity.MainEntityType;

public class BillModel {

    public MainEntityType getMainEntityType() {
        return null;
    }
}
