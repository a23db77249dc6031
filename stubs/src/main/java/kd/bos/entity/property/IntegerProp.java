/* Stand-in for the host platform: an integer field; the run's input declares it ("IntegerProp"). */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class IntegerProp extends DynamicProperty {
}
