/* Stand-in for the host platform: a property of an entity type. */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty extends IMetadata {
    String getName();

    Class<?> getPropertyType();

    Object getValue(Object dataEntity);

    void setValue(Object dataEntity, Object value);

    void setValueFast(Object dataEntity, Object value);

    IDataEntityType getParent();

    String getAlias();

    /** The field's caption; none unless the property has one. */
    default kd.bos.dataentity.entity.LocaleString getDisplayName() {
        return null;
    }
}
