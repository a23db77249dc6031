/*
 * The invoice-cloud service of the old gateway (OldInvoiceSwitchServiceImpl), kept for the callers
 * that still pass form plugins, models and platform views. Its implementation is the deprecated
 * XhInvoiceService.
 */
package kd.fi.er.business.invoicecloud;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.model.UpdateInvoiceStatusParam;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceServiceProxyDynamicObject;
import kd.fi.er.business.invoicecloud.provider.param.req.AutoQueryInvoiceReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.DeleteVoucherRequestParam;
import kd.fi.er.business.invoicecloud.provider.param.req.EditInvoiceReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.ImportInvoiceIframeUrlReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.RecognitionCheckReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.SaveVoucherRequestParam;
import kd.fi.er.business.invoicecloud.provider.param.req.ValidateInvocieReqParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.DeleteInvoiceRespParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.DeleteVoucherResp;
import kd.fi.er.business.invoicecloud.provider.param.resp.EditInvoiceResp;
import kd.fi.er.business.invoicecloud.provider.param.resp.SaveVoucherResp;
import kd.fi.er.business.invoicecloud.provider.param.resp.UpdateInvoiceStatusRespParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.ValidateInvocieRespParam;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;
import kd.fi.er.common.model.invoice.AttachVo;
import kd.fi.er.common.model.invoice.InvoiceVO;

/**
 * 发票云服务（旧网关）
 */
public interface InvoiceService {

    /**
     * 发票云服务：星瀚发票云服务
     */
    static InvoiceService getInstanceService() {
        // Every caller gets what XhInvoiceService.getInvoiceService returns; no other
        // implementation is chosen here.
        return XhInvoiceService.getInvoiceService();
    }

    /**
     * PC 端导入发票前：内网开发环境开启了 PC 端导入发票数据模拟器时打开模拟器页面代替发票云页面
     *
     * @return 是否已打开模拟器（是则不再打开发票云页面）
     */
    default boolean showImportInvoicePageInPCTest(AbstractFormPlugin formPlugin, IDataModel model, CloseCallBack callBack,
            ImportInvoiceIframeUrlReqParam importRequestParam) {
        // With the PC simulator switch in ErStdConfig off, this returns false and leaves the view
        // untouched. The caller then goes on to open the invoice cloud page.
        if (!ErStdConfig.getShowImportInvoiceDataSimulatorPC()) {
            return false;
        }
        // Opens the simulator as a modal form in the plugin's own view. The model argument is not
        // used by this default.
        formPlugin.getView().showForm(simulatorPage(importRequestParam, callBack, ShowType.Modal));
        return true;
    }

    /**
     * 移动端导入发票前：内网开发环境开启了移动端导入发票数据模拟器时打开模拟器页面代替发票云页面
     *
     * @return 是否已打开模拟器（是则不再打开发票云页面）
     */
    default boolean showImportInvoicePageInMobTest(AbstractFormPlugin formPlugin, IDataModel model, CloseCallBack callBack,
            ImportInvoiceIframeUrlReqParam importRequestParam) {
        // Same check as the PC variant, driven by the mobile simulator switch.
        if (!ErStdConfig.getShowImportInvoiceDataSimulatorMOB()) {
            return false;
        }
        // The mobile simulator opens as a floating form instead of a modal one; otherwise this
        // mirrors the PC variant.
        formPlugin.getView().showForm(simulatorPage(importRequestParam, callBack, ShowType.Floating));
        return true;
    }

    /**
     * 导入发票数据模拟器页面：带单据与收票公司，关闭时回调发起导入的插件
     */
    static FormShowParameter simulatorPage(ImportInvoiceIframeUrlReqParam importRequestParam, CloseCallBack callBack, ShowType showType) {
        FormShowParameter parameter = new FormShowParameter();
        // The form id must be fully qualified. The class holding it in the service package has the
        // same simple name as this interface, which would otherwise shadow it.
        parameter.setFormId(kd.fi.er.business.invoicecloud.service.InvoiceService.SIMULATOR_FORM);
        parameter.getOpenStyle().setShowType(showType);
        // The simulator receives the bill id and the invoice-receiving company id as the custom
        // parameters billId and orgId. importRequestParam must not be null.
        parameter.setCustomParam("billId", importRequestParam.getBillId());
        parameter.setCustomParam("orgId", importRequestParam.getInvoiceCompanyId());
        // The callback lets the plugin that started the import react when the simulator form
        // closes.
        parameter.setCloseCallBack(callBack);
        return parameter;
    }

    void baseShowDeleteAttachmentInPc(CloseCallBack callBack, ImportInvoiceIframeUrlReqParam importRequestParam, IFormView billview);

    void baseShowDeleteAttachmentInMob(CloseCallBack callBack, ImportInvoiceIframeUrlReqParam importRequestParam, IFormView view);

    /**
     * Takes the same arguments as showImportInvoicePageInPCTest. A caller can try the test variant
     * first and call this only when that returns false.
     */
    void showImportInvoicePageInPC(AbstractFormPlugin formPlugin, IDataModel model, CloseCallBack callBack,
            ImportInvoiceIframeUrlReqParam importRequestParam);

    /**
     * Mobile counterpart of the previous method, paired with showImportInvoicePageInMobTest in the
     * same way.
     */
    void showImportInvoicePageInMob(AbstractFormPlugin formPlugin, IDataModel model, CloseCallBack callBack,
            ImportInvoiceIframeUrlReqParam importRequestParam);

    /**
     * Receives the serial numbers of the invoices to list, the InvoiceCloudCfgBO of the
     * organisation and a free-form option map.
     */
    void baseShowInvoiceListInPc(IFormView view, IDataModel model, Collection<String> serialNos, InvoiceCloudCfgBO config,
            Map<String, Object> otherParam);

    void baseShowInvoiceListInMob(IFormView view, IDataModel model, Collection<String> serialNos, InvoiceCloudCfgBO config,
            Map<String, Object> otherParam);

    /**
     * The serial number identifies the single invoice to edit, and the callback is attached to the
     * page that opens.
     */
    void showEditInvoicePageInPC(AbstractFormPlugin formPlugin, IDataModel model, String serialNo, CloseCallBack callBack,
            Map<String, Object> option);

    /**
     * The only method here declared to throw the general Exception, so callers must catch or
     * rethrow it.
     */
    UpdateInvoiceStatusRespParam updateInvoiceStatus(DynamicObject dataEntity, UpdateInvoiceStatusParam param) throws Exception;

    /**
     * This and validateInvoice declare the checked InvoiceCloudException. The other abstract
     * methods declare no checked exception.
     */
    DeleteInvoiceRespParam deleteRelationBetweenInvoiceAndBill(DynamicObject dataEntity, Long invoiceOrgId, Map<String, Object> option)
            throws InvoiceCloudException;

    ValidateInvocieRespParam validateInvoice(ValidateInvocieReqParam request, Map<String, Object> option) throws InvoiceCloudException;

    SaveVoucherResp saveVoucherToInvoiceCloud(SaveVoucherRequestParam request, Map<String, Object> option);

    DeleteVoucherResp deleteVoucherInInvoiceCloud(DeleteVoucherRequestParam request, Map<String, Object> option);

    /**
     * Both queries take a proxy of the bill and a parameter map. This one returns typed InvoiceVO
     * objects, and the next returns a fastjson array.
     */
    List<InvoiceVO> queryInvoicesBySerialNos(InvoiceServiceProxyDynamicObject dataEntityProxy, Map<String, Object> param);

    JSONArray queryInvoiceJsonArrayBySerialNos(InvoiceServiceProxyDynamicObject dataEntityProxy, Map<String, Object> param);

    List<AttachVo> queryAttachments(DynamicObject dynamicObject);

    ValidateInvocieRespParam recognitionCheckInvoice(RecognitionCheckReqParam reqParam);

    /**
     * Takes a list of edit requests, so several invoices can be sent in one call.
     */
    EditInvoiceResp editInvoice(List<EditInvoiceReqParam> reqParams);

    /**
     * Works on the same bill proxy type as the serial-number queries, with its own request
     * parameter object.
     */
    List<InvoiceVO> autoQueryInvoice(InvoiceServiceProxyDynamicObject dynamicObjectProxy, AutoQueryInvoiceReqParam reqParam);
}
