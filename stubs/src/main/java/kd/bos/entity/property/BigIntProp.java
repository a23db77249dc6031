/* Stand-in for the host platform: a long-integer field (such as an id kept on a row); the run's input may declare it. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BigIntProp extends DynamicProperty {
}
