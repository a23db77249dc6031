/* Stand-in for the host platform: entity types, made on first use of an entity number. */
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    /** Main table of each entity (lower-case number), numbered on first use. */
    private static final Map<String, kd.bos.entity.botp.runtime.TableDefine> TABLES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityNumber) {
        return TYPES.computeIfAbsent(entityNumber.toLowerCase(), k -> new MainEntityType(entityNumber));
    }

    public static DynamicObjectType getSubDataEntityType(String entityNumber, java.util.Collection<String> properties) {
        return getDataEntityType(entityNumber);
    }

    /** The entity's main table; tables are numbered in the order they are first asked for. */
    public static synchronized kd.bos.entity.botp.runtime.TableDefine loadMainTableDefine(String entityNumber) {
        return TABLES.computeIfAbsent(entityNumber.toLowerCase(),
                k -> new kd.bos.entity.botp.runtime.TableDefine(1000L + TABLES.size() + 1, entityNumber));
    }

    /** The table with the given id, or null when no entity's main table has it. */
    public static kd.bos.entity.botp.runtime.TableDefine loadTableDefine(Long tableId) {
        for (kd.bos.entity.botp.runtime.TableDefine t : TABLES.values()) {
            if (t.getTableId().equals(tableId)) {
                return t;
            }
        }
        return null;
    }

    public static void clear() {
        TYPES.clear();
        TABLES.clear();
    }
}
