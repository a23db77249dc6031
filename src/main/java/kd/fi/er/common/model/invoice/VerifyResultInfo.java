/*
 * Serializable pair of a check-item key and its message from one invoice verification result. Both
 * strings are stored and returned as given and stay null until set, with no check of which keys
 * are allowed.
 */
package kd.fi.er.common.model.invoice;

import java.io.Serializable;

/**
 * 发票查验结果中的一项
 */
public class VerifyResultInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 校验项，如 sequenceNum、verifyBuyerName、verifyBuyerTaxNo */
    private String key;
    /** 校验信息 */
    private String msg;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
