/*
 * Turns invoices named by serial number into billing-pool generate models for one collector. The
 * invoices are fetched as JSON from the invoice cloud for the collect company, read as InvoiceVOs
 * and run through the base transform; each head then takes what its request item asks for: the
 * business item (0 means none), the number of months to spread the expense over and the
 * reimbursement start date. Serial numbers the cloud does not know give no model, and invoices it
 * answers that were not asked for are left out.
 */
package kd.fi.er.business.billingpool.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.ai.service.dto.InvoiceToPoolReqModel;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.QueryInvoiceReqExtParam;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceServiceProxyDynamicObject;
import kd.fi.er.business.invoicecloud.service.InvoiceService;
import kd.fi.er.common.invoice.model.InvoiceCollectorBo;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.pool.PoolGenerateModel;
import kd.fi.er.common.model.invoice.pool.PoolHeadModel;

import org.apache.commons.collections.CollectionUtils;

/**
 * 按发票流水号从发票云取发票 JSON，转换为账单池生成模型
 */
public class InvoiceJsonTransformServiceImpl extends AbstractInvoicePoolTransformService {

    public InvoiceJsonTransformServiceImpl(InvoiceCollectorBo collectorBo) {
        super(collectorBo);
    }

    /**
     * 转换
     *
     * @param items 入池的发票（流水号、业务事项、分摊月份数、报销起始时间）
     * @return 账单池生成模型，每张查到的发票一个
     */
    public List<PoolGenerateModel> transform(List<InvoiceToPoolReqModel.InvoicePoolItem> items) {
        if (CollectionUtils.isEmpty(items)) {
            return new ArrayList<>(0);
        }
        Map<String, InvoiceToPoolReqModel.InvoicePoolItem> itemMap = new HashMap<>(items.size());
        List<String> serialNos = new ArrayList<>(items.size());
        for (InvoiceToPoolReqModel.InvoicePoolItem item : items) {
            if (item.getSerialNo() != null && !itemMap.containsKey(item.getSerialNo())) {
                itemMap.put(item.getSerialNo(), item);
                serialNos.add(item.getSerialNo());
            }
        }
        if (serialNos.isEmpty()) {
            return new ArrayList<>(0);
        }

        Long collectCompanyId = collectorBo.getCollectCompanyId();
        DynamicObject collectCompany = BusinessDataServiceHelper.loadSingle(collectCompanyId, "bos_org");
        QueryInvoiceReqExtParam reqParam = new QueryInvoiceReqExtParam();
        reqParam.setSerialNos(serialNos);
        reqParam.setInvoiceOrgId(collectCompanyId);
        JSONArray invoiceJsons = InvoiceService.getInstanceService()
                .queryInvoiceJsonArrayBySerialNos(new InvoiceServiceProxyDynamicObject(collectCompany), reqParam);
        if (invoiceJsons == null || invoiceJsons.isEmpty()) {
            return new ArrayList<>(0);
        }
        List<InvoiceVO> invoiceVOs = new ArrayList<>(invoiceJsons.size());
        for (int i = 0; i < invoiceJsons.size(); i++) {
            InvoiceVO vo = invoiceJsons.getObject(i, InvoiceVO.class);
            if (vo != null && itemMap.containsKey(vo.getSerialNo())) {
                invoiceVOs.add(vo);
            }
        }

        List<PoolGenerateModel> models = transformInvoiceVOs(invoiceVOs);
        for (PoolGenerateModel model : models) {
            PoolHeadModel head = model.getPoolHeadModel();
            InvoiceToPoolReqModel.InvoicePoolItem item = head == null ? null : itemMap.get(head.getSerialNo());
            if (item == null) {
                continue;
            }
            Long bizItemId = item.getBizItemId();
            head.setBizItemId(bizItemId == null || bizItemId == 0L ? null : bizItemId);
            head.setMonthNum(item.getMonthNum());
            head.setReimDate(item.getReimDate());
        }
        return models;
    }
}
