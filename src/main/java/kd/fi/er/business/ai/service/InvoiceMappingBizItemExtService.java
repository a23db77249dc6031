package kd.fi.er.business.ai.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.ai.service.dto.BizItemDTO;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceContextProxy;

/**
 * 发票映射业务事项的二开扩展：对一张发票映射出的业务事项增删改
 * <p>实现类在标准配置 invoice.mapping.bizitem.ext.class 中指定，需有无参构造方法。</p>
 */
public interface InvoiceMappingBizItemExtService {

    /**
     * 处理一张发票映射出的业务事项
     *
     * @param dataEntity     映射用的单据（费用承担公司、部门、申请人等）
     * @param invoiceContext 映射的发票上下文
     * @param bizItems       映射出的业务事项（按业务事项去重）
     * @return 处理后的业务事项
     */
    List<BizItemDTO> processBizItems(DynamicObject dataEntity, InvoiceContextProxy invoiceContext, List<BizItemDTO> bizItems);
}
