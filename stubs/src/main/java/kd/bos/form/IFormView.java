/* Stand-in for the host platform: a form view. */
package kd.bos.form;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    IDataModel getModel();

    String getEntityId();

    String getPageId();

    IPageCache getPageCache();

    <T extends Control> T getControl(String key);

    void updateView();

    void updateView(String key);

    void updateView(String key, int rowIndex);

    void updateView(String key, int rowIndex, int parentRowIndex);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int rowIndex, String... keys);

    OperationResult invokeOperation(String operationKey);

    OperationResult invokeOperation(String operationKey, OperateOption option);

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showMessage(String message);

    void close();

    void showForm(FormShowParameter parameter);

    IFormView getParentView();

    void showMessage(String message, MessageTypes type, ConfirmCallBackListener listener);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    /** The parameters the form was shown with (its parent page among them). */
    FormShowParameter getFormShowParameter();

    /** An open view by its page id, without its plugins; null when no such page is open. */
    IFormView getViewNoPlugin(String pageId);

    /** Sets the view up for the parameters it is shown with (its services and plugins). */
    void initialize(FormShowParameter parameter);

    /** A service of the view: its controller (IFormController) or its page cache (IPageCache). */
    <T> T getService(Class<T> serviceType);

    /** The actions the view has queued for its client page. */
    Object getActionResult();
}
