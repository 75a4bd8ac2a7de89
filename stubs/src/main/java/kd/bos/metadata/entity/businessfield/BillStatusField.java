// Stand-in for the platform's kd.bos.metadata.entity.businessfield.BillStatusField: design metadata of a bill status field.
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;

public class BillStatusField extends Field<Object> {
}
