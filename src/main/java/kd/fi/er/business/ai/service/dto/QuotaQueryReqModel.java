/*
 * Only stores the query criteria. Expense items appear both as ids and as number strings, and
 * nothing here requires either list, makes them match or prefers one.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * 额度查询请求模型
 * <p>
 * 封装额度查询的入参条件，包含费用项目、发生日期与排除的单据。
 */
public class QuotaQueryReqModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 费用项目id列表
     */
    private List<Long> expenseItemIds;

    /**
     * 费用项目编码列表
     */
    private List<String> expenseItemNumbers;

    /**
     * 发生日期
     */
    private Date happenDate;

    /**
     * 排除的单据ID列表
     */
    private List<Long> excludeBillIds;

    public List<Long> getExpenseItemIds() {
        return expenseItemIds;
    }

    public void setExpenseItemIds(List<Long> expenseItemIds) {
        this.expenseItemIds = expenseItemIds;
    }

    public List<String> getExpenseItemNumbers() {
        return expenseItemNumbers;
    }

    public void setExpenseItemNumbers(List<String> expenseItemNumbers) {
        this.expenseItemNumbers = expenseItemNumbers;
    }

    /**
     * java.util.Date is mutable and is stored without a copy, so changing the caller's Date object
     * afterwards also changes this request.
     */
    public Date getHappenDate() {
        return happenDate;
    }

    public void setHappenDate(Date happenDate) {
        this.happenDate = happenDate;
    }

    /**
     * Null and an empty list are not told apart here.
     */
    public List<Long> getExcludeBillIds() {
        return excludeBillIds;
    }

    public void setExcludeBillIds(List<Long> excludeBillIds) {
        this.excludeBillIds = excludeBillIds;
    }
}
