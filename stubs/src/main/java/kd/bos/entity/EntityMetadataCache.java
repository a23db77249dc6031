/* Stand-in for the host platform: entity types, made on first use of an entity number. */
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityNumber) {
        return TYPES.computeIfAbsent(entityNumber.toLowerCase(), k -> new MainEntityType(entityNumber));
    }

    public static DynamicObjectType getSubDataEntityType(String entityNumber, java.util.Collection<String> properties) {
        return getDataEntityType(entityNumber);
    }

    public static void clear() {
        TYPES.clear();
    }
}
