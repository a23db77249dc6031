/*
 * The invoice import plugin of the daily reimbursement bill, loaded by class name for the bill
 * form (ErAIUtils.InvoicePlugin) and bound to the bill's view before executeProcess. executeProcess
 * builds one invoice context over the view from the bill's company and cost company, then runs the
 * import stages on it in order: pre-handling, invoice VO to business objects, offset amounts, and
 * the invoice header and item rows on the bill's model. No stage here makes expense rows.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.impl.InvoiceVo2BoService.CopyInvoiceVOToInvoiceEntryBOServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.OffsetAmountInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService.CreateInvoiceEntryServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.preHandleInvoiceService.PreHandleInvoiceServiceImpl;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.InvoiceOffsetUtils;
import kd.fi.er.common.model.invoice.InvoiceConfig;
import kd.fi.er.common.model.invoice.InvoiceVO;

/**
 * 日常报销单导入发票（PC）：把发票云查到的发票写入当前单据的发票信息分录及发票明细分录
 */
public class ImportInvoiceForDailyReimPCPlugin extends AbstractFormPlugin {

    /**
     * 依次执行：发票预处理 → 发票 VO 转业务对象 → 计算抵扣 → 生成发票信息及发票明细分录
     *
     * @param invoiceVOs 发票云查到的发票
     */
    public void executeProcess(List<InvoiceVO> invoiceVOs) {
        InvoiceContext invoiceContext = buildInvoiceContext(invoiceVOs);
        new PreHandleInvoiceServiceImpl(invoiceContext).process();
        new CopyInvoiceVOToInvoiceEntryBOServiceImpl(invoiceContext).process();
        new OffsetAmountInvoiceServiceImpl(invoiceContext).process();
        new CreateInvoiceEntryServiceImpl(invoiceContext).process();
    }

    /**
     * 引入上下文：单据界面、发票，配置按单据的报销主体（company）与费用承担公司（costcompany）取
     */
    protected InvoiceContext buildInvoiceContext(List<InvoiceVO> invoiceVOs) {
        IDataModel model = getView().getModel();
        Long costCompanyId = ErCommonUtils.getPk(model.getValue("costcompany"));
        InvoiceContext invoiceContext = new InvoiceContext();
        invoiceContext.setView(getView());
        invoiceContext.setInvoiceVOs(invoiceVOs);
        invoiceContext.setCostCompanyId(costCompanyId);

        InvoiceConfig invoiceConfig = invoiceContext.getInvoiceConfig();
        // 报销组织是否抵扣
        invoiceConfig.setOrgOffset(InvoiceOffsetUtils.deductibleOfTaxPayer(model));
        // 金蝶发票云 是否引入不可抵扣税额
        invoiceConfig.setImportNonDeductionTaxAmount(KingdeeInvoiceCloudConfig.isNonOffsetImportTaxAmount(costCompanyId));
        invoiceConfig.setInvoicesCredits(ErStdConfig.getInvoicesCredits());
        // 发票币种
        invoiceConfig.setInvoiceCurrencyId(ErCommonUtils.getPk(KingdeeInvoiceCloudConfig.getInvoiceCurrency(model.getDataEntity())));
        // 是否必须关联费用项目
        invoiceConfig.setMustRelateExpenseItem(ErStdConfig.getInvoiceMustWithExpense());
        // 发票日志输出设置
        invoiceConfig.setOutLog(ErStdConfig.getImportInvoiceOutLog());
        invoiceConfig.setItemEntryUseDataModel(ErStdConfig.getImportInvoiceItemUseDataModel());
        return invoiceContext;
    }
}
