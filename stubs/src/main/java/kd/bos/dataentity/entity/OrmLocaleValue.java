// Stand-in for the platform's kd.bos.dataentity.entity.OrmLocaleValue: the locale texts of a stored multilang field.
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {
    private static final long serialVersionUID = 1L;
}
