/* Stand-in for the host platform: the runtime metadata of a form (its name). */
package kd.bos.metadata.form;

import kd.bos.dataentity.entity.LocaleString;

public class FormMetadata {
    private final LocaleString name;

    public FormMetadata(LocaleString name) {
        this.name = name;
    }

    public LocaleString getName() {
        return name;
    }

    private FormAp rootAp;

    /** The root of the form's layout; null when the form's kind is not known. */
    public FormAp getRootAp() {
        return rootAp;
    }

    public void setRootAp(FormAp rootAp) {
        this.rootAp = rootAp;
    }

    /** The layout elements: the root, when known. */
    public java.util.List<FormAp> getItems() {
        java.util.List<FormAp> items = new java.util.ArrayList<>();
        if (rootAp != null) {
            items.add(rootAp);
        }
        return items;
    }
}
