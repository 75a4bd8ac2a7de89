// Stand-in for the platform's kd.bos.metadata.entity.businessfield.PrintCountField: design metadata of a print count field.
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;

public class PrintCountField extends Field<Object> {
}
