/* Stand-in for the host platform: an amount field; the run's input declares it. */
package kd.bos.entity.property;

public class AmountProp extends kd.bos.dataentity.metadata.dynamicobject.DynamicProperty {
}
