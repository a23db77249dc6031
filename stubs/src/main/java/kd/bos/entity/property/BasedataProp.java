/* Stand-in for the host platform: a basedata field; the run's input declares it ("BasedataProp:<entity>"). */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {
    private String baseEntityId;
    private String orgProp;

    public String getOrgProp() {
        return orgProp;
    }

    public void setOrgProp(String orgProp) {
        this.orgProp = orgProp;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType getComplexType() {
        return kd.bos.entity.EntityMetadataCache.getDataEntityType(baseEntityId);
    }
}
