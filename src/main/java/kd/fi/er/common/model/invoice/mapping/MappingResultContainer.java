package kd.fi.er.common.model.invoice.mapping;

import java.io.Serializable;

/**
 * 一次引入的项目映射结果
 */
public class MappingResultContainer implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 单据头（单据要素）映射出的项目，没有映射时为空 */
    private MappingResultItem billHeadResult;

    public MappingResultItem getBillHeadResult() {
        return billHeadResult;
    }

    public void setBillHeadResult(MappingResultItem billHeadResult) {
        this.billHeadResult = billHeadResult;
    }
}
