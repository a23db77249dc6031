/*
 * Carries the state of one invoice import between its steps: configuration, flags, the view, the
 * raw invoices from the cloud and the bill-side objects built from them. Lists and the mapping
 * container start empty rather than null. The view, travel record and cost company start null
 * until set. The DBCache is created with the context and cannot be replaced, so its lazily loaded
 * invoice types are shared by every step that uses this context.
 */
package kd.fi.er.business.invoicecloud.v2;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.fi.er.business.travelmatch.model.AITravelRecord;
import kd.fi.er.common.model.invoice.InvoiceConfig;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.bo.ExpenseEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;
import kd.fi.er.common.model.invoice.mapping.MappingResultContainer;

/**
 * 引入发票的上下文：本次引入的配置、缓存的数据库数据（发票类型等）以及补录、映射费用项目等标记。
 */
public class InvoiceContext {

    /** 引入配置，新建上下文即有一份默认配置 */
    private InvoiceConfig invoiceConfig = new InvoiceConfig();
    /** 本次引入用到的数据库数据 */
    private final DBCache dbCache = new DBCache();
    /** 是否补录发票 */
    private boolean supplement;
    /** 是否映射费用项目 */
    private boolean mapExpenseItem;
    /** 引入发票的单据界面 */
    private IFormView view;
    /** 本次引入的发票（来自发票云的原样数据） */
    private List<InvoiceVO> invoiceVOs = new ArrayList<>();
    /** 本次引入的发票表头业务对象 */
    private List<InvoiceEntryBO> invoiceEntryBOs = new ArrayList<>();
    /** 本次引入待生成的费用明细 */
    private List<ExpenseEntryBO> expenseEntryBOs = new ArrayList<>();
    /** 项目映射结果 */
    private MappingResultContainer mappingResultContainer = new MappingResultContainer();
    /** 智能报销整理出的行程及其匹配到的票据；整理行程前为空 */
    private AITravelRecord aiTravelRecord;

    public InvoiceConfig getInvoiceConfig() {
        return invoiceConfig;
    }

    public void setInvoiceConfig(InvoiceConfig invoiceConfig) {
        // Replaces the default config wholesale; passing null leaves later readers with null.
        this.invoiceConfig = invoiceConfig;
    }

    public DBCache getDbCache() {
        // There is no setter, so every step reading this context shares one cache.
        return dbCache;
    }

    public boolean isSupplement() {
        return supplement;
    }

    public void setSupplement(boolean supplement) {
        this.supplement = supplement;
    }

    public boolean isMapExpenseItem() {
        return mapExpenseItem;
    }

    public void setMapExpenseItem(boolean mapExpenseItem) {
        this.mapExpenseItem = mapExpenseItem;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public List<InvoiceVO> getInvoiceVOs() {
        return invoiceVOs;
    }

    public void setInvoiceVOs(List<InvoiceVO> invoiceVOs) {
        // The list setters replace the reference; code still holding the previous list keeps one
        // that is no longer tied to this context.
        this.invoiceVOs = invoiceVOs;
    }

    public List<InvoiceEntryBO> getInvoiceEntryBOs() {
        return invoiceEntryBOs;
    }

    public void setInvoiceEntryBOs(List<InvoiceEntryBO> invoiceEntryBOs) {
        this.invoiceEntryBOs = invoiceEntryBOs;
    }

    public List<ExpenseEntryBO> getExpenseEntryBOs() {
        return expenseEntryBOs;
    }

    public void setExpenseEntryBOs(List<ExpenseEntryBO> expenseEntryBOs) {
        this.expenseEntryBOs = expenseEntryBOs;
    }

    public MappingResultContainer getMappingResultContainer() {
        return mappingResultContainer;
    }

    public void setMappingResultContainer(MappingResultContainer mappingResultContainer) {
        this.mappingResultContainer = mappingResultContainer;
    }

    public AITravelRecord getAiTravelRecord() {
        // Null before a travel record is set, so readers must check for it.
        return aiTravelRecord;
    }

    public void setAiTravelRecord(AITravelRecord aiTravelRecord) {
        this.aiTravelRecord = aiTravelRecord;
    }

    /** 本次引入的发票明细业务对象，按生成明细分录的顺序 */
    private List<InvoiceItemEntryBO> invoiceItemEntryBOs = new ArrayList<>();

    public List<InvoiceItemEntryBO> getInvoiceItemEntryBOs() {
        return invoiceItemEntryBOs;
    }

    public void setInvoiceItemEntryBOs(List<InvoiceItemEntryBO> invoiceItemEntryBOs) {
        this.invoiceItemEntryBOs = invoiceItemEntryBOs;
    }

    /** 本次引入的费用承担公司（取发票币别、映射项目等所用的组织） */
    private Long costCompanyId;

    public Long getCostCompanyId() {
        // Boxed Long, null until set; unboxing it before then throws NullPointerException.
        return costCompanyId;
    }

    public void setCostCompanyId(Long costCompanyId) {
        this.costCompanyId = costCompanyId;
    }
}
