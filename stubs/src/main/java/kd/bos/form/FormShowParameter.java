/* Stand-in for the host platform: the parameters of a form to be shown. */
package kd.bos.form;

public class FormShowParameter {
    private String formId;
    private final OpenStyle openStyle = new OpenStyle();
    private boolean hasRight;
    private final java.util.Map<String, Object> customParams = new java.util.HashMap<>();

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public boolean isHasRight() {
        return hasRight;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }

    public java.util.Map<String, Object> getCustomParams() {
        return customParams;
    }

    private String parentPageId;

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    /**
     * Parameters from a map: "formId", "Status" (an OperationStatus, which makes bill parameters)
     * and "customParams" (a map).
     */
    @SuppressWarnings("unchecked")
    public static FormShowParameter createFormShowParameter(java.util.Map<String, Object> map) {
        Object status = map.get("Status");
        FormShowParameter parameter;
        if (status instanceof kd.bos.bill.OperationStatus) {
            kd.bos.bill.BillShowParameter bill = new kd.bos.bill.BillShowParameter();
            bill.setStatus((kd.bos.bill.OperationStatus) status);
            parameter = bill;
        } else {
            parameter = new FormShowParameter();
        }
        parameter.setFormId((String) map.get("formId"));
        Object custom = map.get("customParams");
        if (custom instanceof java.util.Map) {
            parameter.getCustomParams().putAll((java.util.Map<String, Object>) custom);
        }
        return parameter;
    }

    /** A view of the form for server-side use (no client page), over a new object of the form's entity. */
    public IFormView createViewForWebApi() {
        return new kd.bos.host.HostFormView(kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject(formId));
    }
}
