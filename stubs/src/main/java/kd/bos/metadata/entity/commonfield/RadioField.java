// Stand-in for the platform's kd.bos.metadata.entity.commonfield.RadioField: design metadata of a radio button field.
package kd.bos.metadata.entity.commonfield;

public class RadioField extends Field<Object> {
}
