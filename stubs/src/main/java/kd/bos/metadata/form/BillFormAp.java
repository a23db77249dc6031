/* Stand-in for the host platform: the layout root of a bill form, with the metadata of its mobile list. */
package kd.bos.metadata.form;

public class BillFormAp extends FormAp {
    private FormMetadata mobListMeta;

    public FormMetadata getMobListMeta() {
        return mobListMeta;
    }

    public void setMobListMeta(FormMetadata mobListMeta) {
        this.mobListMeta = mobListMeta;
    }
}
