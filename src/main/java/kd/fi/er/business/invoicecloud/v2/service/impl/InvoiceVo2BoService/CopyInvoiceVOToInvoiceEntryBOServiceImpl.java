/*
 * Turns every invoice VO in the context into a header business object with its items, one invoice
 * at a time. For each invoice it reserves one id for the header plus one per item and passes them
 * to the normalizer chosen by invoice type. It then gathers the headers, and their items in header
 * order, into two new lists that replace the context's lists.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.InvoiceVo2BoService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.orm.ORM;
import kd.fi.er.business.invoicecloud.normalize.InvoiceNormalizerFactory;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.AbstractInvoiceService;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;

/**
 * 发票 VO 转为发票业务对象：每张发票由其类型的标准化器转为发票表头业务对象（含明细），表头与每条明细各取一个分录 id；
 * 结果按发票顺序放入上下文的发票表头列表，明细按表头顺序放入上下文的发票明细列表。
 * 分录 id 取自发票将写入的实体，未指定实体时取全局 id。
 */
public class CopyInvoiceVOToInvoiceEntryBOServiceImpl extends AbstractInvoiceService {

    /** 发票将写入的实体（如票据池 er_billingpool），可为空 */
    private final String entityName;

    public CopyInvoiceVOToInvoiceEntryBOServiceImpl(InvoiceContext invoiceContext) {
        this(invoiceContext, null);
    }

    public CopyInvoiceVOToInvoiceEntryBOServiceImpl(InvoiceContext invoiceContext, String entityName) {
        super(invoiceContext);
        this.entityName = entityName;
    }

    @Override
    public void process() {
        List<InvoiceVO> invoiceVOs = invoiceContext.getInvoiceVOs();
        List<InvoiceEntryBO> invoiceEntryBOs = new ArrayList<>(invoiceVOs.size());
        List<InvoiceItemEntryBO> invoiceItemEntryBOs = new ArrayList<>(invoiceVOs.size());
        for (InvoiceVO invoiceVO : invoiceVOs) {
            // A null item list counts as zero items, so the invoice still reserves one id for its
            // header.
            int itemCount = invoiceVO.getItems() == null ? 0 : invoiceVO.getItems().size();
            long[] ids = genIds(itemCount + 1);
            InvoiceEntryBO invoiceEntryBO = InvoiceNormalizerFactory.getNormalizer(invoiceVO.getInvoiceType())
                    .normalize(invoiceVO, ids[0], Arrays.copyOfRange(ids, 1, ids.length), invoiceContext);
            invoiceEntryBOs.add(invoiceEntryBO);
            invoiceItemEntryBOs.addAll(invoiceEntryBO.getInvoiceItemEntryBOs());
        }
        // The context lists are replaced, not appended to, so a later stage sees only this run's
        // results.
        invoiceContext.setInvoiceEntryBOs(invoiceEntryBOs);
        invoiceContext.setInvoiceItemEntryBOs(invoiceItemEntryBOs);
    }

    private long[] genIds(int count) {
        return entityName == null ? DB.genGlobalLongIds(count) : ORM.create().genLongIds(entityName, count);
    }
}
