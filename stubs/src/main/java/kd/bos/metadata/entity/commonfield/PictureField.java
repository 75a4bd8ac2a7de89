// Stand-in for the platform's kd.bos.metadata.entity.commonfield.PictureField: design metadata of a picture field.
package kd.bos.metadata.entity.commonfield;

public class PictureField extends Field<Object> {
}
