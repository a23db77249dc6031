/* Stand-in for the host platform: the parameters of a bill form to be shown. */
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    private Object pkId;
    private OperationStatus status;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    private String cachePageId;
    private final java.util.List<String> custPlugins = new java.util.ArrayList<>();

    /** The cached page holding the (not yet saved) bill to show. */
    public String getCachePageId() {
        return cachePageId;
    }

    public void setCachePageId(String cachePageId) {
        this.cachePageId = cachePageId;
    }

    /** Plugins added to the shown form, by class name. */
    public java.util.List<String> getCustPlugins() {
        return custPlugins;
    }

    public void addCustPlugin(String className) {
        custPlugins.add(className);
    }
}
