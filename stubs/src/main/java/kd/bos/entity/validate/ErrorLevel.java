// Stand-in for the platform's kd.bos.entity.validate.ErrorLevel: severity of a validation message.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Error
}
