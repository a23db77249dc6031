/* Stand-in for the host platform: an entry (a collection of rows); the run's input declares it. */
package kd.bos.entity.property;

public class EntryProp extends kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty {
}
