/*
 * A mutable holder that a check fills with message, level and cancel flag; until set, message and
 * level are null and cancel is false.
 */
package kd.fi.er.business.invoicecloud.relate.model;

/**
 * 关联发票前的校验事件：校验记下提示信息与级别（tip / error），并可取消本次关联
 */
public class BeforeRelateEvent {
    private String msg;
    private String errLevel;
    private boolean cancel;

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getErrLevel() {
        return errLevel;
    }

    public void setErrLevel(String errLevel) {
        this.errLevel = errLevel;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
