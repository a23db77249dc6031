/* Stand-in for the host platform: one validation message of an operation result, with its level. */
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo extends OperateInfo {
    private final ErrorLevel level;

    public OperateErrorInfo(Object pkValue, String message, ErrorLevel level) {
        super(pkValue, message);
        this.level = level;
    }

    public ErrorLevel getLevel() {
        return level;
    }
}
