/* Stand-in for the host platform: the outcome of an operation. */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private boolean success = true;
    private String message = "";
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<IOperateInfo> errors = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return errors;
    }

    public List<IOperateInfo> getAllErrorInfo() {
        return errors;
    }

    private final List<PromptFieldInfo> promptFields = new ArrayList<>();

    /** Prompts about single fields (checkmustinput gives one per empty must-input field). */
    public List<PromptFieldInfo> getPromptField() {
        return promptFields;
    }

    public void addError(Object pk, String text) {
        success = false;
        errors.add(new OperateInfo(pk, text));
        message = message.isEmpty() ? text : message + "\n" + text;
    }
}
