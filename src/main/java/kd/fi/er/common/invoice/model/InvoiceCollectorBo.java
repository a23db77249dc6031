/*
 * Carries the four ids that describe who collected an invoice into the pool and for which
 * organization. All are set once in the constructor with no checks, and any may be null because
 * they are boxed Long values.
 */
package kd.fi.er.common.invoice.model;

import java.io.Serializable;

/**
 * 发票归集人：把发票收进票据池的人，以及票据池记录的归集组织（费用承担公司）、归集人所属公司与部门
 */
public class InvoiceCollectorBo implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 归集组织（费用承担公司） */
    private final Long collectCompanyId;
    /** 归集人 */
    private final Long collectorId;
    /** 归集人所属部门 */
    private final Long collectorDeptId;
    /** 归集人所属公司 */
    private final Long collectorCompanyId;

    /**
     * The argument order is collect company, collector, collector department, collector company;
     * all four have the same type, so a swapped pair still compiles.
     */
    public InvoiceCollectorBo(Long collectCompanyId, Long collectorId, Long collectorDeptId, Long collectorCompanyId) {
        this.collectCompanyId = collectCompanyId;
        this.collectorId = collectorId;
        this.collectorDeptId = collectorDeptId;
        this.collectorCompanyId = collectorCompanyId;
    }

    public Long getCollectCompanyId() {
        return collectCompanyId;
    }

    public Long getCollectorId() {
        return collectorId;
    }

    public Long getCollectorDeptId() {
        return collectorDeptId;
    }

    public Long getCollectorCompanyId() {
        return collectorCompanyId;
    }
}
