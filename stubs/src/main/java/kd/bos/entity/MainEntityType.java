/* Stand-in for the host platform: the type of a bill or basedata entity. */
package kd.bos.entity;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends EntityType {
    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    public Map<String, kd.bos.dataentity.metadata.IDataEntityProperty> getAllFields() {
        Map<String, kd.bos.dataentity.metadata.IDataEntityProperty> all = new java.util.LinkedHashMap<>();
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : getProperties()) {
            all.put(p.getName(), p);
        }
        return all;
    }

    /**
     * Uses the name, not the metadata's display name as the host platform does.
     */
    public LocaleString getDisplayNameLocale() {
        return new LocaleString(getName());
    }

    /**
     * Derived from the name; the host platform returns the metadata's table name.
     */
    public String getAlias() {
        return "t_" + getName();
    }

    public DynamicObjectType getSubType(String entryName) {
        return entryType(entryName);
    }

    /** This entity and its entries (and sub-entries), by name, the entity first. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new java.util.LinkedHashMap<>();
        all.put(getName(), this);
        addEntries(this, all);
        return all;
    }

    private static void addEntries(DynamicObjectType type, Map<String, EntityType> all) {
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : type.getProperties()) {
            if (p instanceof kd.bos.entity.property.EntryProp || p instanceof kd.bos.entity.property.SubEntryProp) {
                DynamicObjectType rows = type.entryType(p.getName());
                if (rows instanceof EntityType) {
                    all.put(p.getName(), (EntityType) rows);
                }
                addEntries(rows, all);
            }
        }
    }
}
