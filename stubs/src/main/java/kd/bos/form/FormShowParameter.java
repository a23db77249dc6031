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

    /** The application the form is shown in: none is given with the parameters here (null). */
    public String getAppId() {
        return null;
    }

    /** The permission item the form is shown for: none is given with the parameters here (null). */
    public String getPermissionItemId() {
        return null;
    }

    /** A custom parameter, or null. */
    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    /** The configuration of the form shown. */
    public FormConfig getFormConfig() {
        return new FormConfig(formId);
    }

    private String parentFormId;
    private kd.bos.bill.OperationStatus status;
    private CloseCallBack closeCallBack;
    private String caption;
    private boolean showTitle = true;

    public String getParentFormId() {
        return parentFormId;
    }

    public void setParentFormId(String parentFormId) {
        this.parentFormId = parentFormId;
    }

    public kd.bos.bill.OperationStatus getStatus() {
        return status;
    }

    public void setStatus(kd.bos.bill.OperationStatus status) {
        this.status = status;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public boolean isShowTitle() {
        return showTitle;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    /** Adds the given parameters to the custom parameters. */
    public void setCustomParams(java.util.Map<String, Object> params) {
        if (params != null) {
            customParams.putAll(params);
        }
    }
}
