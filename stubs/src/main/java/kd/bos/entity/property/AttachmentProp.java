/* Stand-in for the host platform: an attachment field (multi-select of "bd_attachment" rows). */
package kd.bos.entity.property;

public class AttachmentProp extends MulBasedataProp {
    public AttachmentProp() {
        setBaseEntityId("bd_attachment");
    }
}
