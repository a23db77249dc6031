/*
 * Pairs the per-invoice mapping results with an optional error message; both fields are final and
 * set only by the constructor.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;
import java.util.List;

/**
 * 发票映射业务事项的结果：每张发票一条映射结果，及二开扩展服务加载失败时的说明
 */
public class MappingItemResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 各发票的映射结果 */
    private final List<InvoiceMappingItemResultDTO> resultList;

    /** 二开扩展服务加载失败的说明，加载成功或未配置时为空 */
    private final String errorMsg;

    /**
     * Stores both references as given without copying, so the list can still change through the
     * caller's reference; either argument may be null.
     */
    public MappingItemResult(List<InvoiceMappingItemResultDTO> resultList, String errorMsg) {
        this.resultList = resultList;
        this.errorMsg = errorMsg;
    }

    public List<InvoiceMappingItemResultDTO> getResultList() {
        return resultList;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
