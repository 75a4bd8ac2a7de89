// Stand-in for the platform's kd.bos.metadata.entity.commonfield.RadioGroupField: design metadata of a radio group field.
package kd.bos.metadata.entity.commonfield;

public class RadioGroupField extends Field<Object> {
}
