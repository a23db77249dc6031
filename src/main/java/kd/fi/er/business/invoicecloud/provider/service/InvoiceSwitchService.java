/*
 * The gateway to the invoice cloud. Two implementations sit in provider/service/std: the new
 * gateway (NewInvoiceSwitchServiceImpl) when the standard setting invoice.switch is "new", the old
 * one (OldInvoiceSwitchServiceImpl) otherwise; getInstanceService picks one by that setting.
 */
package kd.fi.er.business.invoicecloud.provider.service;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;

import kd.fi.er.business.invoicecloud.provider.param.resp.DeleteVoucherResp;
import kd.fi.er.business.invoicecloud.provider.param.resp.SaveVoucherResp;
import kd.fi.er.business.invoicecloud.provider.service.std.NewInvoiceSwitchServiceImpl;
import kd.fi.er.business.invoicecloud.provider.service.std.OldInvoiceSwitchServiceImpl;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.model.invoice.InvoiceVO;

/**
 * 发票云网关
 */
public interface InvoiceSwitchService {

    /**
     * 按参数 invoice.switch 取网关实现：new 为新网关，其他为旧网关
     */
    static InvoiceSwitchService getInstanceService() {
        return "new".equals(ErStdConfig.getInvoiceSwitch()) ? NewInvoiceSwitchServiceImpl.getInvoiceService()
                : OldInvoiceSwitchServiceImpl.getInvoiceService();
    }

    /**
     * 页面打开时带的参数（自定义参数）的文字；没有该参数时为 null
     */
    default String getParam(IFormView view, String key) {
        Object value = view.getFormShowParameter().getCustomParam(key);
        return value == null ? null : value.toString();
    }

    /**
     * 把凭证与发票的关联保存到发票云
     *
     * @param param voucherId、entityName、expenseIdArray、serialNoList、costCompanyId
     */
    SaveVoucherResp saveVoucherToInvoiceCloud(Map<String, Object> param);

    /**
     * 删除发票云中凭证与发票的关联
     *
     * @param param voucherId、entityName、expenseIdArray、serialNoArray、costCompanyId
     */
    DeleteVoucherResp deleteVoucherInInvoiceCloud(Map<String, Object> param);

    /**
     * 按发票流水号从发票云查询发票
     *
     * @param dataEntity 单据
     * @param param      serialNos 发票流水号、invoiceOrgId 收票组织、pluginName 导入插件（单据标识）
     */
    List<InvoiceVO> queryInvoicesBySerialNos(DynamicObject dataEntity, Map<String, Object> param) throws Exception;

    /**
     * 发票文件识别并查验
     *
     * @param dataEntity 单据，可为空
     * @param param      fileDownUrl、fileType、invoiceOrgId、verifyFlag、billType、companyInfo（taxNo、name）
     * @return 发票云的识别结果
     */
    Map<String, Object> recognitionCheckInvoice(DynamicObject dataEntity, Map<String, Object> param) throws Exception;
}
