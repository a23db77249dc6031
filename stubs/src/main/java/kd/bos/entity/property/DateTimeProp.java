/*
 * Stand-in for the host platform: a date-time field; the run's input declares it ("DateTimeProp"),
 * and the runner then turns its text values (yyyy-MM-dd[ HH:mm:ss]) into dates.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DateTimeProp extends DynamicProperty {
}
