/*
 * Adapts the expense form layer to the invoice cloud: each method unpacks a form view, a data
 * entity or a loosely typed parameter map into a typed request object and hands it to one of four
 * collaborators. Iframe requests for PC pages go to the PC extension service. H5, WeChat mini
 * program and invoice package pages go to the mobile extension service. Everything else, from
 * querying and validating invoices to voucher sync and attachments, goes to the shared
 * InvoiceService, with views and entities wrapped in proxy objects first. The class keeps no
 * per-call state, and the map-based methods cast entries by key, so callers must supply each key
 * with the expected type.
 */
package kd.fi.er.business.invoicecloud.provider.service.std;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.APIHelper;
import kd.fi.er.business.invoicecloud.provider.ext.param.model.CompanyInfo;
import kd.fi.er.business.invoicecloud.provider.ext.param.model.CoverData;
import kd.fi.er.business.invoicecloud.provider.ext.param.model.UpdateInvoiceStatusExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.model.VoucherInfo;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.DeleteInvoiceReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.DeleteVoucherRequestExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.EditInvoiceIframeReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.H5ShowAllInvoiceIframeExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.H5ShowInvoiceIframeReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.ImportInvoiceFromInvoicePackageReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.ImportInvoiceIframeUrlReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.InvoiceUnbindUrlReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.QueryAttachmentReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.QueryInvoiceReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.RecognitionCheckReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.SaveVoucherRequestExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.ShowDeleteAttachmentReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.ShowEditInvoiceReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.ShowInvoiceUrlReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.ValidateInvoiceReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.WeChatMiniProgramShowInvoiceIframeReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.resp.ValidateInvoiceRespParam;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceServiceProxyDynamicObject;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceServiceProxyView;
import kd.fi.er.business.invoicecloud.provider.param.req.AutoQueryInvoiceReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.BillOperationInfo;
import kd.fi.er.business.invoicecloud.provider.param.req.EditInvoiceReqParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.DeleteInvoiceRespParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.DeleteVoucherResp;
import kd.fi.er.business.invoicecloud.provider.param.resp.EditInvoiceResp;
import kd.fi.er.business.invoicecloud.provider.param.resp.IframeParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.SaveVoucherResp;
import kd.fi.er.business.invoicecloud.provider.param.resp.UpdateInvoiceStatusRespParam;
import kd.fi.er.business.invoicecloud.provider.service.CommonInvoiceExtService;
import kd.fi.er.business.invoicecloud.provider.service.InvoiceExtServiceMob;
import kd.fi.er.business.invoicecloud.provider.service.InvoiceExtServicePc;
import kd.fi.er.business.invoicecloud.provider.service.InvoiceSwitchService;
import kd.fi.er.business.invoicecloud.provider.service.factory.InvoiceServiceFactory;
import kd.fi.er.business.invoicecloud.service.InvoiceService;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;
import kd.fi.er.common.model.invoice.AttachVo;
import kd.fi.er.common.model.invoice.InvoiceVO;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Holds no state beyond the four service references set during construction, and instances are
 * never shared, because the only way to get one builds a new object.
 */
public class NewInvoiceSwitchServiceImpl implements InvoiceSwitchService {
    /**
     * Resolved in the field initializer, which runs before the constructor body, so the
     * constructor can test it for null and fall back to the default PC implementation.
     */
    private InvoiceExtServicePc invoiceExtServicePCImpl = (InvoiceExtServicePc)InvoiceServiceFactory.getSingletonService(InvoiceExtServicePc.class);
    private InvoiceExtServiceMob invoiceExtServiceMobImpl;
    private CommonInvoiceExtService commonInvoiceExtServiceImpl;
    private InvoiceService invoiceService;

    /**
     * Private so that instances come only from getInvoiceService. For each extension service a
     * factory-registered singleton wins, and when the factory returns null the built-in
     * implementation is used instead, so the three extension fields are never null after
     * construction.
     */
    private NewInvoiceSwitchServiceImpl() {
        if (Objects.isNull(this.invoiceExtServicePCImpl)) {
            this.invoiceExtServicePCImpl = new InvoiceExtServicePCImpl();
        }

        this.invoiceExtServiceMobImpl = (InvoiceExtServiceMob)InvoiceServiceFactory.getSingletonService(InvoiceExtServiceMob.class);
        if (Objects.isNull(this.invoiceExtServiceMobImpl)) {
            this.invoiceExtServiceMobImpl = new InvoiceExtServiceMobImpl();
        }

        this.commonInvoiceExtServiceImpl = (CommonInvoiceExtService)InvoiceServiceFactory.getSingletonService(CommonInvoiceExtService.class);
        if (Objects.isNull(this.commonInvoiceExtServiceImpl)) {
            this.commonInvoiceExtServiceImpl = new CommonInvoiceExtServiceImpl();
        }

        // The core service comes from its own accessor and carries every call that is not an
        // iframe request.
        this.invoiceService = InvoiceService.getInstanceService();
    }

    /**
     * Builds a new object on every call and repeats the three factory lookups; callers that want
     * to reuse an instance must keep the returned reference.
     */
    public static NewInvoiceSwitchServiceImpl getInvoiceService() {
        return new NewInvoiceSwitchServiceImpl();
    }

    public IframeParam getImportInvoiceIframeParam(IFormView formView) throws InvoiceCloudException {
        // The request JSON is read from the view under this key through getParam and deserialized
        // with fastjson into the typed request; the view is wrapped in a proxy before the PC
        // service sees it.
        String requestJson = getParam(formView, "importInvoiceIframeUrlReqParam");
        ImportInvoiceIframeUrlReqExtParam extRequest = (ImportInvoiceIframeUrlReqExtParam)JSON.parseObject(requestJson, ImportInvoiceIframeUrlReqExtParam.class);
        return this.invoiceExtServicePCImpl.getImportInvoiceIframeParam(extRequest, new InvoiceServiceProxyView(formView));
    }

    public IframeParam getShowInvoiceIframeParam(IFormView formView) throws InvoiceCloudException {
        String requestJson = getParam(formView, "showInvoiceUrlReqParam");
        // Same pattern as the import iframe, with its own key and request type for the invoice
        // display page.
        ShowInvoiceUrlReqExtParam extRequest = (ShowInvoiceUrlReqExtParam)JSON.parseObject(requestJson, ShowInvoiceUrlReqExtParam.class);
        return this.invoiceExtServicePCImpl.getShowInvoiceIframeParam(extRequest, new InvoiceServiceProxyView(formView));
    }

    public IframeParam getDeleteAttachIframeParam(IFormView formView) throws InvoiceCloudException {
        // Reads the same key and request type as the import iframe, so both pages are driven by
        // the same stored request data.
        String requestJson = getParam(formView, "importInvoiceIframeUrlReqParam");
        ImportInvoiceIframeUrlReqExtParam extRequest = (ImportInvoiceIframeUrlReqExtParam)JSON.parseObject(requestJson, ImportInvoiceIframeUrlReqExtParam.class);
        return this.invoiceExtServicePCImpl.getDeleteAttachIframeParam(extRequest, new InvoiceServiceProxyView(formView));
    }

    public IframeParam getInvoiceUnbindUrl(IFormView formView) throws InvoiceCloudException {
        // Sends an empty request object, so everything the PC service needs must come from the
        // wrapped view.
        return this.invoiceExtServicePCImpl.getInvoiceUnbindUrl(new InvoiceUnbindUrlReqExtParam(), new InvoiceServiceProxyView(formView));
    }

    public IframeParam getEditInvoiceIframeParam(IFormView formView) throws InvoiceCloudException {
        String requestJson = getParam(formView, "editInvoiceIframeReqParam");
        // Edit iframe follows the same read, parse and delegate sequence under its own key.
        EditInvoiceIframeReqExtParam extRequest = (EditInvoiceIframeReqExtParam)JSON.parseObject(requestJson, EditInvoiceIframeReqExtParam.class);
        return this.invoiceExtServicePCImpl.getEditInvoiceIframeParam(extRequest, new InvoiceServiceProxyView(formView));
    }

    public String getShowMessageBeforeCloseImportInvoicePage() {
        // Loaded through ResManager by resource key within the fi-er-business project, with the
        // embedded text used when no translation exists for the current language.
        return ResManager.loadKDString("关闭窗口后，再次打开需重新扫描，是否确认关闭？", "EM-D-182702", "fi-er-business", new Object[0]);
    }

    /**
     * The cost company id becomes the organization of the invoice package, and the plugin name is
     * passed so the mobile service can tell which plugin opened the page.
     */
    public IframeParam getImportInvoiceFromInvoicePackageIframeParam(IFormView formView, Long costCompanyId, String pluginName) throws InvoiceCloudException {
        ImportInvoiceFromInvoicePackageReqExtParam showParam = new ImportInvoiceFromInvoicePackageReqExtParam();
        showParam.setCurrentPluginClassName(pluginName);
        showParam.setOrgInvoiceId(costCompanyId);
        return this.invoiceExtServiceMobImpl.getImportInvoiceFromInvoicePackageIframeParam(showParam, new InvoiceServiceProxyView(formView));
    }

    /**
     * Only the organization and the serial numbers are placed on the request before the mobile
     * service builds the H5 page parameters.
     */
    public IframeParam getH5ShowInvoiceIframeParam(IFormView formView, Long costCompanyId, String taxRegNum, Set<String> serialNos) throws InvoiceCloudException {
        H5ShowInvoiceIframeReqExtParam showParam = new H5ShowInvoiceIframeReqExtParam();
        showParam.setOrgId(costCompanyId);
        // Copies the set into a list, so the order of serial numbers follows the set's iteration
        // order, and a null set throws.
        showParam.setSerialNos(Lists.newArrayList(serialNos));
        return this.invoiceExtServiceMobImpl.getH5ShowInvoiceIframeParam(showParam, new InvoiceServiceProxyView(formView));
    }

    public IframeParam getH5ShowAllInvoiceIframeParam(IFormView formView, InvoiceCloudCfgBO config, List<String> serialNos) throws InvoiceCloudException {
        H5ShowAllInvoiceIframeExtParam extRequest = new H5ShowAllInvoiceIframeExtParam();
        DynamicObject dataEntity = formView.getModel().getDataEntity();
        // The bill id sent to the cloud comes from the entity through APIHelper rather than being
        // read off the entity directly, while the bill number is read straight from the billno
        // field, which the entity must have.
        String billNoCachedInCloud = APIHelper.getBillNoCachedInCloud(dataEntity);
        extRequest.setBillId(billNoCachedInCloud);
        extRequest.setBillNumber(dataEntity.getString("billno"));
        // Tax number and organization come from the cached cloud configuration, not from the form.
        extRequest.setTaxRegNum(config.getTaxRegnum());
        extRequest.setSerialNos(serialNos);
        extRequest.setOrgId(config.getInvoiceOrgId());
        return this.invoiceExtServiceMobImpl.getH5ShowAllInvoiceIframeParam(extRequest, new InvoiceServiceProxyView(formView));
    }

    public IframeParam getWeChatMiniProgramShowInvoiceIframeParam(IFormView formView, Long costCompanyId, String taxRegNum, String serialNos) throws InvoiceCloudException {
        WeChatMiniProgramShowInvoiceIframeReqExtParam showParam = new WeChatMiniProgramShowInvoiceIframeReqExtParam();
        // Comma-separated text becomes a fixed-size list: "A1,B2" gives ["A1", "B2"], an inner
        // empty item such as "A1,,B2" keeps "" in the middle, trailing empties are dropped by
        // split, and a null string throws.
        showParam.setSerialNos(Arrays.asList(serialNos.split(",")));
        showParam.setTaxRegNum(taxRegNum);
        DynamicObject dataEntity = formView.getModel().getDataEntity();
        showParam.setOrgId(costCompanyId);
        showParam.setBillId(APIHelper.getBillNoCachedInCloud(dataEntity));
        // Entities whose type has no billno property send the literal "no" instead of failing on
        // the lookup.
        showParam.setBillNumber(dataEntity.getDataEntityType().getProperties().contains("billno") ? dataEntity.getString("billno") : "no");
        return this.invoiceExtServiceMobImpl.getWeChatMiniProgramShowInvoiceIframeParam(showParam, new InvoiceServiceProxyView(formView));
    }

    /**
     * Reads pluginName, invoiceOrgId, serialNos and billId from the map; the org value is reduced
     * to a primary key through ErCommonUtils.getPk, and the result is whatever the core service
     * finds for the wrapped entity.
     */
    @Override
    public List<InvoiceVO> queryInvoicesBySerialNos(DynamicObject dataEntity, Map<String, Object> param) throws InvoiceCloudException {
        QueryInvoiceReqExtParam queryParam = new QueryInvoiceReqExtParam();
        String pluginName = (String)param.get("pluginName");
        Object costCompany = param.get("invoiceOrgId");
        Collection<String> serialNos = (Collection)param.get("serialNos");
        String billId = (String)param.get("billId");
        queryParam.setCurrentPluginClassName(pluginName);
        queryParam.setInvoiceOrgId(ErCommonUtils.getPk(costCompany));
        queryParam.setSerialNos(serialNos);
        queryParam.setBillId(billId);
        return this.invoiceService.queryInvoicesBySerialNos(new InvoiceServiceProxyDynamicObject(dataEntity), queryParam);
    }

    /**
     * Collects everything the PC import page needs from the plugin, view, model and cached
     * configuration, then lets the core service open it.
     */
    public void showImportInvoicePageInPC(AbstractFormPlugin plugin, IFormView view, InvoiceCloudCfgBO config, String serialNo, String optMode) {
        IDataModel model = view.getModel();
        // The key of the control that started the action is taken from the page cache and sent as
        // the fire key, so the callback can tell which control began the import.
        String clickKey = view.getPageCache().get("invoice.ClickKey");
        ImportInvoiceIframeUrlReqExtParam importRequestParam = new ImportInvoiceIframeUrlReqExtParam();
        importRequestParam.setCurrentPluginClassName(plugin.getPluginName());
        importRequestParam.setFireKey(clickKey);
        // APIHelper supplies the bill id used by the cloud; String.valueOf turns a null result
        // into the text "null".
        importRequestParam.setBillId(String.valueOf(APIHelper.getInvoiceCloudBillId(model.getDataEntity())));
        String billNo = "";
        // The bill number stays an empty string for models without a billno field, so the request
        // never carries null for it.
        if (ErCommonUtils.hasProperties(model, "billno")) {
            billNo = (String)model.getValue("billno");
        }

        importRequestParam.setBillNo(billNo);
        importRequestParam.setTaxRegNum(config.getTaxRegnum());
        importRequestParam.setInvoiceCompanyId(config.getInvoiceOrgId());
        importRequestParam.setEntityName(view.getEntityId());
        // Entity name is the view's form id, while the data entity name is worked out separately
        // by APIHelper from the model's entity.
        importRequestParam.setDataEntityName(APIHelper.getInvoiceCloudEntityName(model.getDataEntity()));
        importRequestParam.setSerialNo(serialNo);
        // A blank or null mode leaves the request's own default in place instead of overwriting
        // it.
        if (StringUtils.isNotBlank(optMode)) {
            importRequestParam.setOptMode(optMode);
        }

        this.invoiceService.showImportInvoicePageInPC(new InvoiceServiceProxyView(view), importRequestParam);
    }

    /**
     * One method serves both platforms; the map decides which list page is shown.
     */
    public void baseShowInvoiceList(IFormView view, Map<String, Object> param) {
        // Unboxing means isPc must be present and non-null, or a NullPointerException is thrown
        // before any request is built.
        boolean isPc = (Boolean)param.get("isPc");
        String pluginName = (String)param.get("pluginName");
        Object invoiceOrgId = param.get("invoiceOrgId");
        String optMode = (String)param.get("optMode");
        Collection<String> serialNos = (Collection)param.get("serialNos");
        // fromDb defaults to false only when the key is absent; a key mapped to null still fails
        // on unboxing.
        boolean fromDb = false;
        if (param.containsKey("fromDb")) {
            fromDb = (Boolean)param.get("fromDb");
        }

        ShowInvoiceUrlReqExtParam showParam = new ShowInvoiceUrlReqExtParam();
        showParam.setCurrentPluginClassName(pluginName);
        showParam.setOrgId(ErCommonUtils.getPk(invoiceOrgId));
        showParam.setOptMode(optMode);
        showParam.setFromDb(fromDb);
        // Copies the serial numbers into a new list; a null collection throws here.
        showParam.setSerialNos((List)serialNos.stream().collect(Collectors.toList()));
        // The flag picks the PC or mobile list page, and both receive the same request.
        if (isPc) {
            this.invoiceService.baseShowInvoiceListInPc(new InvoiceServiceProxyView(view), showParam);
        } else {
            this.invoiceService.baseShowInvoiceListInMob(new InvoiceServiceProxyView(view), showParam);
        }

    }

    /**
     * Maps a flat parameter map onto the status update request, converting nested company, cover
     * and attachment data, then sends it with the wrapped entity.
     */
    public UpdateInvoiceStatusRespParam updateInvoiceStatus(DynamicObject dataEntity, Map<String, Object> param) throws Exception {
        UpdateInvoiceStatusExtParam updateParam = new UpdateInvoiceStatusExtParam();
        updateParam.setCurrentPluginClassName((String)param.get("pluginName"));
        updateParam.setFireKey((String)param.get("fireKey"));
        // String.valueOf turns a missing entry into the text "null" rather than null, so each of
        // these string fields is always set even when the caller left the key out.
        updateParam.setBillId(String.valueOf(param.get("billId")));
        updateParam.setBillNo(String.valueOf(param.get("billNo")));
        updateParam.setBillType(String.valueOf(param.get("billType")));
        updateParam.setEntityId(String.valueOf(param.get("entityId")));
        updateParam.setOrgId(String.valueOf(param.get("invoiceOrgId")));
        updateParam.setViewPage(String.valueOf(param.get("viewPage")));
        updateParam.setVerifyFlag(String.valueOf(param.get("verifyFlag")));
        updateParam.setAppId(String.valueOf(param.get("appId")));
        updateParam.setBillUser(String.valueOf(param.get("billUser")));
        updateParam.setStatus(String.valueOf(param.get("status")));
        // Cast without a check, so a missing entry leaves the invoice data null.
        updateParam.setInvoiceData((List)param.get("invoiceData"));
        Object companyObj = param.get("companyInfo");
        if (companyObj != null) {
            // The company info is turned into text and parsed as a JSON array of CompanyInfo, so
            // it must be a JSON array string or an object whose text form is one; when absent, the
            // field is left unset.
            List<CompanyInfo> companyInfos = JSONArray.parseArray(String.valueOf(companyObj), CompanyInfo.class);
            updateParam.setCompanyInfo(companyInfos);
        }

        Object coverDataObj = param.get("coverData");
        if (coverDataObj != null) {
            // Cover data must be a map holding strings under coveNo, coveType and base64; any
            // other value type raises ClassCastException.
            Map<String, Object> coverDataMap = (Map)coverDataObj;
            CoverData coverData = new CoverData();
            coverData.setCoveNo((String)coverDataMap.get("coveNo"));
            coverData.setCoveType((String)coverDataMap.get("coveType"));
            coverData.setBase64((String)coverDataMap.get("base64"));
            updateParam.setCoverData(coverData);
        }

        // Cast directly, so a missing entry leaves the operation null, while a wrong type throws.
        updateParam.setBillOperation((BillOperationInfo)param.get("billOperation"));
        // Unlike attachData below, the attachment ids go through String.valueOf and so become
        // "null" when missing.
        updateParam.setAttachmentFids(String.valueOf(param.get("attachmentFids")));
        Object attachDataObj = param.get("attachData");
        if (attachDataObj != null) {
            updateParam.setAttachData((List)attachDataObj);
        }

        return this.invoiceService.updateInvoiceStatus(new InvoiceServiceProxyDynamicObject(dataEntity), updateParam);
    }

    /**
     * Builds the validation request from the map and reduces the answer to a two-entry map.
     */
    public Map<String, Object> validateInvoice(DynamicObject dataEntity, Map<String, Object> param) throws InvoiceCloudException {
        ValidateInvoiceReqExtParam reqParam = new ValidateInvoiceReqExtParam();
        reqParam.setCurrentPluginClassName((String)param.get("pluginName"));
        reqParam.setFireKey((String)param.get("fireKey"));
        reqParam.setBillId((String)param.get("billId"));
        // These casts require a Long for invoiceOrgId and realBillId; an Integer in either entry
        // throws ClassCastException.
        reqParam.setInvoiceCompanyId((Long)param.get("invoiceOrgId"));
        reqParam.setEntityName((String)param.get("entityName"));
        reqParam.setRealBillId((Long)param.get("realBillId"));
        reqParam.setSerialNo((String)param.get("serialNo"));
        ValidateInvoiceRespParam respParam = this.invoiceService.validateInvoice(new InvoiceServiceProxyDynamicObject(dataEntity), reqParam);
        Map<String, Object> result = new HashMap();
        // Only the pass flag and the serial number of the returned invoice are exposed, so the
        // response must carry an invoice VO or getSerialNo throws.
        result.put("isPass", respParam.isPass());
        result.put("serialNo", respParam.getInvoiceVO().getSerialNo());
        return result;
    }

    /**
     * Loads the voucher by id from gl_voucher, reading its number, the period number through the
     * period reference, the business date and the booked date, and sends them with the expense ids
     * and serial numbers to the cloud. voucherId must be a non-null Long because it feeds the
     * filter and is converted with toString.
     */
    @Override
    public SaveVoucherResp saveVoucherToInvoiceCloud(Map<String, Object> param) {
        Long voucherId = (Long)param.get("voucherId");
        QFilter voucherIdFilter = new QFilter("id", "=", voucherId);
        DynamicObject voucher = QueryServiceHelper.queryOne("gl_voucher", "id, billno, period.number, bizdate, bookeddate", new QFilter[]{voucherIdFilter});
        String entityName = (String)param.get("entityName");
        List<String> expenseIdArray = (List)param.get("expenseIdArray");
        // The serial numbers are read under serialNoList here, while the delete method below
        // expects serialNoArray.
        List<String> serialNoList = (List)param.get("serialNoList");
        Long costCompanyId = (Long)param.get("costCompanyId");
        SaveVoucherRequestExtParam saveParam = new SaveVoucherRequestExtParam();
        saveParam.setEntityName(entityName);
        saveParam.setExpenseIdArray(expenseIdArray);
        saveParam.setSerialNoArray(serialNoList);
        saveParam.setInvoiceOrgId(costCompanyId);
        VoucherInfo voucherInfo = new VoucherInfo();
        voucherInfo.setVouchId(voucherId.toString());
        voucherInfo.setVouchNo(voucher.getString("billno"));
        voucherInfo.setBusinessDate(voucher.getDate("bizdate"));
        voucherInfo.setPeriod(voucher.getString("period.number"));
        voucherInfo.setAccountDate(voucher.getDate("bookeddate"));
        saveParam.setVoucherInfo(voucherInfo);
        return this.invoiceService.saveVoucherToInvoiceCloud(saveParam);
    }

    /**
     * Builds the delete request from the map alone, with no database lookup; the voucher id,
     * converted to text, identifies the voucher, so it must be present.
     */
    @Override
    public DeleteVoucherResp deleteVoucherInInvoiceCloud(Map<String, Object> param) {
        String entityName = (String)param.get("entityName");
        List<String> serialNoArray = (List)param.get("serialNoArray");
        List<String> expenseIdArray = (List)param.get("expenseIdArray");
        Long costCompanyId = (Long)param.get("costCompanyId");
        Long voucherId = (Long)param.get("voucherId");
        DeleteVoucherRequestExtParam deleteParam = new DeleteVoucherRequestExtParam();
        deleteParam.setSerialNoArray(serialNoArray);
        deleteParam.setEntityName(entityName);
        deleteParam.setExpenseIdArray(expenseIdArray);
        deleteParam.setInvoiceOrgId(costCompanyId);
        deleteParam.setVouchId(voucherId.toString());
        return this.invoiceService.deleteVoucherInInvoiceCloud(deleteParam);
    }

    public DeleteInvoiceRespParam deleteRelationBetweenInvoiceAndBill(DynamicObject dataEntity, Map<String, Object> param) throws InvoiceCloudException {
        DeleteInvoiceReqExtParam delParam = new DeleteInvoiceReqExtParam();
        delParam.setFireKey((String)param.get("fireKey"));
        // costCompanyId must be a Long; the bill itself reaches the core service through the
        // wrapped entity, not through the request.
        delParam.setOrgId((Long)param.get("costCompanyId"));
        delParam.setCurrentPluginClassName((String)param.get("pluginName"));
        return this.invoiceService.deleteRelationBetweenInvoiceAndBill(new InvoiceServiceProxyDynamicObject(dataEntity), delParam);
    }

    public void showEditInvoicePageInPC(IFormView view, Map<String, Object> param) {
        IDataModel model = view.getModel();
        String serialNo = (String)param.get("serialNo");
        String pluginName = (String)param.get("pluginName");
        String fireKey = (String)param.get("fireKey");
        ShowEditInvoiceReqExtParam showParam = new ShowEditInvoiceReqExtParam();
        showParam.setCurrentPluginClassName(pluginName);
        showParam.setFireKey(fireKey);
        // The organization comes from the model's costCompany field, not from the map, so the form
        // must have that field; getPk reduces the value to a key.
        Object costCompany = model.getValue("costCompany");
        showParam.setInvoiceOrgId(ErCommonUtils.getPk(costCompany));
        showParam.setSerialNo(serialNo);
        this.invoiceService.showEditInvoicePageInPC(new InvoiceServiceProxyView(view), showParam);
    }

    /**
     * Copies the map entries into an import request for the mobile page; unlike the PC variant,
     * bill number and optional mode are not set here.
     */
    public void showImportInvoicePageInMob(IFormView view, Map<String, Object> param) {
        String pluginName = (String)param.get("pluginName");
        String fireKey = (String)param.get("fireKey");
        Object billId = param.get("billId");
        Long orgId = (Long)param.get("invoiceCompanyId");
        String taxRegNum = (String)param.get("taxRegNum");
        String entityName = (String)param.get("entityName");
        ImportInvoiceIframeUrlReqExtParam importParam = new ImportInvoiceIframeUrlReqExtParam();
        importParam.setCurrentPluginClassName(pluginName);
        importParam.setFireKey(fireKey);
        // The bill id may be any object; String.valueOf sends its text form, or "null" when it is
        // missing.
        importParam.setBillId(String.valueOf(billId));
        importParam.setInvoiceCompanyId(orgId);
        importParam.setTaxRegNum(taxRegNum);
        importParam.setEntityName(entityName);
        this.invoiceService.showImportInvoicePageInMob(new InvoiceServiceProxyView(view), importParam);
    }

    public List<AttachVo> queryAttachments(DynamicObject dataEntity, Map<String, Object> param) {
        QueryAttachmentReqExtParam reqExtParam = new QueryAttachmentReqExtParam();
        reqExtParam.setBillId((Long)param.get("billId"));
        reqExtParam.setBillNo((String)param.get("billNo"));
        // The entity name is taken from the entity's own type, so callers do not pass it in the
        // map.
        reqExtParam.setEntityName(dataEntity.getDataEntityType().getName());
        reqExtParam.setOrgInvoiceId((Long)param.get("invoiceOrgId"));
        return this.invoiceService.queryAttachments(new InvoiceServiceProxyDynamicObject(dataEntity), reqExtParam);
    }

    /**
     * Shared entry for the delete-attachment page on both platforms, filled from the map and
     * routed by a flag.
     */
    public void baseShowDeleteAttachment(IFormView view, Map<String, Object> param) {
        Object billId = param.get("billId");
        Object invoiceCompanyId = param.get("invoiceOrgId");
        String pluginName = (String)param.get("pluginName");
        String fireKey = (String)param.get("fireKey");
        String billStatus = (String)param.get("billStatus");
        String entityId = (String)param.get("entityId");
        // This flag is read under isPC, capitalized differently from isPc in baseShowInvoiceList;
        // it must be a non-null Boolean and chooses the PC or mobile page.
        boolean isPC = (Boolean)param.get("isPC");
        ShowDeleteAttachmentReqExtParam reqExtParam = new ShowDeleteAttachmentReqExtParam();
        reqExtParam.setCurrentPluginClassName(pluginName);
        reqExtParam.setFireKey(fireKey);
        reqExtParam.setBillId(String.valueOf(billId));
        reqExtParam.setInvoiceOrgId(ErCommonUtils.getPk(invoiceCompanyId));
        reqExtParam.setBillStatus(billStatus);
        reqExtParam.setEntityId(entityId);
        if (isPC) {
            this.invoiceService.baseShowDeleteAttachmentInPc(new InvoiceServiceProxyView(view), reqExtParam);
        } else {
            this.invoiceService.baseShowDeleteAttachmentInMob(new InvoiceServiceProxyView(view), reqExtParam);
        }

    }

    /**
     * Converts each company info map to CompanyInfo with Jackson and sends the file URL, file
     * type, organization, verify flag and bill type for recognition and checking. A null or empty
     * list sends an empty list rather than null, and the reply comes back as isPass, msg and
     * invoiceVo in a map sized for those three entries.
     */
    @Override
    public Map<String, Object> recognitionCheckInvoice(DynamicObject dataEntity, Map<String, Object> param) throws Exception {
        Object fileDownUrl = param.get("fileDownUrl");
        Object fileType = param.get("fileType");
        Object invoiceOrgId = param.get("invoiceOrgId");
        Object verifyFlag = param.get("verifyFlag");
        Object billType = param.get("billType");
        List<Map> companyInfo = (List)param.get("companyInfo");
        List<CompanyInfo> collect = new ArrayList();
        if (CollectionUtils.isNotEmpty(companyInfo)) {
            // Created per call and used only for the map-to-object conversions below.
            ObjectMapper objectMapper = new ObjectMapper();
            collect = (List)companyInfo.stream().map((info) -> {
                return (CompanyInfo)objectMapper.convertValue(info, CompanyInfo.class);
            }).collect(Collectors.toList());
        }

        RecognitionCheckReqExtParam reqExtParam = new RecognitionCheckReqExtParam();
        // These casts require string values; a non-string file URL or type throws
        // ClassCastException.
        reqExtParam.setFileDownUrl((String)fileDownUrl);
        reqExtParam.setFileType((String)fileType);
        reqExtParam.setOrgId(ErCommonUtils.getPk(invoiceOrgId));
        reqExtParam.setVerifyFlag((String)verifyFlag);
        reqExtParam.setBillType((String)billType);
        reqExtParam.setCompanyInfo(collect);
        ValidateInvoiceRespParam respParam = this.invoiceService.recognitionCheckInvoice(new InvoiceServiceProxyDynamicObject(dataEntity), reqExtParam);
        Map<String, Object> resp = new HashMap(3);
        resp.put("isPass", respParam.isPass());
        resp.put("msg", respParam.getMsg());
        resp.put("invoiceVo", respParam.getInvoiceVO());
        return resp;
    }

    /**
     * Passes the edit requests straight through, with only the entity wrapped in a proxy.
     */
    public EditInvoiceResp editInvoice(DynamicObject dataEntity, List<EditInvoiceReqParam> reqParams) {
        return this.invoiceService.editInvoice(new InvoiceServiceProxyDynamicObject(dataEntity), reqParams);
    }

    /**
     * Pure delegation, since the caller already supplies the proxy.
     */
    public List<InvoiceVO> autoQueryInvoice(InvoiceServiceProxyDynamicObject dynamicObjectProxy, AutoQueryInvoiceReqParam reqParam) {
        return this.invoiceService.autoQueryInvoice(dynamicObjectProxy, reqParam);
    }

    /**
     * Builds the same query as queryInvoicesBySerialNos from the same map keys, but takes an
     * existing proxy and returns raw JSON from the core service instead of InvoiceVO objects.
     */
    public JSONArray queryInvoiceJsonArrayBySerialNos(InvoiceServiceProxyDynamicObject dynamicObjectProxy, Map<String, Object> param) {
        QueryInvoiceReqExtParam queryParam = new QueryInvoiceReqExtParam();
        String pluginName = (String)param.get("pluginName");
        Object costCompany = param.get("invoiceOrgId");
        Collection<String> serialNos = (Collection)param.get("serialNos");
        String billId = (String)param.get("billId");
        queryParam.setCurrentPluginClassName(pluginName);
        queryParam.setInvoiceOrgId(ErCommonUtils.getPk(costCompany));
        queryParam.setSerialNos(serialNos);
        queryParam.setBillId(billId);
        return this.invoiceService.queryInvoiceJsonArrayBySerialNos(dynamicObjectProxy, queryParam);
    }

}
