/* Stand-in for the host platform: one message of an operation result. */
package kd.bos.entity.operate.result;

public class OperateInfo implements IOperateInfo {
    private final String message;
    private final Object pkValue;

    public OperateInfo(Object pkValue, String message) {
        this.pkValue = pkValue;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public String getTitle() {
        return message;
    }
}
