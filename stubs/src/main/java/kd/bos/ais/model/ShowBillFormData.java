/* Stand-in for the host platform: the data of a chatbot "show bill form" action (app, form, bill id). */
package kd.bos.ais.model;

public class ShowBillFormData {
    private final String appId;
    private final String formId;
    private final Object pkId;

    public ShowBillFormData(String appId, String formId, Object pkId) {
        this.appId = appId;
        this.formId = formId;
        this.pkId = pkId;
    }

    public String getAppId() {
        return appId;
    }

    public String getFormId() {
        return formId;
    }

    public Object getPkId() {
        return pkId;
    }
}
