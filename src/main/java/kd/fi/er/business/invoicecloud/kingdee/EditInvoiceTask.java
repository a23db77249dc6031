/*
 * Submits one invoice edit through XhInvoiceServiceHelper.editInvoice as a Runnable, logging the
 * serial number either way. An InvoiceCloudException is logged and swallowed, so whoever runs the
 * task never sees it.
 */
package kd.fi.er.business.invoicecloud.kingdee;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.provider.param.req.EditInvoiceReqParam;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;

/**
 * 后台任务：把一张发票的修改提交给发票云；失败只记日志
 */
public class EditInvoiceTask implements Runnable {

    private static final Log logger = LogFactory.getLog(EditInvoiceTask.class);

    private final EditInvoiceReqParam reqParam;

    public EditInvoiceTask(EditInvoiceReqParam reqParam) {
        this.reqParam = reqParam;
    }

    @Override
    public void run() {
        try {
            XhInvoiceServiceHelper.editInvoice(reqParam);
            logger.info("【发票云】编辑发票成功，发票流水号：" + reqParam.getSerialNo());
        } catch (InvoiceCloudException e) {
            logger.error("【发票云】编辑发票失败，发票流水号：" + reqParam.getSerialNo(), e);
        }
    }
}
