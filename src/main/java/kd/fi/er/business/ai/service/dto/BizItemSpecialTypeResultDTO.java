/*
 * Serializable result that maps a business item number to its special bill type, which is null
 * when there is none. It also carries a flag saying whether a reimbursement date must be
 * extracted.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;

/**
 * 业务事项编码的专项单据分类
 */
public class BizItemSpecialTypeResultDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 业务事项编码 */
    private String bizItemNumber;

    /** 专项单据分类（specialbill.type），无分类时为空 */
    private String specialBillType;

    /** 是否需要抽取报销日期（lease 分类） */
    private boolean needExtractReimDate;

    public String getBizItemNumber() {
        return bizItemNumber;
    }

    public void setBizItemNumber(String bizItemNumber) {
        this.bizItemNumber = bizItemNumber;
    }

    public String getSpecialBillType() {
        return specialBillType;
    }

    public void setSpecialBillType(String specialBillType) {
        this.specialBillType = specialBillType;
    }

    public boolean isNeedExtractReimDate() {
        return needExtractReimDate;
    }

    /**
     * The flag is stored independently of specialBillType. This bean does not derive it from the
     * type value.
     */
    public void setNeedExtractReimDate(boolean needExtractReimDate) {
        this.needExtractReimDate = needExtractReimDate;
    }
}
