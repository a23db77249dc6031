/* Stand-in for the host platform: the controller of a form view; it loads the view's data. */
package kd.bos.mvc.form;

public interface IFormController {
    /** Loads the data the view's show parameter asks for (a stored bill, or a new one). */
    void loadData();
}
