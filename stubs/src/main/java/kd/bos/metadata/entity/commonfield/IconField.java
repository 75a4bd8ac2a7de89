// Stand-in for the platform's kd.bos.metadata.entity.commonfield.IconField: design metadata of an icon field.
package kd.bos.metadata.entity.commonfield;

public class IconField extends Field<Object> {
}
