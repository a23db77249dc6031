/*
 * Mutable result of a limit check, holding an over flag and two messages that are filled in
 * through setters.
 */
package kd.fi.er.business.daily.service.model;

/**
 * 额度管控校验结果：是否超额度及超额提示。
 * selfMsg 为本单自身金额即超过额度时的提示，overDesc 为连同已报销金额（或次数）超过额度时的提示；
 * 调用方优先展示 selfMsg。
 */
public class ReimburseAmountControlResultBO {

    /**
     * Defaults to false, so a result nobody sets reads as within the limit; both messages default
     * to null.
     */
    private boolean over;

    private String selfMsg;

    private String overDesc;

    public boolean isOver() {
        return over;
    }

    public void setOver(boolean over) {
        this.over = over;
    }

    public String getSelfMsg() {
        return selfMsg;
    }

    public void setSelfMsg(String selfMsg) {
        this.selfMsg = selfMsg;
    }

    public String getOverDesc() {
        return overDesc;
    }

    public void setOverDesc(String overDesc) {
        this.overDesc = overDesc;
    }
}
