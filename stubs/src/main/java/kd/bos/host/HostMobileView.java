/* Stand-in for the host platform: a form view on the mobile client, over one object. */
package kd.bos.host;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IMobileView;

public class HostMobileView extends HostFormView implements IMobileView {
    public HostMobileView(DynamicObject data) {
        super(data);
    }
}
