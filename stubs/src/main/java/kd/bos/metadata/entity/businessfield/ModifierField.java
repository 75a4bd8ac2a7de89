// Stand-in for the platform's kd.bos.metadata.entity.businessfield.ModifierField: design metadata of a last-modifier field.
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;

public class ModifierField extends Field<Object> {
}
