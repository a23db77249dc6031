/* Stand-in for the host platform: a decimal field; the run's input declares it ("DecimalProp"). */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DecimalProp extends DynamicProperty {
}
