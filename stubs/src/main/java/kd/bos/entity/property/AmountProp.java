/* Stand-in for the host platform: an amount field; the run's input declares it. */
package kd.bos.entity.property;

public class AmountProp extends kd.bos.dataentity.metadata.dynamicobject.DynamicProperty {
    /** The currency field of the same row whose precision the amount takes; the run may declare it. */
    private String controlPropName;

    public String getControlPropName() {
        return controlPropName;
    }

    public void setControlPropName(String controlPropName) {
        this.controlPropName = controlPropName;
    }
}
