/*
 * The invoice-cloud service that bill forms and the new gateway (NewInvoiceSwitchServiceImpl) use:
 * it opens the cloud's pages for a bill and forwards status switches, checks, queries, recognition
 * and voucher calls. The implementation is XhInvoiceService, or the class that the standard setting
 * invoice.service.ext.class names.
 */
package kd.fi.er.business.invoicecloud.service;

import java.util.List;

import com.alibaba.fastjson.JSONArray;

import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.fi.er.business.invoicecloud.provider.ext.param.model.UpdateInvoiceStatusExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.AsyncAiRecognitionReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.DeleteInvoiceReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.DeleteVoucherRequestExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.GetAiRecognitionResultReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.ImportInvoiceIframeUrlReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.QueryAttachmentReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.QueryInvoiceReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.RecognitionCheckReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.SaveVoucherRequestExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.ShowDeleteAttachmentReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.ShowEditInvoiceReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.ShowInvoiceUrlReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.ValidateInvoiceReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.resp.AiRecognitionResultRespParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.resp.AsyncAiRecognitionRespParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.resp.RecognitionCheckInvoiceJsonRespParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.resp.ValidateInvoiceRespParam;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceServiceProxyDynamicObject;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceServiceProxyView;
import kd.fi.er.business.invoicecloud.provider.param.req.AutoQueryInvoiceReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.EditInvoiceReqParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.DeleteInvoiceRespParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.DeleteVoucherResp;
import kd.fi.er.business.invoicecloud.provider.param.resp.EditInvoiceResp;
import kd.fi.er.business.invoicecloud.provider.param.resp.SaveVoucherResp;
import kd.fi.er.business.invoicecloud.provider.param.resp.UpdateInvoiceStatusRespParam;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;
import kd.fi.er.common.model.invoice.AttachVo;
import kd.fi.er.common.model.invoice.InvoiceVO;

import org.apache.commons.lang3.StringUtils;

/**
 * 发票云服务
 */
public interface InvoiceService {

    /** 导入发票数据模拟器页面（内网开发环境用） */
    String SIMULATOR_FORM = "er_importinvoice_simulator";

    /**
     * 发票云服务：参数 invoice.service.ext.class 指定了二开实现类时用它，否则为星瀚发票云服务
     */
    static InvoiceService getInstanceService() {
        // The setting is read on every call, so a change applies to the next lookup. A null, empty
        // or whitespace-only value selects the standard XhInvoiceService.
        String extClass = ErStdConfig.getExtInvoiceServiceClass();
        if (StringUtils.isBlank(extClass)) {
            return XhInvoiceService.getInvoiceService();
        }
        try {
            // Spaces around the class name are trimmed. The class needs a no-argument constructor
            // reachable by reflection, and each call builds a new instance of it.
            return (InvoiceService) Class.forName(extClass.trim()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            // ReflectiveOperationException covers an unknown class, a missing or inaccessible
            // no-argument constructor, an abstract class and a constructor that throws.
            // ClassCastException covers a class that does not implement InvoiceService. Both
            // become a KDBizException whose message is the setting name followed by the
            // exception's toString.
            throw new KDBizException(String.format("invoice.service.ext.class: %1$s", e));
        }
    }

    /**
     * PC 端导入发票前：内网开发环境开启了 PC 端导入发票数据模拟器时打开模拟器页面代替发票云页面
     *
     * @return 是否已打开模拟器（是则不再打开发票云页面）
     */
    default boolean showImportInvoicePageInPCTest(InvoiceServiceProxyView viewProxy, ImportInvoiceIframeUrlReqExtParam importRequestParam) {
        // The setting is read on each call. When it is off, false sends the caller on to the
        // invoice cloud's own page.
        if (!ErStdConfig.getShowImportInvoiceDataSimulatorPC()) {
            return false;
        }
        // PC opens the simulator as a modal window, while the mobile variant below uses
        // ShowType.Floating; both build the page through simulatorPage.
        viewProxy.showForm(simulatorPage(importRequestParam, ShowType.Modal));
        return true;
    }

    /**
     * 移动端导入发票前：内网开发环境开启了移动端导入发票数据模拟器时打开模拟器页面代替发票云页面
     *
     * @return 是否已打开模拟器（是则不再打开发票云页面）
     */
    default boolean showImportInvoicePageInMobTest(InvoiceServiceProxyView viewProxy, ImportInvoiceIframeUrlReqExtParam importRequestParam) {
        if (!ErStdConfig.getShowImportInvoiceDataSimulatorMOB()) {
            return false;
        }
        viewProxy.showForm(simulatorPage(importRequestParam, ShowType.Floating));
        return true;
    }

    /**
     * 导入发票数据模拟器页面：带单据与收票公司，关闭时回调发起导入的插件
     */
    static FormShowParameter simulatorPage(ImportInvoiceIframeUrlReqExtParam importRequestParam, ShowType showType) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(SIMULATOR_FORM);
        parameter.getOpenStyle().setShowType(showType);
        // The simulator receives the bill as custom param "billId" and the invoice company as
        // "orgId".
        parameter.setCustomParam("billId", importRequestParam.getBillId());
        parameter.setCustomParam("orgId", importRequestParam.getInvoiceCompanyId());
        // The callback names the plugin class and fire key taken from the request. Closing the
        // simulator therefore calls back the plugin that started the import, with the fire key as
        // its action id.
        parameter.setCloseCallBack(new CloseCallBack(importRequestParam.getCurrentPluginClassName(), importRequestParam.getFireKey()));
        return parameter;
    }

    /**
     * PC and mobile variants of the attachment-delete page take the same request type.
     */
    void baseShowDeleteAttachmentInPc(InvoiceServiceProxyView viewProxy, ShowDeleteAttachmentReqExtParam showDeleteAttachmentReqExtParam);

    void baseShowDeleteAttachmentInMob(InvoiceServiceProxyView viewProxy, ShowDeleteAttachmentReqExtParam showDeleteAttachmentReqExtParam);

    /**
     * The default methods showImportInvoicePageInPCTest and showImportInvoicePageInMobTest take
     * the same view proxy and request and report whether the simulator was opened in this page's
     * place.
     */
    void showImportInvoicePageInPC(InvoiceServiceProxyView viewProxy, ImportInvoiceIframeUrlReqExtParam importRequestParam);

    void showImportInvoicePageInMob(InvoiceServiceProxyView viewProxy, ImportInvoiceIframeUrlReqExtParam importRequestParam);

    /**
     * Both the PC and mobile invoice lists are built from one ShowInvoiceUrlReqExtParam.
     */
    void baseShowInvoiceListInPc(InvoiceServiceProxyView viewProxy, ShowInvoiceUrlReqExtParam showInvoiceParam);

    void baseShowInvoiceListInMob(InvoiceServiceProxyView viewProxy, ShowInvoiceUrlReqExtParam showInvoiceParam);

    void showEditInvoicePageInPC(InvoiceServiceProxyView viewProxy, ShowEditInvoiceReqExtParam showEditInvoiceReqExtParam);

    /**
     * Unlike the other calls this one is declared to throw any Exception, so callers must catch
     * broadly.
     */
    UpdateInvoiceStatusRespParam updateInvoiceStatus(InvoiceServiceProxyDynamicObject dataEntity, UpdateInvoiceStatusExtParam param) throws Exception;

    /**
     * Deleting the bill relation and validating are the two calls that declare the checked
     * InvoiceCloudException.
     */
    DeleteInvoiceRespParam deleteRelationBetweenInvoiceAndBill(InvoiceServiceProxyDynamicObject dataEntity, DeleteInvoiceReqExtParam request)
            throws InvoiceCloudException;

    ValidateInvoiceRespParam validateInvoice(InvoiceServiceProxyDynamicObject dataEntity, ValidateInvoiceReqExtParam request)
            throws InvoiceCloudException;

    /**
     * Typed counterparts of InvoiceSwitchService's map-based voucher calls; neither declares a
     * checked exception.
     */
    SaveVoucherResp saveVoucherToInvoiceCloud(SaveVoucherRequestExtParam request);

    DeleteVoucherResp deleteVoucherInInvoiceCloud(DeleteVoucherRequestExtParam request);

    /**
     * Takes the same request as queryInvoiceJsonArrayBySerialNos; this one returns InvoiceVO
     * objects, the other a fastjson JSONArray.
     */
    List<InvoiceVO> queryInvoicesBySerialNos(InvoiceServiceProxyDynamicObject dataEntityProxy, QueryInvoiceReqExtParam queryInvoiceReqExtParam);

    JSONArray queryInvoiceJsonArrayBySerialNos(InvoiceServiceProxyDynamicObject dataEntityProxy, QueryInvoiceReqExtParam queryInvoiceReqExtParam);

    List<AttachVo> queryAttachments(InvoiceServiceProxyDynamicObject dynamicObjectProxy, QueryAttachmentReqExtParam reqExtParam);

    /**
     * Takes the same request as recognitionCheckInvoiceReturnJson, which answers with a JSON
     * response type instead of ValidateInvoiceRespParam.
     */
    ValidateInvoiceRespParam recognitionCheckInvoice(InvoiceServiceProxyDynamicObject dynamicObjectProxy, RecognitionCheckReqExtParam reqParam);

    RecognitionCheckInvoiceJsonRespParam recognitionCheckInvoiceReturnJson(InvoiceServiceProxyDynamicObject dynamicObjectProxy,
            RecognitionCheckReqExtParam reqParam);

    /**
     * Starting AI recognition and reading its result are separate calls, each with its own request
     * type.
     */
    AsyncAiRecognitionRespParam asyncAiRecognition(InvoiceServiceProxyDynamicObject dynamicObjectProxy, AsyncAiRecognitionReqExtParam reqParam);

    AiRecognitionResultRespParam getAiRecognitionResult(InvoiceServiceProxyDynamicObject dynamicObjectProxy,
            GetAiRecognitionResultReqExtParam reqParam);

    /**
     * Takes a list of edit requests and answers with one EditInvoiceResp for all of them.
     */
    EditInvoiceResp editInvoice(InvoiceServiceProxyDynamicObject dynamicObjectProxy, List<EditInvoiceReqParam> reqParams);

    List<InvoiceVO> autoQueryInvoice(InvoiceServiceProxyDynamicObject dynamicObjectProxy, AutoQueryInvoiceReqParam reqParam);
}
