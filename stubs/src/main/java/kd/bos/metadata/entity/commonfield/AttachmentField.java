// Stand-in for the platform's kd.bos.metadata.entity.commonfield.AttachmentField: design metadata of an attachment field.
package kd.bos.metadata.entity.commonfield;

public class AttachmentField extends Field<Object> {
}
