/* Stand-in for the host platform: the form micro-service; here only the application a form belongs to. */
package kd.bos.mservice.form;

public interface FormService {
    /** The id of the application that owns the form. */
    String getAppId(String formId);
}
