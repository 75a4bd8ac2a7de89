// Stand-in for the platform's kd.bos.metadata.entity.commonfield.AttachmentCountField: design metadata of an attachment count field.
package kd.bos.metadata.entity.commonfield;

public class AttachmentCountField extends Field<Object> {
}
