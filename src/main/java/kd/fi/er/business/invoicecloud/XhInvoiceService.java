/*
 * Connects expense bill forms to the invoice cloud. It opens the cloud's import, view, edit and
 * attachment-delete forms from a bill view, and forwards status write-backs, invoice queries,
 * validation, voucher save/delete and edits to XhInvoiceServiceHelper. One shared instance comes
 * from getInvoiceService, and the class keeps no per-call state, so each call works only from its
 * arguments, the bill's data entity and the view's page cache. PC and mobile entry points feed
 * into base methods that build custom parameters and pass them to a form or the helper. Depending
 * on the method, remote failures are logged and rethrown as KDBizException, turned into error
 * responses, or shown as notifications.
 */
package kd.fi.er.business.invoicecloud;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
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
import kd.fi.er.business.invoicecloud.model.UpdateInvoiceStatusParam;
import kd.fi.er.business.invoicecloud.model.XHInvoiceData;
import kd.fi.er.business.invoicecloud.model.XHShowDelAttachmentParam;
import kd.fi.er.business.invoicecloud.model.XHShowInvoiceParam;
import kd.fi.er.business.invoicecloud.model.XHUpdateInvoiceStatusParam;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceServiceProxyDynamicObject;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceServiceProxyView;
import kd.fi.er.business.invoicecloud.provider.param.req.AutoQueryInvoiceReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.DeleteInvoiceReqParam;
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
import kd.fi.er.business.invoicecloud.util.BillingPoolUtils;
import kd.fi.er.business.invoicecloud.v2.InvoiceFrom;
import kd.fi.er.business.log.InvoiceLogUtils;
import kd.fi.er.business.servicehelper.InvoiceServiceHelper;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;
import kd.fi.er.common.model.invoice.AttachVo;
import kd.fi.er.common.model.invoice.InvoiceDetailRetrunVO;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.xh.AttachData;
import kd.fi.er.common.model.invoice.xh.QueryInvoiceDetailParam;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Implements InvoiceService as a lazily created singleton; the private constructor forces every
 * caller through getInvoiceService.
 */
@Deprecated
public class XhInvoiceService implements InvoiceService {

    /**
     * Shared by every method here; writeErrorLog sends failures through it together with their
     * stack traces.
     */
    private static Log logger = LogFactory.getLog(XhInvoiceService.class);

    /**
     * Volatile so that a thread reading a non-null reference in the unsynchronized first check of
     * getInvoiceService also sees the fully constructed object.
     */
    private volatile static XhInvoiceService xhInvoiceService = null;

    private XhInvoiceService(){

    }

    /**
     * Double-checked locking: the outer check avoids taking the class lock once the instance
     * exists, and the inner check stops two threads that both saw null from each creating an
     * instance.
     */
    public static XhInvoiceService getInvoiceService() {

        if (xhInvoiceService == null) {
            synchronized (XhInvoiceService.class) {
                if (xhInvoiceService == null) {
                    xhInvoiceService = new XhInvoiceService();
                }
            }
        }
        return xhInvoiceService;
    }

    /**
     * Keeps the plugin-based signature; only the plugin's view is used, and the call goes to the
     * shared PC routine.
     */
    @Deprecated
    public void showDeleteAttachPageInPC(AbstractFormPlugin formPlugin, IDataModel model, CloseCallBack callBack, ImportInvoiceIframeUrlReqParam importRequestParam) {
        baseShowDeleteAttachmentInPc(callBack, importRequestParam, formPlugin.getView());
    }

    /**
     * View-based overload of the same PC delete-attachment entry point.
     */
    public void showDeleteAttachPageInPC(IFormView view, CloseCallBack callBack, ImportInvoiceIframeUrlReqParam importRequestParam) {
        baseShowDeleteAttachmentInPc(callBack, importRequestParam, view);
    }

    /**
     * Opens the PC attachment-delete form modally, in view status, for the current bill and passes
     * the bill id and entity name. When the page cache holds serial numbers deleted earlier on
     * this page, it also passes the subset of them that no longer appears in the bill's attachment
     * entries.
     */
    @Override
    public void baseShowDeleteAttachmentInPc(CloseCallBack callBack, ImportInvoiceIframeUrlReqParam importRequestParam, IFormView billview) {
        DynamicObject dataEntity = billview.getModel().getDataEntity();
        String billId = dataEntity.getPkValue().toString();
        String entityId = dataEntity.getDataEntityType().getName();
        // An empty id string stops here with an error notification, and no form is opened.
        if (StringUtils.isEmpty(billId)) {
            billview.showErrorNotification(ResManager.loadKDString("单据ID不存在。", "ExpenseEntryHyperlinkEdit_2",
                    "fi-er-formplugin", new Object[0]));
            return;
        }

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("rim_fpzs_attach_delete");
        // The new form takes the bill view's own parent form id as its parent, not the bill form
        // itself.
        parameter.setParentFormId(billview.getFormShowParameter().getParentFormId());
        parameter.setStatus(OperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(ShowType.Modal);

        parameter.setCustomParam("billId", billId);
        parameter.setCustomParam("entityId", entityId);

        //删除对应的参数
        String serialno = billview.getPageCache().get("cache_serialno_bydelete_invoice");
        // The cache entry is a JSON set of serial numbers; when it is blank or missing,
        // delSerialNos is not sent at all.
        if (StringUtils.isNotBlank(serialno)) {
            Set<String> tempDeleteInvoice = SerializationUtils.fromJsonString(serialno, Set.class);

            // Filtering happens only for entities that declare an invoiceattachinfo entry; for any
            // other entity the whole cached set is passed on.
            if (dataEntity.getDataEntityType().getProperties().containsKey("invoiceattachinfo")) {
                DynamicObjectCollection attachEntries = dataEntity.getDynamicObjectCollection("invoiceattachinfo");
                Set<String> serialNosFromEntry = attachEntries.stream()
                        .map(e -> e.getString("attachserialno")).collect(Collectors.toSet());
                // Serial numbers still present in the entry are dropped, so a cached set {A, B, C}
                // with entry rows carrying B gives delSerialNos {A, C}.
                tempDeleteInvoice.removeAll(serialNosFromEntry);
            }
            logger.info("打开删除附件页面已临时删除的附件对应的发票流水号："  + tempDeleteInvoice);
            parameter.setCustomParam("delSerialNos", tempDeleteInvoice);
        }

        parameter.setCloseCallBack(callBack);
        // The callback set above receives control when the delete form closes.
        billview.showForm(parameter);
    }

    public void showDeleteAttachPageInMob(AbstractFormPlugin formPlugin, IDataModel model, CloseCallBack callBack, ImportInvoiceIframeUrlReqParam importRequestParam) {
        baseShowDeleteAttachmentInMob(callBack, importRequestParam, formPlugin.getView());
    }

    public void showDeleteAttachPageInMob(IFormView view, CloseCallBack callBack, ImportInvoiceIframeUrlReqParam importRequestParam) {
        baseShowDeleteAttachmentInMob(callBack, importRequestParam, view);
    }

    /**
     * Mobile counterpart: it picks a delete form or a view-only form from the bill status, packs
     * the bill id and entity name into an XHShowDelAttachmentParam, and lets
     * XhInvoiceServiceHelper open it floating. The cached deleted serial numbers used on PC are
     * not read here.
     */
    @Override
    public void baseShowDeleteAttachmentInMob(CloseCallBack callBack, ImportInvoiceIframeUrlReqParam importRequestParam, IFormView view) {
        IDataModel model = view.getModel();
        DynamicObject dataEntity = view.getModel().getDataEntity();
        String billId = dataEntity.getPkValue().toString();
        String entityId = dataEntity.getDataEntityType().getName();
        if (StringUtils.isEmpty(billId)) {
            view.showErrorNotification(ResManager.loadKDString("单据ID不存在。", "ExpenseEntryHyperlinkEdit_2",
                    "fi-er-formplugin", new Object[0]));
            return;
        }
        String formId;
        String billstatus = (String) model.getValue("billstatus");
        // Status A or D, compared ignoring case, gets the form that allows deletion; any other
        // value, including null, gets the view form.
        if (StringUtils.equalsIgnoreCase(billstatus, "A") || StringUtils.equalsIgnoreCase(billstatus, "D")) {

            formId = "rim_h5_attach_delete";
        } else {
            formId = "rim_h5_attach_view";
        }

        XHShowDelAttachmentParam showDelAttachmentParam = new XHShowDelAttachmentParam();
        showDelAttachmentParam.setFormView(view);
        showDelAttachmentParam.setFormId(formId);
        showDelAttachmentParam.setParentFormId(view.getFormShowParameter().getParentFormId());
        showDelAttachmentParam.setStatus(OperationStatus.VIEW);
        showDelAttachmentParam.setShowType(ShowType.Floating);
        Map customParam = new HashMap();
        customParam.put("billId", billId);
        customParam.put("entityId", entityId);
        showDelAttachmentParam.setCustomParam(customParam);
        showDelAttachmentParam.setCallBack(callBack);
        showDelAttachmentParam.setCaption(ResManager.loadKDString("查看发票云附件", "InvoiceService_3", "fi-er-business", new Object[0]));
        XhInvoiceServiceHelper.showDeleteAttachmentInMob(showDelAttachmentParam);
    }

    /**
     * PC import opens the rim_fpzs_main form modally through the shared import routine.
     */
    @Override
    public void showImportInvoicePageInPC(AbstractFormPlugin formPlugin, IDataModel model, CloseCallBack callBack, ImportInvoiceIframeUrlReqParam importRequestParam) {
        showImportInvoice(formPlugin, model, callBack, importRequestParam, "rim_fpzs_main", ShowType.Modal);
    }

    /**
     * 打开页面.
     * @param formPlugin 当前插件
     * @param model 模型
     * @param callBack 回调函数
     * @param importRequestParam 导入的相关数据
     * @param formId 页面的formId
     * @param showType 打开页面的样式
     */
    private void showImportInvoice(AbstractFormPlugin formPlugin, IDataModel model, CloseCallBack callBack,
                                   ImportInvoiceIframeUrlReqParam importRequestParam, String formId, ShowType showType) {
        // Mobile import is recognised by its form id. In either case the matching test hook runs
        // first, and when it returns true the page is already handled and none of the parameter
        // building below runs.
        if (formId.equals("rim_mobile_index")) { //如果是新的手机端导入发票方式，则不执行后续代码，直接返回
            if (showImportInvoicePageInMobTest(formPlugin, model, callBack, importRequestParam)) {
                return;
            }
        } else { // 如果是PC开关打开，则走旧的PC端导入发票新逻辑
            if (showImportInvoicePageInPCTest(formPlugin, model, callBack, importRequestParam)) {
                return;
            }
        }
        // The whole request is serialized to JSON for the log before any parameters are derived
        // from it.
        logger.info("【发票云】星瀚发票云导入发票，importRequestParam: {}", JSON.toJSONString(importRequestParam));
        //get fixed parameter
        Map<String,Object> customParam = Maps.newHashMapWithExpectedSize(16);
        // The request's entity name is used first; a blank one falls back to the view's entity id.
        String entityId = importRequestParam.getEntityName();
        if(StringUtils.isBlank(entityId)){
            entityId = formPlugin.getView().getEntityId();
        }
        String billType = StringUtils.EMPTY;
        // The bill type code comes from an extension service that is given the model; a null
        // result or "-1" leaves it empty.
        Object invokeExtService = ErExpandServiceFacade.get()
                .invokeExtService("ext.service.er.getBillTypeCode", "extendHandle", new Object[]{model}, new Class[]{IDataModel.class});

        if (null == invokeExtService || "-1".equals(invokeExtService)) {
            billType = StringUtils.EMPTY;
        } else {
            billType = (String) invokeExtService;
        }


        // An empty code, whether left by the extension check or returned as "", falls back to the
        // entity id, so billType is never blank when it is sent.
        if("".equals(billType) || "-1".equals(billType)){
            billType = entityId;
        }
        customParam.put("billType",billType);
        customParam.put("billNo",importRequestParam.getBillNo());
        customParam.put("billId",importRequestParam.getBillId());
        customParam.put("entityId", entityId);
        customParam.put("viewPage", entityId);
        // Both orgId and the configuration lookup below use the request's invoice company id.
        customParam.put("orgId", importRequestParam.getInvoiceCompanyId());
        customParam.put("resource", "4");
        Long invoiceCompanyId = importRequestParam.getInvoiceCompanyId();
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(invoiceCompanyId);
        // When that company has no cloud configuration, a tip is shown and the form is not opened;
        // the parameters built so far are discarded.
        if (config == null) {
            formPlugin.getView().showTipNotification(ResManager.loadKDString("当前费用承担公司未启用发票云，请先启用。", "InvoiceService_0",
                    "fi-er-business", new Object[0]));
            return;
        }
        String taxRegnum = config.getTaxRegnum();
        String companyName = config.getFirmname();
        // Tax numbers and company names are stored as "="-separated lists and are paired by
        // position.
        List<String> taxNoList = Arrays.stream(taxRegnum.split("=")).collect(Collectors.toList());
        List<String> companyNameList = Arrays.stream(companyName.split("=")).collect(Collectors.toList());

        // Only as many pairs as the shorter list holds are built. For example, taxRegnum "T1=T2"
        // with firmname "N1" yields one entry {taxNo: T1, name: N1}, and T2 is dropped.
        int companyInfoCount = taxNoList.size() < companyNameList.size() ? taxNoList.size() : companyNameList.size();
        List<Map<String, String>> companyInfos = Lists.newArrayListWithExpectedSize(companyInfoCount);
        for (int i = 0; i < companyInfoCount; i++) {
            Map<String, String> companyInfo = Maps.newHashMapWithExpectedSize(2);
            companyInfo.put("taxNo", taxNoList.get(i));
            companyInfo.put("name", companyNameList.get(i));
            companyInfos.add(companyInfo);
        }
        customParam.put("companyInfo", companyInfos);

        //call cloud invoice
        FormShowParameter param = new FormShowParameter();
        logger.info("【发票云】星瀚发票云导入发票，customParam: {}", JSON.toJSONString(customParam));
        param.setCustomParams(customParam);
        // The caller chooses the presentation: modal for PC, floating for mobile.
        param.getOpenStyle().setShowType(showType);
        param.setFormId(formId);
        param.setCloseCallBack(callBack);
        formPlugin.getView().showForm(param);
    }

    /**
     * Plugin-based overload; it resolves the view from the plugin and uses the model it is given.
     */
    public void showInvoiceListInPC(AbstractFormPlugin formPlugin, IDataModel model, Collection<String> serialNos, InvoiceCloudCfgBO config, Map<String,Object> otherParam) {
        IFormView view = formPlugin.getView();
        baseShowInvoiceListInPc(view, model, serialNos, config, otherParam);
    }

    /**
     * Takes the model from the view itself.
     */
    public void showInvoiceListInPC(IFormView view, Collection<String> serialNos, InvoiceCloudCfgBO config, Map<String, Object> otherParam) {
        baseShowInvoiceListInPc(view, view.getModel(), serialNos, config, otherParam);
    }

    /**
     * Opens the PC invoice list in a new window; the view is wrapped in InvoiceServiceProxyView
     * before it is handed to the helper.
     */
    @Override
    public void baseShowInvoiceListInPc(IFormView view, IDataModel model, Collection<String> serialNos, InvoiceCloudCfgBO config, Map<String, Object> otherParam) {
        // A missing configuration only logs and returns, with no message shown to the user.
        if (config == null) {
            logger.info("【发票云】组织未配置发票云");
            return;
        }

        // Custom parameters for the list are built from the model, its data entity, the serial
        // numbers, the configuration and the caller's extra parameters.
        Map<String, Object> customParams = InvoiceServiceHelper.buildXhShowInvoiceParameter(model, model.getDataEntity(), serialNos, config, otherParam);
        XHShowInvoiceParam showInvoiceParam = new XHShowInvoiceParam();
        showInvoiceParam.setFormId("rim_view_invoice");
        showInvoiceParam.setFormView(new InvoiceServiceProxyView(view));
        showInvoiceParam.setShowType(ShowType.NewWindow);
        showInvoiceParam.setCustomParams(customParams);

        XhInvoiceServiceHelper.showInvoiceList(showInvoiceParam);
    }

    /**
     * Same flow as the PC list, but with the mobile list form shown floating.
     */
    @Override
    public void baseShowInvoiceListInMob(IFormView view, IDataModel model, Collection<String> serialNos, InvoiceCloudCfgBO config, Map<String, Object> otherParam) {
        if (config == null) {
            logger.info("【发票云】组织未配置发票云");
            return;
        }

        Map<String, Object> customParams = InvoiceServiceHelper.buildXhShowInvoiceParameter(model, model.getDataEntity(), serialNos, config, otherParam);

        XHShowInvoiceParam showInvoiceParam = new XHShowInvoiceParam();
        showInvoiceParam.setFormId("rim_invoice_list_mobile");
        showInvoiceParam.setFormView(new InvoiceServiceProxyView(view));
        showInvoiceParam.setShowType(ShowType.Floating);
        showInvoiceParam.setCustomParams(customParams);

        XhInvoiceServiceHelper.showInvoiceList(showInvoiceParam);
    }

    /**
     * Writes a bill's invoice usage status back to the invoice cloud. It copies the bill-level
     * fields into an XHUpdateInvoiceStatusParam, converts each InvoiceData with defaults for
     * missing values, gathers attachments, and sends the result through XhInvoiceServiceHelper.
     */
    @Override
    public UpdateInvoiceStatusRespParam updateInvoiceStatus(DynamicObject dataEntity, UpdateInvoiceStatusParam param) throws Exception {
        String status = param.getStatus();
        //暂存时不回写
        if(StringUtils.equals(status, String.valueOf(InvoiceStatusEnum.save.getValue()))){
            UpdateInvoiceStatusRespParam result = new UpdateInvoiceStatusRespParam();
            result.setErrcode("0000");
            return result;
        }

        boolean isTripReimburseBill = ErEntityTypeUtils.isTripReimburseBill(param.getEntityId());

        XHUpdateInvoiceStatusParam xhUpdateInvoiceStatusParam = new XHUpdateInvoiceStatusParam();
        xhUpdateInvoiceStatusParam.setAppId(param.getAppId());
        xhUpdateInvoiceStatusParam.setBillId(param.getBillId());
        xhUpdateInvoiceStatusParam.setBillNo(param.getBillNo());
        xhUpdateInvoiceStatusParam.setBillType(param.getBillType());
        xhUpdateInvoiceStatusParam.setBillUser(param.getBillUser());
        xhUpdateInvoiceStatusParam.setCompanyInfo(param.getCompanyInfo());
        xhUpdateInvoiceStatusParam.setCoverData(param.getCoverData());
        // The entity id is translated through APIHelper.getEntityNameSSc rather than copied; the
        // raw id is still used for the bill-type checks in this method.
        xhUpdateInvoiceStatusParam.setEntityId(APIHelper.getEntityNameSSc(param.getEntityId()));

        List<XHInvoiceData> xhInvoiceDatas = Lists.newArrayListWithExpectedSize(param.getInvoiceData().size());

        //是否强制匹配纸质发票
        boolean paramValue = true;
        //对公还款单取配置决定是否强制匹配，默认强制匹配
        if(ErEntityTypeUtils.isCheckingpayBill(param.getEntityId())){
            paramValue = TripSyncConfigUtil.getBoolean("Paper_invoice_matching", Boolean.TRUE.booleanValue());
        }

        List<String> invoiceType = Arrays.asList("9", "10");

        // One XHInvoiceData is produced per input invoice, in input order.
        for (InvoiceData invoiceData : param.getInvoiceData()) {

            XHInvoiceData xhInvoiceData = new XHInvoiceData();
            // Nulls become fixed values: the serial number and remark become "", the amounts
            // become BigDecimal.ZERO, and the offset flag maps true to "1" and false or null to
            // "0".
            xhInvoiceData.setSerialNo((String) ObjectUtils.defaultIfNull(invoiceData.getSerialNo(), ""));
            xhInvoiceData.setDeductionFlag(((Boolean) ObjectUtils.defaultIfNull(invoiceData.getIsOffset(), Boolean.FALSE)).booleanValue() ? "1" : "0");
            xhInvoiceData.setOutputAmount((BigDecimal) ObjectUtils.defaultIfNull(invoiceData.getOutAount(), BigDecimal.ZERO));
            xhInvoiceData.setDeductionTaxAmount((BigDecimal) ObjectUtils.defaultIfNull(invoiceData.getOffsetAmount(), BigDecimal.ZERO));
            xhInvoiceData.setRemark((String) ObjectUtils.defaultIfNull(invoiceData.getInOutReson(), ""));
            xhInvoiceData.setInvoiceOrgId(invoiceData.getInvoiceOrgId());
            xhInvoiceData.setNotDeductibleType(invoiceData.getNoDeductionReason());

            //差旅票据
            if(isTripReimburseBill && InvoiceFrom.TripBusiness.getValue().equals(invoiceData.getInvoiceFrom())){
                xhInvoiceData.setInvoiceResource("1");
            }

            //发票云配置为电子票不强制匹配手工录入的纸质发票，那就使用了差旅电子票匹配纸质票的模式
            if(!paramValue && invoiceType.contains(invoiceData.getInvoiceType())){
                xhInvoiceData.setInvoiceResource("1");
            }

            //multReimburse logic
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

        List<AttachData> attachDataList = new ArrayList<>();
        List<Map<String, Object>> allAttachData = param.getAttachData();
        // A null or empty attachment list falls back to attachmentFids; if that is also empty, an
        // empty list is sent.
        if (allAttachData == null || allAttachData.isEmpty()) {
            String attachmentFids = param.getAttachmentFids();
            if (StringUtils.isNotEmpty(attachmentFids)) {
                // The ids are comma separated and blank pieces are skipped, so "a,,b" gives
                // attachments a and b.
                List<String> attachmentNos = Arrays.stream(attachmentFids.split(","))
                        .filter(e -> StringUtils.isNotBlank(e))
                        .collect(Collectors.toList());

                attachDataList = new ArrayList<>(attachmentNos.size());

                for (String attachNo : attachmentNos) {
                    AttachData attachData = new AttachData();
                    attachData.setAttachNo(attachNo);
                    attachDataList.add(attachData);
                }
            }
        } else {
            attachDataList = new ArrayList<>(allAttachData.size());
            for (Map<String, Object> attachItem : allAttachData) {
                AttachData attachData = new AttachData();
                String attachNo = (String) attachItem.get("attachNo");
                // An attachment with a non-blank attachNo is referenced by number only; otherwise
                // its name, URL and type are sent instead.
                if (StringUtils.isNotBlank(attachNo)) {
                    attachData.setAttachNo(attachNo);
                } else {
                    attachData.setAttachName((String) attachItem.get("attachName"));
                    attachData.setAttachUrl((String) attachItem.get("attachUrl"));
                    attachData.setAttachType((String) attachItem.get("attachType"));
                }
                attachDataList.add(attachData);
            }
        }
        xhUpdateInvoiceStatusParam.setAttachData(attachDataList);
        // 用判断发票归属实体上的发票和云附件的关系，是否更新发票附件关联关系
        xhUpdateInvoiceStatusParam.setUpdateAttachRelation("1");
        //multReimburse logic
        xhUpdateInvoiceStatusParam.setIsAllowRepeat(BillingPoolUtils.isMultReim(dataEntity));

        // The caller's extra parameters are added to whatever the new request already holds, and
        // entries with the same key are replaced.
        xhUpdateInvoiceStatusParam.getExtParamMap().putAll(param.getExtParamMap());

        // The helper's response is returned unchanged, and anything it throws propagates to the
        // caller.
        UpdateInvoiceStatusRespParam updateInvoiceStatusRespParam = XhInvoiceServiceHelper.updateInvoiceStatus(xhUpdateInvoiceStatusParam);
        return updateInvoiceStatusRespParam;
    }

    /**
     * Removes the cloud's invoice links for the whole bill, identified by entity name and primary
     * key; invoiceOrgId and option are not passed on. The primary key is cast to Long, so the
     * entity must use Long keys.
     */
    @Override
    public DeleteInvoiceRespParam deleteRelationBetweenInvoiceAndBill(DynamicObject dataEntity, Long invoiceOrgId, Map<String, Object> option) throws InvoiceCloudException {
        return XhInvoiceServiceHelper.deleteInvoice(dataEntity.getDataEntityType().getName(),
                (Long) dataEntity.getPkValue(), null);
    }

    /**
     * Takes the request object as well, but delegates to the three-argument version without it.
     */
    @Deprecated
    public DeleteInvoiceRespParam deleteRelationBetweenInvoiceAndBill(DeleteInvoiceReqParam request, DynamicObject dataEntity, Long invoiceOrgId, Map<String, Object> option) throws InvoiceCloudException {
        return this.deleteRelationBetweenInvoiceAndBill(dataEntity,invoiceOrgId,option);
    }

    @Override
    public ValidateInvocieRespParam validateInvoice(ValidateInvocieReqParam request, Map<String, Object> option) throws InvoiceCloudException {
        return XhInvoiceServiceHelper.validateInvoice(request, option);
    }

    /**
     * Logs the request, then asks the cloud to save the voucher. The log key joins the voucher
     * number and id, so number V001 and id 123 give "V001（123）".
     */
    @Override
    public SaveVoucherResp saveVoucherToInvoiceCloud(SaveVoucherRequestParam request, Map<String, Object> option) {
        SaveVoucherRequestParam.VoucherInfo voucherInfo = request.getVoucherInfo();
        String voucherNo = voucherInfo.getVouchNo() + "（" + voucherInfo.getVouchId() + "）";

        try {
            InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.WEB_REQUEST, voucherNo,
                    ResManager.loadKDString("通知发票云保存凭证",
                    "ImportInvoice_5", "fi-er-formplugin", new Object[0]),
                    JSON.toJSONString(request));
            return XhInvoiceServiceHelper.saveVoucherToInvoiceCloud(request, option);
        } catch (Exception e) {
            List<StackTraceElement> exceptionTraceList = Arrays.asList(e.getStackTrace()).stream().collect(Collectors.toList());
            InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.WEB_REQUEST, voucherNo,
                    ResManager.loadKDString("发票云：保存凭证异常。",
                    "ImportInvoice_6", "fi-er-formplugin", new Object[0]),
                    exceptionTraceList.toString());
            return new SaveVoucherResp("500", ResManager.loadKDString("发票云：保存凭证异常。",
                    "ImportInvoice_6", "fi-er-formplugin", new Object[0]));
        }
    }

    /**
     * Uses the same log-then-call pattern as voucher saving, for deleting a voucher, keyed by
     * voucher number and id.
     */
    @Override
    public DeleteVoucherResp deleteVoucherInInvoiceCloud(DeleteVoucherRequestParam request, Map<String, Object> option) {
        String voucherNo = request.getVoucherNo() + "（" + request.getVouchId() + "）";

        try {
            InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.WEB_REQUEST, voucherNo,
                    ResManager.loadKDString("通知发票云删除凭证",
                    "ImportInvoice_7", "fi-er-formplugin", new Object[0]),
                    JSON.toJSONString(request));
            return XhInvoiceServiceHelper.deleteVoucherInInvoiceCloud(request, option);
        } catch (Exception e) {
            List<StackTraceElement> exceptionTraceList = Arrays.asList(e.getStackTrace()).stream().collect(Collectors.toList());
            InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.WEB_REQUEST, voucherNo,
                    ResManager.loadKDString("发票云：删除凭证异常。",
                    "ImportInvoice_8", "fi-er-formplugin", new Object[0]),
                    exceptionTraceList.toString());
            return new DeleteVoucherResp("500", ResManager.loadKDString("发票云：删除凭证异常。",
                    "ImportInvoice_8", "fi-er-formplugin", new Object[0]));
        }
    }

    /**
     * Opens the cloud's edit form modally for one serial number, after storing that number in the
     * view's page cache under oldSerialNo.
     */
    @Override
    public void showEditInvoicePageInPC(AbstractFormPlugin formPlugin, IDataModel model, String serialNo, CloseCallBack callBack, Map<String, Object> option) {
        FormShowParameter param = new FormShowParameter();

        Map<String, Object> customParams = new HashMap<>(8);
        formPlugin.getView().getPageCache().put("oldSerialNo", serialNo);
        customParams.put("serialNo", serialNo);
        customParams.put("resource", "4");
        param.setCustomParams(customParams);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId("rim_inv_collect_edit");

        logger.info("【发票云】打开编辑发票的界面，参数为：{}", JSON.toJSONString(customParams));

        param.setCloseCallBack(callBack);
        formPlugin.getView().showForm(param);
    }

    /**
     * Mobile import uses rim_mobile_index, shown floating, which makes the shared routine try the
     * mobile test hook first.
     */
    @Override
    public void showImportInvoicePageInMob(AbstractFormPlugin formPlugin, IDataModel model, CloseCallBack callBack, ImportInvoiceIframeUrlReqParam importRequestParam) {
        showImportInvoice(formPlugin, model, callBack, importRequestParam, "rim_mobile_index", ShowType.Floating);
    }

    /**
     * Plugin-based overload of the mobile invoice list.
     */
    public void showInvoiceListInMob(AbstractFormPlugin formPlugin, IDataModel model, Collection<String> serialNos, InvoiceCloudCfgBO config, Map<String, Object> otherParam) {
        baseShowInvoiceListInMob(formPlugin.getView(), model, serialNos, config, otherParam);
    }

    /**
     * Queries invoice details by serial number. The company comes from costCompany, or from
     * invoiceOrgId when costCompany is absent, and ErCommonUtils.getPk reduces it to a primary key
     * before the query parameter is built.
     */
    @Override
    public List<InvoiceVO> queryInvoicesBySerialNos(InvoiceServiceProxyDynamicObject dataEntityProxy, Map<String, Object> param) {
        List<InvoiceVO> invoiceVOs = new ArrayList<>(0);
        Object costCompany = param.get("costCompany");
        if (costCompany == null) {
            costCompany = param.get("invoiceOrgId");
        }
        Collection<String> serialNos = (Collection<String>) param.get("serialNos");
        QueryInvoiceDetailParam queryParam = InvoiceServiceHelper.buildQueryInvoiceDetailParam(dataEntityProxy, ErCommonUtils.getPk(costCompany), serialNos);
        try {
            if (queryParam != null) {
                invoiceVOs = XhInvoiceServiceHelper.queryInvoiceDetail(queryParam, null);
            }
            return invoiceVOs;
        } catch (Exception e) {
            writeErrorLog("", e);
            throw new KDBizException(ResManager.loadKDString("发票云返回数据结构有异常，请联系管理员。", "AbstractImportInvoicePlugin_2",
                    "fi-er-formplugin", new Object[0]));
        }
    }

    /**
     * Plugin-based variant: a null query parameter or a failure yields an empty list, and failures
     * appear as an error notification on the view instead of being thrown.
     */
    @Deprecated
    public List<InvoiceVO> queryInvoicesBySerialNos(AbstractFormPlugin formPlugin, Collection<String> serialNos, DynamicObject costCompany) {
        List<InvoiceVO> invoiceVOs = Collections.emptyList();
        QueryInvoiceDetailParam param = InvoiceUtils.buildQueryInvoiceDetailParam(formPlugin, costCompany, serialNos);
        try {
            if (param != null) {
                invoiceVOs = XhInvoiceServiceHelper.queryInvoiceDetail(param, null);
            }
            return invoiceVOs;
        } catch (Exception e) {
            writeErrorLog("", e);
            formPlugin.getView().showErrorNotification(ResManager.loadKDString("发票云返回数据结构有异常，请联系管理员。", "AbstractImportInvoicePlugin_2",
                    "fi-er-formplugin", new Object[0]));
        }
        return invoiceVOs;
    }

    /**
     * Does the same lookup as queryInvoicesBySerialNos but returns the cloud's raw JSON array. A
     * null query parameter gives an empty JSONArray, and failures are logged and rethrown as
     * KDBizException.
     */
    @Override
    public JSONArray queryInvoiceJsonArrayBySerialNos(InvoiceServiceProxyDynamicObject dataEntityProxy, Map<String, Object> param) {
        Object costCompany = param.get("costCompany");
        if (costCompany == null) {
            costCompany = param.get("invoiceOrgId");
        }
        Collection<String> serialNos = (Collection<String>) param.get("serialNos");
        QueryInvoiceDetailParam queryParam = InvoiceServiceHelper.buildQueryInvoiceDetailParam(dataEntityProxy, ErCommonUtils.getPk(costCompany), serialNos);
        try {
            if (queryParam != null) {
                JSONArray invoiceArray = XhInvoiceServiceHelper.queryInvoiceJsonArray(queryParam);
                return invoiceArray;
            }
        } catch (Exception e) {
            writeErrorLog("", e);
            throw new KDBizException(ResManager.loadKDString("发票云返回数据结构有异常，请联系管理员。", "AbstractImportInvoicePlugin_2",
                    "fi-er-formplugin", new Object[0]));
        }
        return new JSONArray();
    }

    /**
     * Lists the cloud attachments of the bill open in the plugin's view, looked up by entity name
     * and primary key. When the cloud returns no attachment list or the call fails, the result is
     * empty, and a failure also shows an error notification.
     */
    public List<AttachVo> queryAttachments(AbstractFormPlugin formPlugin) {
        QueryInvoiceDetailParam param = new QueryInvoiceDetailParam();
        DynamicObject dataEntity = formPlugin.getView().getModel().getDataEntity();
        String entityName = dataEntity.getDataEntityType().getName();
        param.setEntityId(entityName);
        param.setBillId(String.valueOf(dataEntity.getPkValue()));
        List<AttachVo> attachVos = new ArrayList<>(1);
        try {
            InvoiceDetailRetrunVO returnVo = XhInvoiceServiceHelper.queryInvoiceAndFile(param, null);
            if (returnVo.getAttachment() != null) {
                // Each returned attachment is converted with toAttachVo_1; this replaces the empty
                // starting list.
                attachVos = returnVo.getAttachment().stream().map(e -> e.toAttachVo_1()).collect(Collectors.toList());
            }
        } catch (Exception e) {
            writeErrorLog("", e);
            formPlugin.getView().showErrorNotification(ResManager.loadKDString("发票云返回数据结构有异常，请联系管理员。", "AbstractImportInvoicePlugin_2",
                    "fi-er-formplugin", new Object[0]));
        }
        return attachVos;
    }

    /**
     * Same lookup for a given data entity, but failures are logged and rethrown as KDBizException
     * instead of being shown.
     */
    @Override
    public List<AttachVo> queryAttachments(DynamicObject dynamicObject) {
        QueryInvoiceDetailParam param = new QueryInvoiceDetailParam();
        String entityName = dynamicObject.getDataEntityType().getName();
        param.setEntityId(entityName);
        param.setBillId(String.valueOf(dynamicObject.getPkValue()));
        List<AttachVo> attachVos = new ArrayList<>(1);
        try {
            InvoiceDetailRetrunVO returnVo = XhInvoiceServiceHelper.queryInvoiceAndFile(param, null);
            if (returnVo.getAttachment() != null) {
                attachVos = returnVo.getAttachment().stream().map(e -> e.toAttachVo_1()).collect(Collectors.toList());
            }
        } catch (Exception e) {
            writeErrorLog("", e);
            throw new KDBizException(ResManager.loadKDString("发票云返回数据结构有异常，请联系管理员。", "AbstractImportInvoicePlugin_2",
                    "fi-er-formplugin", new Object[0]));
        }
        return attachVos;
    }

    @Override
    public ValidateInvocieRespParam recognitionCheckInvoice(RecognitionCheckReqParam reqParam) {
        return XhInvoiceServiceHelper.recognitionCheckInvoice(reqParam);
    }

    /**
     * Each edit request runs as its own EditInvoiceTask on the invoice task pool, carrying the
     * caller's RequestContext. The method returns an empty EditInvoiceResp at once, without
     * waiting for or reporting task results.
     */
    @Override
    public EditInvoiceResp editInvoice(List<EditInvoiceReqParam> reqParams) {

        for (EditInvoiceReqParam reqParam : reqParams) {
            EditInvoiceTask editInvoiceTask = new EditInvoiceTask(reqParam);
            ThreadService.execute(editInvoiceTask, TaskType.ER_INVOICE_TASK, RequestContext.get());
        }

        return new EditInvoiceResp();
    }

    /**
     * Only the request parameter is forwarded; the proxy object is not passed on.
     */
    @Override
    public List<InvoiceVO> autoQueryInvoice(InvoiceServiceProxyDynamicObject dynamicObjectProxy, AutoQueryInvoiceReqParam reqParam) {
        return XhInvoiceServiceHelper.autoQueryInvoice(reqParam);
    }

    /**
     * Logs at error level with the exception's stack trace; every caller in this class passes an
     * empty message.
     */
    private static void writeErrorLog(String msg, Exception e) {
        logger.error(msg, e);
    }
}
