// Stand-in for the platform's kd.bos.entity.property.DateTimeProp: a date-and-time field.
package kd.bos.entity.property;

public class DateTimeProp extends DateProp {
}
