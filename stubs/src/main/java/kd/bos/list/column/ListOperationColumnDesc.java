// Stand-in for the platform's kd.bos.list.column.ListOperationColumnDesc: the list column that shows operation links.
package kd.bos.list.column;

public class ListOperationColumnDesc {
}
