// Stand-in for the platform's kd.bos.bill.BillShowParameter: show parameter of a bill form (which record, in which bill status).
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {

    private Object pkId;
    private BillOperationStatus billStatus;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    /** The bill status set, else the one of the form's status (ADDNEW, EDIT, VIEW). */
    public BillOperationStatus getBillStatus() {
        if (billStatus == null && getStatus() != null) {
            return BillOperationStatus.valueOf(getStatus().name());
        }
        return billStatus;
    }

    public void setBillStatus(BillOperationStatus billStatus) {
        this.billStatus = billStatus;
    }
}
