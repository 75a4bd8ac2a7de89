// Stand-in for the platform's kd.bos.bill.BillOperationStatus: the status a bill form is opened with.
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW,
    EDIT,
    VIEW
}
