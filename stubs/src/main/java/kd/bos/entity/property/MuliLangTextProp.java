/*
 * Stand-in for the host platform: a multilingual text field; the run's input declares it
 * ("MuliLangTextProp"), and a text set on it is then held as an OrmLocaleValue, as the data layer does.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MuliLangTextProp extends DynamicProperty {
}
