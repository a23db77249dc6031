/* Stand-in for the host platform: a date field; the run's input declares it ("DateProp"). */
package kd.bos.entity.property;

public class DateProp extends DateTimeProp {
}
