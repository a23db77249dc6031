/*
 * Connects expense bills to an invoice cloud service. It opens that service's forms for importing,
 * listing, editing and deleting invoices and attachments, and it forwards data calls such as
 * status updates, validation, recognition, queries and voucher sync. Form methods build a
 * FormShowParameter or an XH* parameter object from the bill's view, model and request. They
 * attach a CloseCallBack so the result returns to the calling plugin under its fire key, then open
 * the form directly or through XhInvoiceServiceHelper. Data methods mostly hand the request to
 * XhInvoiceServiceHelper. Two of them first reshape it: updateInvoiceStatus converts each invoice
 * and attachment record, and the voucher methods write a log entry before the call and again on
 * failure.
 */
package kd.fi.er.business.invoicecloud.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.expand.ErExpandServiceFacade;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.APIHelper;
import kd.fi.er.business.invoicecloud.kingdee.EditInvoiceTask;
import kd.fi.er.business.invoicecloud.kingdee.InvoiceStatusEnum;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.kingdee.XhInvoiceServiceHelper;
import kd.fi.er.business.invoicecloud.model.InvoiceData;
import kd.fi.er.business.invoicecloud.model.XHInvoiceData;
import kd.fi.er.business.invoicecloud.model.XHShowInvoiceParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.model.UpdateInvoiceStatusExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.model.VoucherInfo;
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
import kd.fi.er.business.invoicecloud.provider.ext.param.req.XHShowDelAttachmentExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.XHUpdateInvoiceStatusReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.resp.AiRecognitionResultRespParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.resp.AsyncAiRecognitionRespParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.resp.RecognitionCheckInvoiceJsonRespParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.resp.ValidateInvoiceRespParam;
import kd.fi.er.business.invoicecloud.provider.param.DynamicObjectCollectionProxy;
import kd.fi.er.business.invoicecloud.provider.param.DynamicObjectProxy;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceServiceProxyDynamicObject;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceServiceProxyModel;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceServiceProxyView;
import kd.fi.er.business.invoicecloud.provider.param.req.AutoQueryInvoiceReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.EditInvoiceReqParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.DeleteInvoiceRespParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.DeleteVoucherResp;
import kd.fi.er.business.invoicecloud.provider.param.resp.EditInvoiceResp;
import kd.fi.er.business.invoicecloud.provider.param.resp.SaveVoucherResp;
import kd.fi.er.business.invoicecloud.provider.param.resp.UpdateInvoiceStatusRespParam;
import kd.fi.er.business.invoicecloud.util.BillingPoolUtils;
import kd.fi.er.business.invoicecloud.v2.InvoiceFrom;
import kd.fi.er.business.log.InvoiceLogUtils;
import kd.fi.er.business.servicehelper.InvoiceServiceHelper;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;
import kd.fi.er.common.model.invoice.AttachVo;
import kd.fi.er.common.model.invoice.InvoiceDetailRetrunVO;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.xh.AttachData;
import kd.fi.er.common.model.invoice.xh.QueryInvoiceDetailParam;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * A lazily created singleton holds no per-call state, so every method works only on the view,
 * entity and request it is given. The shared state it reads lives outside the instance: the page
 * cache, the invoice cloud configuration and the request context.
 */
public class XhInvoiceService implements InvoiceService {

    private static Log logger = LogFactory.getLog(XhInvoiceService.class);

    /**
     * Declared volatile so that a thread skipping the lock in getInvoiceService sees a fully
     * constructed instance, not a partly published one.
     */
    private static volatile XhInvoiceService xhInvoiceService;

    /**
     * The constructor is private, so getInvoiceService is the only way to obtain an instance.
     */
    private XhInvoiceService() {
    }

    /**
     * Uses double-checked locking: the first null test avoids the lock once the instance exists,
     * and only the first concurrent callers ever synchronize.
     */
    public static XhInvoiceService getInvoiceService() {
        if (xhInvoiceService == null) {
            synchronized (XhInvoiceService.class) {
                // Checked again inside the lock because another thread may have created the
                // instance while this one was waiting, which would otherwise produce a second
                // instance.
                if (xhInvoiceService == null) {
                    xhInvoiceService = new XhInvoiceService();
                }
            }
        }
        return xhInvoiceService;
    }

    /**
     * Opens the PC attachment-deletion form as a modal in view mode for the bill currently in the
     * view. The bill id comes from the data entity's primary key and the entity id from the
     * request. Serial numbers of invoices deleted only in this page session are passed along as
     * well.
     */
    @Override
    public void baseShowDeleteAttachmentInPc(InvoiceServiceProxyView viewProxy, ShowDeleteAttachmentReqExtParam showDeleteAttachmentReqExtParam) {
		InvoiceServiceProxyDynamicObject dataEntity = viewProxy.getModel().getDataEntity();
		String billId = dataEntity.getPkValue().toString();
		String entityId = showDeleteAttachmentReqExtParam.getEntityId();
		// Stops with an error notification when the bill id is empty, so the form never opens for
		// a bill without an id.
		if (StringUtils.isEmpty(billId)) { // 判断下是否为新增保存状态
			viewProxy.showErrorNotification(
					ResManager.loadKDString("单据ID不存在。", "ExpenseEntryHyperlinkEdit_2", "fi-er-formplugin"));
			return;
		}

		/* 获取附件发票删除记录 */
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("rim_fpzs_attach_delete");
		parameter.setParentFormId(viewProxy.getFormShowParameter().getParentFormId());
		parameter.setStatus(OperationStatus.VIEW);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setCustomParam("billId", billId);
		parameter.setCustomParam("entityId", entityId);

		// The page cache holds, as a JSON string, the set of invoice serial numbers whose
		// attachments were deleted only temporarily on this page. When nothing is cached, the
		// delSerialNos parameter is never set.
		String serialno = (String) viewProxy.getPageCache().get("cache_serialno_bydelete_invoice");
		if (StringUtils.isNotBlank(serialno)) {
			Set<String> tempDeleteInvoice = (Set<String>) SerializationUtils.fromJsonString(serialno, Set.class);

			// The filter runs only when the bill type has the invoiceattachinfo entry. Otherwise
			// every cached serial number is passed on unchanged.
			if (dataEntity.getDataEntityType().getProperties().containsKey("invoiceattachinfo")) {
				DynamicObjectCollectionProxy attachCollection = dataEntity.getDynamicObjectCollection("invoiceattachinfo");
				Set<String> serialNosFromEntry = new HashSet<>(attachCollection.size());
				// 存在数据就将数据从临时成生的数据中剔除(只需要剔除今次要打开的单据中真实存在所对应的删除记录)
				for (int index = 0; index < attachCollection.size(); index++) {
					DynamicObjectProxy attachEntity = attachCollection.get(index);
					String attachSerialNo = attachEntity.getString("attachserialno");
					serialNosFromEntry.add(attachSerialNo);
				}
				// Drops any serial number that still has a row in the attachment entry, so only
				// numbers missing from the bill are reported as deleted. For example, cache
				// {S1,S2,S3} and entry rows {S2} leave {S1,S3}.
				tempDeleteInvoice.removeAll(serialNosFromEntry);
			}

			logger.info("打开删除附件页面已临时删除的附件对应的发票流水号：" + tempDeleteInvoice);
			parameter.setCustomParam("delSerialNos", tempDeleteInvoice);
		}

		// The close callback names the calling plugin class and fire key, so the form's result is
		// delivered back to the plugin that asked for it.
		parameter.setCloseCallBack(
				new CloseCallBack(showDeleteAttachmentReqExtParam.getCurrentPluginClassName(),
						showDeleteAttachmentReqExtParam.getFireKey()));
		logger.info("【发票云】打开删附件：" + parameter);
		viewProxy.showForm(parameter);
    }

    /**
     * Mobile counterpart of the PC deletion page. Here the bill id and status come from the
     * request rather than from the data entity, and no cached deletion set is passed. The form
     * opens as a floating page through XhInvoiceServiceHelper.
     */
    @Override
    public void baseShowDeleteAttachmentInMob(InvoiceServiceProxyView viewProxy, ShowDeleteAttachmentReqExtParam showDeleteAttachmentReqExtParam) {
        String billId = showDeleteAttachmentReqExtParam.getBillId();
        String entityId = showDeleteAttachmentReqExtParam.getEntityId();

        if (StringUtils.isEmpty(billId)) { // 判断下是否为新增保存状态
            viewProxy.showErrorNotification(ResManager.loadKDString("单据ID不存在。", "ExpenseEntryHyperlinkEdit_2", "fi-er-formplugin"));
            return;
        }

        String formId;
        /*
         * 单据状态为A或D时打开可删除附件的页面，否则打开查看页面
         */
        String billStatus = showDeleteAttachmentReqExtParam.getBillStatus();
        // The comparison ignores case, so "a" or "d" also opens the deletable page. A null or any
        // other status opens the view-only page.
        if (StringUtils.equalsIgnoreCase(billStatus, "A") || StringUtils.equalsIgnoreCase(billStatus, "D")) {
            formId = "rim_h5_attach_delete";
        } else {
            formId = "rim_h5_attach_view";
        }
        XHShowDelAttachmentExtParam showDelAttachmentParam = new XHShowDelAttachmentExtParam();
        showDelAttachmentParam.setFireKey(showDeleteAttachmentReqExtParam.getFireKey());
        showDelAttachmentParam.setCurrentPluginClassName(showDeleteAttachmentReqExtParam.getCurrentPluginClassName());
        showDelAttachmentParam.setFormView(viewProxy);
        showDelAttachmentParam.setFormId(formId);
        showDelAttachmentParam.setParentFormId(viewProxy.getFormShowParameter().getParentFormId());
        showDelAttachmentParam.setStatus(OperationStatus.VIEW);
        showDelAttachmentParam.setShowType(ShowType.Floating);
        // The bill and entity ids are the only custom parameters passed to the mobile page.
        Map customParam = new HashMap();
        customParam.put("billId", billId);
        customParam.put("entityId", entityId);
        showDelAttachmentParam.setCustomParam(customParam);
        showDelAttachmentParam.setCallBack(
                new CloseCallBack(showDeleteAttachmentReqExtParam.getCurrentPluginClassName(),
                        showDeleteAttachmentReqExtParam.getFireKey()));
        showDelAttachmentParam
                .setCaption(ResManager.loadKDString("查看发票云附件", "InvoiceService_3", "fi-er-business"));
        XhInvoiceServiceHelper.showDeleteAttachmentInMob(showDelAttachmentParam);
    }

    /**
     * Opens the import page on PC as a modal; all the shared work is done in showImportInvoice.
     */
    @Override
    public void showImportInvoicePageInPC(InvoiceServiceProxyView viewProxy, ImportInvoiceIframeUrlReqExtParam importRequestParam) {
        showImportInvoice(viewProxy, importRequestParam, "rim_fpzs_main", ShowType.Modal);
    }

    /**
     * Shared import logic for PC and mobile. It works out the bill type and entity id, checks that
     * the invoice company has cloud configuration, and builds the company tax-number/name pairs.
     * It then merges caller extension parameters and opens the given form with a close callback.
     */
    private void showImportInvoice(InvoiceServiceProxyView viewProxy, ImportInvoiceIframeUrlReqExtParam importRequestParam,
                                   String formId, ShowType showType) {
        InvoiceServiceProxyModel model = viewProxy.getModel();
        // The form id alone decides which test hook runs first. When the hook returns true, the
        // method ends before any parameters are built or any form is opened.
        if (formId.equals("rim_mobile_index")) {
            if (showImportInvoicePageInMobTest(viewProxy, importRequestParam)) {
                return;
            }
        } else {
            if (showImportInvoicePageInPCTest(viewProxy, importRequestParam)) {
                return;
            }
        }

        logger.info("【发票云】星瀚发票云导入发票，importRequestParam: {}", JSON.toJSONString(importRequestParam));
        Map<String, Object> customParam = Maps.newHashMapWithExpectedSize(16);
        String entityId = importRequestParam.getEntityName();
        // An entity name passed in the request wins; a blank one falls back to the view's entity
        // id.
        if (StringUtils.isBlank(entityId)) {
            entityId = viewProxy.getEntityId();
        }

        String billType = "";
        // An extension service may supply the bill type code from the data model. A null result or
        // "-1" counts as no value.
        Object invokeExtService = ErExpandServiceFacade.get().invokeExtService("ext.service.er.getBillTypeCode",
                "extendHandle", new Object[]{ model }, new Class[]{ IDataModel.class });
        if (invokeExtService != null && !"-1".equals(invokeExtService)) {
            billType = (String) invokeExtService;
        }
        // Any bill type still empty or "-1" is replaced by the entity id. For example, an
        // extension returning "-1" on entity E gives billType E.
        if ("".equals(billType) || "-1".equals(billType)) {
            billType = entityId;
        }

        customParam.put("billType", billType);
        customParam.put("billNo", importRequestParam.getBillNo());
        customParam.put("billId", importRequestParam.getBillId());
        customParam.put("entityId", entityId);
        customParam.put("viewPage", entityId);
        customParam.put("orgId", importRequestParam.getInvoiceCompanyId());
        customParam.put("resource", "4");

        Long invoiceCompanyId = importRequestParam.getInvoiceCompanyId();
        // Without configuration for the invoice company, the user gets a tip and nothing opens,
        // even though some parameters are already filled.
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(invoiceCompanyId);
        if (config == null) {
            viewProxy.showTipNotification(
                    ResManager.loadKDString("当前费用承担公司未启用发票云，请先启用。", "InvoiceService_0", "fi-er-business"));
            return;
        }
        String taxRegnum = config.getTaxRegnum();
        String companyName = config.getFirmname();
        // Tax numbers and company names are stored as "="-joined strings and paired by position,
        // with the shorter list bounding the count. For example, "T1=T2" with "A=B=C" gives two
        // entries, {T1,A} and {T2,B}, and C is dropped.
        List<String> taxNoList = Arrays.stream(taxRegnum.split("=")).collect(java.util.stream.Collectors.toList());
        List<String> companyNameList = Arrays.stream(companyName.split("=")).collect(java.util.stream.Collectors.toList());
        int companyInfoCount = (taxNoList.size() < companyNameList.size() ? taxNoList.size() : companyNameList.size());
        List<Map<String, String>> companyInfos = Lists.newArrayListWithExpectedSize(companyInfoCount);
        for (int i = 0; i < companyInfoCount; i++) {
            Map<String, String> companyInfo = Maps.newHashMapWithExpectedSize(2);
            companyInfo.put("taxNo", taxNoList.get(i));
            companyInfo.put("name", companyNameList.get(i));
            companyInfos.add(companyInfo);
        }
        customParam.put("companyInfo", companyInfos);

        Map<String, Object> extParamMap = importRequestParam.getExtParamMap();
        // Extension parameters are written last, so a key they share with the built parameters,
        // such as billType, replaces the built value.
        writeExtParam(customParam, extParamMap);

        FormShowParameter param = new FormShowParameter();
        logger.info("【发票云】星瀚发票云导入发票，customParam: {}", JSON.toJSONString(customParam));
        param.setCustomParams(customParam);
        param.getOpenStyle().setShowType(showType);
        param.setFormId(formId);

        // The close callback routes the import result back to the requesting plugin under its fire
        // key.
        CloseCallBack closeCallBack = new CloseCallBack(importRequestParam.getCurrentPluginClassName(), importRequestParam.getFireKey());
        param.setCloseCallBack(closeCallBack);
        viewProxy.showForm(param);
    }

    /**
     * Opens the invoice list for a PC bill in a new window. The custom parameters come from the
     * bill's full data entity via InvoiceServiceHelper.
     */
    @Override
    public void baseShowInvoiceListInPc(InvoiceServiceProxyView viewProxy, ShowInvoiceUrlReqExtParam showInvoiceParam) {
        Long orgId = showInvoiceParam.getOrgId();
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(orgId);
        // When the organization has no cloud configuration the method only logs and returns, so
        // the user sees nothing.
        if (config == null) {
            logger.info("【发票云】组织未配置发票云");
            return;
        }

        Map<String, Object> customParams = InvoiceServiceHelper.buildXhShowInvoiceParameter(viewProxy,
                viewProxy.getModel().getDataEntity(true), showInvoiceParam);

        XHShowInvoiceParam invoiceParam = new XHShowInvoiceParam();
        invoiceParam.setFormId("rim_view_invoice");
        invoiceParam.setFormView(viewProxy);
        invoiceParam.setShowType(ShowType.NewWindow);
        invoiceParam.setCustomParams(customParams);
        XhInvoiceServiceHelper.showInvoiceList(invoiceParam);
    }

    /**
     * Same as the PC list except for the mobile form id and a floating show type.
     */
    @Override
    public void baseShowInvoiceListInMob(InvoiceServiceProxyView viewProxy, ShowInvoiceUrlReqExtParam showInvoiceParam) {
        Long orgId = showInvoiceParam.getOrgId();
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(orgId);
        if (config == null) {
            logger.info("【发票云】组织未配置发票云");
            return;
        }

        Map<String, Object> customParams = InvoiceServiceHelper.buildXhShowInvoiceParameter(viewProxy,
                viewProxy.getModel().getDataEntity(true), showInvoiceParam);

        XHShowInvoiceParam invoiceParam = new XHShowInvoiceParam();
        invoiceParam.setFormId("rim_invoice_list_mobile");
        invoiceParam.setFormView(viewProxy);
        invoiceParam.setShowType(ShowType.Floating);
        invoiceParam.setCustomParams(customParams);
        XhInvoiceServiceHelper.showInvoiceList(invoiceParam);
    }

    /**
     * Generalised list opener that splits the view supplying the bill data from the view that
     * shows the form. This lets a different page open the list for a bill. The isPc flag picks
     * between the PC and mobile form id and show type.
     */
    public void baseShowInvoiceList(InvoiceServiceProxyView dataViewProxy, InvoiceServiceProxyView showFormViewProxy, ShowInvoiceUrlReqExtParam showInvoiceParam) {
        Long orgId = showInvoiceParam.getOrgId();
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(orgId);
        if (config == null) {
            logger.info("【发票云】组织未配置发票云");
            return;
        }

        Map<String, Object> customParams = InvoiceServiceHelper.buildXhShowInvoiceParameter(dataViewProxy,
                dataViewProxy.getModel().getDataEntity(true), showInvoiceParam);

        XHShowInvoiceParam invoiceParam = new XHShowInvoiceParam();
        invoiceParam.setFormView(showFormViewProxy);
        invoiceParam.setCustomParams(customParams);
        if (showInvoiceParam.isPc()) {
            invoiceParam.setFormId("rim_view_invoice");
            invoiceParam.setShowType(ShowType.NewWindow);
        } else {
            invoiceParam.setFormId("rim_invoice_list_mobile");
            invoiceParam.setShowType(ShowType.Floating);
        }
        XhInvoiceServiceHelper.showInvoiceList(invoiceParam);
    }

    /**
     * Maps the request into the cloud's status-update parameter and sends it through
     * XhInvoiceServiceHelper. Each invoice becomes an XHInvoiceData with null fields replaced by
     * defaults, and attachments are turned into AttachData records. The same-invoice multi-claim
     * flag is read from the data entity.
     */
    @Override
    public UpdateInvoiceStatusRespParam updateInvoiceStatus(InvoiceServiceProxyDynamicObject dataEntity, UpdateInvoiceStatusExtParam param) throws Exception {
        String status = param.getStatus();
        // For the save status no remote call is made: a response with errcode "0000" is built
        // locally and returned at once.
        if (StringUtils.equals(status, String.valueOf(InvoiceStatusEnum.save.getValue()))) {
            UpdateInvoiceStatusRespParam result = new UpdateInvoiceStatusRespParam();
            result.setErrcode("0000");
            return result;
        }

        boolean isTripReimburseBill = ErEntityTypeUtils.isTripReimburseBill(param.getEntityId());
        XHUpdateInvoiceStatusReqExtParam xhUpdateInvoiceStatusParam = new XHUpdateInvoiceStatusReqExtParam();
        xhUpdateInvoiceStatusParam.setFireKey(param.getFireKey());
        xhUpdateInvoiceStatusParam.setCurrentPluginClassName(param.getCurrentPluginClassName());
        xhUpdateInvoiceStatusParam.setAppId(param.getAppId());
        xhUpdateInvoiceStatusParam.setBillId(param.getBillId());
        xhUpdateInvoiceStatusParam.setBillNo(param.getBillNo());
        xhUpdateInvoiceStatusParam.setBillType(param.getBillType());
        xhUpdateInvoiceStatusParam.setBillUser(param.getBillUser());
        xhUpdateInvoiceStatusParam.setCompanyInfo(param.getCompanyInfo());
        xhUpdateInvoiceStatusParam.setCoverData(param.getCoverData());
        // The entity id is not sent as given but converted by APIHelper.getEntityNameSSc first.
        xhUpdateInvoiceStatusParam.setEntityId(APIHelper.getEntityNameSSc(param.getEntityId()));

        List<XHInvoiceData> xhInvoiceDatas = Lists.newArrayListWithExpectedSize(param.getInvoiceData().size());
        // Defaults to true, so the invoice-type rule further down can apply only to checking-pay
        // bills, and only when their Paper_invoice_matching setting is false.
        boolean paramValue = Boolean.TRUE;
        // 对公付款单
        if (ErEntityTypeUtils.isCheckingpayBill(param.getEntityId())) {
            paramValue = TripSyncConfigUtil.getBoolean("Paper_invoice_matching", Boolean.TRUE);
        }
        List<String> invoiceType = Arrays.asList("9", "10");
        for (InvoiceData invoiceData : param.getInvoiceData()) {
            XHInvoiceData xhInvoiceData = new XHInvoiceData();
            xhInvoiceData.setSerialNo(ObjectUtils.defaultIfNull(invoiceData.getSerialNo(), ""));
            // A true offset flag maps to "1". Both false and null map to "0".
            xhInvoiceData.setDeductionFlag(ObjectUtils.defaultIfNull(invoiceData.getIsOffset(), Boolean.FALSE) ? "1" : "0");
            // Null amounts are sent as zero, and null serial numbers and remarks as empty strings,
            // so the request never carries null for these fields.
            xhInvoiceData.setOutputAmount(ObjectUtils.defaultIfNull(invoiceData.getOutAount(), BigDecimal.ZERO));
            xhInvoiceData.setDeductionTaxAmount(ObjectUtils.defaultIfNull(invoiceData.getOffsetAmount(), BigDecimal.ZERO));
            xhInvoiceData.setRemark(ObjectUtils.defaultIfNull(invoiceData.getInOutReson(), ""));
            xhInvoiceData.setInvoiceOrgId(invoiceData.getInvoiceOrgId());
            xhInvoiceData.setNotDeductibleType(invoiceData.getNoDeductionReason());
            // 差旅单据，处理字段值
            if (isTripReimburseBill && InvoiceFrom.TripBusiness.getValue().equals(invoiceData.getInvoiceFrom())) {
                xhInvoiceData.setInvoiceResource("1");
            }
            // 对公付款单：未开启纸质发票匹配时，发票类型9、10设置发票来源
            if (!paramValue && invoiceType.contains(invoiceData.getInvoiceType())) {
                xhInvoiceData.setInvoiceResource("1");
            }
            // 同票多报
            xhInvoiceData.setAllowRepeat(invoiceData.isAllowRepeat());
            xhInvoiceData.setRepeatBillsScope(invoiceData.getRepeatBillsScope());
            xhInvoiceDatas.add(xhInvoiceData);
        }
        xhUpdateInvoiceStatusParam.setInvoiceData(xhInvoiceDatas);
        xhUpdateInvoiceStatusParam.setOrgId(param.getOrgId());
        xhUpdateInvoiceStatusParam.setResource(param.getResource());
        xhUpdateInvoiceStatusParam.setStatus(param.getStatus());
        xhUpdateInvoiceStatusParam.setVerifyFlag(param.getVerifyFlag());
        xhUpdateInvoiceStatusParam.setViewPage(param.getViewPage());

        // An explicit attachData list in the request takes priority; the comma-separated
        // attachment fids are used only when that list is null or empty. With neither present, an
        // empty list is sent.
        List<AttachData> attachDataList = new ArrayList<>();
        List<Map<String, Object>> allAttachData = param.getAttachData();
        if (allAttachData != null && !allAttachData.isEmpty()) {
            attachDataList = new ArrayList<>(allAttachData.size());
            for (Map<String, Object> attachItem : allAttachData) {
                AttachData attachData = new AttachData();
                String attachNo = (String) attachItem.get("attachNo");
                // An entry with an attachment number is sent by number only. Otherwise its name,
                // URL and type are copied instead.
                if (StringUtils.isNotBlank(attachNo)) {
                    attachData.setAttachNo(attachNo);
                } else {
                    attachData.setAttachName((String) attachItem.get("attachName"));
                    attachData.setAttachUrl((String) attachItem.get("attachUrl"));
                    attachData.setAttachType((String) attachItem.get("attachType"));
                }
                attachDataList.add(attachData);
            }
        } else {
            String attachmentFids = param.getAttachmentFids();
            if (StringUtils.isNotEmpty(attachmentFids)) {
                // Blank pieces are dropped, so "a,,b, " yields attachment numbers a and b.
                List<String> attachmentNos = Arrays.stream(attachmentFids.split(",")).filter(e -> StringUtils.isNotBlank(e)).collect(java.util.stream.Collectors.toList());
                attachDataList = new ArrayList<>(attachmentNos.size());
                for (String attachNo : attachmentNos) {
                    AttachData attachData = new AttachData();
                    attachData.setAttachNo(attachNo);
                    attachDataList.add(attachData);
                }
            }
        }
        xhUpdateInvoiceStatusParam.setAttachData(attachDataList);
        // The update-attachment-relation flag is always sent as "1", whichever attachment source
        // was used.
        xhUpdateInvoiceStatusParam.setUpdateAttachRelation("1");

        // 设置同票多报的标识
        xhUpdateInvoiceStatusParam.setIsAllowRepeat(BillingPoolUtils.isMultReim(dataEntity));
        // Caller extension parameters are added after every field is set and go into the
        // parameter's own extension map.
        xhUpdateInvoiceStatusParam.getExtParamMap().putAll(param.getExtParamMap());
        logger.info("xh update param:" + SerializationUtils.toJsonString(xhUpdateInvoiceStatusParam));
        return XhInvoiceServiceHelper.updateInvoiceStatus(xhUpdateInvoiceStatusParam);
    }

    /**
     * Hands the removal of the invoice-bill relation straight to XhInvoiceServiceHelper; its
     * exceptions reach the caller.
     */
    @Override
    public DeleteInvoiceRespParam deleteRelationBetweenInvoiceAndBill(InvoiceServiceProxyDynamicObject dataEntity, DeleteInvoiceReqExtParam request) throws InvoiceCloudException {
        return XhInvoiceServiceHelper.deleteInvoice(dataEntity, request);
    }

    /**
     * Validation is passed straight to XhInvoiceServiceHelper with no checks of its own here.
     */
    @Override
    public ValidateInvoiceRespParam validateInvoice(InvoiceServiceProxyDynamicObject dataEntity, ValidateInvoiceReqExtParam request) throws InvoiceCloudException {
        return XhInvoiceServiceHelper.validateInvoice(dataEntity, request);
    }

    /**
     * Logs the outgoing request before calling the cloud. On any exception it logs the stack trace
     * and returns a "500" response instead of throwing, so callers must check the response code.
     */
    @Override
    public SaveVoucherResp saveVoucherToInvoiceCloud(SaveVoucherRequestExtParam request) {
        VoucherInfo voucherInfo = request.getVoucherInfo();
        // The log key joins voucher number and id, for example "V001（123）", so entries for
        // same-numbered vouchers remain distinguishable.
        String voucherNo = voucherInfo.getVouchNo() + "（" + voucherInfo.getVouchId() + "）";
        try {
            InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.WEB_REQUEST, voucherNo,
                    ResManager.loadKDString("通知发票云保存凭证", "ImportInvoice_5", "fi-er-formplugin"), JSON.toJSONString(request));
            return XhInvoiceServiceHelper.saveVoucherToInvoiceCloud(request);
        } catch (Exception e) {
            // The stack frames are logged as a list string; the exception message itself is not
            // written to this log entry.
            List<StackTraceElement> exceptionTraceList = Arrays.asList(e.getStackTrace()).stream().collect(java.util.stream.Collectors.toList());
            InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.WEB_REQUEST, voucherNo, ResManager.loadKDString("发票云：保存凭证异常。", "ImportInvoice_6", "fi-er-formplugin"), exceptionTraceList.toString());
            return new SaveVoucherResp("500", ResManager.loadKDString("发票云：保存凭证异常。", "ImportInvoice_6", "fi-er-formplugin"));
        }
    }

    /**
     * Mirrors saveVoucherToInvoiceCloud for deletion: the same logging pattern, and a "500"
     * response instead of an exception on failure.
     */
    @Override
    public DeleteVoucherResp deleteVoucherInInvoiceCloud(DeleteVoucherRequestExtParam request) {
        String voucherNo = request.getVoucherNo() + "（" + request.getVouchId() + "）";
        try {
            InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.WEB_REQUEST, voucherNo,
                    ResManager.loadKDString("通知发票云删除凭证", "ImportInvoice_7", "fi-er-formplugin"), JSON.toJSONString(request));
            return XhInvoiceServiceHelper.deleteVoucherInInvoiceCloud(request);
        } catch (Exception e) {
            List<StackTraceElement> exceptionTraceList = Arrays.asList(e.getStackTrace()).stream().collect(java.util.stream.Collectors.toList());
            InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.WEB_REQUEST, voucherNo, ResManager.loadKDString("发票云：删除凭证异常。", "ImportInvoice_8", "fi-er-formplugin"), exceptionTraceList.toString());
            return new DeleteVoucherResp("500", ResManager.loadKDString("发票云：删除凭证异常。", "ImportInvoice_8", "fi-er-formplugin"));
        }
    }

    /**
     * Opens the modal edit form for one invoice serial number. Before the form opens, the serial
     * number is kept in the page cache under oldSerialNo, so it can still be read from this page
     * after the modal closes.
     */
    @Override
    public void showEditInvoicePageInPC(InvoiceServiceProxyView viewProxy,
                                        ShowEditInvoiceReqExtParam showEditInvoiceReqExtParam) {
        String serialNo = showEditInvoiceReqExtParam.getSerialNo();
        FormShowParameter param = new FormShowParameter();
        Map<String, Object> customParams = new HashMap<>(8);
        viewProxy.getPageCache().put("oldSerialNo", serialNo);
        customParams.put("serialNo", serialNo);
        customParams.put("resource", "4");
        param.setCustomParams(customParams);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId("rim_inv_collect_edit");
        logger.info("【发票云】打开编辑发票的界面，参数为：{}", JSON.toJSONString(customParams));
        param.setCloseCallBack(
                new CloseCallBack(showEditInvoiceReqExtParam.getCurrentPluginClassName(), showEditInvoiceReqExtParam.getFireKey()));
        viewProxy.showForm(param);
    }

    /**
     * Mobile import opens the mobile index form as a floating page. Passing that form id also
     * makes showImportInvoice run the mobile test hook.
     */
    @Override
    public void showImportInvoicePageInMob(InvoiceServiceProxyView viewProxy, ImportInvoiceIframeUrlReqExtParam importRequestParam) {
        showImportInvoice(viewProxy, importRequestParam, "rim_mobile_index", ShowType.Floating);
    }

    /**
     * When the query parameter cannot be built (null), an empty list is returned without any
     * remote call. Any failure during the query is logged and rethrown as a KDBizException with a
     * generic message.
     */
    @Override
    public List<InvoiceVO> queryInvoicesBySerialNos(InvoiceServiceProxyDynamicObject dataEntityProxy, QueryInvoiceReqExtParam queryInvoiceReqExtParam) {
        List<InvoiceVO> invoiceVOs = Collections.emptyList();
        QueryInvoiceDetailParam param = InvoiceServiceHelper.buildXHQueryInvoiceDetailParam(dataEntityProxy, queryInvoiceReqExtParam);
        try {
            if (param != null) {
                invoiceVOs = XhInvoiceServiceHelper.queryInvoiceDetail(param, null);
            }
            return invoiceVOs;
        } catch (Exception e) {
            writeErrorLog("", e);
            throw new KDBizException(ResManager.loadKDString("发票云返回数据结构有异常，请联系管理员。", "AbstractImportInvoicePlugin_2", "fi-er-formplugin"));
        }
    }

    /**
     * Queries attachments by entity name and bill id only, and converts each returned entry with
     * toAttachVo_1.
     */
    @Override
    public List<AttachVo> queryAttachments(InvoiceServiceProxyDynamicObject dynamicObjectProxy, QueryAttachmentReqExtParam reqExtParam) {
        QueryInvoiceDetailParam param = new QueryInvoiceDetailParam();
        String entityName = reqExtParam.getEntityName();
        param.setEntityId(entityName);
        param.setBillId(String.valueOf(reqExtParam.getBillId()));
        List<AttachVo> attachVos = new ArrayList<>(1);
        try {
            InvoiceDetailRetrunVO returnVo = XhInvoiceServiceHelper.queryInvoiceAndFile(param, null);
            // A null attachment list in the reply yields an empty result rather than an error.
            if (returnVo.getAttachment() != null) {
                attachVos = returnVo.getAttachment().stream().map(e -> e.toAttachVo_1()).collect(java.util.stream.Collectors.toList());
            }
            return attachVos;
        } catch (Exception e) {
            // Like the invoice query, any failure is logged and surfaced to the user as a generic
            // KDBizException.
            writeErrorLog("", e);
            throw new KDBizException(ResManager.loadKDString("发票云返回数据结构有异常，请联系管理员。", "AbstractImportInvoicePlugin_2", "fi-er-formplugin"));
        }
    }

    /**
     * The recognition and AI methods that follow pass the data entity and request straight to
     * XhInvoiceServiceHelper, without changing them.
     */
    @Override
    public ValidateInvoiceRespParam recognitionCheckInvoice(InvoiceServiceProxyDynamicObject dynamicObjectProxy, RecognitionCheckReqExtParam reqParam) {
        return XhInvoiceServiceHelper.recognitionCheckInvoice(dynamicObjectProxy, reqParam);
    }

    @Override
    public RecognitionCheckInvoiceJsonRespParam recognitionCheckInvoiceReturnJson(InvoiceServiceProxyDynamicObject dynamicObjectProxy, RecognitionCheckReqExtParam reqParam) {
        return XhInvoiceServiceHelper.recognitionCheckInvoiceReturnJson(dynamicObjectProxy, reqParam);
    }

    @Override
    public AsyncAiRecognitionRespParam asyncAiRecognition(InvoiceServiceProxyDynamicObject dynamicObjectProxy, AsyncAiRecognitionReqExtParam reqParam) {
        return XhInvoiceServiceHelper.asyncAiRecognition(dynamicObjectProxy, reqParam);
    }

    @Override
    public AiRecognitionResultRespParam getAiRecognitionResult(InvoiceServiceProxyDynamicObject dynamicObjectProxy, GetAiRecognitionResultReqExtParam reqParam) {
        return XhInvoiceServiceHelper.getAiRecognitionResult(dynamicObjectProxy, reqParam);
    }

    /**
     * Submits one background task per edit request and returns an empty EditInvoiceResp at once.
     * The response therefore says nothing about whether any edit succeeded, and an empty list
     * starts no tasks.
     */
    @Override
    public EditInvoiceResp editInvoice(InvoiceServiceProxyDynamicObject dynamicObjectProxy, List<EditInvoiceReqParam> reqParams) {
        for (EditInvoiceReqParam reqParam : reqParams) {
            EditInvoiceTask editInvoiceTask = new EditInvoiceTask(reqParam);
            // The current request context is handed to the thread service along with each task,
            // rather than being read again inside the worker thread.
            ThreadService.execute(editInvoiceTask, TaskType.ER_INVOICE_TASK, RequestContext.get());
        }
        return new EditInvoiceResp();
    }

    /**
     * The data entity is ignored here; only the request parameter goes to the helper.
     */
    @Override
    public List<InvoiceVO> autoQueryInvoice(InvoiceServiceProxyDynamicObject dynamicObjectProxy, AutoQueryInvoiceReqParam reqParam) {
        return XhInvoiceServiceHelper.autoQueryInvoice(reqParam);
    }

    /**
     * A null parameter gives an empty array. Unlike queryInvoicesBySerialNos, this has no
     * exception wrapping, so a helper failure reaches the caller as is.
     */
    @Override
    public JSONArray queryInvoiceJsonArrayBySerialNos(InvoiceServiceProxyDynamicObject dataEntityProxy, QueryInvoiceReqExtParam queryInvoiceReqExtParam) {
        QueryInvoiceDetailParam param = InvoiceServiceHelper.buildXHQueryInvoiceDetailParam(dataEntityProxy, queryInvoiceReqExtParam);
        if (param == null) {
            return new JSONArray();
        }
        return XhInvoiceServiceHelper.queryInvoiceJsonArray(param);
    }

    /**
     * Every caller in this class passes an empty message, so the log entry carries only the
     * exception.
     */
    private static void writeErrorLog(String msg, Exception e) {
        logger.error(msg, e);
    }

    /**
     * Copies every extension entry into the custom parameters, replacing existing keys. For
     * example, an extension entry resource=X overrides the "4" set earlier.
     */
    private void writeExtParam(Map<String, Object> customParams, Map<String, Object> extParams) {
        for (Map.Entry<String, Object> extParamEntry : extParams.entrySet()) {
            String key = extParamEntry.getKey();
            Object value = extParamEntry.getValue();
            customParams.put(key, value);
        }
    }

}
