/* Stand-in for the host platform: metadata that has a name (an entity type, a property). */
package kd.bos.dataentity.metadata;

public interface IMetadata {
    String getName();
}
