/*
 * Stand-in for the host platform: an entity type made on first use of an entity number; a
 * property is added on first set, or declared by the run's input with its kind.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {
    private String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private DynamicObjectType parent;
    private final java.util.Map<String, DynamicObjectType> entryTypes = new java.util.HashMap<>();

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object createInstance() {
        return new kd.bos.dataentity.entity.DynamicObject(this);
    }

    public String getExtendName() {
        return name;
    }

    /** The table alias; the stand-in has no tables behind its types, so it is the name. */
    public String getAlias() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    public IDataEntityProperty getPrimaryKey() {
        return ensure("id");
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    public void registerProperty(DynamicProperty property) {
        IDataEntityProperty old = properties.get(property.getName());
        if (old != null) {
            properties.remove(old);
        }
        property.setParent(this);
        properties.add(property);
    }

    /** The type of the entry rows held under this name. */
    public DynamicObjectType entryType(String entryName) {
        return entryTypes.computeIfAbsent(entryName.toLowerCase(), k -> {
            DynamicObjectType t = new kd.bos.entity.EntryType(entryName);
            t.setParent(this);
            return t;
        });
    }

    /** The property of this name, made as a plain one when it is not there yet. */
    public IDataEntityProperty ensure(String name) {
        IDataEntityProperty p = properties.get(name);
        if (p == null) {
            DynamicProperty np = new DynamicProperty(name);
            np.setParent(this);
            properties.add(np);
            p = np;
        }
        return p;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * The entity's display name: the name of its form in the store's "bos_formmeta" rows, or else
     * its number.
     */
    public kd.bos.dataentity.entity.LocaleString getDisplayName() {
        kd.bos.dataentity.entity.LocaleString formName = name == null ? null
                : kd.bos.metadata.dao.MetadataDao.readRuntimeMeta(name, kd.bos.metadata.dao.MetaCategory.Form).getName();
        return formName != null ? formName : new kd.bos.dataentity.entity.LocaleString(name);
    }
}
