/* Stand-in for the host platform: the root element of a form's layout; it names the form's list form. */
package kd.bos.metadata.form;

public class FormAp {
    private String listFormId;

    public String getListFormId() {
        return listFormId;
    }

    public void setListFormId(String listFormId) {
        this.listFormId = listFormId;
    }
}
