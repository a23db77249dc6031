/*
 * Turns form views and loose parameter maps into typed invoice-cloud request objects and forwards
 * them to the services that do the work. The iframe methods first look for a JSON request under a
 * fixed key through getParam. If one is found, fastjson parses it; if not, the request is built
 * from single parameters or from the bill's data entity. It is then passed to the PC or mobile
 * channel service. The other methods read a Map<String,Object> by fixed keys, cast each value,
 * delegate to the shared InvoiceService, and sometimes repackage its answer as a map. All
 * collaborators are resolved once, in the constructor.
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
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.invoicecloud.InvoiceService;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.APIHelper;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.model.UpdateInvoiceStatusParam;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceServiceProxyDynamicObject;
import kd.fi.er.business.invoicecloud.provider.param.req.AutoQueryInvoiceReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.BillOperationInfo;
import kd.fi.er.business.invoicecloud.provider.param.req.DeleteVoucherRequestParam;
import kd.fi.er.business.invoicecloud.provider.param.req.EditInvoiceIframeReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.EditInvoiceReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.H5ShowAllInvoiceIframParam;
import kd.fi.er.business.invoicecloud.provider.param.req.H5ShowInvoiceIframReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.ImportInvoiceFromInvoicePackageParam;
import kd.fi.er.business.invoicecloud.provider.param.req.ImportInvoiceIframeUrlReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.InvoiceUnbindUrlReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.RecognitionCheckReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.SaveVoucherRequestParam;
import kd.fi.er.business.invoicecloud.provider.param.req.ShowInvoiceUrlReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.ValidateInvocieReqParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.DeleteInvoiceRespParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.DeleteVoucherResp;
import kd.fi.er.business.invoicecloud.provider.param.resp.EditInvoiceResp;
import kd.fi.er.business.invoicecloud.provider.param.resp.IframeParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.SaveVoucherResp;
import kd.fi.er.business.invoicecloud.provider.param.resp.UpdateInvoiceStatusRespParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.ValidateInvocieRespParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.WeChatMiniProgramShowInvoiceIframeReqParam;
import kd.fi.er.business.invoicecloud.provider.service.CommonInvoiceService;
import kd.fi.er.business.invoicecloud.provider.service.InvoiceServiceForMob;
import kd.fi.er.business.invoicecloud.provider.service.InvoiceServiceForPC;
import kd.fi.er.business.invoicecloud.provider.service.InvoiceSwitchService;
import kd.fi.er.business.invoicecloud.provider.service.factory.InvoiceServiceFactory;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;
import kd.fi.er.common.model.invoice.AttachVo;
import kd.fi.er.common.model.invoice.InvoiceVO;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Instances come only from getInvoiceService, because the constructor is private. Each instance
 * holds its own references to the three channel services and to InvoiceService.
 */
public class OldInvoiceSwitchServiceImpl implements InvoiceSwitchService {

    /**
     * PC端API交互服务
     */
    private InvoiceServiceForPC invoiceServicePCImpl;

    /**
     * 移动端API交互服务
     */
    private InvoiceServiceForMob invoiceServiceMobImpl;

    /**
     * 公共API交互服务
     */
    private CommonInvoiceService commonInvoiceServiceImpl;

    /**
     * Shared invoice-cloud service that every map-driven method delegates to. It is fetched from
     * InvoiceService.getInstanceService when the object is built.
     */
    private InvoiceService invoiceService;

    /**
     * For each channel the factory's singleton is preferred. When the factory returns null, a
     * default implementation is constructed instead, so none of the three channel fields is null
     * after construction. The lookups are independent, so their order carries no meaning.
     */
    private OldInvoiceSwitchServiceImpl() {
        invoiceServicePCImpl = InvoiceServiceFactory.getSingletonService(InvoiceServiceForPC.class);
        if (invoiceServicePCImpl == null) {
            invoiceServicePCImpl = new InvoiceServiceForPCImpl();
        }
        invoiceServiceMobImpl = InvoiceServiceFactory.getSingletonService(InvoiceServiceForMob.class);
        if (invoiceServiceMobImpl == null) {
            invoiceServiceMobImpl = new InvoiceServiceForMobImpl();
        }
        commonInvoiceServiceImpl = InvoiceServiceFactory.getSingletonService(CommonInvoiceService.class);
        if (commonInvoiceServiceImpl == null) {
            commonInvoiceServiceImpl = new CommonInvoiceServiceImpl();
        }
        invoiceService = InvoiceService.getInstanceService();
    }

    /**
     * Builds a new instance on every call rather than returning a stored one, so the service
     * lookups in the constructor run again each time.
     */
    public static OldInvoiceSwitchServiceImpl getInvoiceService() {
        return new OldInvoiceSwitchServiceImpl();
    }

    /**
     * Example: a non-blank JSON string under "importInvoiceIframeUrlReqParam" is parsed into the
     * request and the fallback fields are ignored. A blank or null value keeps the empty request
     * and fills only the bill id from "bxd_key" and the tax number from "taxRegNum".
     */
    public IframeParam getImportInvoiceIframeParam(IFormView formView) throws InvoiceCloudException {
        ImportInvoiceIframeUrlReqParam importInvoiceIframeUrlReqParam = new ImportInvoiceIframeUrlReqParam();
        String requestJson=getParam(formView, "importInvoiceIframeUrlReqParam");
        if(StringUtils.isNotBlank(requestJson)){
            // The parsed object replaces the empty one created above, so nothing set on the empty
            // one survives this branch.
            importInvoiceIframeUrlReqParam = JSON.parseObject(requestJson
                    , ImportInvoiceIframeUrlReqParam.class);

        }else {
            //未传入请求参数时，使用单据id和税号字段
            importInvoiceIframeUrlReqParam.setBillId(getParam(formView,"bxd_key"));
            importInvoiceIframeUrlReqParam.setTaxRegNum(getParam(formView, "taxRegNum"));
        }
        //返回发票云导入弹窗地址
        return invoiceServicePCImpl.getImportInvoiceIframeParam(importInvoiceIframeUrlReqParam, formView);
    }

    /**
     * The fallback branch reads the parent view's data entity. Without a JSON request, this method
     * therefore needs formView to have been opened from a parent form.
     */
    public IframeParam getShowInvoiceIframeParam(IFormView formView) throws InvoiceCloudException {
        ShowInvoiceUrlReqParam showInvoiceUrlReqParam;
        String showInvoiceParamStr = getParam(formView, "showInvoiceUrlReqParam");
        if(StringUtils.isNotBlank(showInvoiceParamStr)){
            showInvoiceUrlReqParam = JSON.parseObject(showInvoiceParamStr, ShowInvoiceUrlReqParam.class);
        }else { //不传递参数时，使用父页面单据信息补充参数
            showInvoiceUrlReqParam = new ShowInvoiceUrlReqParam();
            DynamicObject pDataEntity = formView.getParentView().getModel().getDataEntity();
            // Two different identifiers go out here: the bill id is the value APIHelper reports as
            // cached in the cloud, while the bill number is the entity's own billno field.
            String billNoCachedInCloud = APIHelper.getBillNoCachedInCloud(pDataEntity);
            showInvoiceUrlReqParam.setBillId(billNoCachedInCloud);
            showInvoiceUrlReqParam.setBillNumber(pDataEntity.getString("billno"));
            // The "serialNo" parameter must hold a JSON array of strings, for example ["A","B"],
            // which becomes a two-element list.
            showInvoiceUrlReqParam.setSerialNos(JSON.parseArray(getParam(formView, "serialNo"), String.class));
            showInvoiceUrlReqParam.setTaxRegNum(getParam(formView,"taxRegNum"));
        }
        //返回发票云查看弹窗地址
        return invoiceServicePCImpl.getShowInvoiceIframeParam(showInvoiceUrlReqParam, formView);
    }

    /**
     * Uses the same request type and parameter key as the import dialog, with the same bxd_key and
     * taxRegNum fallback. Only the PC service call differs, returning the delete-attachment iframe
     * instead.
     */
    public IframeParam getDeleteAttachIframeParam(IFormView formView) throws InvoiceCloudException {
        String requestJson = getParam(formView, "importInvoiceIframeUrlReqParam");
        ImportInvoiceIframeUrlReqParam importInvoiceIframeUrlReqParam = new ImportInvoiceIframeUrlReqParam();
        if(StringUtils.isNotBlank(requestJson)){
            importInvoiceIframeUrlReqParam = JSON.parseObject(requestJson
                    , ImportInvoiceIframeUrlReqParam.class);
        }else {
            //未传入请求参数时，使用单据id和税号字段
            importInvoiceIframeUrlReqParam.setBillId(getParam(formView, "bxd_key"));
            importInvoiceIframeUrlReqParam.setTaxRegNum(getParam(formView, "taxRegNum"));
        }
        return invoiceServicePCImpl.getDeleteAttachIframeParam(importInvoiceIframeUrlReqParam, formView);
    }

    public IframeParam getInvoiceUnbindUrl(IFormView formView) throws InvoiceCloudException {
        // The unbind request is sent empty, so whatever the PC service needs must come from
        // formView itself.
        return invoiceServicePCImpl.getInvocieUnbindUrl(new InvoiceUnbindUrlReqParam(), formView);
    }

    /**
     * A parsed JSON request is used exactly as given. The fallback path adds the serial number,
     * the tax number and a ticket.
     */
    public IframeParam getEditInvoiceIframeParam(IFormView formView) throws InvoiceCloudException {
        String editParamStr = getParam(formView, "editInvoiceIframeReqParam");
        EditInvoiceIframeReqParam reqParam = null;
        if (StringUtils.isNotBlank(editParamStr)) {
            reqParam = JSON.parseObject(editParamStr, EditInvoiceIframeReqParam.class);
        } else {
            reqParam = new EditInvoiceIframeReqParam();
            reqParam.setSerialNo(getParam(formView, "serialNo"));
            reqParam.setTaxRegNum(getParam(formView, "taxRegNum"));
            //ticket添加，必须参数
            reqParam.setTicketParam(KingdeeInvoiceCloudConfig.getTicketParam(reqParam.getTaxRegNum()));
        }
        return invoiceServicePCImpl.getEditInvoiceIframeParam(reqParam, formView);
    }

    /**
     * Returns the localized confirmation shown before the import page is closed, loaded by
     * resource id from the fi-er-business resource set.
     */
    public String getShowMessageBeforeCloseImportInvoicePage() {
        return ResManager.loadKDString("关闭窗口后，再次打开需重新扫描，是否确认关闭？", "EM-D-182702", "fi-er-business");
    }

    /**
     * Only costCompanyId is placed on the request, as the invoice org id. The mobile service
     * serves this request.
     */
    public IframeParam getImportInvoiceFromInvoicePackageIframeParam(IFormView formView, Long costCompanyId, String pluginName) throws InvoiceCloudException {
        ImportInvoiceFromInvoicePackageParam reqParam = new ImportInvoiceFromInvoicePackageParam();
        reqParam.setOrgInvoiceId(costCompanyId);
        return invoiceServiceMobImpl.getImportInvoiceFromInvoicePackageIframeParam(reqParam, formView);
    }

    /**
     * The serial-number set is copied into a list, so the list order follows the set's iteration
     * order.
     */
    public IframeParam getH5ShowInvoiceIframeParam(IFormView formView, Long costCompanyId, String taxRegNum, Set<String> serialNos) throws InvoiceCloudException {
        H5ShowInvoiceIframReqParam reqParam = new H5ShowInvoiceIframReqParam();
        reqParam.setTaxRegNum(taxRegNum);
        reqParam.setSerialNos(Lists.newArrayList(serialNos));
        reqParam.setOrgId(costCompanyId);
        return invoiceServiceMobImpl.getH5ShowInvoiceIframParam(reqParam, formView);
    }

	
	/**
	 * The bill id and bill number come from the view's own data entity. The tax number and invoice
	 * org come from config, so config must be supplied.
	 */
	public IframeParam getH5ShowAllInvoiceIframeParam(IFormView formView, InvoiceCloudCfgBO config,List<String> serialNos) throws InvoiceCloudException {
		IDataModel model = formView.getModel();
		H5ShowAllInvoiceIframParam iframParam=new H5ShowAllInvoiceIframParam();
		DynamicObject dataEntity = model.getDataEntity();
		String billNoCachedInCloud = APIHelper.getBillNoCachedInCloud(dataEntity);
		iframParam.setBillId(billNoCachedInCloud);
		iframParam.setBillId(billNoCachedInCloud);
		iframParam.setBillNumber(dataEntity.getString("billno"));
		iframParam.setTaxRegNum(config.getTaxRegnum());
		iframParam.setSerialNos(serialNos);
		iframParam.setOrgId(config.getInvoiceOrgId());
		return invoiceServiceMobImpl.getH5ShowAllInvoiceIframParam(iframParam,formView);
	}

    /**
     * serialNos is one comma-separated string: "A,B" becomes ["A","B"], and a string with no comma
     * becomes a one-element list. Arrays.asList returns a fixed-size list backed by the split
     * array.
     */
    public IframeParam getWeChatMiniProgramShowInvoiceIframeParam(IFormView formView, Long costCompanyId, String taxRegNum, String serialNos) throws InvoiceCloudException {
        WeChatMiniProgramShowInvoiceIframeReqParam reqParam = new WeChatMiniProgramShowInvoiceIframeReqParam();
        reqParam.setSerialNos(Arrays.asList(serialNos.split(",")));
        reqParam.setTaxRegNum(taxRegNum);
        DynamicObject dataEntity = formView.getModel().getDataEntity();
        reqParam.setBillId(APIHelper.getBillNoCachedInCloud(dataEntity));
        // When the entity type has no billno property, the literal "no" is sent instead, so
        // getString is never asked for a field the type lacks.
        reqParam.setBillNumber(dataEntity.getDataEntityType().getProperties().contains("billno")? dataEntity.getString("billno"): "no");
        return invoiceServiceMobImpl.getWeChatMiniProgramShowInvoiceIframeParam(reqParam, formView);
    }

    /**
     * Wraps dataEntity in the proxy type that InvoiceService expects. The param map passes through
     * untouched.
     */
    @Override
    public List<InvoiceVO> queryInvoicesBySerialNos(DynamicObject dataEntity, Map<String, Object> param) throws InvoiceCloudException {
        return invoiceService.queryInvoicesBySerialNos(new InvoiceServiceProxyDynamicObject(dataEntity),param);
    }

    public void showImportInvoicePageInPC(AbstractFormPlugin formPlugin, IFormView view, InvoiceCloudCfgBO config, String serialNo, String optMode) {
        IDataModel model = view.getModel();
        // The close callback uses whatever key the page cache holds under "invoice.ClickKey", so
        // the plugin receives the close event under that key.
        String clickKey = view.getPageCache().get("invoice.ClickKey");
        CloseCallBack callBack = new CloseCallBack(formPlugin, clickKey);
        ImportInvoiceIframeUrlReqParam importRequestParam = new ImportInvoiceIframeUrlReqParam();
        // The cloud bill id is converted with String.valueOf, so a numeric id travels as its
        // decimal text.
        importRequestParam.setBillId(String.valueOf(APIHelper.getInvoiceCloudBillId(model.getDataEntity())));
        importRequestParam.setTaxRegNum(config.getTaxRegnum());
        importRequestParam.setInvoiceCompanyId(config.getInvoiceOrgId());
        importRequestParam.setEntityName(view.getEntityId());
        importRequestParam.setDataEntityName(APIHelper.getInvoiceCloudEntityName(model.getDataEntity()));
        importRequestParam.setSerialNo(serialNo);
        // optMode is applied only when non-blank. Otherwise the request keeps the value it was
        // created with.
        if (StringUtils.isNotBlank(optMode)) {
            importRequestParam.setOptMode(optMode);
        }
        invoiceService.showImportInvoicePageInPC(formPlugin,model, callBack,importRequestParam);
    }

    /**
     * param must hold a Boolean under "isPc": casting null to the primitive boolean throws
     * NullPointerException. The invoice config is resolved from "invoiceOrgId" through
     * ErCommonUtils.getPk. The same serial numbers, config and full param map then go to either
     * the PC or the mobile variant.
     */
    public void baseShowInvoiceList(IFormView view, Map<String, Object> param) {
        boolean isPc = (boolean) param.get("isPc");
        Collection<String> serialNos = (Collection<String>)param.get("serialNos");
        Object invoiceOrgId = param.get("invoiceOrgId");
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(ErCommonUtils.getPk(invoiceOrgId));
        if (isPc) {
            invoiceService.baseShowInvoiceListInPc(view, view.getModel(), serialNos, config, param);
        } else {
            invoiceService.baseShowInvoiceListInMob(view, view.getModel(), serialNos, config, param);
        }
    }

    /**
     * Every scalar key is converted with String.valueOf. A missing key therefore becomes the text
     * "null" rather than a null field. invoiceData (maps or InvoiceData) is read as InvoiceData; other
     * structured values are cast as they are.
     */
    public UpdateInvoiceStatusRespParam updateInvoiceStatus(DynamicObject dataEntity, Map<String, Object> param) throws Exception {
        UpdateInvoiceStatusParam updateInvoiceStatusParam = new UpdateInvoiceStatusParam();
        updateInvoiceStatusParam.setBillId(String.valueOf(param.get("billId")));
        updateInvoiceStatusParam.setBillNo(String.valueOf(param.get("billNo")));
        updateInvoiceStatusParam.setBillType(String.valueOf(param.get("billType")));
        updateInvoiceStatusParam.setEntityId(String.valueOf(param.get("entityId")));
        updateInvoiceStatusParam.setOrgId(String.valueOf(param.get("invoiceOrgId")));
        updateInvoiceStatusParam.setViewPage(String.valueOf(param.get("viewPage")));
        updateInvoiceStatusParam.setVerifyFlag(String.valueOf(param.get("verifyFlag")));
        updateInvoiceStatusParam.setAppId(String.valueOf(param.get("appId")));
        updateInvoiceStatusParam.setBillUser(String.valueOf(param.get("billUser")));
        updateInvoiceStatusParam.setStatus(String.valueOf(param.get("status")));
        updateInvoiceStatusParam.setInvoiceData(JSON.parseArray(JSON.toJSONString(param.get("invoiceData")), kd.fi.er.business.invoicecloud.model.InvoiceData.class));
        Object companyObj = param.get("companyInfo");
        if (companyObj != null) {
            // companyInfo is stringified and then parsed as a JSON array of CompanyInfo. It may be
            // given as JSON text or as an object whose toString yields that JSON, such as a
            // fastjson JSONArray.
            List<UpdateInvoiceStatusParam.CompanyInfo> companyInfos = JSONArray.parseArray(String.valueOf(companyObj), UpdateInvoiceStatusParam.CompanyInfo.class);
            updateInvoiceStatusParam.setCompanyInfo(companyInfos);
        }
        Object coverDataObj = param.get("coverData");
        if (coverDataObj != null) {
            // coverData must be a Map whose coveNo, coveType and base64 entries are strings. An
            // absent entry leaves the matching field null.
            Map<String, Object> coverDataMap = (Map<String, Object>) coverDataObj;
            UpdateInvoiceStatusParam.CoverData coverData = new UpdateInvoiceStatusParam.CoverData();
            coverData.setCoveNo((String) coverDataMap.get("coveNo"));
            coverData.setCoveType((String) coverDataMap.get("coveType"));
            coverData.setBase64((String) coverDataMap.get("base64"));
            updateInvoiceStatusParam.setCoverData(coverData);
        }
        // billOperation must already be a BillOperationInfo instance. attachmentFids, like the
        // scalars above, goes through String.valueOf.
        updateInvoiceStatusParam.setBillOperation((BillOperationInfo) param.get("billOperation"));
        updateInvoiceStatusParam.setAttachmentFids(String.valueOf(param.get("attachmentFids")));
        Object attachDataObj = param.get("attachData");
        if (attachDataObj != null) {
            updateInvoiceStatusParam.setAttachData((List<Map<String, Object>>) attachDataObj);
        }

        return invoiceService.updateInvoiceStatus(dataEntity,updateInvoiceStatusParam);
    }

    /**
     * Casts billId, taxRegNum, entityName and serialNo to String and invoiceOrgId to Long, so a
     * value of another type raises ClassCastException. The returned map has two keys: isPass and
     * the serial number taken from the response's invoice.
     */
    public Map<String,Object> validateInvoice(DynamicObject dynamicObject, Map<String, Object> param) throws InvoiceCloudException {
        ValidateInvocieReqParam reqParam = new ValidateInvocieReqParam();
        reqParam.setBillId((String)param.get("billId"));
        reqParam.setInvoiceCompanyId((Long)param.get("invoiceOrgId"));
        reqParam.setTaxRegNum((String) param.get("taxRegNum"));
        reqParam.setEntityName((String)param.get("entityName"));
        // Because this assignment comes after the earlier billId one, the bill id actually sent is
        // the text of "realBillId".
        reqParam.setBillId(String.valueOf(param.get("realBillId")));
        reqParam.setSerialNo((String)param.get("serialNo"));
        ValidateInvocieRespParam respParam = invoiceService.validateInvoice(reqParam, null);
        Map<String,Object> result = new HashMap<>();
        result.put("isPass",respParam.isPass());
        // The serial number reported back is read from the invoice in the response, not copied
        // from the request.
        result.put("serialNo",respParam.getInvoiceVO().getSerialNo());
        return result;
    }

    @Override
    public SaveVoucherResp saveVoucherToInvoiceCloud(Map<String, Object> param) {
        // voucherId must be a Long that matches an existing gl_voucher row, since the queried
        // row's fields are read directly below. Only id, number, period number, business date and
        // booked date are loaded.
        Long voucherId = (Long)param.get("voucherId");
        QFilter voucherIdFilter = new QFilter("id", "=", voucherId);
        DynamicObject voucher = QueryServiceHelper.queryOne("gl_voucher",
                "id, billno, period.number, bizdate, bookeddate", new QFilter[]{voucherIdFilter});

        String entityName = (String)param.get("entityName");
        List<String> expenseIdArray = (List<String>)param.get("expenseIdArray");
        List<String> serialNoList = (List<String>)param.get("serialNoList");
        Long costCompanyId = (Long)param.get("costCompanyId");

        SaveVoucherRequestParam saveRequestParam = new SaveVoucherRequestParam();
        saveRequestParam.setEntityName(entityName);
        saveRequestParam.setExpenseIdArray(expenseIdArray); //报销单分录id
        saveRequestParam.setSerialNoArray(serialNoList); //需要绑定发票的发票号
        saveRequestParam.setInvoiceOrgId(costCompanyId);
        // The voucher info sends the id as text, together with the voucher number, business date,
        // period number and booked date from the queried row.
        SaveVoucherRequestParam.VoucherInfo voucherInfo = new SaveVoucherRequestParam.VoucherInfo();
        voucherInfo.setVouchId(voucherId.toString());
        voucherInfo.setVouchNo(voucher.getString("billno"));//凭证号
        voucherInfo.setBusinessDate(voucher.getDate("bizdate")); //业务日期
        voucherInfo.setPeriod(voucher.getString("period.number")); //期间
        voucherInfo.setAccountDate(voucher.getDate("bookeddate")); //入账日期
        saveRequestParam.setVoucherInfo(voucherInfo);
        return invoiceService.saveVoucherToInvoiceCloud(saveRequestParam, null);
    }

    @Override
    public DeleteVoucherResp deleteVoucherInInvoiceCloud(Map<String, Object> param) {

        String entityName = (String)param.get("entityName");
        List<String> serialNoArray = (List<String>)param.get("serialNoArray");
        List<String> expenseIdArray = (List<String>)param.get("expenseIdArray");
        Long costCompanyId = (Long)param.get("costCompanyId");
        Long voucherId = (Long)param.get("voucherId");

        DeleteVoucherRequestParam deleteRequestParam = new DeleteVoucherRequestParam();
        deleteRequestParam.setSerialNoArray(serialNoArray);
        deleteRequestParam.setEntityName(entityName);
        deleteRequestParam.setExpenseIdArray(expenseIdArray); //单据分录id
        deleteRequestParam.setInvoiceOrgId(costCompanyId);
        deleteRequestParam.setVouchId(voucherId.toString());
        return invoiceService.deleteVoucherInInvoiceCloud(deleteRequestParam, null);
    }

    /**
     * Only "costCompanyId" is read from param. The bill whose invoice links are removed is
     * identified through dataEntity.
     */
    public DeleteInvoiceRespParam deleteRelationBetweenInvoiceAndBill(DynamicObject dataEntity, Map<String, Object> param) throws InvoiceCloudException {
        Long costCompanyId = (Long) param.get("costCompanyId");
        return invoiceService.deleteRelationBetweenInvoiceAndBill(dataEntity,costCompanyId,null);
    }

    /**
     * The plugin instance comes from param "plugin". The close callback is built from pluginName
     * and fireKey, so the named plugin receives the close event under that key.
     */
    public void showEditInvoicePageInPC(IFormView view, Map<String, Object> param) {
        IDataModel model = view.getModel();
        AbstractFormPlugin formPlugin = (AbstractFormPlugin) param.get("plugin");
        String serialNo = (String)param.get("serialNo");
        String pluginName = (String)param.get("pluginName");
        String fireKey = (String)param.get("fireKey");
        invoiceService.showEditInvoicePageInPC(formPlugin,model,serialNo,new CloseCallBack(pluginName, fireKey),null);
    }

    /**
     * Every request field is copied directly from param with a cast. Unlike the PC import page,
     * nothing is looked up from config or from the data entity.
     */
    public void showImportInvoicePageInMob(IFormView view, Map<String, Object> param) {
        IDataModel model = view.getModel();
        AbstractFormPlugin formPlugin = (AbstractFormPlugin) param.get("plugin");
        String pluginName = (String)param.get("pluginName");
        String fireKey = (String)param.get("fireKey");

        ImportInvoiceIframeUrlReqParam reqParam = new ImportInvoiceIframeUrlReqParam();
        reqParam.setBillId((String)param.get("billId"));
        reqParam.setBillNo((String)param.get("billNo"));
        reqParam.setInvoiceCompanyId((Long)param.get("invoiceCompanyId"));
        reqParam.setTaxRegNum((String)param.get("taxRegNum"));
        reqParam.setEntityName((String)param.get("entityName"));
        invoiceService.showImportInvoicePageInMob(formPlugin,model, new CloseCallBack(pluginName, fireKey),reqParam);
    }

    public List<AttachVo> queryAttachments(DynamicObject dataEntity, Map<String, Object> param) {
        return invoiceService.queryAttachments(dataEntity);
    }

    public void baseShowDeleteAttachment(IFormView view, Map<String, Object> param) {
        // This method reads the flag under "isPC", while baseShowInvoiceList reads "isPc", so
        // callers must use the key each method expects. A missing flag fails on unboxing.
        Object billId = param.get("billId");
        Object invoiceOrgId =  param.get("invoiceOrgId");
        String taxRegNum = (String)param.get("taxRegNum");
        String pluginName = (String) param.get("pluginName");
        String fireKey = (String) param.get("fireKey");
        boolean isPC = (Boolean)param.get("isPC");

        ImportInvoiceIframeUrlReqParam reqParam= new ImportInvoiceIframeUrlReqParam();
        reqParam.setBillId(String.valueOf(billId));
        // The org id is normalized through ErCommonUtils.getPk before it is placed on the request.
        // The bill id is stringified with String.valueOf.
        reqParam.setInvoiceCompanyId(ErCommonUtils.getPk(invoiceOrgId));
        reqParam.setTaxRegNum(taxRegNum);
        if (isPC) {
            invoiceService.baseShowDeleteAttachmentInPc(new CloseCallBack(pluginName, fireKey), reqParam, view);
        } else {
            invoiceService.baseShowDeleteAttachmentInMob(new CloseCallBack(pluginName, fireKey), reqParam, view);
        }
    }


    @Override
    public Map<String, Object> recognitionCheckInvoice(DynamicObject dataEntity, Map<String, Object> param) throws Exception {
        Object fileDownUrl = param.get("fileDownUrl");
        Object fileType = param.get("fileType");
        Object invoiceOrgId = param.get("invoiceOrgId");
        Object verifyFlag = param.get("verifyFlag");
        Object billType = param.get("billType");
        // companyInfo is a raw list of maps. When it is empty or null, an empty list is sent
        // rather than null.
        List<Map> companyInfo = (List) param.get("companyInfo");
        List<UpdateInvoiceStatusParam.CompanyInfo> collect = new ArrayList<>();
        if(CollectionUtils.isNotEmpty(companyInfo)){
            // A single Jackson ObjectMapper is created per call and reused to convert each map
            // entry into a CompanyInfo by matching property names.
            ObjectMapper objectMapper=new ObjectMapper();
            collect = companyInfo.stream().map(info -> {
                UpdateInvoiceStatusParam.CompanyInfo copyInfo = objectMapper.convertValue(info, UpdateInvoiceStatusParam.CompanyInfo.class);
                return copyInfo;
            }).collect(Collectors.toList());
        }

        RecognitionCheckReqParam reqParam = new RecognitionCheckReqParam();
        reqParam.setFileDownUrl((String)fileDownUrl);
        reqParam.setFileType((String)fileType);
        reqParam.setBillType((String)billType);
        reqParam.setOrgId(ErCommonUtils.getPk(invoiceOrgId));
        reqParam.setVerifyFlag((String)verifyFlag);
        reqParam.setCompanyInfo(collect);
        ValidateInvocieRespParam respParam = invoiceService.recognitionCheckInvoice(reqParam);
        // The response map always has three keys: isPass, msg, and the recognized invoice under
        // "invoiceVo".
        Map<String,Object> resp = new HashMap<>(3);
        resp.put("isPass",respParam.isPass());
        resp.put("msg",respParam.getMsg());
        resp.put("invoiceVo",respParam.getInvoiceVO());
        return resp;
    }

    /**
     * Forwards the edit requests to InvoiceService and returns its response unchanged.
     */
    public EditInvoiceResp editInvoice(DynamicObject dataEntity, List<EditInvoiceReqParam> reqParams) {
        return invoiceService.editInvoice(reqParams);
    }

    /**
     * Pure delegation: the proxy and the request go to InvoiceService as given.
     */
    public List<InvoiceVO> autoQueryInvoice(InvoiceServiceProxyDynamicObject dynamicObjectProxy, AutoQueryInvoiceReqParam reqParam) {
        return invoiceService.autoQueryInvoice(dynamicObjectProxy,reqParam);
    }

    /**
     * Pure delegation: the serial-number query result is returned as the JSONArray InvoiceService
     * produces.
     */
    public JSONArray queryInvoiceJsonArrayBySerialNos(InvoiceServiceProxyDynamicObject dynamicObjectProxy, Map<String, Object> param) {
        return invoiceService.queryInvoiceJsonArrayBySerialNos(dynamicObjectProxy,param);
    }

}
