/*
 * Stand-in for the host platform: the configuration of a form. Its application is the number the
 * form number starts with, before the first "_" (er_dailyapplybill belongs to "er").
 */
package kd.bos.form;

public class FormConfig {
    private final String formId;

    public FormConfig(String formId) {
        this.formId = formId;
    }

    /** The number of the application the form belongs to; null when the form number has no prefix. */
    public String getAppId() {
        if (formId == null || formId.indexOf('_') <= 0) {
            return null;
        }
        return formId.substring(0, formId.indexOf('_'));
    }
}
