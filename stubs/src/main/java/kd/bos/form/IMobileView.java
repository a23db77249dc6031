/* Stand-in for the host platform: a form view on the mobile client. */
package kd.bos.form;

public interface IMobileView extends IFormView {
}
