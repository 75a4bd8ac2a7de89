// Stand-in for the platform's kd.bos.metadata.entity.businessfield.UserAvatarField: design metadata of a user avatar field.
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;

public class UserAvatarField extends Field<Object> {
}
