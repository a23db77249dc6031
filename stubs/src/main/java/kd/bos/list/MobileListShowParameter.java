/* Stand-in for the host platform: the parameters of a bill list shown on the mobile client. */
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class MobileListShowParameter extends FormShowParameter {
    private String billFormId;
    private String appId;

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
