/*
 * Static helpers for the AI reimbursement assistant. They create and initialise form views for
 * web-API use, save bills through the remote OperationWebApi service, build invoice cloud request
 * parameters, and import invoices into a bill through a plugin loaded by reflection. Other helpers
 * build jump URLs for mobile, chatbot and Cosmic assistant cards, format amounts, look up cities,
 * and clean large-model output. A typical chain is: cleanPromptOutput and convertBillInfo turn
 * model text into bill JSON, executeSaveOperation saves it, parsePkId extracts the new id, and a
 * URL builder links to that bill. The class keeps no mutable state of its own; views and maps are
 * owned by the caller.
 */
package kd.fi.er.business.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.ais.model.ShowBillFormData;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.form.FormService;
import kd.bos.mvc.form.IFormController;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.url.UrlService;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.APIHelper;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.kingdee.QueryInvoiceDetailBO;
import kd.fi.er.business.invoicecloud.provider.service.InvoiceSwitchService;
import kd.fi.er.business.trip.util.TripCityUtil;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.utils.MD5;
import kd.sdk.annotation.SdkDeprecated;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Maps;
import java.util.ArrayList;
import java.util.Date;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.msgjet.MsgSendFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.Pair;
import kd.fi.er.business.ai.agent.context.H5Context;
import kd.fi.er.business.trip.exception.TripSyncLogUtils;
import com.google.common.io.ByteStreams;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.LinkedList;
import java.util.stream.Collectors;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.common.model.attachment.AttachmentData;
import java.text.SimpleDateFormat;
import java.util.Set;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.er.business.ai.common.WeatherEnum;
import kd.fi.er.business.common.MapEnum;
import kd.fi.er.business.invoicecloud.provider.param.req.RecognitionCheckReqParam;
import java.util.Optional;
import kd.bos.dlock.DLock;
import kd.bos.orm.ORM;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import org.apache.commons.collections.CollectionUtils;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import kd.fi.er.business.servicehelper.TrialOrgServiceHelper;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.workbenches.WorkBenchesMyBillUtil;
import kd.fi.er.common.enums.MyBillQueryTypeEnum;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.task.MessageCenterParams;
import kd.fi.er.business.trip.overtime.TripOrderBillOvertimeHelper;
import kd.fi.er.common.enums.BillAppEnum;
import kd.fi.er.common.enums.BillMobListTemplateEnum;
import kd.fi.er.business.trip.supplier.Supplier;
import com.google.common.collect.Sets;
import kd.bos.form.ShowType;
import kd.bos.list.MobileListShowParameter;
import kd.fi.er.business.pub.ContractUtil;
import kd.fi.er.business.pub.PublicUpBillUtil;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.trip.dailybiz.TripNotReimbursedOrderUtil;
import java.util.concurrent.atomic.AtomicReference;
import kd.bos.base.BaseShowParameter;
import kd.bos.base.MobileBaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.botp.ConvertResultMutex;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.IMobileView;
import kd.bos.form.IPageCache;
import kd.bos.form.operate.botp.Push;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.BasedataFormAp;
import kd.bos.metadata.form.BillFormAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.MobileBillFormAp;
import kd.bos.metadata.list.MobileListFormAp;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.er.business.dao.IErDao;
import kd.fi.er.business.dao.factory.ErDaoFactory;
import org.apache.commons.collections4.MapUtils;

public class ErAIUtils {

    private static final Log logger = LogFactory.getLog(ErAIUtils.class);
    private static final String ER_INTEL_AGENT_RECORD = "er_intel_agent_record";
    private static final String CHATHISTORY = "er_chat_history";
    private static final Long XK_GROUPID = 2234910290271546368L;
    private static final Long XH_GROUPID = 2239349556380863488L;
    private static final Integer MAX_TRY_TIMES = 3;
    private static final int TIMEOUT = 36000;

    public final static String selectfileds = "id,number,name,status,enable,menugroup,menugroupname,menutype,menuorder,formid,billtypename,opentype,operationtype,parameter,ismobile,url,color,icon,isvisible,supplier,appnum,appnumname";
    /**
     * Static, mutable ArrayList of control ids grouped by provider prefix; it is shared by every
     * caller of this class, so a change made by one caller is seen by all.
     */
    public final static List<String> alltripControlIds =
        Lists.newArrayList("travelnoone_domair", "travelnoone_hotel", "travelnoone_train", "travelnoone_car",
            "travelnoone_meal", "travelnoone_home", "travelnoone_list",
            "didi_car", "didi_list", "didi_home", "didi_train", "didi_domhotel", "didi_domair",
            "mt_dinner",
            "corp_home", "corp_domair", "corp_hotel", "corp_car" , "corp_train", "corp_list",
            "dtg_home", "dtg_plane_in", "dtg_plane_out", "dtg_hotel_in" , "dtg_hotel_out", "dtg_car", "dtg_train", "dtg_list",
            "ali_home", "ali_plane", "ali_hotel", "ali_car", "ali_train", "ali_list",
            "qicheng_home", "qicheng_domair", "qicheng_intair", "qicheng_domhotel", "qicheng_train", "qicheng_car", "qicheng_domairorder",
            "meiya_home", "meiya_plane", "meiya_hotel", "meiya_train", "meiya_list",
            "fj_home", "fj_domair", "fj_domhotel", "fj_train", "fj_car",
            "gaode_car", "gaode_list",
            "qym_login",
            "tripbiz_home", "tripbiz_domair", "tripbiz_hotel", "tripbiz_train", "tripbiz_list",
            "cx_home", "cx_plane_in", "cx_plane_out", "cx_hotel_in", "cx_hotel_out", "cx_train", "cx_car",
            "corp_starai");

    /**
     * 根据formId获取界面，与 createView 方法功能相同，会自动初始化
     */
    @SdkDeprecated
    public static IFormView getView(String formId){
        // Passes null params, so no customParams and no fromAiReimburse flag are set, and unlike
        // getAddView no data is loaded into the model.
        return createView(formId, null);
    }

    /**
     * 根据formId和自定义参数创建并初始化界面
     */
    public static IFormView createView(String formId, Map<String, Object> params) {
        Map<String, Object> mapParam = new HashMap<>();
        //动态表单Id
        mapParam.put("formId", formId);
        if (params != null) {
            // This writes the flag into the caller's own map before it is nested as customParams,
            // so the caller sees the added key afterwards; the flag is set only when params is
            // non-null.
            params.put("fromAiReimburse", String.valueOf(true));
            mapParam.put("customParams", params);
        }
        FormShowParameter parameter = FormShowParameter.createFormShowParameter(mapParam);
        // Creates a view for server-side API use with no client page; it cannot be used until
        // initialize runs.
        IFormView personView = parameter.createViewForWebApi();
        //调用initialize()创建服务及插件
        personView.initialize(parameter);
        // The model is not loaded here; callers must load data themselves, for example through
        // getModel or the form controller.
        return personView;
    }

    /**
     * 获取新增状态的界面，并加载数据
     */
    public static IFormView getAddView(String formId) {
        return getAddView(formId, null);
    }

    public static IFormView getAddView(String formId, Map<String, Object> customParams) {
        // Capacity of 2 matches the two keys put below.
        Map<String, Object> mapParam = new HashMap<>(2);
        //动态表单Id
        mapParam.put("formId", formId);
        //动态表单模式
        mapParam.put("Status", OperationStatus.ADDNEW);
        FormShowParameter parameter = FormShowParameter.createFormShowParameter(mapParam);
        if (customParams != null && !customParams.isEmpty()) {
            // Custom params are copied after the parameter is built, so they override nothing in
            // mapParam; an empty or null map is skipped.
            parameter.getCustomParams().putAll(customParams);
        }
        IFormView personView = parameter.createViewForWebApi();
        //调用initialize()创建服务及插件
        personView.initialize(parameter);
        //调用loadData()方法
        personView.getService(IFormController.class).loadData();
        return personView;
    }

    @SdkDeprecated
    public static IDataModel getModel(IFormView view, Long fid) {
        // The cast throws ClassCastException when the view's model is not a bill model; load
        // replaces whatever data the model held with the bill whose primary key is fid.
        IBillModel personModel = (IBillModel) view.getModel();
        personModel.load(fid);
        return personModel;
    }

    public static Map<String, Object> getInvoiceDataParam(InvoiceCloudCfgBO config) {
        Map<String, Object> dataParam = new HashMap<>();
        dataParam.put("baseUrl", httpOrHttps() + ErStdConfig.getInvoiceCloudApiDomain());
        dataParam.put("env", ErStdConfig.isProduct() ? "prod" : "test");
        String clientId = config.getClientId();
        String clientSecret = config.getClientSecret();
        // One timestamp string is reused for the sign, timestamp, timestampo and bxd_key, so all
        // four always agree within one call.
        String timeStamp = String.valueOf(System.currentTimeMillis());
        // The sign is the MD5 of clientId, clientSecret and timestamp concatenated in that order;
        // the receiver must rebuild it in the same order.
        String sign = MD5.md5crypt(clientId + clientSecret + timeStamp);
        dataParam.put("client_id", clientId);
        dataParam.put("client_secret", clientSecret);
        dataParam.put("tin", config.getTaxRegnum());
        dataParam.put("eid", RequestContext.get().getCurrUserId());
        dataParam.put("sign", sign);
        dataParam.put("ghf_mc", config.getFirmname());
        dataParam.put("timestamp", timeStamp);
        dataParam.put("ticketParam", config.genTicketParam());
        dataParam.put("billType", "quickReim"); // 单据类型，quickReim-码上报销单
        // With timestamp T the cache key becomes "QucikReimId-T"; the overload below replaces it.
        dataParam.put("bxd_key", "QucikReimId-" + timeStamp); //缓存id
        // A new random number is made on every call, so two calls never share a bill number.
        dataParam.put("billNumber", "QR-" + UUID.randomUUID()); //单据编号
        dataParam.put("timestampo", timeStamp);
        return dataParam;
    }

    public static Map<String, Object> getInvoiceDataParam(InvoiceCloudCfgBO config, String bxd_key, String billType) {
        // Starts from the full default map and then overwrites only bxd_key and billType; the sign
        // and timestamp keep their freshly generated values.
        Map<String, Object> dataParam = getInvoiceDataParam(config);
        dataParam.put("bxd_key", bxd_key); //缓存id
        dataParam.put("billType", billType); // 单据类型，quickReim-码上报销单
        return dataParam;
    }

    public static String httpOrHttps() {
        String httpOfPC = ErStdConfig.get("invoicecloud.httpOfPC");
        if (!StringUtils.isBlank(httpOfPC) && StringUtils.equals("http://", httpOfPC)) {
            return httpOfPC;
        }
        return "https://";
    }

    /**
     * 保存单据
     */
    public static ApiResult executeSaveOperation(String formId, String data) {
        // Resolves the application that owns formId so the save is dispatched to that
        // application's service.
        String invokeAppid = ((FormService) ServiceFactory.getService(FormService.class)).getAppId(formId);
        // data must already be the JSON request body; the remote call returns the result as a JSON
        // string.
        String result = (String) DispatchServiceHelper.invokeBOSService(invokeAppid, "OperationWebApi", "save", formId, data);
        Map ret = SerializationUtils.fromJsonString(result, Map.class);
        // The JSON is turned into a Map first, because ApiResult is built from a map.
        return ApiResult.fromMap(ret);
    }

    /**
     * Returns the first id in successPkIds as a string, or null when data is not a Map, the key is
     * missing, or the list is empty; any ids after the first are ignored.
     */
    public static String parsePkId(ApiResult ret) {
        Object data = ret.getData();
        if (data instanceof Map) {
            List pkIds = (List) ((Map) data).get("successPkIds");
            if (pkIds != null && !pkIds.isEmpty()) {
                return pkIds.get(0).toString();
            }
        }
        return null;
    }

    /**
     * 根据单据界面构建发票明细查询对象
     *
     * @param serialNosStr 发票序列号
     * @see QueryInvoiceDetailBO
     */
    @Deprecated
    public static QueryInvoiceDetailBO buildQueryInvoiceDetailBO(IFormView view, String serialNosStr) {
        IDataModel model = view.getModel();
        QueryInvoiceDetailBO queryInvoiceDetailBO = new QueryInvoiceDetailBO();
        queryInvoiceDetailBO.setSerialNo(serialNosStr);
        DynamicObject costCompanyDO = getCostCompanyDO(model);
        // Returns null only when a cost company is set but has no invoice cloud config; with no
        // cost company the object is still returned, without tax number, company name or cost
        // company.
        if (costCompanyDO != null) {
            InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(ErCommonUtils.getPk(costCompanyDO));
            if (config == null) {
                return null;
            }
            queryInvoiceDetailBO.setTaxNo(config.getTaxRegnum());
            queryInvoiceDetailBO.setCompanyName(config.getFirmname());
            queryInvoiceDetailBO.setCostCompany(costCompanyDO.getPkValue().toString());
        } else {
            logger.info("小KcostCompany is Null...");
        }
        // The bill number cached in the cloud is read from the current data entity, so the model
        // must already hold the bill.
        queryInvoiceDetailBO.setBxdKey(APIHelper.getBillNoCachedInCloud(model.getDataEntity()));
        queryInvoiceDetailBO.setView(view);
        return queryInvoiceDetailBO;
    }

    public static DynamicObject getCostCompanyDO(IDataModel model) {
        // Null when the bill has no cost company; the cast assumes costcompany is a base-data
        // field.
        return (DynamicObject) model.getValue("costcompany");
    }

    /**
     * api: 导入发票到单据
     * @param view 单据界面
     * @param params {
     *     invoceId: ","分割的多个发票序列号
     * }
     * @return 异常信息
     */
    public static String importInvoiceToBill(IFormView view, Map params){
        // An empty string means success; callers should treat any non-empty result as the error
        // text.
        String errMsg = "";
        Object invoceId = params.get("invoceId");
        if (null == invoceId) {
            errMsg = ResManager.loadKDString("未传入发票序列号，请联系管理员。", "ErAIUtils_0", "fi-er-business");
            return errMsg;
        }
        try {
            Map<String, Object> param = new HashMap<>();
            // The commons-lang split treats adjacent commas as one and drops empty tokens, so
            // "a,,b" gives [a, b].
            String[] split = org.apache.commons.lang3.StringUtils.split(invoceId.toString(), ",");
            param.put("serialNos", Arrays.asList(split));
            // The invoice organisation is the bill's cost company, read from the view's model.
            param.put("invoiceOrgId", ErCommonUtils.getPk(getCostCompanyDO(view.getModel())));
            param.put("pluginName",  view.getEntityId());
            // Invoices are looked up by serial number against the bill's data entity before any
            // plugin is loaded.
            List<InvoiceVO> invoiceVOs = InvoiceSwitchService.getInstanceService().queryInvoicesBySerialNos(view.getModel().getDataEntity(true), param);
            // 获取导入发票的插件
            Class<?> pluginClass = Class.forName(InvoicePlugin.getInvoicePlugin(view.getEntityId()));
            Method setView = pluginClass.getMethod("setView",IFormView.class);
            // newInstance needs a public no-argument constructor on the plugin class.
            Object pluginInstance = pluginClass.newInstance();
            Method processInvoiceVO = pluginClass.getMethod("executeProcess", List.class);
            // setView must run before executeProcess because the plugin writes the invoices into
            // this view.
            setView.invoke(pluginInstance, view);
            processInvoiceVO.invoke(pluginInstance, invoiceVOs);
        } catch (Exception exception){
            // Every failure, reflective or from the invoice query, is returned as the exception
            // message instead of being thrown.
            errMsg = exception.getMessage() != null ? exception.getMessage() : exception.toString();
        }
        return errMsg;
    }

    /**
     * Maps a bill form id to the fully qualified class name of its invoice import plugin; only
     * these two bill forms can import invoices.
     */
    public enum InvoicePlugin {

        DAILYREIMBURSE("er_dailyreimbursebill", "kd.fi.er.formplugin.invoicecloud.v2.ImportInvoiceForDailyReimPCPlugin"),
        PUBLICREIMBURSE("er_publicreimbursebill", "kd.fi.er.formplugin.invoicecloud.v2.pubreim.ImportInvoiceForPubReimPCPlugin");

        private String formId;

        private String invoicePlugin;

        public String getFormId() {
            return formId;
        }

        public String getInvoicePlugin() {
            return invoicePlugin;
        }

        InvoicePlugin(String formId, String invoicePlugin) {
            this.formId = formId;
            this.invoicePlugin = invoicePlugin;
        }

        /**
         * Linear scan over the constants; returns null for an unknown or null formId, because
         * equals(null) is false.
         */
        public static String getInvoicePlugin(String formId) {
            for (InvoicePlugin invoicePlugin : InvoicePlugin.values()) {
                if (invoicePlugin.getFormId().equals(formId)) {
                    return invoicePlugin.getInvoicePlugin();
                }
            }
            return null;
        }
    }
    /**
     * 获取发起流程跳转URL
     */
    public static String getUrl(String formId, String formidmob, String appId, Long billId, Map<String, Object> params) {
        String url = "";
        // params must contain AI_DEVICE; without it toString throws NullPointerException.
        String YZJ_CHATBOT = params.get("AI_DEVICE").toString();
        switch (YZJ_CHATBOT) {
            case "APP_CHATBOT":
                // 拼接地址
                StringBuilder urlBuilder = new StringBuilder(RequestContext.get().getClientFullContextPath()).append("mobile.html#/form/")
                        .append(formidmob).append("?");
                urlBuilder.append("billStatusValue=1&").append("pkId=").append(billId);
                urlBuilder.append("&returnDefaultHome=true&isAI=true&app=").append(appId);
                url = urlBuilder.toString();
                break;
            case "CQ_CHATBOT":
                // The chatbot branch uses formId, not formidmob, and serialises the app, form and
                // bill id into a JSON query after the ShowBillForm action.
                String data = SerializationUtils.toJsonString(new ShowBillFormData(appId, formId, billId));
                url = String.format("bizAction://%s?%s", "ShowBillForm", data);
                break;
            // Any other device value leaves the URL as the empty string.
            default:
                break;
        }
        logger.info("小K生成的url为:"+ url);
        return url;
    }

    /**
     * PC星助单据详情
     */
    public static String getPcCosmicOpenUrl(String formId, String appId, String billId, Map<String, Object> params) {
        StringBuilder stringBuilder = new StringBuilder("bizAction://currentPage?");
        stringBuilder.append("gaiShow=0&selectedProcessNumber=processNumber&gaiAction=showBillForm&iconType=bill&method=bizAction");
        // The title falls back to a localised default; it and the values below are inserted
        // verbatim, with no URL encoding.
        stringBuilder.append("&title=" + params.getOrDefault("title", ResManager.loadKDString("点击查看单据详情", "ErAIUtils_2", "fi-er-business")));
        // 拼接gaiParam
        String gaiParams = "{\"appId\":\"%s\",\"billFormId\":\"%s\",\"billPkId\":\"%s\",\"openBillSource\":\"cosmic\"}";
        stringBuilder.append("&gaiParams="+String.format(gaiParams, appId, formId, billId));
        return stringBuilder.toString();
    }

    /**
     * 获取跳转星助的参数形式的url
     */
    public static String getCosmicUrl(String formId, String appId, String billId, Map<String, Object> urlParams) {
        // iframe的尺寸参数
        Map<String, Object> mapSize = new HashMap<>();
        // The iframe defaults to 320 by 500 with zero padding unless urlParams gives width or
        // height.
        mapSize.put("width", urlParams.getOrDefault("width", 320));
        mapSize.put("height", urlParams.getOrDefault("height", 500));
        mapSize.put("padding", 0);
        String domainContextUrl = UrlService.getDomainContextUrl();
        // Makes sure there is exactly one slash before mobile.html when the domain URL lacks a
        // trailing one.
        if (!domainContextUrl.endsWith("/")) {
            domainContextUrl = domainContextUrl + "/";
        }
        domainContextUrl = domainContextUrl + "mobile.html" + "?";
        StringBuilder params = new StringBuilder("form=");
        params.append(formId).append("&isCosmicUI=true").append("&app=").append(appId)
                .append("&gaiIframeSize=").append(SerializationUtils.toJsonString(mapSize));
        // pkId is added only for a non-blank billId, so a blank id opens the form without a bill.
        if (org.apache.commons.lang3.StringUtils.isNotBlank(billId)) {
            params.append("&pkId=").append(billId);
        }
        // Every custom param is appended as key=value through String.valueOf, so a null value
        // becomes the text "null"; nothing is URL-encoded.
        Map<String,Object> customParams = (Map<String, Object>) urlParams.getOrDefault("customParams", new HashMap<>());
        for(Map.Entry<String, Object> entry : customParams.entrySet()) {
            String key = entry.getKey();
            Object value = String.valueOf(entry.getValue());
            params.append("&").append(key).append("=").append(value);
        }
        return domainContextUrl + params;
    }

    /**
     * APP中星助卡片跳转sdk的链接
     */
    public static String getCosmicAPPUrl(String formId, String appId, String billId, Map<String, Object> urlParams) {
        String domainContextUrl = UrlService.getDomainContextUrl();
        if (!domainContextUrl.endsWith("/")) {
            domainContextUrl = domainContextUrl + "/";
        }
        domainContextUrl = domainContextUrl + "mobile.html" + "?form=";
        StringBuilder stringBuilder = new StringBuilder(domainContextUrl);
        // {authCode} is written literally into the link, not replaced here.
        stringBuilder.append(formId).append("&isCosmicUI=true&iconType=bill&kd_passport_code={authCode}").append("&app=").append(appId);
        if (org.apache.commons.lang3.StringUtils.isNotBlank(billId)) {
            stringBuilder.append("&pkId=").append(billId);
        }
        stringBuilder.append("&title=" + urlParams.getOrDefault("title", ResManager.loadKDString("点击查看单据详情", "ErAIUtils_2", "fi-er-business")));
        // The current account id is always appended so the link targets this tenant's data centre.
        stringBuilder.append("&accountId=").append(RequestContext.get().getAccountId());
        Map<String,Object> customParams = (Map<String, Object>) urlParams.getOrDefault("customParams", new HashMap<>());
        for(Map.Entry<String, Object> entry : customParams.entrySet()) {
            String key = entry.getKey();
            Object value = String.valueOf(entry.getValue());
            stringBuilder.append("&").append(key).append("=").append(value);
        }
        return stringBuilder.toString();
    }

    public static String getCosmicAPPIframeUrl(String formId, String appId, String billId, Map<String, Object> urlParams) {
        String cosmicAPPUrl = getCosmicAPPUrl(formId, appId, billId, urlParams);
        // Only the height from urlParams is used for the iframe, defaulting to "150"; the width is
        // not set.
        return String.format("<iframe src=\"%s\" height=\"%s\"></iframe>", cosmicAPPUrl, urlParams.getOrDefault("height", "150"));
    }

    /**
     * 获取金额字符串
     */
    public static String getAmountStr(DynamicObject dataEntity, String currencyPropName, String amountPropName) {
        // 币别
        String currencySign = dataEntity.getDynamicObject(currencyPropName) == null ? "￥" : dataEntity.getDynamicObject(currencyPropName).getString("sign");
        // Zero prints as "0" with no decimals, and other amounts are rounded half-up to two
        // places, so 12.345 with no currency gives "￥12.35".
        String amount = dataEntity.getBigDecimal(amountPropName).compareTo(BigDecimal.ZERO) == 0 ? "0" : dataEntity.getBigDecimal(amountPropName).setScale(2, RoundingMode.HALF_UP).toString();
        return currencySign + amount;
    }

    /**
     * 清洗大模型返回的结果
     * @param text 需要去除特殊字符串的字符串
     */
    public static String cleanPromptOutput(String text) {
        // Blank input, including null, is returned unchanged.
        if (org.apache.commons.lang3.StringUtils.isBlank(text)) {
            return text;
        }
        // 去除基础符
        text = text.replaceAll("\r", "");
        text = text.replaceAll("\n", "");
        text = text.replaceAll("\t", "");
        // 去除思考
        if (text.contains("</think>")) {
            // Adding 8, the length of "</think>", keeps only the text after the first closing
            // think tag, so "<think>x</think> [1]" becomes "[1]".
            int start = text.indexOf("</think>") + 8;
            int end = text.length();
            text = text.substring(start, end).trim();
        }
        // 只截取其中的json字符串
        if (text.contains("```json")) {
            // Adding 7 skips the "```json" marker; for "```json[1]```" start is 7, the closing
            // fence is found at 10, and the result is "[1]".
            int start = text.indexOf("```json") + 7;
            int end = text.indexOf("```", start);
            // 没有结束标记时截取到末尾
            if (end < 0) {
                end = text.length();
            }
            text = text.substring(start, end).trim();
        }
        // 去掉结尾的;
        if (text.endsWith(";")) {
            text = text.substring(0, text.length() - 1).trim();
        }
        return text;
    }

    /**
     * 按名称（非中文时也按全拼）查询启用的城市
     */
    public static DynamicObject getCity(String cityName){
        // A blank name returns null without querying.
        if(org.apache.commons.lang3.StringUtils.isBlank(cityName)){
            return null;
        }
        cityName = TripCityUtil.judgeCityName(cityName);
        // Drops a single trailing period after normalisation.
        if(cityName.endsWith(".")){
            cityName = cityName.substring(0,cityName.length()-1);
        }
        QFilter[] qFilters = null;
        if(isChineseStr(cityName)){
            // A name with Chinese characters matches by name prefix only, for example "上海" becomes
            // name like "上海%".
            qFilters = new QFilter[] {new QFilter("name","like", cityName + "%"),new QFilter("enable","=","1"),new QFilter("iscity","=","1")};
        }else{
            // Other names match by name prefix or by exact full pinyin; both branches also require
            // an enabled city record.
            qFilters = new QFilter[] {new QFilter("name","like", cityName + "%").or(new QFilter("fullspell", "=", cityName)),new QFilter("enable","=","1"),new QFilter("iscity","=","1")};
        }
        // Loads only id and name of the matching administrative division.
        return BusinessDataServiceHelper.loadSingle("bd_admindivision", "id,name", qFilters);
    }

    public static boolean isChineseStr(String str) {
        // The range covers the common CJK unified ideographs; find needs one such character, not
        // all, so "a北" is true.
        String regEx = "[\\u4e00-\\u9fa5]+";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(str);
        if (m.find()) {
            return true;
        }
        return false;
    }

    /**
     * 解析billInfo字符串转换为json对象
     * @param returnParams 写入错误信息及解析成功的billJson
     * @param params 包含大模型返回的billInfo
     * @return 解析出的单据信息，失败时为null
     */
    public static JSONObject convertBillInfo(Map<String, String> returnParams, Map<String, String> params) {
        // A missing key defaults to "", which takes the blank path below.
        String billText = params.getOrDefault("billInfo", "");
        if (org.apache.commons.lang3.StringUtils.isBlank(billText)) {
            returnParams.put("errorMsg", ResManager.loadKDString("未能从大模型获取到完整有效的信息，建议按照提示语的格式进行录入。", "ErAIUtils_3", "fi-er-business"));
            return null;
        }
        billText = ErAIUtils.cleanPromptOutput(billText);
        JSONObject billInfo = null;
        try {
            // The cleaned text must be a JSON array; any other text makes parsing throw into the
            // outer catch, which reports the error.
            JSONArray jsonArray = JSONArray.parseArray(billText);
            // 反向遍历，取第一个能解析为JSON对象的单据信息
            for (int i = jsonArray.size() -1; i >= 0;i--) {
                try {
                    String billJson = jsonArray.get(i).toString();
                    billInfo = JSON.parseObject(ErAIUtils.cleanPromptOutput(billJson));
                    // billJson stores the raw element text before its second cleaning, and only
                    // for the element that parsed.
                    returnParams.put("billJson", billJson);
                    break;
                } catch (Exception e) {
                    logger.info("ErAIUtils.convertBillInfo转换billInfo失败，index：{}，转换值为：{}", i, jsonArray.get(i).toString());
                }
            }
        } catch (Exception e) {
            logger.info("ErAIUtils.convertBillInfo error，处理后的JSON字符串{}", billText);
            returnParams.put("errorMsg", ResManager.loadKDString("未能从大模型获取到完整有效的信息，建议按照提示语的格式进行录入。", "ErAIUtils_3", "fi-er-business"));
            return null;
        }
        // An empty array, or one with no element that parses as an object, ends here with the same
        // error text as the other failures.
        if (billInfo == null) {
            returnParams.put("errorMsg", ResManager.loadKDString("未能从大模型获取到完整有效的信息，建议按照提示语的格式进行录入。", "ErAIUtils_3", "fi-er-business"));
            return null;
        }
        return billInfo;
    }

/*
 * Builds, stores and replays records for an expense-assistant AI agent: agent records tied to a
 * bill and session, chat history bills of type er_chat_history with entry rows, and JSON messages
 * pushed to a client channel. A session id maps to an identify type through the "er" app cache
 * under the key "ErAI" plus the session id, and the send methods use that identify type as the
 * target passed to MsgSendFactory. Chat history bills are keyed by number equal to the session id;
 * each entry keeps a 50-character preview in msg and the full JSON array in msg_tag, which
 * updateChatJsonObject parses back into maps for the client. The comment codes "1", "2" and "0"
 * stand for like, dislike and neither, and they are written from like/dislike flags and read back
 * into them.
 */

/*
 * Stateless helper with only static methods; the logger is the only shared field.
 */

    /**
     * The agent record is only built here and never saved, so the caller must persist it; params
     * is not read.
     */
    public static DynamicObject generateAILog(Long billId, String billno, String
            sessionid, String formid, Map<String, Object> params, JSONObject billinfo) {
        MainEntityType type = EntityMetadataCache.getDataEntityType("er_intel_agent_record");

        DynamicObject aiLog = new DynamicObject(type);
        aiLog.set("sessionid", sessionid);
        aiLog.set("billid", billId);
        aiLog.set("createtime", new Date());
        aiLog.set("billtype", formid);
        aiLog.set("billno", billno);
        // Both extra_info fields come from the same billinfo JSON through TripSyncLogUtils and
        // stay unset when billinfo is null.
        if (null != billinfo) {
            aiLog.set("extra_info", TripSyncLogUtils.genJsonStr(billinfo));
            aiLog.set("extra_info_tag", TripSyncLogUtils.genClobJsonStr(billinfo));
        }
        return aiLog;
    }

    /**
     * Finds the agent record by bill type and bill id, then resolves its session's identify type
     * from the cache; with no matching record it returns a pair of empty strings, while a cache
     * miss is only logged and the value is returned as null or empty.
     */
    public static Pair<String, String> getSessionAndIdentifytype(String entity, Object pkId) {

        QFilter qFilter = new QFilter("billtype", "=", entity);
        qFilter.and("billid", "=", pkId);
        DynamicObject session = BusinessDataServiceHelper.loadSingle("er_intel_agent_record",
                "sessionid", new QFilter[]{qFilter});
        if (session == null) {
            logger.info("查询sessionid为空, 入参{},{}", entity, pkId);
            return new Pair<>("", "");

        }
        // The "ErAI" plus session id key is shared with getIdentifytypeBySessionid and
        // sendMsgToErAssistantBySessionId, so all three read the same cache entry.
        String identifytype = (String) AppCache.get("er").get("ErAI" + session.getString("sessionid"), String.class);
        if (org.apache.commons.lang3.StringUtils.isEmpty(identifytype)) {
            logger.info("获取identifytype为空, 入参{},{}", entity, pkId);
        }

        return new Pair<>(session.getString("sessionid"), identifytype);
    }

    /**
     * Wraps the pair into an H5Context; for a blank session id both fields are empty strings, and
     * a cache miss leaves the identify type null or empty.
     */
    public static H5Context getH5Context(String sessionid) {
        Pair<String, String> sessionAndIdentifytype = getIdentifytypeBySessionid(sessionid);
        H5Context h5Context = new H5Context(sessionAndIdentifytype.getKey(), sessionAndIdentifytype.getValue());
        return h5Context;
    }

    public static Pair<String, String> getIdentifytypeBySessionid(String sessionid) {
        // isBlank also rejects whitespace-only ids, which then skip the cache lookup entirely.
        if (org.apache.commons.lang3.StringUtils.isBlank(sessionid)){
            logger.info("查询Identifytype  sessionid为空");
            return new Pair<>("", "");
        }
        String identifytype = (String) AppCache.get("er").get("ErAI" + sessionid, String.class);
        if (org.apache.commons.lang3.StringUtils.isEmpty(identifytype)) {
            logger.info("获取identifytype为空, sessionid:{}", sessionid);
        }
        return new Pair<>(sessionid, identifytype);
    }

    /**
     * Sends two messages in order, first the given status and message, then an "end" status with
     * an empty message and the same payload; the cached identify type is used without a null
     * check.
     */
    public static void sendMsgToErAssistantBySessionId(String sessionId, String status, Object message, JSONObject payload) {
        String identifytype = (String)AppCache.get("er").get("ErAI" + sessionId, String.class);
        ErAIUtils.sendMsgToErAssistant(identifytype,status,message,payload);
        ErAIUtils.sendMsgToErAssistant(identifytype,"end","",payload);

    }

    public static void sendMsgToErAssistant(String identifytype, String status, Object message, JSONObject payload) {
        // The envelope always has status, message and payload keys and is serialized with fastjson
        // before sending to the identify type.
        JSONObject data = new JSONObject();
        data.put("status", status);
        data.put("message", message);
        data.put("payload", payload);
        logger.info("sendmsg identifytype: {}, msg: {}", identifytype, data);
        MsgSendFactory.getSender().send(identifytype, data.toJSONString());
    }

    /**
     * Appends one robot reply to the chat history bill whose number equals sessionId and saves it;
     * when no such bill exists the method does nothing.
     */
    public static void addOrderChatHistoryEntry(String sessionId, JSONObject message, JSONObject payLoad) {
        DynamicObject chatBill = BusinessDataServiceHelper.loadSingle("er_chat_history",new QFilter[]{new QFilter("number", "=", sessionId)});
        if (null != chatBill) {
            DynamicObjectCollection entryentity = chatBill.getDynamicObjectCollection("entryentity");
            chatBill.set("operatetime",new Date());
            DynamicObject newdynamicObject = entryentity.addNew();
            // Each robot entry gets a fresh id from NanoIdGeneratorUtils, skill id 0 and message
            // type "done".
            newdynamicObject.set("messageid", NanoIdGeneratorUtils.nanoId());
            newdynamicObject.set("skillid", 0);
            newdynamicObject.set("msgtype", "done");

            // The stored message array has two parts: a markdown part holding the message's title
            // and a tripCard part carrying the whole message and the payload.
            JSONArray datas = new JSONArray();
            JSONObject data1 = new JSONObject();
            data1.put("type", "markdown");
            data1.put("content", message.getString("title"));
            datas.add(data1);
            JSONObject data2 = new JSONObject();
            data2.put("status", "tripCardResult");
            data2.put("content", message);
            data2.put("type", "tripCard");
            data2.put("payload", payLoad);
            datas.add(data2);
            String msgsStr = datas.toJSONString();
            // Preview rule: a 120-character JSON string is stored in msg as its first 50
            // characters plus "...", 53 in all, while strings of 50 or fewer characters are kept
            // whole; msg_tag always holds the full string.
            String msgsStr_short = msgsStr;
            if (msgsStr_short.length() > 50){
                msgsStr_short = msgsStr_short.substring(0,50) +"...";
            }
            newdynamicObject.set("msg", msgsStr_short);
            newdynamicObject.set("msg_tag",  msgsStr);
            newdynamicObject.set("comment", "0");
            newdynamicObject.set("type", "robot");
            newdynamicObject.set("chatcreatetime", new Date());
            newdynamicObject.set("chatmodifytime", new Date());
            // addNew has already grown the collection, so with three existing rows the new entry
            // gets seq 4.
            newdynamicObject.set("seq", entryentity.size());

            // The save runs under TX.required(); a save failure marks the handle for rollback
            // before rethrowing, and the outer catch wraps every exception again, so callers
            // receive a RuntimeException whose cause may itself be a RuntimeException.
            try (TXHandle handle = TX.required()) {
                try {
                    SaveServiceHelper.save(new DynamicObject[]{chatBill});
                } catch (Exception e) {
                    handle.markRollback();
                    throw new RuntimeException(e);
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

    }

    /**
     * Same envelope as sendMsgToErAssistant but without a payload key.
     */
    public static void sendBookMsgToErAssistant(String identifytype, String status, Object message) {
        JSONObject data = new JSONObject();
        data.put("status", status);
        data.put("message", message);
        logger.info("sendmsg sendBookMsgToErAssistant: {}, msg: {}", identifytype, data);
        MsgSendFactory.getSender().send(identifytype, data.toJSONString());
    }

    /**
     * Copies one client chat message onto an entry row; a blank skillId becomes 0, and a
     * non-numeric one makes Long.valueOf throw NumberFormatException.
     */
    public static DynamicObject addChatEntryValue(DynamicObject chatentry, JSONObject chatObj, Map<String, Object> params) {
        chatentry.set("messageid", chatObj.getString("id"));
        chatentry.set("parentid", chatObj.getString("parentId"));
        chatentry.set("type", chatObj.getString("type"));
        chatentry.set("skillid", Long.valueOf(org.apache.commons.lang3.StringUtils.isBlank(chatObj.getString("skillId")) ? "0" : chatObj.getString("skillId")));
        chatentry.set("skillType", org.apache.commons.lang3.StringUtils.isBlank(chatObj.getString("skilltype")) ? "" : chatObj.getString("skilltype"));
        chatentry.set("msgtype", chatObj.getString("msgType"));
        JSONObject likeObject = chatObj.getJSONObject("like");
        JSONObject disLikeObject = chatObj.getJSONObject("dislike");
        JSONArray msgs = chatObj.getJSONArray("msg");

        // Without a msg array, msg and msg_tag are left untouched; otherwise the same 50-character
        // preview rule applies.
        if (msgs != null) {
            String msgsStr = msgs.toJSONString();
            String msgsStr_short = msgsStr;
            if (msgsStr_short.length() > 50){
                msgsStr_short = msgsStr_short.substring(0,50) +"...";
            }
            chatentry.set("msg", msgsStr_short);
            chatentry.set("msg_tag", msgsStr);
        }

        // Like true gives "1", even if dislike is also true; otherwise dislike true gives "2";
        // only when both objects exist and both values are false is "0" set, and any other mix
        // leaves comment as it was.
        if (likeObject != null && Boolean.TRUE.equals(likeObject.getBoolean("value"))) {
            chatentry.set("comment", "1");
        } else if (disLikeObject != null && Boolean.TRUE.equals(disLikeObject.getBoolean("value"))) {
            chatentry.set("comment", "2");
        } else if (likeObject != null && disLikeObject != null && Boolean.FALSE.equals(likeObject.getBoolean("value"))
                && Boolean.FALSE.equals(disLikeObject.getBoolean("value"))) {
            chatentry.set("comment", "0");
        }
        // createAt and updateAt must be present, since a null Long unboxed for new Date throws
        // NullPointerException.
        chatentry.set("chatcreatetime", new Date(chatObj.getLong("createAt")));
        chatentry.set("chatmodifytime", new Date(chatObj.getLong("updateAt")));
        // seq is always 1 here, whatever the row's position in the collection.
        chatentry.set("seq", 1);

        return  chatentry;
    }

    /**
     * Fills returnData in place for the client and returns it; a null bill yields only status
     * "fail".
     */
    public static Map<String, Object> updateChatJsonObject(DynamicObject chatBill, Map<String, Object> returnData, Map<String, Object> params) {
        if (chatBill != null) {
            // operatetime starts from the bill's own value, 0 if unset, and is raised to the
            // newest entry updateAt further down.
            Long operatetime = chatBill.getDate("operatetime") != null ? chatBill.getDate("operatetime").getTime() : 0L;
            returnData.put("id", chatBill.getString("number"));
            returnData.put("name", chatBill.getString("name"));
            DynamicObjectCollection chatCollection = chatBill.getDynamicObjectCollection("entryentity");
            List<Map<String, Object>> list = new ArrayList<>(1);
            if (chatCollection != null && !chatCollection.isEmpty()) {
                for (DynamicObject chatEntry : chatCollection) {
                    // tipsCard entries are kept out of the chat list, and their msg_tag goes to
                    // returnData instead, so a later tipsCard entry overwrites an earlier one.
                    if ("tipsCard".equals(chatEntry.getString("msgtype"))) {
                        returnData.put("tipsCard", chatEntry.getString("msg_tag"));
                        continue;
                    }
                    Map<String, Object> map = new HashMap<>(2);
                    map.put("id", chatEntry.getString("messageid"));
                    map.put("parentid", chatEntry.getString("parentid"));
                    map.put("skillType", chatEntry.getString("skilltype"));
                    map.put("skillId", String.valueOf(chatEntry.getLong("skillid")));
                    // A blank msg_tag leaves the map with no msg key, while an array that parses
                    // empty gives an empty msg list.
                    if (!org.apache.commons.lang3.StringUtils.isBlank(chatEntry.getString("msg_tag"))) {
                        JSONArray msgJsonArray = JSON.parseArray(chatEntry.getString("msg_tag"));
                        if (msgJsonArray != null && !msgJsonArray.isEmpty()) {
                            List<Map<String, Object>> contentList = new ArrayList<>(msgJsonArray.size());
                            for (int i = 0; i < msgJsonArray.size(); i++) {
                                JSONObject msgJson = msgJsonArray.getJSONObject(i);
                                Map<String, Object> contentMap = new HashMap<>(2);
                                // File parts are rebuilt with only id, name, size, url and type
                                // per file; any other part type is converted whole through
                                // Jackson.
                                if ("file".equals(msgJson.getString("type"))) {
                                    contentMap.put("type", msgJson.getString("type"));
                                    JSONArray files = msgJson.getJSONArray("content");
                                    List<Map<String, Object>> fileList = new ArrayList<>(1);
                                    if (files != null && !files.isEmpty()) {
                                        for (int index = 0; index < files.size(); index++) {
                                            JSONObject fileJson = files.getJSONObject(index);
                                            Map<String, Object> fileMap = new HashMap<>(2);
                                            fileMap.put("id", fileJson.getString("id"));
                                            fileMap.put("name", fileJson.getString("name"));
                                            fileMap.put("size", fileJson.getLong("size"));
                                            fileMap.put("url", fileJson.getString("url"));
                                            fileMap.put("type", fileJson.getString("type"));
                                            fileList.add(fileMap);
                                        }
                                    }
                                    contentMap.put("content", fileList);
                                    contentList.add(contentMap);
                                } else{
                                    ObjectMapper objectMapper = new ObjectMapper();
                                    Map<String, Object> msgMap = Maps.newHashMap();
                                    // If Jackson fails, the empty map is still added in the
                                    // finally block, so the content list keeps one element per
                                    // stored part.
                                    try {
                                        msgMap = objectMapper.readValue(msgJson.toJSONString(), Map.class);
                                    } catch (JsonProcessingException e) {
                                        logger.error("msgJson convert failed",e);
                                    } finally {
                                        contentList.add(msgMap);
                                    }
                                }
                            }
                            map.put("msg", contentList);
                        } else {
                            List<Map<String, Object>> contentList = new ArrayList<>(1);
                            map.put("msg", contentList);
                        }
                    }
                    Map<String, Object> likeMap = new HashMap<>(1);
                    Map<String, Object> dislikeMap = new HashMap<>(1);
                    // Reverses the comment codes; any value other than "1" or "2", including null,
                    // gives both flags false.
                    if ("2".equals(chatEntry.getString("comment"))) {
                        likeMap.put("value", false);
                        dislikeMap.put("value", true);
                    } else if ("1".equals(chatEntry.getString("comment"))) {
                        likeMap.put("value", true);
                        dislikeMap.put("value", false);
                    }else {
                        likeMap.put("value", false);
                        dislikeMap.put("value", false);
                    }

                    map.put("like", likeMap);
                    map.put("dislike", dislikeMap);
                    map.put("msgType", chatEntry.getString("msgtype"));
                    map.put("type", chatEntry.getString("type"));
                    // Missing dates become 0, so they never raise operatetime.
                    map.put("createAt", chatEntry.getDate("chatcreatetime") != null ? chatEntry.getDate("chatcreatetime").getTime() : 0L);
                    map.put("updateAt", chatEntry.getDate("chatmodifytime") != null ? chatEntry.getDate("chatmodifytime").getTime() : 0L);
                    // Keeps the maximum, so bill time 1000 with entries updated at 900 and 1500
                    // ends at 1500.
                    operatetime = operatetime.compareTo((Long) map.get("updateAt")) < 0 ? (Long) map.get("updateAt") : operatetime;
                    list.add(map);
                }
            }
            returnData.put("chat", list);
            returnData.put("operatetime", operatetime);
            returnData.put("status", "success");
        } else {
            returnData.put("status", "fail");
        }
        return returnData;
    }

    /**
     * Fills a caller-supplied bill with one entry built by addChatEntryValue and does not save it;
     * name starts empty, so it always comes from getChatName.
     */
    public static DynamicObject addChatHistoryBill(DynamicObject chatBill, String sessionId, long userid, JSONObject chatJson, Map<String, Object> params) {
        String name = "";
        chatBill.set("number", sessionId);
        chatBill.set("createtime", new Date());
        chatBill.set("modifytime", new Date());
        chatBill.set("creator", userid);
        chatBill.set("modifier", userid);
        chatBill.set("chatuser", userid);
        chatBill.set("enable", '1');
        chatBill.set("status", 'C');
        // chatJson must carry updateAt, or unboxing the null Long throws.
        chatBill.set("operatetime", new Date(chatJson.getLong("updateAt")));
        DynamicObjectCollection chatBillCollection = chatBill.getDynamicObjectCollection("entryentity");
        DynamicObject chatentry = chatBillCollection.addNew();
        addChatEntryValue(chatentry, chatJson, null);
        if (org.apache.commons.lang3.StringUtils.isBlank(name)) {
            name = getChatName(chatJson.getJSONArray("msg"));
        }
        chatBill.set("name", name);
        return chatBill;
    }

    /**
     * When a bill with this number already exists, only saveFile runs and null is returned;
     * otherwise a new bill is created, saved, given the attachments, and returned, so null tells
     * the caller the session already existed.
     */
    public static DynamicObject addChatHistoryBill(Map<String, Object> params,IFormView view,RefObject<JSONArray> refObject ) {
        String sessionid = (String)params.getOrDefault("id", "");
        String input =  cleanHistoryChatMsg((String) params.getOrDefault("input", ""));
        Long userid = RequestContext.get().getCurrUserId();
        Date createtime = new Date();
        DynamicObject chatBill = BusinessDataServiceHelper.loadSingle("er_chat_history", new QFilter[]{new QFilter("number", "=", params.getOrDefault("id", "") )});
        if (chatBill != null) {
            saveFile("er_chat_history",chatBill,"attachmentpanel",params,refObject);
            return null;
        }

        MainEntityType type2 = EntityMetadataCache.getDataEntityType("er_chat_history");
        chatBill = new DynamicObject(type2);
        // Cleaning runs before truncation, so " Book a trip to Shanghai # " becomes
        // "BookatriptoShanghai" and then the name "Bookatript".
        String name = input.length()>10?input.substring(0,10):input;
        chatBill.set("number",sessionid);
        chatBill.set("createtime", createtime);
        chatBill.set("modifytime", createtime);
        chatBill.set("creator", userid);
        chatBill.set("modifier", userid);
        chatBill.set("chatuser", userid);
        chatBill.set("enable", '1');
        chatBill.set("status", 'C');
        // A blank name falls back to a localized default loaded through ResManager.
        if(org.apache.commons.lang3.StringUtils.isBlank(name)){
            chatBill.set("name",ResManager.loadKDString("新对话", "EM-P-771171", "fi-er-business"));
        } else {
            chatBill.set("name", name);
        }
        chatBill.set("operatetime", createtime);
        Object[] objects = null;
        try (TXHandle handle = TX.required()) {
            try {
                objects = SaveServiceHelper.save(new DynamicObject[]{chatBill});
            } catch (Exception ex) {
                handle.markRollback();
                throw new RuntimeException(ex);
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        // saveFile receives the object returned by save, not the local chatBill, which is what the
        // method returns.
        if (objects != null && objects.length > 0){
            DynamicObject object = (DynamicObject) objects[0];
            saveFile("er_chat_history",object,"attachmentpanel",params,refObject);
        }

        return chatBill;
    }

    /**
     * Only the first markdown part with non-blank content is used, and the method returns right
     * after it; a name is set only when the cleaned text is longer than 10 characters, and it is
     * cut to 10.
     */
    public static String getChatName(JSONArray msgJsonArray) {
        String name = "";
        if (msgJsonArray == null || msgJsonArray.size() <= 0){
            return name;
        }
        for(int i = 0; i < msgJsonArray.size(); ++i) {
            JSONObject msgJson = msgJsonArray.getJSONObject(i);
            if ("markdown".equals(msgJson.getString("type")) && !org.apache.commons.lang3.StringUtils.isBlank(msgJson.getString("content"))) {
                String str = cleanHistoryChatMsg(msgJson.getString("content"));
                if (!org.apache.commons.lang3.StringUtils.isBlank(str) && str.length() > 10) {
                    name = str.substring(0, 10);
                }
                return name;
            }
        }
        return name;
    }

    /**
     * Blank input, including null, is returned unchanged; otherwise all whitespace, every literal
     * "<think>" and every '#' are removed, so "## Trip plan\n" becomes "Tripplan".
     */
    public static String cleanHistoryChatMsg(String str) {
        if (org.apache.commons.lang3.StringUtils.isBlank(str)) {
            return str;
        }

        str = str.replaceAll("\\s", "");
        str = str.replaceAll("\r", "");
        str = str.replaceAll("\n", "");
        str = str.replaceAll("\t", "");
        str = str.replaceAll("<think>","");
        str = str.replaceAll("#","");
        return str;
    }
    /**
     * Builds one {type, content} part in the same shape as the msg array entries that getChatName
     * and updateChatJsonObject read.
     */
    public static JSONObject getChatMsgJson(String type,Object input){
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", type);
        jsonObject.put("content", input);
        return jsonObject;
    }

    public static void saveFile(String entityId, DynamicObject chatbill, String key, Map<String, Object> params, RefObject<JSONArray> refObject) {
        Date createtime = new Date();   //消息新建时间
        String messageId = (String)params.getOrDefault("messageId", "");
        String skillId = (String)params.getOrDefault("skillId", "0");
        String skillType = (String)params.getOrDefault("skillType", "");
        String input = (String)params.getOrDefault("input", "");
        JSONArray fileArray = (JSONArray)params.getOrDefault("file",null);
        String msgsStr = "";
        String msgsStr_short = "";
        JSONArray msgJsonArray = new JSONArray();
        if(!StringUtils.isBlank(input)){
            msgJsonArray.add(getChatMsgJson("markdown", input));
        }

        if(fileArray != null && fileArray.size()>0){


            Map<String,String> attachTypeMap = new HashMap<>(1);
            //上传附件到bos
            List<Map<String, Object>> newAttachmentDatas = buildAttachmentData(entityId, chatbill.getPkValue(), fileArray,attachTypeMap);
            AttachmentServiceHelper.upload(entityId, chatbill.getPkValue(), key, newAttachmentDatas);

            //获取附件访问地址
            List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(entityId, chatbill.getPkValue(), key);
            Map<String,String> attachUrlMap = new HashMap<>(1);
            for (int i = 0; i < attachments.size(); i++) {
                attachUrlMap.put((String) attachments.get(i).get("uid"), (String) attachments.get(i).get("downloadFilePath"));
            }

            DynamicObjectCollection bosAttachment = QueryServiceHelper.query("bos_attachment","id,fnumber,fattachmentname,fattachmentsize,ffileid",new QFilter[]{new QFilter("finterid", "=", chatbill.getPkValue().toString()),
                    new QFilter("fbilltype", "=", "er_chat_history"), new QFilter("fnumber", "in", newAttachmentDatas.stream().map(m->m.get("uid")).collect(Collectors.toSet()))});
            if(bosAttachment != null && bosAttachment.size()>0){
                JSONArray contentArray = new JSONArray();

                for (int i = 0; i < bosAttachment.size(); i++) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("id", bosAttachment.get(i).getLong("id"));
                    jsonObject.put("name", bosAttachment.get(i).getString("fattachmentname"));
                    jsonObject.put("size", Long.parseLong(!StringUtils.isBlank(bosAttachment.get(i).getString("fattachmentsize"))
                            ? bosAttachment.get(i).getString("fattachmentsize"):"0"));
                    jsonObject.put("type", attachTypeMap.get(bosAttachment.get(i).getString("fnumber")));
                    String fileUrl = attachUrlMap.get(bosAttachment.get(i).getString("fnumber"))!=null?
                            UrlService.getDomainContextUrlByTenantCode(RequestContext.get().getTenantCode()) + "/"+attachUrlMap.get(bosAttachment.get(i).getString("fnumber")):"";
                    jsonObject.put("url",fileUrl);
                    jsonObject.put("ffileid",bosAttachment.get(i).getString("ffileid"));
                    contentArray.add(jsonObject);
                }
                msgJsonArray.add(getChatMsgJson("file", contentArray));
                refObject.setValue(contentArray);
            }
        }
        if(!msgJsonArray.isEmpty()){
            try (TXHandle txHandle = TX.required()){
                try {
                    int size = chatbill.getDynamicObjectCollection("entryentity") != null
                            ? chatbill.getDynamicObjectCollection("entryentity").size() : 0;
                    long[] pkids = DB.genLongIds("t_er_chat_content", 1);
                    msgsStr =  msgJsonArray.toJSONString();
                    msgsStr_short = msgsStr.length() > 50 ? msgsStr.substring(0, 50) + "..." : msgsStr;
                    List<Object[]> insertList = new LinkedList<>();

                    insertList.add(new Object[] {chatbill.getPkValue(),pkids[0],++size,"user",msgsStr_short,msgsStr,"0",
                            messageId,Long.valueOf(skillId),skillType,"done","",createtime,createtime});

                    String insertSql = "INSERT INTO t_er_chat_content(fid,fentryid,fseq,ftype,fcontent,fcontent_tag,fcomment,fmessageid,fskillid,fskilltype,fmsgtype,fparentid,fcreatetime,fchatmodifytime) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
                    DB.executeBatch(DBRoute.of("er"), insertSql, insertList);

                    List<Object[]> updateList = new LinkedList<>();
                    updateList.add(new Object[] {createtime,chatbill.getPkValue()});
                    String updateSql = "update t_er_chat_history set foperatetime = ? where fid = ?";
                    DB.executeBatch(DBRoute.of("er"), updateSql, updateList);
                } catch (Exception e1) {
                    txHandle.markRollback();
                    throw new RuntimeException(e1);
                }

            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * 构建附件数据
     */
    public static List<Map<String, Object>> buildAttachmentData(String entityId, Object id, JSONArray fileArray,Map<String,String> attachTypeMap) {
        List<Map<String, Object>> newAttachmentDatas = Lists.newArrayListWithExpectedSize(1);
        for (int i = 0; i < fileArray.size(); i++) {
            JSONObject requestData = fileArray.getJSONObject(i);

            String fileUrl = !StringUtils.isBlank(requestData.getString("url")) ? requestData.getString("url") : "";
            String fileName = !StringUtils.isBlank(requestData.getString("name")) ? requestData.getString("name") : "";
            int fileSize = requestData.get("size") != null ? requestData.getInteger("size") : 0;
            String fileType = !StringUtils.isBlank(requestData.getString("type")) ? requestData.getString("type") : "";

            AttachmentData attachmentDataForUpload = new AttachmentData();
            String uid = AttachmentServiceHelper.generateUid();
            attachTypeMap.put(uid,fileType);
            attachmentDataForUpload.setClient("web");
            attachmentDataForUpload.setUid(uid);
            attachmentDataForUpload.setEntityNum(entityId);
            attachmentDataForUpload.setStatus("success");
            attachmentDataForUpload.setLastModified(UserServiceHelper.getCurrentUserId());
            attachmentDataForUpload.setCreatedate(new Date().getTime());
            attachmentDataForUpload.setName(fileName);
            if (fileUrl.contains("tempfile/download.do?configKey")) { // 临时区文件
                String uuid = UUID.randomUUID().toString().replace("-", "");
                if (fileName.contains(".")) {
                    uuid += fileName.substring(fileName.lastIndexOf('.'));
                }
                fileUrl = AttachmentUtils.uploadTempfile(fileUrl,uuid);
                attachmentDataForUpload.setUrl(fileUrl);
                attachmentDataForUpload.setSize(fileSize);
            } else {
                byte[] bytes = new byte[0];
                logger.info("历史对话文件上传-->文件原地址：{}", fileUrl);
                try {
                    Map<String, Object> data = HttpServiceHelper.doGetInputStream(fileUrl);
                    InputStream inputStream = (InputStream)data.get("in");
                    if(inputStream == null){
                        logger.info("历史对话附件反写异常 no stream");
                        continue;
                    }
                    String type = URLConnection.guessContentTypeFromStream(inputStream);
                    attachmentDataForUpload.setType(type);
                    bytes = ByteStreams.toByteArray(inputStream);
                } catch (Exception exception) {
                    logger.info("{}历史对话附件信息上传异常：{}", id, exception.getMessage());
                    continue;
                }
                TempFileCache tempFile = CacheFactory.getCommonCacheFactory().getTempFileCache();
                String filePath = tempFile.saveAsFullUrl(fileName, new ByteArrayInputStream(bytes),30000);
                filePath = AttachmentServiceHelper.saveTempToFileService(filePath, "em", entityId, id, fileName);
                logger.info("历史对话附件信息上传地址：{}", filePath);
                attachmentDataForUpload.setUrl(filePath);
                attachmentDataForUpload.setSize(bytes.length);
            }

            logger.info("历史对话附件信息上传文件：{}",JSON.toJSON(attachmentDataForUpload));
            newAttachmentDatas.add((Map) JSON.toJSON(attachmentDataForUpload));
        }
        return newAttachmentDatas;
    }

    /**
     * 给gpt control输送数据
     * @param method
     * @param data
     * @param view
     */
    public static void setErgptData(String method, Object data, IFormView view) {
        CustomControl er_gpt = (CustomControl) view.getControl("er_gpt");
        if (er_gpt != null) {
            Map<String, Object> wsParams = new HashMap<>(2);
            wsParams.put("method", method);
            wsParams.put("data", data);
            wsParams.put("random",System.currentTimeMillis());
            er_gpt.setData(wsParams);
            logger.info("setErgptData方法执行：{}",method);
        }
    }

    /**
     * 构建历史对话信息
     * @param params
     */
    public static void chatHistory(JSONObject params){
        try (TXHandle txHandle = TX.required()){
            try {
                String sessionId = params.getString("id");

                if(!StringUtils.isBlank(sessionId)){

                    JSONObject chatjson = params.getJSONObject("chat");
                    if(chatjson == null){
                        logger.info("sessionId为" + sessionId + "的对话，传过来的记录为空");
                        return;
                    }
                    String messageId = chatjson.getString("id");    //消息唯一标识

                    DynamicObject chatBill = BusinessDataServiceHelper.loadSingle("er_chat_history", new QFilter[]{new QFilter("number", "=", sessionId)});
                    if(chatBill != null){
                        JSONObject likeObject = chatjson.getJSONObject("like");     //点赞对象
                        JSONObject disLikeObject = chatjson.getJSONObject("dislike");   //踩
                        JSONArray msgs = chatjson.getJSONArray("msg");
                        String comment = "0";   //消息评价 0未评价1点赞2踩
                        String msgsStr = "";    //消息结构
                        String msgsStr_short = "";    //消息概述

                        if(msgs != null){
                            msgsStr = msgs.toString();
                            msgsStr_short = msgsStr.length() > 50 ? msgsStr.substring(0, 50) + "..." : msgsStr;
                        }

                        if(likeObject != null && Boolean.TRUE.equals(likeObject.getBoolean("value")) ){
                            comment = "1";
                        }else if(disLikeObject != null && Boolean.TRUE.equals(disLikeObject.getBoolean("value"))){
                            comment = "2";
                        }

                        DynamicObjectCollection entryentity = chatBill.getDynamicObjectCollection("entryentity");
                        if(entryentity != null && entryentity.size() != 0 && entryentity.stream().anyMatch(v->messageId.equals(v.getString("messageid")))){

                            List<Object[]> updateList = new LinkedList<>();
                            updateList.add(new Object[] {chatjson.getString("type"),msgsStr_short,msgsStr,comment,
                                    Long.valueOf(StringUtils.isBlank(chatjson.getString("skillId"))?"0": chatjson.getString("skillId")),StringUtils.isBlank(chatjson.getString("skilltype"))? "" : chatjson.getString("skilltype"),chatjson.getString("msgType")
                                    ,chatjson.getString("parentId"),new Date(chatjson.getLong("createAt")),new Date(chatjson.getLong("updateAt")),chatBill.getPkValue(),messageId});
                            String updateSql = "update t_er_chat_content set ftype = ?,fcontent = ?,fcontent_tag= ?,fcomment = ?,fskillid = ?,fskilltype = ?,fmsgtype = ?,fparentid = ?,fcreatetime = ?,fchatmodifytime = ? where  fid = ? and fmessageid = ?";
                            DB.executeBatch(DBRoute.of("er"), updateSql, updateList);
                        } else {
                            int size = entryentity != null ? entryentity.size() : 0;
                            long[] pkids = DB.genLongIds("t_er_chat_content", 1);

                            List<Object[]> insertList = new LinkedList<>();
                            insertList.add(new Object[] {chatBill.getPkValue(),pkids[0],++size,chatjson.getString("type"),msgsStr_short,msgsStr,comment,
                                    messageId,Long.valueOf(StringUtils.isBlank(chatjson.getString("skillId"))?"0": chatjson.getString("skillId")),StringUtils.isBlank(chatjson.getString("skilltype"))? "" : chatjson.getString("skilltype"),
                                    chatjson.getString("msgType"),chatjson.getString("parentId"),new Date(chatjson.getLong("createAt")),new Date(chatjson.getLong("updateAt"))});

                            String insertSql = "INSERT INTO t_er_chat_content(fid,fentryid,fseq,ftype,fcontent,fcontent_tag,fcomment,fmessageid,fskillid,fskilltype,fmsgtype,fparentid,fcreatetime,fchatmodifytime) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
                            DB.executeBatch(DBRoute.of("er"), insertSql, insertList);
                        }
                        List<Object[]> updateList = new LinkedList<>();
                        updateList.add(new Object[] {new Date(chatjson.getLong("updateAt")),chatBill.getPkValue()});
                        String updateSql = "update t_er_chat_history set foperatetime = ? where fid = ?";
                        DB.executeBatch(DBRoute.of("er"), updateSql, updateList);
                    }else{
                        MainEntityType type = EntityMetadataCache.getDataEntityType("er_chat_history");
                        chatBill = new DynamicObject(type);
                        // 构建历史对话账单实体对象
                        addChatHistoryBill(chatBill, sessionId, RequestContext.get().getCurrUserId(), chatjson, null);
                        SaveServiceHelper.save(new DynamicObject[]{chatBill});

                    }
                }else {
                    logger.info("chatHistory方法接收到的sessionId为空");
                }
            } catch (Exception e1) {
                txHandle.markRollback();
                throw new RuntimeException(e1);
            }
        }catch (Exception e){
            throw new RuntimeException(e);
        }
    }

    /**
     * 拼接历史对话数据
     * @param chatUserId
     * @param view
     * @param params
     */
    public static void queryHistory(Long chatUserId, IFormView view, JSONObject params){
        Map<Object, DynamicObject> chatBills = BusinessDataServiceHelper.loadFromCache("er_chat_history", "id,name,number,operatetime", new QFilter[]{new QFilter("chatuser", "=", chatUserId)},"operatetime desc");
        Map<String,Object> data = new HashMap<>(1);
        List<Map<String,Object>> chatlist = new ArrayList<>(1);
        if(chatBills != null && !chatBills.isEmpty()){
            for (DynamicObject chatBill : chatBills.values()) {
                Map<String,Object> chat = new HashMap<>(2);
                chat.put("id",chatBill.getString("number"));
                chat.put("name",chatBill.getString("name"));
                chat.put("operatetime",chatBill.getDate("operatetime") != null ? chatBill.getDate("operatetime").getTime() : 0L);
                chatlist.add(chat);
            }
        }
        data.put("data",chatlist);
        data.put("status","success");
        ErAIUtils.setErgptData("queryHistory",data,view);
    }

    public static void feedback(JSONObject params){
        String sessionId = params.getString("id");
        if(!StringUtils.isBlank(sessionId)){
            List<Object[]> args = new LinkedList<>();
            DynamicObject chatBill = BusinessDataServiceHelper.loadSingle("er_chat_history", "id", new QFilter[]{new QFilter("number", "=", sessionId)});
            JSONObject likeObject = params.getJSONObject("like");
            JSONObject disLikeObject = params.getJSONObject("dislike");

            String comment = "0",dislikecontent = (String)params.getOrDefault("content","");
            if(likeObject != null && Boolean.TRUE.equals(likeObject.getBoolean("value"))){
                comment = "1";
            }else if(disLikeObject != null && Boolean.TRUE.equals(disLikeObject.getBoolean("value"))){
                comment = "2";
            }

            if(chatBill!=null){
                Date modifyTime = new Date();
                args.add(new Object[] {
                        comment,
                        dislikecontent.length()>50?dislikecontent.substring(0,50):dislikecontent,
                        modifyTime,
                        params.getString("messageId"),
                        chatBill.getPkValue()
                });
                String updateSql = "update t_er_chat_content set fcomment = ?,fdislikecontent = ?,fchatmodifytime = ? where fmessageid = ? and fid = ?";
                DB.executeBatch(DBRoute.of("er"), updateSql, args);

                args = new LinkedList<>();
                updateSql = "update t_er_chat_history set foperatetime = ? where fid = ?";
                args.add(new Object[] {
                        modifyTime,
                        chatBill.getPkValue()
                });
                DB.executeBatch(DBRoute.of("er"), updateSql, args);

            }
        }
    }

    public static void queryHistoryDetail(JSONObject params, IFormView view, Long chatUserId) {
        String sessionId = params.getString("id");
        Map<String, Object> data = new HashMap<>(1);
        if (!StringUtils.isBlank(sessionId)) {
            DynamicObject chatBill = BusinessDataServiceHelper.loadSingle("er_chat_history",
                    new QFilter[] {new QFilter("number", "=", sessionId), new QFilter("chatuser", "=", chatUserId)});
            updateChatJsonObject(chatBill, data, params);
            AppCache.get("er").put("ErAI" + sessionId, view.getPageId(), 10 * 60 * 60);
        } else {
            data.put("status", "fail");
        }
        Object o = data.remove("tipsCard");
        setErgptData("queryHistoryDetail", data, view);
        if (o != null && StringUtils.isNotBlank(o.toString())) {
            String param = "approveType";
            sendTripLoginInfoMsg(view.getPageId(), param);
        }
    }

    public static Map executeOperate(String entityId, Object bill, String operateKey, boolean ishasright,
                                     OperateOption option) {
        Map<String, Object> resultMap = new HashMap<>(4);
        option.setVariableValue("ishasright", String.valueOf(ishasright));
        OperationResult result = null;
        if (bill instanceof Long) {
            result = OperationServiceHelper.executeOperate(operateKey, entityId, new Object[] {bill}, option);
        } else if (bill instanceof DynamicObject) {
            result = OperationServiceHelper.executeOperate(operateKey, entityId, new DynamicObject[] {(DynamicObject) bill}, option);
        } else if (bill instanceof Long[]) {
            Long[] billIds = (Long[]) bill;
            result = OperationServiceHelper.executeOperate(operateKey, entityId, billIds, option);
        }

        if (result != null && !result.isSuccess()) {
            StringBuilder builder = new StringBuilder();
            List<IOperateInfo> allErrorOrValidateInfo = result.getAllErrorOrValidateInfo();
            for (IOperateInfo iOperateInfo : allErrorOrValidateInfo) {
                String message = iOperateInfo.getMessage();
                builder.append(message).append("\n");
            }
            if (builder.length() > 0) {
                resultMap.put("errorMsg", builder.toString());
            } else {
                resultMap.put("errorMsg", result.getMessage());
            }
        }
        resultMap.put("success", result != null && result.isSuccess());
        if (result != null) {
            resultMap.put("billId", ErCommonUtils.join(result.getSuccessPkIds(), ","));
        }
        return resultMap;
    }

    /*
     * 查询发票云
     */
    public static Map<Tuple<String, String>, Map<String, Object>> fetchInvoiceDataByFile(Set<Tuple<String, String>> urls, String entityId,Long costCompanyID) {
        Map<Tuple<String, String>, Map<String, Object>> result = Maps.newHashMapWithExpectedSize(urls.size());
        try {
            for (Tuple<String, String> url : urls) {
                String fileName = url.item1;
                String filePath = url.item2;
                RecognitionCheckReqParam reqParam = new RecognitionCheckReqParam();
                String fileType = TripInvoiceUtils.getFileType(fileName);
                reqParam.setFileDownUrl(filePath);
                reqParam.setFileType(fileType);
                reqParam.setOrgId(costCompanyID);
                reqParam.setVerifyFlag("1");
                reqParam.setBillType(entityId);
                InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(costCompanyID);
                if (config == null) {
                    throw new KDBizException(ResManager.loadKDString("当前费用承担公司未启用发票云，请先启用。", "InvoiceService_0", "fi-er-business",new Object[0]));
                }

                String taxRegnum = config.getTaxRegnum();
                String companyName = config.getFirmname();

                List<String> taxNoList = Arrays.stream(taxRegnum.split("=")).collect(Collectors.toList());
                List<String> companyNameList = Arrays.stream(companyName.split("=")).collect(Collectors.toList());

                int companyInfoCount = taxNoList.size() < companyNameList.size() ? taxNoList.size() : companyNameList.size();

                List<Map<String, Object>> companyInfos = Lists.newArrayListWithExpectedSize(companyInfoCount);
                for (int i = 0; i < companyInfoCount; i++) {
                    Map<String, Object> companyInfo = new HashMap<>(2);
                    companyInfo.put("taxNo", taxNoList.get(i));
                    companyInfo.put("name", companyNameList.get(i));
                    companyInfos.add(companyInfo);
                }
                Map<String, Object> param = new HashMap<>(6);
                param.put("fileDownUrl", filePath);
                param.put("fileType", fileType);
                param.put("invoiceOrgId", costCompanyID);
                param.put("verifyFlag", "1");
                param.put("billType", entityId);
                param.put("companyInfo", companyInfos);
                Map<String, Object> response = InvoiceSwitchService.getInstanceService().recognitionCheckInvoice(null, param);
                logger.info(String.format("fetchXhInvoiceData failed, url: %s, reason: %s", url, response == null ? "" : response.get("msg")));
                result.put(url, response);
            }
        } catch (KDBizException e){
            throw e;
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
        return result;
    }

    public static void deleteHistory(JSONObject params, IFormView view) {

        String sessionId = params.getString("id");
        if (!StringUtils.isBlank(sessionId)) {
            try (TXHandle txHandle = TX.required()) {
                try {
                    int res = DeleteServiceHelper.delete("er_chat_history",
                            new QFilter[] {new QFilter("number", "=", sessionId),
                                    new QFilter("chatuser", "=", RequestContext.get().getCurrUserId())});
                    logger.info("----deleteHistory----" + res);
                } catch (Exception ex) {
                    txHandle.markRollback();
                    throw new RuntimeException(ex);
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static DynamicObject getAiConfigData(String number, String entityId, Map<String, Object> params) {
        DynamicObject aiConfigData = BusinessDataServiceHelper.loadSingle(entityId, "id,number,name",
                new QFilter[] {new QFilter("number", "=", number)});
        return aiConfigData;
    }

    public static List<Map<String, Object>> getSkillListMap(Long id, List<Map<String, Object>> skillListMap,
                                                            Map<String, Object> params) {
        Map<Long, String> skillTypeMap = null;
        // 首先查询出所有的技能
        DynamicObject[] skillList = BusinessDataServiceHelper.load("gai_skill",
                "skillid,skilltype,assistant,order",
                new QFilter[] {new QFilter("assistant", "=", id)}, "order");
        if (skillList != null && skillList.length > 0) {
            skillTypeMap = new java.util.LinkedHashMap<>(1);
            for (int i = 0; i < skillList.length; i++) {
                skillTypeMap.put(skillList[i].getLong("skillid"), skillList[i].getString("skilltype"));
            }
        }

        if (skillTypeMap != null && skillTypeMap.size() > 0) {
            // 从技能集合里面获取
            String entity = "";
            String selectProperties = "";
            String entryName = "";
            String question = "";
            for (Map.Entry<Long, String> entry : skillTypeMap.entrySet()) {
                if ("AGENT".equals(entry.getValue())) {
                    entity = "gai_agent";
                    selectProperties = "id,name,number,gai_agent_start.question";
                    entryName = "gai_agent_start";
                    question = "question";
                } else if ("PROCESS".equals(entry.getValue())) {
                    entity = "gai_process";
                    selectProperties = "id,name,number,entryentity_suggestedask.question";
                    entryName = "entryentity_suggestedask";
                    question = "question";
                }
                if (!StringUtils.isBlank(entity)) {
                    DynamicObject[] skillAgentList = BusinessDataServiceHelper.load(entity,
                            selectProperties,
                            new QFilter[] {new QFilter("id", "=", entry.getKey())});
                    if (skillAgentList != null && skillAgentList.length > 0) {
                        for (int i = 0; i < skillAgentList.length; i++) {
                            DynamicObject skillAgent = skillAgentList[i];
                            DynamicObjectCollection gai_agent_start = skillAgent.getDynamicObjectCollection(entryName);
                            if (gai_agent_start == null || gai_agent_start.isEmpty()) {
                                continue;
                            }
                            Map<String, Object> skillAgentMap = new HashMap<>();
                            skillAgentMap.put("skillId", (Long) skillAgentList[i].getPkValue());
                            skillAgentMap.put("skillType", skillTypeMap.get((Long) skillAgentList[i].getPkValue()));
                            skillAgentMap.put("message", gai_agent_start.get(0).getString(question));
                            skillListMap.add(skillAgentMap);
                        }
                        if (skillListMap.size() >= 4) {
                            return skillListMap;
                        }
                    }
                }
            }
            return skillListMap;
        } else {
            return skillListMap;
        }
    }

    public static void question(Map<String, Object> params, IFormView view) {
        List<Map<String, Object>> skillListMap = Lists.newArrayList();
        Map<String, Object> data = new HashMap<>(2);

        String number = ErStdConfig.get("ai.h5.assistant");
        if (!StringUtils.isBlank(number)) {
            DynamicObject aiConfigData = getAiConfigData(number, "gai_gpt_assistant_config", null);
            // 获取到配置信息
            if (aiConfigData != null) {
                skillListMap = getSkillListMap((Long) aiConfigData.getPkValue(), skillListMap, null);
            }
        }
        data.put("data", skillListMap);
        data.put("status", "success");
        setErgptData("question", data, view);
    }

    public static JSONObject buildReimburseBillInfo(String entityId, Long id) {
        DynamicObject bill =
                BusinessDataServiceHelper.loadSingle(id, MetadataServiceHelper.getDataEntityType(entityId));
        JSONObject jsonObject = new JSONObject();
        DynamicObject currency = bill.getDynamicObject("currency");
        buildJsonObj(currency, bill, jsonObject,
                Arrays.asList("bizitem.number", "description", "currency.sign", "reimburseamount", "payamount",
                        "billno", "treattype_bill", "cityarea_bill.name", "treatnum_bill", "escortnum_bill",
                        "meettype_bill", "meetgrade_bill", "daysnum_bill"));
        jsonObject.put("expenseentryentity", buildEntryData(bill, "expenseentryentity",
                Arrays.asList("expenseitem.name", "happendate", "currexpenseamount", "treatway", "meetitem")));
        jsonObject.put("accountentry", buildEntryData(bill, "accountentry",
                Arrays.asList("payerbank.name", "payeraccountname", "payeraccount")));

        RequestContext.get().getAccountId();

        String url = String.format("#/form/%s_mob?pkId=%s", entityId, id);
        jsonObject.put("url", url);
        return jsonObject;
    }

    public static String getReimburseBillFormName(String entityId, Long id) {
        DynamicObjectType type = MetadataServiceHelper.getDataEntityType(entityId);
        DynamicObject bill =
                QueryServiceHelper.queryOne(entityId, "bizitem, company", new QFilter[] {new QFilter("id", "=", id)});

        String filterStr = "enable = ? and group.number = ? and bizitem = ? ";
        QFilter filter = QFilter.of(filterStr,
                new Object[] {"1", type.getName(), ErCommonUtils.getPk(bill.get("bizitem"))});

        Map<Object, DynamicObject> queryBaseDataFromCache = BaseDataServiceHelper.queryBaseDataFromCache(
                "er_bill_setting", ErCommonUtils.getPk(bill.get("company")), filter, "formtitle");

        String formName = null;
        if (queryBaseDataFromCache.size() > 0) {
            formName = queryBaseDataFromCache.entrySet().iterator().next().getValue().getString("formtitle");
        }

        return StringUtils.isBlank(formName)
                ? (type.getDisplayName() == null ? "" : type.getDisplayName().getLocaleValue())
                : formName;
    }

    private static JSONArray buildEntryData(DynamicObject bill, String entryKey, List<String> fileds) {
        DynamicObject currency = bill.getDynamicObject("currency");
        DynamicObjectCollection collection = bill.getDynamicObjectCollection(entryKey);
        JSONArray jsonArray = new JSONArray(collection.size());
        for (DynamicObject d : collection) {
            JSONObject jsonObject = new JSONObject();
            jsonArray.add(jsonObject);
            buildJsonObj(currency, d, jsonObject, fileds);
        }
        return jsonArray;
    }

    private static void buildJsonObj(DynamicObject currency, DynamicObject data, JSONObject jsonObject,
                                     List<String> fields) {
        for (String field : fields) {
            if (field.contains(".")) {
                String[] split = field.split("\\.");
                Object obj = data.get(split[0]);
                if (obj instanceof DynamicObject) {
                    obj = ((DynamicObject) obj).get(split[1]);
                    jsonObject.put(field, obj);
                }
            } else {
                Object val = data.get(field);
                if (val instanceof BigDecimal) {
                    val = AmountFormatsUtil.formatMoneyByUser(Long.valueOf(RequestContext.get().getCurrUserId()),
                            currency, (BigDecimal) val);
                }
                jsonObject.put(field, val.toString());
            }
        }
    }

    public static DynamicObject getGaiPromptObject(String number) {
        DynamicObject result = BusinessDataServiceHelper.loadSingle("gai_prompt",
                new QFilter[] {new QFilter("number", "=", number)});
        return result;
    }

    public static Map<String, Object> invokePromptAgentService(String input, Long promptId,
                                                               Map<String, String> variableMap) {
        Map<String, Object> outPut = new HashMap<>();
        try {
            Object[] promptparams = new Object[] {promptId, input, variableMap};
            outPut = (Map<String, Object>) DispatchServiceHelper.invokeBizService("ai", "gai", "GaiPromptService",
                    "syncCall", promptparams);
        } catch (Exception e) {
            logger.info("kd.fi.er.business.utils.ErAIUtils:{}", e);
        }
        return outPut;
    }

    public static JSONObject buildWeatherJsonObject(String date, String districtId, String datatype, boolean isAbroad,
                                             Map<String, Object> params) {
        JSONObject returnData = new JSONObject();
        int high = 19, low = 13;
        String type = "sunny";
        String main = ResManager.loadKDString("晴","EM-P-736617","fi-er-business",new Object[0]);
        JSONObject weather = MapEnum.BAIDU.weatherReq(districtId, datatype, isAbroad);
        if (weather != null && "0".equals(weather.getString("status"))) { // 状态
            JSONObject result = weather.getJSONObject("result");
            if (result != null) {
                JSONArray forecasts = result.getJSONArray("forecasts");// 预测时间列表
                if (forecasts != null && forecasts.size() > 0) {
                    boolean ismatch = false;
                    for (int i = 0; i < forecasts.size(); i++) {
                        if (!StringUtils.isBlank(date) && date.equals(forecasts.getJSONObject(i).getString("date"))) {
                            main = (forecasts.getJSONObject(i).getString("text_day") == null) ? main
                                    : (StringUtils.isBlank(forecasts.getJSONObject(i).getString("text_day"))
                                            ? main
                                            : forecasts.getJSONObject(i).getString("text_day"));// 白天气象描述
                            high = forecasts.getJSONObject(i).getIntValue("high");// 最高温度,
                            low = forecasts.getJSONObject(i).getIntValue("low");// 最低温度,
                            // 定义天空类型
                            type = WeatherEnum.getTypeByMain(main);
                            ismatch = true;
                            break;
                        }
                    }
                    if(!ismatch) {
                        main = (forecasts.getJSONObject(0).getString("text_day") == null) ? main
                                : (StringUtils.isBlank(forecasts.getJSONObject(0).getString("text_day"))
                                ? main
                                : forecasts.getJSONObject(0).getString("text_day"));// 白天气象描述
                        high = forecasts.getJSONObject(0).getIntValue("high");// 最高温度,
                        low = forecasts.getJSONObject(0).getIntValue("low");// 最低温度,
                        // 定义天空类型
                        type = WeatherEnum.getTypeByMain(main);
                    }
                    logger.info("kd.fi.er.business.utils.ErAIUtils ismatch:{},{}", ismatch, date);
                }
            }
        }
        returnData.put("temperature", new int[] {high, low});// 温度
        returnData.put("type", type);// 天空
        returnData.put("main", main);// 描述
        returnData.put("date", date);// 时间
        return returnData;
    }

    public static String buildTripInfo(DynamicObject entry){

        // 获取trip实例字段
        Date startDate = entry.getDate("startDate");
        Date endDate = entry.getDate("endDate");

        String from = entry.getDynamicObject("from") == null ? "" : entry.getDynamicObject("from").getLocaleString("name").getLocaleValue();
        String to = entry.getDynamicObject("to") == null ? "" : entry.getDynamicObject("to").getLocaleString("name").getLocaleValue();
        // 格式化日期为yyyy-MM-dd格式
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String startDateStr = dateFormat.format(startDate);
        String endDateStr = dateFormat.format(endDate);

        Map<String, String> tripInfo = new HashMap<String, String>(6);
        tripInfo.put("startDate", startDateStr);
        tripInfo.put("endDate", endDateStr);
        tripInfo.put("from", from);
        tripInfo.put("to", to);

        // 将tripInfo序列化为JSON字符串
        String tripInfoStr = JSON.toJSONString(tripInfo);

        return tripInfoStr;
    }


/*
 * Wraps calls to the platform's AI services and a few expense lookups as static helpers.
 * queryClassifyResult sends file ids to an OCR classification task. It then polls that task every
 * two seconds until every file reports a final status or the attempt limit runs out, merging
 * per-image file info into the recognition rows. The prompt helpers call a generative prompt
 * service up to three times and return the first result whose status is true. Personal preferences
 * are written under a distributed lock and read back by user, and workbench turns a cached page
 * configuration into display variables and a module list.
 */

    /**************************** OCR分类识别 start *************************************/
    public static Map<String, Object> queryClassifyResult(JSONArray files) {
        // The classifier number comes from configuration, while the business object and bill id
        // are always sent as empty strings.
        String classifierNumber = ErStdConfig.get("classifierNumber");
        String businessObject = "";
        String billId = "";
        // Each element must be a JSON object, and its ffileid value becomes one entry of the list
        // in the same order; a missing key yields a null entry.
        List<String> urls = files.stream()
                .map(m -> ((JSONObject) m).getString("ffileid"))
                .collect(Collectors.toList());

        // success stays false and errorMsg keeps the localized default unless a later step
        // replaces them; both keys are always put in the returned map.
        boolean success = false;
        String data = null;
        String errorMsg = ResManager.loadKDString("调用视觉服务分类文件失败。", "EXP-P-136425", "fi-er-business");
        Map<String, Object> result = new HashMap<>(4);
        try {
            String resultStr =
                    (String) DispatchServiceHelper.invokeBizService("ai", "cvp", "OcrClassifierService",
                            "createClassifyFilesTask", new Object[]{classifierNumber, businessObject, billId, urls});
            logger.info("调用OcrClassifierService.createClassifyFilesTask，入参classifierNumber：{}， urls: {}, 返回：{}",
                    classifierNumber, urls, resultStr);

            JSONObject resultJson = JSONObject.parseObject(resultStr);
            // errorCode 0 means the task was created and data holds the handle used for polling;
            // any other code replaces the default message with the service's description.
            if (resultJson != null && resultJson.getInteger("errorCode") == 0) {
                data = resultJson.getString("data");
            } else if (resultJson != null && resultJson.getInteger("errorCode") != 0) {
                errorMsg = resultJson.getString("description");
            }
        } catch (Exception e) {
            // A failed call or parse is only logged, so data stays null and the early return below
            // reports failure.
            logger.error(e.getMessage(), e);
        }

        // Without a task handle no polling happens, and the result holds only success false and
        // errorMsg.
        if (data == null) {
            result.put("success", success);
            result.put("errorMsg", errorMsg);
            return result;
        }

        int retryTimes = 0;
        // The attempt limit defaults to 20, and each attempt ends with a two-second pause, so
        // polling is capped at about 20 × 2 s = 40 s.
        int limitTimes = ErStdConfig.getIntValue("ocrClassifierTimes", 20);
        while (retryTimes < limitTimes) {
            retryTimes++;
            try {
                Map<String, Object> resultMap = (Map<String, Object>) DispatchServiceHelper.invokeBizService("ai",
                        "cvp", "OcrClassifierService", "queryClassifyResult", new Object[]{data});
                logger.info("调用OcrClassifierService.queryClassifyResult，入参data：{}，返回：{}", data, JSONObject.toJSONString(resultMap));

                // The returned map is converted to a JSONObject through a JSON string round trip
                // so nested keys can be read.
                JSONObject resultJson = JSONObject.parseObject(JSONObject.toJSONString(resultMap));
                if (resultJson != null && resultJson.getInteger("errorCode") == 0) {
                    JSONArray claFileInfos = resultJson.getJSONObject("data").getJSONObject("claData").getJSONArray("claFileInfos");
                    // Looks for any file whose status is neither success nor error, meaning it is
                    // still being processed.
                    Optional optional = claFileInfos.stream()
                            .filter(m -> !Arrays.asList("success", "error").contains(((JSONObject) m).getString("status")))
                            .findAny();
                    // If such a file exists, the counter is left alone and polling continues.
                    // Otherwise the counter jumps to the limit so the loop ends after this pass,
                    // and success becomes true. An empty claFileInfos array counts as finished.
                    // Example: with limit 20, if the third pass finds every file done, retryTimes
                    // becomes 20 and the loop exits.
                    retryTimes = optional.isPresent() ? retryTimes : limitTimes;
                    success = !optional.isPresent();
                } else if (resultJson != null && resultJson.getInteger("errorCode") != 0) {
                    // An error response only updates errorMsg; success keeps its previous value
                    // and the next attempt still runs.
                    errorMsg = resultJson.getString("description");
                }

                // 解析OCR结果
                if (success) {
                    JSONObject claData = resultJson.getJSONObject("data").getJSONObject("claData");
                    JSONArray claFileInfos = claData.getJSONArray("claFileInfos");
                    JSONArray claRecoginzeDatas = claData.getJSONArray("claRecoginzeDatas");
                    // data is added only when both arrays are non-empty, so a successful result
                    // can lack the data key.
                    if (CollectionUtils.isNotEmpty(claFileInfos) && CollectionUtils.isNotEmpty(claRecoginzeDatas)) {
                        // Keyed by imageId; if two file infos share an imageId, the later one
                        // wins.
                        Map<String, JSONObject> claFileInfosMap = new HashMap<>(claRecoginzeDatas.size());
                        claFileInfos.forEach(m -> {
                            JSONObject claFileInfo = (JSONObject) m;
                            claFileInfosMap.put(claFileInfo.getString("imageId"), claFileInfo);
                        });

                        // The output keeps the order of the recognition rows, and rows with no
                        // matching file info are added unchanged.
                        JSONArray jsonArray = new JSONArray(claRecoginzeDatas.size());
                        for (int i = 0; i < claRecoginzeDatas.size(); i++) {
                            JSONObject claRecoginzeData = claRecoginzeDatas.getJSONObject(i);
                            JSONObject claFile = claFileInfosMap.get(claRecoginzeData.getString("imageId"));
                            // putAll copies every file-info field onto the recognition row,
                            // overwriting any field with the same name.
                            if (claFile != null) {
                                // 合并同一图片的文件信息
                                claRecoginzeData.putAll(claFile);
                            }
                            jsonArray.add(claRecoginzeData);
                        }
                        result.put("data", jsonArray);
                    }
                }

                Thread.currentThread();
                // The pause runs on every pass, including the one that found all files finished;
                // an interruption lands in the catch block and the loop goes on.
                Thread.sleep(2000);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }
        // success reflects the last completed check. If the limit is reached with files still
        // pending, success is false and errorMsg is the default or the last service description.
        result.put("success", success);
        result.put("errorMsg", errorMsg);
        return result;
    }
    /**************************** OCR分类识别 end *************************************/

    /**************************** gai方案服务 start *************************************/
    public static Map<String, Object> syncCallGaiPromptService(Long promptId, String input, Map<String, String> variableMap) {
        // The stateless variant passes no session id, so the parameters are promptId, input and
        // variables.
        return syncCallGaiPromptService("syncCall", null, promptId, input, variableMap);
    }

    public static Map<String, Object> syncCallUseHistoryMsgGaiPromptService(String sessionId, Long promptId, String input, Map<String, String> variableMap) {
        // The session variant passes sessionId so the service is called with its history-message
        // method.
        return syncCallGaiPromptService("syncCallUseHistoryMsg", sessionId, promptId, input, variableMap);
    }

    private static Map<String, Object> syncCallGaiPromptService(String method, String sessionId, Long promptId, String input, Map<String, String> variableMap) {
        Object[] promptParams = null;
        // The parameter array shape depends on sessionId: a non-empty id goes first, while an
        // empty or null id gives the three-element form.
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(sessionId)) {
            promptParams = new Object[]{sessionId, promptId, input, variableMap};
        } else {
            promptParams = new Object[]{promptId, input, variableMap};
        }

        int maxRetries = 3;
        boolean success = false;
        // This fallback map holds only status false and is returned when no attempt succeeds.
        Map<String, Object> map = new HashMap<>(2);
        map.put("status", success);
        // At most three attempts are made; a successful attempt leaves the loop through the
        // return.
        for (int retryCount = 0; retryCount < maxRetries && !success; retryCount++) {
            try {
                Map<String, Object> apiResult =
                        (Map<String, Object>) DispatchServiceHelper.invokeBizService("ai", "gai",
                                "GaiPromptService", method, promptParams);
                // A missing status counts as false. Any exception from the call or the Boolean
                // cast is logged with its attempt number, and the next attempt runs.
                success = (Boolean) apiResult.getOrDefault("status", false);
                if (success) {
                    return apiResult;
                }
            } catch (Exception e) {
                logger.error("retry {}:", retryCount + 1, e);
            }
        }
        return map;
    }
    /**************************** gai方案服务 end *************************************/

    /**************************** 用户习惯 start *************************************/
    public static void savePersonalPreferences(Long userId, String preferences) {
        // 判断用户偏好是否符合要求
        if (preferences != null && preferences.length() > 500) {
            // Values over 500 characters are logged and dropped without saving; null passes this
            // check and is saved as is.
            logger.warn("用户偏好：{}数据长度不符合要求", preferences);
            return;
        }

        String entityId = "er_personal_preferences";
        // The lock name is built from the entity id and the current request user, not the userId
        // argument, and try-with-resources releases it.
        try (DLock dLock = DLock.create("er_" + entityId + RequestContext.get().getCurrUserId())) {
            // Waits up to 10000 ms; on timeout nothing is saved and only an error is logged.
            if (dLock.tryLock(10000)) {
                DynamicObject dyn =
                        BusinessDataServiceHelper.loadSingle(entityId, new QFilter[] {new QFilter("user", "=", userId)});
                // A first save creates a record with a new long id, status C and enable 1, with
                // userId as both creator and user.
                if (dyn == null) {
                    MainEntityType personalPreferences = EntityMetadataCache.getDataEntityType(entityId);
                    dyn = new DynamicObject(personalPreferences, ORM.create().genLongId(personalPreferences));
                    dyn.set("preferences", preferences);
                    dyn.set("status", "C");
                    dyn.set("creator", userId);
                    dyn.set("user", userId);
                    dyn.set("enable", "1");

                    // org and company come from the defaults the core bill helper builds for the
                    // current request user; getPk reduces each one to its primary key.
                    Map<String, Object> userMap = CoreBaseBillServiceHelper.createNewData(RequestContext.get().getCurrUserId());
                    dyn.set("org", ErCommonUtils.getPk(userMap.get("org")));
                    dyn.set("company", ErCommonUtils.getPk(userMap.get("company")));
                } else {
                    // 只取更新最新的用户偏好
                    dyn.set("preferences", preferences);
                }

                // New and updated records both go through the standard save operation, and its
                // result is not checked.
                OperationServiceHelper.executeOperate("save", entityId, new DynamicObject[] {dyn},
                                                      OperateOption.create());
            } else {
                logger.error("save: {}获取锁超时", entityId);
            }
        }
    }

    public static String queryPersonalPreferences(Long userId) {
        DynamicObject dyn = QueryServiceHelper.queryOne("er_personal_preferences",
                "preferences", new QFilter[]{new QFilter("user", "=", userId)});
        // With no record the method returns an empty string, so callers cannot tell a missing
        // record from an empty preference.
        return dyn == null ? "" : dyn.getString("preferences");
    }

    /**************************** 用户习惯 end *************************************/

    /**************************** 工作台首页信息 start *************************************/
    public static Map<String, Object> workbench(Long userId) {
        // Each setting has a default used when no configuration record is found: hasmybill false,
        // showcolor false, maxmenusize 8 and hasmore true.
        boolean hasmybill = false;
        DynamicObject pageConfigObject =
                BusinessDataServiceHelper.loadSingleFromCache("er_workbench_config", new QFilter[] {new QFilter("number", "=", getWorkBenchConfigNumber())});
        if (pageConfigObject != null && pageConfigObject.getBoolean("hasmybill")) {
            hasmybill = true;
        }

        boolean showcolor = false;
        if ((pageConfigObject != null) && pageConfigObject.getBoolean("showcolor")) {
            showcolor = true;
        }

        int maxmenusize = 8;
        // A zero or negative maxmenus keeps the default of 8.
        if (pageConfigObject != null && pageConfigObject.getInt("maxmenus") > 0) {
            maxmenusize = pageConfigObject.getInt("maxmenus");
        }

        boolean hasmore = true;
        if ((pageConfigObject != null) && pageConfigObject.getBoolean("hasmore") == false) {
            hasmore = false;
        }

        // Flags are passed as the strings true or false, and maxmenus 12 becomes "12".
        Map<String, String> variableMap = new HashMap<>();
        if (showcolor) {
            variableMap.put("showcolor", "true");
        } else {
            variableMap.put("showcolor", "false");
        }
        if (hasmore) {
            variableMap.put("hasmore", "true");
        } else {
            variableMap.put("hasmore", "false");
        }
        variableMap.put("maxmenusize", String.valueOf(maxmenusize));

        if (hasmybill) {
            return workbench(userId, Arrays.asList("overdue", "quickiniate", "trip", "todo", "todoCard", "query"),
                    variableMap);
        } else {
            return workbench(userId, Arrays.asList("overdue", "quickiniate", "trip", "todo", "query"), variableMap);
        }
    }
    /**************************** 工作台首页信息 end *************************************/

	/**
	 * The result has one key, "data", holding menu maps in memugroupList order. A group name
	 * outside the known ones still adds a map holding only its "id". The quickiniate, query and
	 * trip groups are left out entirely when they have no settings or when every item is filtered
	 * away. variableMap must not be null; it supplies hasmore, showcolor and maxmenusize.
	 */
	public static Map<String,Object> workbench(Long userId, List<String> memugroupList, Map<String,String> variableMap){
		long starttime = System.currentTimeMillis();
		Map<String,Object> data=new HashMap<>(1);
		// Keeps enabled business records whose hotline is not a single space; these become the
		// label/phone pairs offered for the trip group.
		QFilter qFilter = new QFilter("enable", "=", "1")
				.and(new QFilter("customerhotline", "<>", " "));
		Map<Object, DynamicObject> bizInfoMap = BusinessDataServiceHelper.loadFromCache(
				"er_biz_info",
				"number, name, customerhotline"
				, new QFilter[]{qFilter});
		// Keyed by business number and matched against each item's supplier code. The merge
		// function keeps the first record when two share a number, so toMap does not throw on
		// duplicates.
		Map<String, Tuple> supplierMap = bizInfoMap.values().stream().collect(Collectors.toMap(
				m -> m.getString("number"),
				m -> new Tuple(m.getString("name"), m.getString("customerhotline")),
				(x,y)->x));
		// Declared outside the group loop, so it gathers hotlines from items shown in every group
		// processed before and including trip, not only from trip's own items.
		Set<Tuple> supplierPhone = new HashSet<>(supplierMap.size());
		List<Map<String,Object>> menulist = new ArrayList<>(1);
		// Maps each supplier to an enabled flag. Only an explicit FALSE hides a supplier's items;
		// a supplier missing from the map stays visible.
		Map<String, Boolean> booleanMap = TripCommonUtil.isEnbleServer(getSupplierKeyList());
		// Keyed by getControlKey(supplier, operationtype). As with booleanMap, only an explicit
		// FALSE hides an item.
		Map<String, Boolean>  functionMap = TrialOrgServiceHelper.functionPermissionToUseNew(userId,false);
		// hasmore is true unless the variable is exactly "false", so a missing value counts as
		// true.
		boolean hasmore = !"false".equals(variableMap.get("hasmore"));
		for (int i = 0;i < memugroupList.size(); i++){
			String memugroup = memugroupList.get(i);
			// With hasmore off, both lookups stay null. Items then come only from allcustomItems
			// in their stored order, and no allItems groups are built.
			Map<Object,DynamicObject> userMenuItems = hasmore ? BusinessDataServiceHelper.loadFromCache(
					"er_memu_user_relsetting",
					"id,menu,user,menugroup,menuorder", new QFilter[]{new QFilter("user", "=", userId),
							new QFilter("menugroup", "=", memugroup)}, "menuorder") : null;
			Map<Object,DynamicObject> allMenuItems = hasmore ? BusinessDataServiceHelper.loadFromCache(
					"er_workbench_setting",
					"id,number,name,status,enable,menugroup,menugroupname,menutype,menuorder,formid,billtypename,opentype,operationtype,parameter,ismobile,url,color,icon,isvisible,supplier,appnum,appnumname",
					new QFilter[]{new QFilter("enable", "=", true),new QFilter("menugroup", "=", memugroup)}) : null;

			// The preset list: enabled, visible items of this group. It is used whenever the user
			// has no usable picks of their own.
			Map<Object,DynamicObject> allcustomItems = BusinessDataServiceHelper.loadFromCache(
					"er_workbench_setting",
					"id,number,name,status,enable,menugroup,menugroupname,menutype,menuorder,formid,billtypename,opentype,operationtype,parameter,ismobile,url,color,icon,isvisible,supplier,appnum,appnumname",
					new QFilter[]{new QFilter("enable", "=", true),new QFilter("isvisible", "=", true), new QFilter("menugroup", "=", memugroup)});

			Map<Object, DynamicObject> customItems = allcustomItems;
			Set idSet = null;
			boolean ispresetIndex = false;
			Map<Long,Integer> userMenuOrderMap = null;
			if (userMenuItems != null && !userMenuItems.isEmpty()) {
				// Collects the primary keys of the menu items the user picked, skipping rows whose
				// menu reference is empty.
				idSet = userMenuItems.values().stream().filter(item ->
						item.get("menu")!= null).map(item -> ((DynamicObject)item.get("menu")).getPkValue()).collect(Collectors.toSet());
				// Maps each picked item's key to the user's menuorder; this map later decides
				// display order.
				userMenuOrderMap = userMenuItems.values().stream().filter(item ->
						item.get("menu")!= null).collect(Collectors.toMap(item ->  (Long) ((DynamicObject)item.get("menu")).getPkValue(),
						item -> item.getInt("menuorder")));
			}
			if (idSet != null && !idSet.isEmpty()) {
				customItems = BusinessDataServiceHelper.loadFromCache(
						"er_workbench_setting", new QFilter[]{new QFilter("enable", "=", true),new QFilter("id", "in", idSet)});
				// When none of the picked ids are still enabled, the preset list is used instead.
				// ispresetIndex then makes the user's order be ignored.
				if (customItems == null || customItems.isEmpty()) {
					customItems = allcustomItems;
					ispresetIndex = true;
				}
			}
			Map<String,Object> menu = new HashMap<>(3);
			menu.put("id",memugroup);
			if("quickiniate".equals(memugroup)||"query".equals(memugroup)||"trip".equals(memugroup)) {
				long st = System.currentTimeMillis();
				// continue skips menulist.add, so a group with no settings at all does not appear
				// in the output.
				if ((allMenuItems == null || allMenuItems.isEmpty()) && (allcustomItems == null || allcustomItems.isEmpty()))
					continue;
				menu.put("type","menu");
				Map<String,Object> dataMap = new HashMap<>(5);
				dataMap.put("title","");
				dataMap.put("hasMore",hasmore);
				// showcolor "false" forces white. Otherwise trip uses its own purple and the other
				// menu groups use blue.
				if ("false".equals(variableMap.get("showcolor"))){
					dataMap.put("color","#FFFFFF");
				}else if ("trip".equals(memugroup)){
					dataMap.put("color","#9B66F5");
				}else
					dataMap.put("color","#276FF5");
				List<Map<String,Object>> itemList = new ArrayList<>();
				if (customItems != null && !customItems.isEmpty()) {
					DynamicObject[] customItemValueArray = customItems.values().toArray(new DynamicObject[customItems.size()]);
					List<DynamicObject> customItemList = Lists.newArrayList();
					// The user's order applies only when picks were loaded and their order map is
					// non-empty; otherwise the map's value order is kept as is.
					if (ispresetIndex || userMenuOrderMap == null || userMenuOrderMap.isEmpty()) {
						customItemList = Arrays.asList(customItemValueArray);
					} else {
						// keep the user's own menu order
						List<Map.Entry<Long, Integer>> list = new ArrayList<>(userMenuOrderMap.entrySet());
						// Sorts picks by menuorder ascending, then walks the loaded items once per
						// pick. For example, orders {101→2, 205→1} give [205, 101]. A picked id
						// that no longer loads simply produces nothing.
						list.sort(Comparator.comparing(Map.Entry::getValue));

						for (Map.Entry<Long, Integer> entry : list) {
							for (DynamicObject customItem : customItemValueArray) {
								// Compares the keys as Long values, so item primary keys must be
								// Long for the cast to hold.
								if (((Long) customItem.getPkValue()).compareTo(entry.getKey()) == 0) {
									customItemList.add(customItem);
								}
							}
						}
					}

					// Caps the loop at maxmenusize, which must parse as an int whenever items
					// exist. Items filtered out below still use up slots: with 12 items, a cap of
					// 8 and two hidden, only 6 entries show.
					int customItemSize = customItemList.size() > Integer.parseInt(variableMap.get("maxmenusize")) ? Integer.parseInt(variableMap.get("maxmenusize")) : customItemList.size();
					// The title was set to "" just above, so this branch always runs. It uses the
					// first item's localised menugroupname, or the plain value when the localised
					// text is empty.
					if (dataMap.get("title") == null || org.apache.commons.lang3.StringUtils.isBlank(dataMap.get("title").toString()))
						dataMap.put("title",
								customItemList.get(0).getLocaleString("menugroupname") != null && !org.apache.commons.lang3.StringUtils.isEmpty(customItemList.get(0).getLocaleString("menugroupname").getLocaleValue()) ?
										customItemList.get(0).getLocaleString("menugroupname").getLocaleValue() : customItemList.get(0).getString("menugroupname"));
					itemList = new ArrayList<>(customItemSize);
					logger.info("ZHIFUBAO:{}",JSON.toJSONString(functionMap));
					for (int j = 0; j < customItemSize; j++) {
						String menutype = customItemList.get(j).getString("menutype");
						String supplier = customItemList.get(j).getString("supplier");
						// Only type "2" entries from the listed suppliers are checked. They are
						// skipped when the supplier is disabled or the item's function key is
						// denied.
						if ("2".equals(menutype) && org.apache.commons.lang3.StringUtils.equalsAny(supplier, "ALIQIYEMA", "CHAILVYIHAO", "TONGCHENG", "XIECHENG", "ALI", "QICHENG", "MEIYA", "MEITUAN_NEW", "FANJIA","DIDI","GAODE")) {
							String key = getControlKey(supplier,customItemList.get(j).getString("operationtype"));
							if ((booleanMap.containsKey(supplier) && Boolean.FALSE.equals(booleanMap.get(supplier))) || (functionMap.containsKey(key) && Boolean.FALSE.equals(functionMap.get(key)))) {
								continue;
							}
						}
						logger.info("ZHIFUBAO:{}",supplier);
						Map<String,Object> itemMap = new HashMap<>(4);
						itemMap.put("id", customItemList.get(j).getPkValue().toString());
						itemMap.put("name", customItemList.get(j).getLocaleString("name")!=null && !org.apache.commons.lang3.StringUtils.isEmpty(customItemList.get(j).getLocaleString("name").getLocaleValue()) ?
								customItemList.get(j).getLocaleString("name").getLocaleValue():customItemList.get(j).getString("name"));
						itemMap.put("icon", getIconUrl(customItemList.get(j).getString("icon")));

						// A hotline is recorded only for items that pass the filter, so a hidden
						// supplier's number does not reach customerPhone.
						Tuple tuple = supplierMap.get(supplier);
						if(tuple != null)supplierPhone.add(tuple);
						// ALIQIYEMA items are flagged with alipays and get an empty url. Other
						// items get a workbench url only when menutype is "1", and "" otherwise.
						if("ALIQIYEMA".equalsIgnoreCase(supplier)){
							itemMap.put("alipays", true);
							itemMap.put("url", "");
							logger.info("ZHIFUBAO ALIQIYEMA:{}",supplier);
						}else
						itemMap.put("url", "1".equals(menutype) ?
								getWorkbenchUrl(customItemList.get(j).getDynamicObject("formid") != null ? customItemList.get(j).getDynamicObject("formid").getString("number" ): "", customItemList.get(j).getBoolean("ismobile"), customItemList.get(j).getString("opentype"), customItemList.get(j).getString("parameter"),customItemList.get(j).getDynamicObject("formid") != null ?customItemList.get(j).getDynamicObject("formid").getString("modeltype" ):""):"");
						itemList.add(itemMap);
					}
				}
				dataMap.put("items",itemList);
				logger.info("ZHIFUBAO:{}",JSON.toJSONString(dataMap));
				// When every candidate was filtered out, the whole group is dropped, even if the
				// full list below would have had entries.
				if (itemList.isEmpty())
					continue;
				List<Map<String,Object>> allItemList = new ArrayList<>();
				if (allMenuItems != null && !allMenuItems.isEmpty() && hasmore) {
					DynamicObject[] allMenuItemValues = allMenuItems.values().toArray(new DynamicObject[allMenuItems.size()]);
					// Overwrites the title with the first full-list entry's group name, so the
					// full list wins over the custom list for the heading.
					dataMap.put("title",allMenuItemValues[0].getLocaleString("menugroupname") != null &&
							!org.apache.commons.lang3.StringUtils.isEmpty(allMenuItemValues[0].getLocaleString("menugroupname").getLocaleValue()) ? allMenuItemValues[0].getLocaleString("menugroupname").getLocaleValue():allMenuItemValues[0].getString("menugroupname"));
					// Groups the full list by appnum, giving one sub-card per appnum titled by its
					// first entry's appnumname. The map is a HashMap, so sub-card order is not
					// fixed.
					Map<String, List<DynamicObject>> allMenuItemGroup = Arrays.stream(allMenuItemValues)
							.collect(Collectors.groupingBy(v -> v.getString("appnum")));
					allItemList = new ArrayList<>(allMenuItemGroup.size());
					Iterator<Map.Entry<String, List<DynamicObject>>> iterator = allMenuItemGroup.entrySet().iterator();
					while (iterator.hasNext()) {
						Map.Entry<String,List<DynamicObject>> allitem = iterator.next();
						if(allitem.getValue() == null || allitem.getValue().isEmpty())  continue;
						Map<String,Object> allitemMap = new HashMap<>(3);
						allitemMap.put("title",allitem.getValue().get(0).getLocaleString("appnumname") != null &&
								!org.apache.commons.lang3.StringUtils.isEmpty(allitem.getValue().get(0).getLocaleString("appnumname").getLocaleValue()) ? allitem.getValue().get(0).getLocaleString("appnumname").getLocaleValue():allitem.getValue().get(0).getString("appnumname"));
						if ("false".equals(variableMap.get("showcolor"))){
							allitemMap.put("color","#FFFFFF");
						}else
							allitemMap.put("color","#276FF5");
						List<Map<String,Object>> allitemGroupList = new ArrayList<>(allitem.getValue().size());
						for (DynamicObject itemEntry: allitem.getValue()) {
							Map<String,Object> allItemEntryMap = new HashMap<>(4);
							String menutype = itemEntry.getString("menutype");
							String supplier = itemEntry.getString("supplier");
							// Applies the same supplier and permission filter as the custom list,
							// so both lists hide the same entries.
							if("2".equals(menutype) && org.apache.commons.lang3.StringUtils.equalsAny(supplier,"ALIQIYEMA","CHAILVYIHAO","TONGCHENG","XIECHENG","ALI","QICHENG","MEIYA","MEITUAN_NEW","FANJIA","DIDI","GAODE")){
								String key = getControlKey(supplier,itemEntry.getString("operationtype"));
								if ((booleanMap.containsKey(supplier) && Boolean.FALSE.equals(booleanMap.get(supplier))) || (functionMap.containsKey(key) && Boolean.FALSE.equals(functionMap.get(key)))) {
									continue;
								}
							}
							allItemEntryMap.put("id",itemEntry.getPkValue().toString());
							allItemEntryMap.put("name",itemEntry.getLocaleString("name") !=null &&
									!org.apache.commons.lang3.StringUtils.isEmpty(itemEntry.getLocaleString("name").getLocaleValue()) ? itemEntry.getLocaleString("name").getLocaleValue():itemEntry.getString("name"));
							// Unlike the custom list, the url is set before the ALIQIYEMA check,
							// so those entries here keep any computed url next to the alipays
							// flag.
							allItemEntryMap.put("url", "1".equals(menutype) ? getWorkbenchUrl(itemEntry.getDynamicObject("formid") != null ?
									itemEntry.getDynamicObject("formid").getString("number") : "", itemEntry.getBoolean("ismobile"), itemEntry.getString("opentype"),
									itemEntry.getString("parameter"),itemEntry.getDynamicObject("formid") != null ?
											itemEntry.getDynamicObject("formid").getString("modeltype" ):""):"");
							allItemEntryMap.put("icon",getIconUrl(itemEntry.getString("icon")));
							if("ALIQIYEMA".equalsIgnoreCase(supplier)){
								allItemEntryMap.put("alipays",true);
								logger.info("ZHIFUBAO ALIQIYEMA:{}",supplier);
							}
							allitemGroupList.add(allItemEntryMap);
						}
						allitemMap.put("items",allitemGroupList);
						allItemList.add(allitemMap);
					}
				}
				logger.info("ZHIFUBAO:{}",JSON.toJSONString(allItemList));
				dataMap.put("allItems",allItemList);
				menu.put("data",dataMap);
				// The hotline block is attached only to trip and only when at least one matching
				// supplier item was shown in this or an earlier group.
				if(("trip".equals(memugroup)) && supplierPhone.size() > 0){
					JSONObject customerPhone = new JSONObject(2);
					customerPhone.put("title", ResManager.loadKDString("客服电话","EXP-P-325437",
							"fi-er-business"));
					JSONArray phoneArray = new JSONArray(supplierPhone.size());
					customerPhone.put("list", phoneArray);
					for(Tuple tuple : supplierPhone){
						JSONObject phoneEle = new JSONObject(4);
						phoneEle.put("label", tuple.item1);
						phoneEle.put("phone", tuple.item2);
						phoneArray.add(phoneEle);
					}
					dataMap.put("customerPhone", customerPhone);
				}

			} else if("todo".equals(memugroup)) {
				todoMenu(variableMap, menu);
				
			} else if("todoCard".equals(memugroup)) {
				menu.put("type","todoCard");
				Map<String, Object> dataMap = new HashMap<>(4);
				dataMap.put("title", ResManager.loadKDString("我的单据", "EXP-P-187388", "fi-er-business"));
				if ("false".equals(variableMap.get("showcolor"))){
					dataMap.put("color","");
				}else
					dataMap.put("color","red");
				menu.put("data",dataMap);
			} else if("overdue".equals(memugroup)) {
				overdueMenu(variableMap, menu);
			} 
			menulist.add(menu);
		}

		data.put("data",menulist);
		logger.info("workbench data:耗时 {}ms ", System.currentTimeMillis()-starttime);
		return data;
	}

	private static void todoMenu(Map<String, String> variableMap, Map<String, Object> menu) {
		menu.put("type","todo");
		Map<String, Object> dataMap = new HashMap<>(1);
		dataMap.put("title", ResManager.loadKDString("待办事项","ER-P-243758",
				"fi-er-business"));
		if ("false".equals(variableMap.get("showcolor"))){
			dataMap.put("color","#FFFFFF");
		}else
			dataMap.put("color","#276FF5");
		menu.put("data",dataMap);
	}

	@Deprecated
	public static List<Map<String, Object>> getTodoList (Long userId) {
		return new ArrayList<>(0);
	}

	public static List<Map<String, Object>> getTodoList (IFormView view, Long userId) {
		JSONObject params = new JSONObject(4);
		params.put("status", "1");
		Map<String, Object> result = WorkBenchesMyBillUtil.getMyBillList(view,RequestContext.get().getCurrUserId(),params.toString(),
				MyBillQueryTypeEnum.UNDOLIST, true);
		// Taken as is from the result's "total" entry; if that key is missing, null is stored as
		// the count.
		Object notReimbursenum = result.get("total");
		Long notApprovenum = getToHandleTaskCountByUserId(userId);
		String todoInVisibleItem = ErStdConfig.get("er.workbench.todo.itemInVisible");
		List<String> todoInVisibleItemList  = Lists.newArrayList();
		try {
			if (org.apache.commons.lang3.StringUtils.isNotBlank(todoInVisibleItem)) {
				String temp = todoInVisibleItem.replace("，", ",");
				todoInVisibleItemList = Arrays.asList(temp.split(","));
			}	
		} catch (Exception e) {
			logger.error("待办项不可见参数配置错误", e);
		}
		
		List<Map<String, Object>> todoList = new ArrayList<>(2);
        Map<String, Object> todoItem = new HashMap<>(4);
        if (!todoInVisibleItemList.contains("todo1")) {
	        todoItem.put("id", "todo1");
			todoItem.put("name", ResManager.loadKDString("待报销","TripMainPagePlugin_6",
					"fi-er-formplugin",new Object[0]));
			todoItem.put("num", notReimbursenum);
			todoItem.put("url", "");
			// The background falls back to "" when the config entry is empty or absent.
			todoItem.put("background", org.apache.commons.lang3.StringUtils.isEmpty(ErStdConfig.get("reimbursebackground")) ? "":ErStdConfig.get("reimbursebackground"));
			todoList.add(todoItem);
        }
		
        if (!todoInVisibleItemList.contains("todo2")) {
		 todoItem = new HashMap<>(4);
			todoItem.put("id", "todo2");
			todoItem.put("name", ResManager.loadKDString("待审批","HotelOrderModel_0",
					"fi-er-business",new Object[0]));
			todoItem.put("num", notApprovenum);
			String suffixUrl = "mobile.html#/form/wf_mobilelist_mob";
			String domainContextUrl = getMobPageDomainContextUrl();
			// The link is the mobile page domain context url followed by the workflow mobile list
			// path, so the context url must end where that path can be appended.
			todoItem.put("url", domainContextUrl+suffixUrl);
			todoItem.put("background", org.apache.commons.lang3.StringUtils.isEmpty(ErStdConfig.get("approvebackground")) ? "":ErStdConfig.get("approvebackground"));
			todoList.add(todoItem);
        }
		return todoList;
	}

	/**
	 * Fills menu in place with type "overdue", a localised title and a colour: "" when showcolor
	 * is "false", "red" otherwise.
	 */
	private static void overdueMenu(Map<String, String> variableMap, Map<String, Object> menu) {
		menu.put("type","overdue");
		Map<String, Object> dataMap = new HashMap<>(3);
		menu.put("data",dataMap);
		dataMap.put("title", ResManager.loadKDString("超期提醒", "ER-P-178824",
				"fi-er-business"));
		if ("false".equals(variableMap.get("showcolor"))){
			dataMap.put("color", "");
		}else
			dataMap.put("color", "red");
	}

/*
 * Helper methods behind an expense workbench and AI assistant. getOverDueList turns a user's
 * overdue trip orders and overdue daily loan bills into display cards. The two getWorkbenchUrl
 * overloads build mobile or desktop page links from the shared domain context URL, a license
 * parameter and parameters supplied as JSON. multiLanguageAgent sends text through a configured
 * prompt to translate it. writebackLicGroupAssign retries doWritebackLicGroupAssignCount, which
 * takes a distributed lock keyed by the group from getGroupID, reads the stored count through
 * getUsedLicNumber, adds one, stores it in er_stdconfig and reports it to the license service,
 * while saveWorkbench replaces a user's menu settings for one group inside a transaction and a
 * lock.
 */

	/*
	 * getGroupID returns one of these two license group IDs, chosen by
	 * ErCommonUtils.isXkModeType().
	 */
	/*
	 * Upper bound on attempts in writebackLicGroupAssign; the loop stops earlier at the first true
	 * result.
	 */

	/**
	 * Returns null when the user has neither overdue trip orders nor overdue loan bills. Otherwise
	 * it returns a list of up to two card maps, trip card first, each holding id, num, a localized
	 * title and subtitle, and an empty url.
	 */
	public static List<Map<String, Object>> getOverDueList(Long userId) {
		List<Map<String, Object>> overdueList = new ArrayList<>(2);
		// 获取超期订单
		TripOrderBillOvertimeHelper helper = new TripOrderBillOvertimeHelper();
		// 获取用户单据
		List<DynamicObject> overtimeOrderBills = helper.getOrderToRemind(userId);
		// 获取当前时间
		Date currentDate = new Date();
		// Today's date at midnight is the cut-off, so only a bill whose repaymentdate falls before
		// today counts as overdue. If parsing fails, the current time including its clock part is
		// used instead.
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
		String formattedDate = LocalDate.now().format(formatter) + " 00:00:00";
		try {
			currentDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(formattedDate);
		} catch (Exception e) {
			logger.error("workbench formattedDate error", e);
		}
		// 获取超期未还款日借单
		QFilter basicFilter = QFilter.of("billstatus='G' and balanceamount > 0 and repaymentdate < ?", new Object[] {currentDate});
		// The same status, balance and date filter runs three times, matching the user as applier,
		// as one of the projectower base data entries, and as creator. The results are merged
		// below.
		DynamicObjectCollection loanBills = QueryServiceHelper.query("er_dailyloanbill","id,billno",
				new QFilter[] {new QFilter("applier", "=", userId),basicFilter});
		DynamicObjectCollection loanBills1 = QueryServiceHelper.query("er_dailyloanbill","id,billno",
				new QFilter[] {new QFilter("projectower.FBASEDATAID_id", "in", Collections.singletonList(userId)),basicFilter});
		DynamicObjectCollection loanBills2 = QueryServiceHelper.query("er_dailyloanbill","id,billno",
				new QFilter[] {new QFilter("creator", "=", userId),basicFilter});

		// Merging ids into one set counts a bill only once when the user holds several roles on
		// it; being both applier and creator of one bill yields a count of 1, not 2.
		Set<Long> loanBillTotalIdSet = new HashSet<>();
		Set<Long> loanBillIdSet = loanBills.stream().map(l -> l.getLong("id")).collect(Collectors.toSet());
		Set<Long> loanBillIdSet1 = loanBills1.stream().map(l -> l.getLong("id")).collect(Collectors.toSet());
		Set<Long> loanBillIdSet2 = loanBills2.stream().map(l -> l.getLong("id")).collect(Collectors.toSet());
		loanBillTotalIdSet.addAll(loanBillIdSet);
		loanBillTotalIdSet.addAll(loanBillIdSet1);
		loanBillTotalIdSet.addAll(loanBillIdSet2);

		// 若用户没有超期单据则直接返回null
		if((overtimeOrderBills==null || overtimeOrderBills.isEmpty())
				&& loanBillTotalIdSet.size() == 0)
		{
			return null;
		}

		// 若用户有超期单据则展示超期单据
		// 若返回超期单据信息不为空则代表用户有超期单据
		if(overtimeOrderBills != null && !overtimeOrderBills.isEmpty())
		{
			// The title keeps its ${num} placeholder unreplaced here; the count travels alongside
			// it in num.
			Map<String, Object> overdue = new HashMap<>(5);
			overdue.put("id", "tripOverdue");
			overdue.put("num", overtimeOrderBills.size());
			overdue.put("title",ResManager.loadKDString("您有${num}个订单超期，请关注。", "ER-P-355426", "fi-er-business", new Object[0]));
			overdue.put("subtitle",ResManager.loadKDString("报销", "ER-P-080533", "fi-er-business", new Object[0]));
			overdue.put("url", "");
			overdueList.add(overdue);
		}

		// 若还款超期单据展示超期单据
		if(loanBillTotalIdSet.size()>0)
		{
			Map<String, Object> overdue = new HashMap<>(5);
			overdue.put("id", "loanOverdue");
			overdue.put("num", loanBillTotalIdSet.size());
			overdue.put("title",ResManager.loadKDString("您有${num}个借款单超期，请关注。", "ER-P-161484", "fi-er-business", new Object[0]));
			overdue.put("subtitle",ResManager.loadKDString("还款", "ER-P-746354", "fi-er-business", new Object[0]));
			overdue.put("url", "");
			overdueList.add(overdue);
		}


		return overdueList;
	}

	/**
	 * Builds the link from three parts joined at the end: the page path on the domain context URL,
	 * a license parameter, and parameters from param. Prepay and public reimbursement bills get
	 * cexp when no license modules are returned or when cexp is licensed, then exp, and otherwise
	 * the BillAppEnum key. Other entities get a license only when BillAppEnum lists them. An
	 * openType other than form or list leaves just the bare domain context URL.
	 */
	private static String getWorkbenchUrl(String entityId, boolean ismobile, String openType, String param) {
		String domainContextUrl = getMobPageDomainContextUrl();
		String appUrl = "";
		// 区分智能报销app
		if ("er_prepaybill".equals(entityId) || "er_publicreimbursebill".equals(entityId)) {
			Set<String> licenseModules = LicenseServiceHelper.getLicenseModules();
			if (CollectionUtils.isEmpty(licenseModules)) {
				appUrl = "&license=" + "cexp";
			} else if (licenseModules.stream().anyMatch(module -> "cexp".equalsIgnoreCase(module))) {
				appUrl = "&license=" + "cexp";
			} else if (licenseModules.stream().anyMatch(module -> "exp".equalsIgnoreCase(module))) {
				appUrl = "&license=" + "exp";
			} else {
				appUrl = "&license=" + BillAppEnum.getAppKeyByEntityId(entityId);
			}
		} else {
			if (Arrays.stream(BillAppEnum.values()).anyMatch(billAppEnum -> billAppEnum.getEntityId().equals(entityId))) {
				appUrl = "&license=" + BillAppEnum.getAppKeyByEntityId(entityId);
			}
		}

		// param is expected to be a JSON object, and each entry is appended as-is as &key=value. A
		// parse failure is logged and drops all extra parameters instead of failing the call.
		StringBuffer paramUrl = new StringBuffer();
		if(org.apache.commons.lang3.StringUtils.isNotBlank(param)) {
			try {
				Map<String, Object> paramMap = (Map<String, Object>)SerializationUtils.fromJsonString(param, Map.class);
				if(paramMap != null && !paramMap.isEmpty()) {
					Iterator iterator = paramMap.entrySet().iterator();
					while(iterator.hasNext()) {
						Map.Entry<Object, Object> entrySet = (Map.Entry)iterator.next();
						paramUrl.append("&").append(entrySet.getKey()).append("=").append(entrySet.getValue());
					}
				}
			} catch (Exception e) {
				logger.error("SerializationUtils.fromJsonString error", e);
			}

		}
		// For a form page, trip reimbursement bills switch to the grid forms when the grid style
		// setting is on. Otherwise mobile opens entityId plus _mob, so er_prepaybill opens as
		// formId=er_prepaybill_mob, and desktop opens entityId itself.
		if ("form".equals(openType)) {
			if (ismobile) {
				if(ErEntityTypeUtils.isTripReimburseBill(entityId) && ErStdConfig.isEnableGridStyleInTripReimMob()) {
					domainContextUrl = domainContextUrl
							+ "mobile.html#/form/er_mainpage_daily/?formId="
							+ "er_tripreim_grid_mb";
				} else {
					domainContextUrl = domainContextUrl
							+ "mobile.html#/form/er_mainpage_daily/?formId="
							+ entityId + "_mob";
				}
			} else {
				if(ErEntityTypeUtils.isTripReimburseBill(entityId) && ErStdConfig.isEnableGridStyleInTripReimMob()) {
					domainContextUrl = domainContextUrl
							+ "index.html?formId="
							+ "er_tripreimbill_grid";
				} else {
					domainContextUrl = domainContextUrl
							+ "index.html?formId="
							+ entityId;
				}
			}
		} else if ("list".equals(openType)) {
			if (ismobile) {
				domainContextUrl = domainContextUrl
						+ "mobile.html?type=mobilelist&billFormId=";
				if(ErEntityTypeUtils.isTripReimburseBill(entityId)) {
					domainContextUrl = domainContextUrl
							+ (ErStdConfig.isEnableGridStyleInTripReimMob() ? "er_tripreim_grid_mb" : entityId);
				} else {
					domainContextUrl = domainContextUrl
							+ entityId;
				}

				// The mobile list template defaults to bos_moblist. It is replaced by the
				// BillMobListTemplateEnum entry for the entity or, failing that, by a non-blank
				// key from getListTemplateKey.
				String mobListTemplateUrl = "&form=bos_moblist";
				if(Arrays.stream(BillMobListTemplateEnum.values()).anyMatch(billMobListTemplateEnum -> billMobListTemplateEnum.getEntityId().equals(entityId))) {
					mobListTemplateUrl = "&form=" + BillMobListTemplateEnum.getMobListTemplateEntityId(entityId);
				} else {
					String mobListTemplateKey = getListTemplateKey(entityId, ismobile);
					if(org.apache.commons.lang3.StringUtils.isNotBlank(mobListTemplateKey)) {
						mobListTemplateUrl = "&form=" + mobListTemplateKey;
					}
				}
				domainContextUrl = domainContextUrl
						+ mobListTemplateUrl + "&datapermission=true";
			} else {
				if(ErEntityTypeUtils.isTripReimburseBill(entityId)) {
					domainContextUrl = domainContextUrl
							+ "index.html?type=list&billFormId="
							+ (ErStdConfig.isEnableGridStyleInTripReimMob() ? "er_tripreimbill_grid" : entityId)
							+ "&formId=bos_list&datapermission=true";
				} else {
					domainContextUrl = domainContextUrl
							+ "index.html?type=list&billFormId="
							+ entityId
							+ "&formId=bos_list&datapermission=true";
				}
			}
		}
		// paramUrl follows appUrl, so a desktop prepay form with no license modules and param
		// {"a":1} gives the context URL plus index.html?formId=er_prepaybill&license=cexp&a=1.
		return domainContextUrl + appUrl + paramUrl;
	}

	/**
	 * Bill and base form models go through the private builder. Every other entity type opens as a
	 * single form, on the mobile page when ismobile is true or the type is MobileFormModel. Only
	 * entities listed in BillAppEnum receive a license parameter.
	 */
	public static String getWorkbenchUrl(String entityId, boolean ismobile, String openType, String param, String entityType) {
		if("BillFormModel".equals(entityType) || "BaseFormModel".equals(entityType)) {
			return getWorkbenchUrl(entityId, ismobile, openType, param);
		} else {
			String domainContextUrl = getMobPageDomainContextUrl();
			if (ismobile || "MobileFormModel".equals(entityType)) {
				domainContextUrl = domainContextUrl
						+ "mobile.html#/form/er_mainpage_daily/?formId="
						+ entityId;
			} else {
				domainContextUrl = domainContextUrl
						+ "index.html?formId="
						+ entityId;
			}
			String appUrl = "";
			if (Arrays.stream(BillAppEnum.values()).anyMatch(billAppEnum -> billAppEnum.getEntityId().equals(entityId))) {
				appUrl = "&license=" + BillAppEnum.getAppKeyByEntityId(entityId);
			}
			StringBuffer paramUrl = new StringBuffer();
			if(org.apache.commons.lang3.StringUtils.isNotBlank(param)) {
				try {
					Map<String, Object> paramMap = (Map<String, Object>)SerializationUtils.fromJsonString(param, Map.class);
					if(paramMap != null && !paramMap.isEmpty()) {
						Iterator iterator = paramMap.entrySet().iterator();
						while(iterator.hasNext()) {
							Map.Entry<Object, Object> entrySet = (Map.Entry)iterator.next();
							paramUrl.append("&").append(entrySet.getKey()).append("=").append(entrySet.getValue());
						}
					}
				} catch (Exception e) {
					logger.error("SerializationUtils.fromJsonString error", e);
				}

			}
			return domainContextUrl + appUrl + paramUrl;
		}
	}

    /**
     * Concatenates without adding a separator, so relateIconUrl must be a path relative to the
     * domain context URL.
     */
    public static String getIconUrl(String relateIconUrl) {
        String domainContextUrl = getMobPageDomainContextUrl();
        return domainContextUrl + relateIconUrl;
    }

    /**
     * @Description：根据地标名获取经纬度
     */
    public static JSONObject getLandmarkLocation(String landmark,String city) {
        // 根据地标名获取经纬度
		String geocoder = MapEnum.BAIDU.geocoder(landmark, city);
		// 解析接口返回数据
		if (null == geocoder) {
			logger.info("jsonObject is null");
            return null;
        }
		JSONObject jsonObject = JSON.parseObject(geocoder);
		// The Baidu geocoder signals success with status 0. Any other status, unparsable text or a
		// missing result yields null, so callers get a location object only on success.
		if(null == jsonObject || !"0".equals(jsonObject.getString("status")) || null == jsonObject.get("result")) {
			logger.info("jsonObject {}", jsonObject);
			return null;
		}
		JSONObject result = jsonObject.getJSONObject("result");
        // 经纬度
        return result.getJSONObject("location");
    }

	/**
	 * @Description：多语言翻译
	 */
    public static String multiLanguageAgent(String str){
		// Translation happens only when ai.h5.language and ai.h5.translatePrompt are both
		// configured, the prompt record is found, and the agent answers errCode 0 with a map in
		// data; in every other case the original str comes back unchanged. The target language
		// reaches the prompt as the variable language. The model's llmValue, or an empty string if
		// it is absent, goes through cleanPromptOutput before being returned.
		String language = ErStdConfig.get("ai.h5.language");
		if (language != null) {
			String promptNumber = ErStdConfig.get("ai.h5.translatePrompt");
			Long promptId = null;
			if (org.apache.commons.lang3.StringUtils.isNotBlank(promptNumber)) {
				DynamicObject gaiPromptObject = getGaiPromptObject(promptNumber);
				if(gaiPromptObject != null) {
					promptId = (Long) gaiPromptObject.getPkValue();
					Map<String, String> variableMap = Maps.newHashMapWithExpectedSize(1);
					variableMap.put("language", language);
					Map<String, Object> res = invokePromptAgentService(str, promptId, variableMap);
					if (res != null && "0".equals(res.get("errCode"))) {
						Object data = res.get("data");
						if (data instanceof Map) {
							// 提示词应用回传
							String llmValue = (String) ((Map) data).getOrDefault("llmValue", "");
							String value = cleanPromptOutput(llmValue);
							return value;
						}
					}
				}
			}
		}
		return str;
    }

    /**
	 * 获取许可分组ID
	 */
	public static Long getGroupID() {
		Long groupId = 0L;
		if(ErCommonUtils.isXkModeType()){
			groupId = XK_GROUPID;
		} else {
			groupId = XH_GROUPID;
		}
		return groupId;
	}

	/**
	 * Read, increment and write of the used-license counter, serialized across nodes by a
	 * distributed lock named ERAI plus the group ID. Each successful run adds one: a stored 4
	 * becomes 5, 5 is written to er_stdconfig and 5 is sent to the license service. With no stored
	 * row, getUsedLicNumber gives 0 and a new row holding 1 is inserted. Returns false when the
	 * lock isn't obtained within 1000 ms or any step throws.
	 */
	public static boolean doWritebackLicGroupAssignCount() {

		boolean ret = false;
		// 获取许可分组ID
		Long groupId = getGroupID();
		String key = "ERAI" + groupId;

		try (DLock lock = DLock.create(key)) {
			//获取锁
			boolean lockFlag = lock.tryLock(1000);
			if(lockFlag){
				//获取licence总数
				int totalNumber = LicenseServiceHelper.getTotalNumber(groupId);
				//获取使用总数
				int usedNumber = getUsedLicNumber(key) + 1;

				//保存使用数量
				DynamicObject queryOne = QueryServiceHelper.queryOne("er_stdconfig", "value", new QFilter[]{new QFilter("key", "=", key)});
				// The lock key doubles as the er_stdconfig key that getUsedLicNumber reads, so the
				// insert and the update act on the same row.
				if (queryOne == null) {
					// A new row needs its fid generated for t_er_stdconfig before the insert.
					long[] pkids = DB.genLongIds("t_er_stdconfig", 1);
					List<Object[]> insertList = new LinkedList<>();

					insertList.add(new Object[] {pkids[0],key, String.valueOf(usedNumber)});
					String insertSql = "INSERT INTO t_er_stdconfig(fid,fkey,fvalue) values (?,?,?)";
					DB.executeBatch(DBRoute.of("er"), insertSql, insertList);
				} else {
					List<Object[]> updateList = new LinkedList<>();


					updateList.add(new Object[] {String.valueOf(usedNumber),key});
					String updateSql = "update t_er_stdconfig set fvalue = ? where fkey = ?";
					DB.executeBatch(DBRoute.of("er"), updateSql, updateList);
				}
				//回传要修改的licencegroup的总人数
				Map<Long, Integer> groupIdAndCount = new HashMap<>(1);
				groupIdAndCount.put(groupId, usedNumber);
				ret = LicenseServiceHelper.updateLicGroupAssignCount(groupIdAndCount);
				logger.info("doWritebackLicGroupAssignCount ret {} {} {}",ret,totalNumber,usedNumber);
			}else{
				logger.info("doWritebackLicGroupAssignCount 获取锁失败");
			}
		} catch (Exception ex){
			logger.error("doWritebackLicGroupAssignCount error",ex);
		}
		logger.info("doWritebackLicGroupAssignCount ret {}" ,ret);
		return ret;
	}

	/**
	 * Stops at the first successful write-back. After MAX_TRY_TIMES failures it returns silently,
	 * leaving the errors only in the log.
	 */
	public static void writebackLicGroupAssign() {
		//回传失败则重试
		for (int i=0;i<MAX_TRY_TIMES;i++) {
			boolean writebackRes=doWritebackLicGroupAssignCount();
			if(writebackRes) {
				break;
			}

		}
	}

	/**
	 * The argument is the full config key, ERAI plus the group ID, not the bare group ID. A
	 * missing row, a non-numeric value or a failed query all give 0.
	 */
	public static int getUsedLicNumber(String groupId) {
		int usedLicNumber = 0;
		try {
			//从标准配置表里读取使用数量
			DynamicObject queryOne = QueryServiceHelper.queryOne("er_stdconfig", "value", new QFilter[]{new QFilter("key", "=", groupId)});
			if (queryOne != null) {
				usedLicNumber = Integer.parseInt(queryOne.getString("value"));
			}
		} catch (Exception e) {
			logger.error("getUsedLicNumber error", e);
		}
		logger.info("usedLicNumber {} ",usedLicNumber);
		return usedLicNumber;
	}

	/**
	 * Counts pending message-center tasks for the given user only; the total comes straight from
	 * MessageCenterServiceHelper.
	 */
	public static Long getToHandleTaskCountByUserId(Long userId) {
		Long total = 0L;
		MessageCenterParams messageCenterParams = new MessageCenterParams();
		messageCenterParams.setUserId(userId);
		total = MessageCenterServiceHelper.getToHandleTaskCount(messageCenterParams);
		logger.info("getToHandleTaskCountByUserId total {} ",total);
		return total;
	}

	/**
	 * Replaces the user's menu list for one menu group. params needs a non-blank id (the menu
	 * group) and a non-empty items array whose entries carry numeric id strings; anything else is
	 * logged and ignored. Existing er_memu_user_relsetting rows for that group and user are
	 * deleted before new ones are saved, so both steps run in one required transaction and under a
	 * lock to keep concurrent saves from interleaving.
	 */
	public static void saveWorkbench(Long userId, JSONObject params) {
		//是否为空判断
		if (params == null || org.apache.commons.lang3.StringUtils.isBlank(params.getString("id")) || params.getJSONArray("items") == null || params.getJSONArray("items").size() == 0) {
			logger.info("saveWorkbench回传数据不符合要求 {}", params != null ? params.toJSONString() : "");
			return;
		}
		//执行保存逻辑
		try (TXHandle txHandle = TX.required()) {

			try {
				String entityId = "er_memu_user_relsetting";
				try (DLock dLock = DLock.create("er_" + entityId + RequestContext.get().getCurrUserId())) {
					// If the 10 second lock wait runs out, nothing is deleted or saved and only an
					// error is logged; the call still returns normally.
					if (dLock.tryLock(10000)) {
						int res = DeleteServiceHelper.delete(entityId,
								new QFilter[]{new QFilter("menugroup", "=", params.getString("id")), new QFilter("user", "=", userId)});
						logger.info("DeleteServiceHelper.delete: {} 数量为 {}", entityId, res);
						JSONArray items = params.getJSONArray("items");
						DynamicObject[] dyns = new DynamicObject[items.size()];
						String id = params.getString("id");
						Set<String> idSets = new HashSet<>();
						// menuorder follows the position in items, starting at 1, so item order
						// sets display order. An item id that repeats within the group is skipped,
						// so ids [7, 9, 7] give rows for 7 with order 1 and 9 with order 2 only.
						for (int i = 0; i < items.size(); i++) {
							if (!idSets.contains(items.getJSONObject(i).getString("id") + "&" + id)) {
								idSets.add(items.getJSONObject(i).getString("id") + "&" + id);
								MainEntityType memuUserRelsetting = EntityMetadataCache.getDataEntityType(entityId);
								dyns[i] = new DynamicObject(memuUserRelsetting, ORM.create().genLongId(memuUserRelsetting));
								dyns[i].set("status", "C");
								dyns[i].set("creator", userId);
								dyns[i].set("modifier", userId);
								dyns[i].set("user", userId);
								dyns[i].set("enable", "1");
								dyns[i].set("menuorder", i + 1);
								dyns[i].set("menugroup", id);
								// Long.valueOf throws on a non-numeric item id. The catch below
								// then rolls the transaction back.
								dyns[i].set("menu", Long.valueOf(items.getJSONObject(i).getString("id")));
								dyns[i].set("modifytime", new Date());
								dyns[i].set("createtime", new Date());
							}
						}
						OperationServiceHelper.executeOperate("save", entityId, Arrays.stream(dyns).filter(d -> d != null).toArray(DynamicObject[]::new), OperateOption.create());
					} else {
						logger.error("save: {}获取锁超时", entityId);
					}
				} catch (Exception lockException) {
					// Any failure while holding the lock, including one from delete or save, marks
					// the transaction for rollback, which also undoes the earlier delete. The
					// failure is then rethrown wrapped in a RuntimeException.
					txHandle.markRollback();
					throw new RuntimeException(lockException);
				}
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		}
	}

/*
 * Gathers lookups for reimbursement and travel flows. It counts the current user's bills that can
 * still be reimbursed, by category, and names the single category when only one has bills. It
 * decides from the company parameter of the user's main job, and from a whitelist, whether a trip
 * request is needed. It also turns a travel supplier and operation type into a control key.
 * getControlKey relies on two tables that getSupplierControlKeyMap and getSupplierDefalutMap
 * rebuild on every call. The only shared state is the fixed SUPPLIER_KEY_LIST and the class
 * logger.
 */

/*
 * Holds only static members, so every helper can be called without creating or setting up an
 * instance.
 */

    /**
     * 获取代报销单据数量
     *
     * @param userId 用户
     * @return 代报销单据数量
     */
    public static Map<String, Object> getNotReimburseCount(Long userId) {
        // The start time is taken before the six queries so the log at the end reports their
        // combined duration.
        long starttime = System.currentTimeMillis();
        ORM orm = ORM.create();
        // A bill counts as the user's when the user is its applier, its creator, or one of the ids
        // in the multi-valued projectower base data; this same filter is reused in every count
        // below.
        QFilter userFilter = new QFilter("applier", "=", userId);
        userFilter.or("creator", "=", userId)
                .or(new QFilter("projectower.FBASEDATAID_id", "in", Collections.singletonList(userId)));

        // 一年前时间
        QFilter timeFilter = new QFilter("createtime", ">", ErCommonUtils.getDateFromLocalDate(LocalDate.now().minusYears(1)));
        // 费用申请单
        QFilter[] dailyApplybillFilter = new QFilter[]{QFilter.of("billstatus='E' and balanceamount>0"), userFilter, timeFilter};
        // Each count runs one query on its own entity, using its status and balance condition plus
        // the shared user filter and the one-year createtime filter.
        int dailyApplyBill_count = orm.count("fi.er.dailyapplybill", "er_dailyapplybill", dailyApplybillFilter);
        // 借款单
        QFilter[] dailyLoanbillFilter = new QFilter[]{QFilter.of("billstatus='G' and balanceamount>0"), userFilter, timeFilter};
        int dailyLoanBill_count = orm.count("fi.er.dailyloanbill", "er_dailyloanbill", dailyLoanbillFilter);
        // 合同台账单
        // 非框架 and 有剩余报销金额 or 框架
        QFilter contractbillQFilter = QFilter.of("balanceamount > 0 and frameworkcontract = ?", "0");
        QFilter frameworkcontractbillQFilter = QFilter.of("frameworkcontract = ?", "1");
        // Contract bills qualify when they are non-framework with a positive balance, or framework
        // with any balance; the two alternatives are joined before going into the array so they
        // stay grouped apart from the status, detailtype, user and time conditions.
        QFilter[] contractbillFilter = new QFilter[]{
                // 审核完成
                new QFilter("billstatus", "in", Lists.newArrayList('E', 'F')),
                // 过滤掉 非框架合同 并且 剩余额度为0 的数据
                contractbillQFilter.or(frameworkcontractbillQFilter),
                // 用于申请
                QFilter.of("detailtype = 'biztype_applybill'"), userFilter, timeFilter};
        int contractbill_count = orm.count("fi.er.contractbill", "er_contractbill", contractbillFilter);
        // 立项单
        QFilter[] applyprojectbillFilter = new QFilter[]{new QFilter("billstatus", "=", 'E'), QFilter.of("balanceamount > 0"), QFilter.of("detailtype = 'biztype_applybill'"), userFilter, timeFilter};
        int applyprojectbill_count = orm.count("fi.er.applyprojectbill", "er_applyprojectbill", applyprojectbillFilter);
        // 出差申请单（非借款）
        QFilter[] tripReqbillFilter = new QFilter[]{QFilter.of("isloan='0' and billstatus='E'"), userFilter, timeFilter};
        // This count and the next both read er_tripreqbill but split on isloan, so one trip
        // request is never counted in both.
        int auditTripReqBill_count = orm.count("fi.er.tripreqbill", "er_tripreqbill", tripReqbillFilter);
        // 出差借款申请单
        QFilter[] tripReqLoanbillFilter = new QFilter[]{QFilter.of("isloan='1' and billstatus='G' and balanceamount > 0"), userFilter, timeFilter};
        int loanTripReqBill_count = orm.count("fi.er.tripReqLoanbill", "er_tripreqbill", tripReqLoanbillFilter);

        logger.info(String.format("当前用户(%d)各类待报销的单据数据情况如下:"
                        + "费用申请单:%d,借款单:%d, 出差申请单:%d, 出差申请单借款单:%d,合同台账单:%d，立项单:%d",
                userId, dailyApplyBill_count, dailyLoanBill_count, auditTripReqBill_count, loanTripReqBill_count, contractbill_count, applyprojectbill_count)
        );

        // 总数
        long totalCount = dailyApplyBill_count + dailyLoanBill_count + contractbill_count + applyprojectbill_count + auditTripReqBill_count + loanTripReqBill_count;

        // The six category values are int counts boxed as Integer, while totalCount is boxed as
        // Long, so readers of the map must cast each one to match.
        Map<String, Object> countMap = new HashMap<>();
        countMap.put("dailyApplyCount", dailyApplyBill_count);
        countMap.put("dailyLoanCount", dailyLoanBill_count);
        countMap.put("tripReqCount", auditTripReqBill_count);
        countMap.put("loanTripReqCount", loanTripReqBill_count);
        countMap.put("applyprojectbillCount", applyprojectbill_count);
        countMap.put("contractbillCount", contractbill_count);
        countMap.put("totalCount", totalCount);
        // 只有一类待报销单据时返回其单据类型，否则为空
        if (dailyApplyBill_count > 0 && dailyLoanBill_count == 0 && auditTripReqBill_count == 0 && loanTripReqBill_count == 0 && applyprojectbill_count == 0 && contractbill_count == 0) {
            // billtype is set only when exactly one category has bills; for example, counts of
            // 2,0,0,0,0,0 give totalCount 2 and er_dailyapplybill.
            countMap.put("billtype", "er_dailyapplybill");
        } else if (dailyApplyBill_count == 0 && dailyLoanBill_count > 0 && auditTripReqBill_count == 0 && loanTripReqBill_count == 0 && applyprojectbill_count == 0 && contractbill_count == 0) {
            countMap.put("billtype", "er_dailyloanbill");
        } else if (dailyApplyBill_count == 0 && dailyLoanBill_count == 0 && auditTripReqBill_count == 0 && loanTripReqBill_count == 0 && applyprojectbill_count == 0 && contractbill_count > 0) {
            countMap.put("billtype", "er_contractbill");
        } else if (dailyApplyBill_count == 0 && dailyLoanBill_count == 0 && auditTripReqBill_count == 0 && loanTripReqBill_count == 0 && applyprojectbill_count > 0 && contractbill_count == 0) {
            countMap.put("billtype", "er_applyprojectbill");
        } else if (dailyApplyBill_count == 0 && dailyLoanBill_count == 0 && (auditTripReqBill_count > 0 || loanTripReqBill_count > 0) && applyprojectbill_count == 0 && contractbill_count == 0) {
            // The two trip counts share one form, so 1 plain and 3 loan trip requests with every
            // other count at 0 still give er_tripreqbill.
            countMap.put("billtype", "er_tripreqbill");
        } else {
            // An empty string covers both no bills and mixed categories, for example 1 apply bill
            // plus 1 loan bill.
            countMap.put("billtype", "");
        }

        logger.info("getNotReimburseCount data:耗时 {}ms", (System.currentTimeMillis() - starttime));
        return countMap;
    }

    /**
     * 是否需要申请出差申请单
     *
     * @return 是否需要
     */
    public static boolean isNeedTripReqBill() {
        // 获取当前用户
        // 获取主任职对应配置
        // 根据配置判断大模型中是否需要出差申请单
        Long userId = RequestContext.get().getCurrUserId();
        // The user record is read from cache by the id in the request context, and its entryentity
        // rows are the user's job entries.
        DynamicObject userInfo = BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user");

        // The main job is the first entry whose ispartjob is false; if there is none, the control
        // type stays "0" and the method returns false.
        Optional<DynamicObject> mainJobOp = userInfo.getDynamicObjectCollection("entryentity").stream().filter(row -> !row.getBoolean("ispartjob")).findFirst();


        String tripReverseControlType = "0";
        if (mainJobOp.isPresent()) {
            // The company is resolved from the main job's department, and the trip control
            // parameter is then read for that company.
            Long companyId = CoreBaseBillServiceHelper.initCompanyByDept(ErCommonUtils.getPk(mainJobOp.get().getDynamicObject("dpt")));
            tripReverseControlType = SystemParamterUtil.getTripReserveControlType(companyId);
        }
        // 不预造，跳过,不需要预造
        if (org.apache.commons.lang3.StringUtils.equals(tripReverseControlType, "0")) {
            return false;
        } else if (org.apache.commons.lang3.StringUtils.equals(tripReverseControlType, "2")) {
            // A value of "2" always requires a trip request; any other value except "0" falls to
            // the whitelist query, where an enabled entry for the user means no request is needed.
            return true;
        } else {
            // 不在白名单中的用户需要出差申请单
            return !QueryServiceHelper.exists("er_businesswhitelist",
                    new QFilter[]{new QFilter("user", "=", userId),
                            new QFilter("enble", "=", Boolean.TRUE)});
        }
    }

    /**
     * 根据可控制产品、可控制产品分录，获取完整标识
     *
     * @param supplier      供应商
     * @param operationtype 业务类型
     * @return 标识
     */
    public static String getControlKey(String supplier, String operationtype) {
        // An unknown supplier, null included since a HashMap accepts a null key, leaves this empty
        // string as the result.
        String key = "";
        Map<String, String> supplierKeyMap = ErAIUtils.getSupplierControlKeyMap();

        // 供应商未定义时返回空标识
        if (supplierKeyMap.containsKey(supplier)) {
            // The key is the supplier's prefix, an underscore, then the operation type; a blank
            // type leaves a bare "prefix_" that matches no rename below and goes on to the default
            // check.
            key = supplierKeyMap.get(supplier) + "_" + (org.apache.commons.lang3.StringUtils.isBlank(operationtype) ? "" : operationtype);

            // These branches map composed keys to the control ids they stand for; for example,
            // prefix dtg with type plane gives dtg_plane and then dtg_plane_in.
            if ("dtg_plane".equals(key) || "dtg_hotel".equals(key)) {
                key += "_in";
            } else if ("travelnoone_plane".equals(key)) {
                key = "travelnoone_domair";
            } else if ("travelnoone_dinner".equals(key)) {
                key = "travelnoone_meal";
            } else if ("fj_plane".equals(key)) {
                key = "fj_domair";
            } else if ("fj_hotel".equals(key)) {
                key = "fj_domhotel";
            } else if ("qicheng_list".equals(key)) {
                key = "qicheng_domairorder";
            } else if ("qicheng_plane".equals(key)) {
                key = "qicheng_domair";
            } else if ("qicheng_hotel".equals(key)) {
                key = "qicheng_domhotel";
            } else if ("didi_hotel".equals(key)) {
                key = "didi_domhotel";
            } else if ("didi_plane".equals(key)) {
                key = "didi_domair";
            } else if ("corp_plane".equals(key)) {
                key = "corp_domair";
            } else if (key.contains("qym")) {
                // This matches any key containing "qym", so every operation type for that prefix
                // becomes qym_login.
                key = "qym_login";
            } else if ("tripbiz_plane".equals(key)) {
                key = "tripbiz_domair";
            }

            // 标识不可用时取供应商默认标识
            if (!alltripControlIds.contains(key)) {
                // When the composed key is not in alltripControlIds, the supplier's entry in the
                // default map is used instead, and a missing or blank default gives "".
                Map<String, String> supplierDefalutMap = ErAIUtils.getSupplierDefalutMap();
                key = org.apache.commons.lang3.StringUtils.isBlank(supplierDefalutMap.get(supplier)) ? "" : supplierDefalutMap.get(supplier);
            }
        }
        return key;
    }

    /**
     * 供应商、业务品牌标识 map
     *
     * @return map
     */
    public static Map<String, String> getSupplierControlKeyMap() {
        // A new map is built on every call, so a caller that changes it affects no other caller.
        Map<String, String> controlMap = new HashMap<>(11);
        controlMap.put("CHAILVYIHAO", "travelnoone");
        controlMap.put("DIDI", "didi");
        controlMap.put("XIECHENG", "corp");
        controlMap.put("TONGCHENG", "dtg");
        controlMap.put("ALI", "ali");
        controlMap.put("QICHENG", "qicheng");
        controlMap.put("MEIYA", "meiya");
        controlMap.put("MEITUAN_NEW", "mt");
        controlMap.put("FANJIA", "fj");
        controlMap.put("GAODE", "gaode");
        controlMap.put("ALIQIYEMA", "qym");
        controlMap.put("TripBiz", "tripbiz");
        return controlMap;
    }

    /**
     * Arrays.asList gives a fixed-size list. add and remove throw UnsupportedOperationException,
     * while set writes into this shared instance.
     */
    private static final List<String> SUPPLIER_KEY_LIST = Arrays.asList(
            "CHAILVYIHAO",
            "DIDI",
            "XIECHENG",
            "TONGCHENG",
            "ALI",
            "QICHENG",
            "MEIYA",
            "MEITUAN_NEW",
            "FANJIA",
            "GAODE",
            "ALIQIYEMA");

    /**
     * 可控制的产品品牌标识 List
     *
     * @return list
     */
    public static List<String> getSupplierKeyList() {
        // The shared list is returned without copying, so a set call by one caller changes what
        // every later caller sees.
        return SUPPLIER_KEY_LIST;
    }

    /**
     * 供应商  默认控件标识
     *
     * @return map
     */
    public static Map<String, String> getSupplierDefalutMap() {
        // This map is keyed by the Supplier enum's getValue strings and gives each supplier's
        // fallback control key for getControlKey.
        Map<String, String> supplierDefalutMap = new HashMap<>(10);
        supplierDefalutMap.put(Supplier.CHAILVYIHAO.getValue(), "travelnoone_home");
        supplierDefalutMap.put(Supplier.XIECHENG.getValue(), "corp_home");
        supplierDefalutMap.put(Supplier.DIDI.getValue(), "didi_home");
        supplierDefalutMap.put(Supplier.GAODE.getValue(), "gaode_car");
        supplierDefalutMap.put(Supplier.TONGCHENG.getValue(), "dtg_home");
        supplierDefalutMap.put(Supplier.ALI.getValue(), "ali_home");
        supplierDefalutMap.put(Supplier.QICHENG.getValue(), "qicheng_home");
        supplierDefalutMap.put(Supplier.MEIYA.getValue(), "meiya_home");
        supplierDefalutMap.put(Supplier.MEITUAN_NEW.getValue(), "mt_dinner");
        supplierDefalutMap.put(Supplier.FANJIA.getValue(), "fj_home");
        supplierDefalutMap.put(Supplier.ALIQIYEMA.getValue(), "qym_login");
        return supplierDefalutMap;
    }

    /**
     * 需要代报销的信息 Map
     */
    @Deprecated
    public static Map<String, Object> getNotReimburseDataMap(Long userId){
        // Always returns a new empty map whatever userId is passed, so the argument has no effect.
        return new HashMap<>(0);
    }


    public static void pushReimView(List<Long> srcBillIds, String srcBilltype, String targetBilltype, IFormView view) {
        // Passes a new empty HashMap as the fifth argument, so callers with no extra parameters
        // need not build one.
        pushReimView(srcBillIds, srcBilltype, targetBilltype, view, new HashMap());
    }

/*
 * Checks whether selected source bills may be pushed to a downstream bill from the mobile AI
 * assistant, builds and sends the travel single-sign-on card, and prepares mobile list display
 * parameters. checkToDoReimLogic loads the selected bills, runs checks chosen by source bill type
 * and returns the first failure message, or an empty string when pushing may go ahead.
 * sendTripLoginInfoMsg optionally gates on an approval whitelist, then relies on
 * genTripLoginInfoMsg to turn enabled workbench menus into a single jump card. showMobileList is
 * independent and only fills a MobileListShowParameter.
 */

/*
 * AI助手工具类
 */

    /*
     * Shared by the static methods to record why a check or message build stopped early.
     */

    /**
     * AI推下游单据支持性校验
     *
     * @param srcBilltype 来源单据实体标识
     * @param targetBillType 目标单据实体标识
     * @param billIdNoMap 待推的单据id
     * @return 校验不通过时的提示信息，校验通过时为空串
     */
    public static String checkToDoReimLogic(String srcBilltype, String targetBillType, Map<Long, String> billIdNoMap) {
        // A blank type or empty id map returns a generic request-error message rather than an
        // empty string, so the caller treats it as a failure instead of a pass.
        if (org.apache.commons.lang3.StringUtils.isBlank(srcBilltype) || billIdNoMap == null || billIdNoMap.isEmpty()) {
            logger.info("billtype or billids is null {}", srcBilltype);
            return ResManager.loadKDString("请求连接出现异常。", "ErrorHandle_9", "fi-er-business");
        }
        // The map keys are the bill ids; the values are bill numbers, used only in the daily-apply
        // message.
        List<Long> idList = new ArrayList<>();
        billIdNoMap.keySet().forEach(id -> idList.add(id));
        QFilter qFilter = new QFilter("id", "in", idList);
        // The result is keyed by primary key; if none of the ids load, the method returns an empty
        // string and the push is allowed.
        Map<Object, DynamicObject> billMap = BusinessDataServiceHelper.loadFromCache(srcBilltype, new QFilter[]{qFilter});
        if (billMap == null || billMap.size() <= 0) {
            return "";
        }
        List<DynamicObject> bills = billMap.values().stream().collect(Collectors.toList());
        // Each case returns at the first failed rule; falling out of the switch means every rule
        // for that type passed.
        switch (srcBilltype) {
            case "er_tripreqbill":
                // When this helper returns true for the selected ids, the whole selection is
                // rejected before any per-bill check runs.
                if (TripReimburseTypeControlUtils.companyIsSame(idList)) {
                    return ResManager.loadKDString("当前选择的出差申请单的申请人公司不一致，请重新选择。", "TripReqList_9", "fi-er-formplugin");
                }
                for (DynamicObject tripReqBill : bills) {
                    // The parameter is read per bill, using that bill's company, so bills from
                    // different companies may take different paths.
                    int reqbilltoreimbursecount = SystemParamterUtil.getloancheckparam(ErCommonUtils.getPk(tripReqBill.getDynamicObject("company")),
                            "reqbilltoreimbursecount");
                    // Only when the parameter is 0 does the unused-order warning apply; a
                    // non-blank warning for any one bill stops the check.
                    if (reqbilltoreimbursecount == 0) {
                        List<Object> reqBillList = new ArrayList<>();
                        reqBillList.add(tripReqBill);
                        String warningStr = TripNotReimbursedOrderUtil.getNotUsedOrderWarningStrByReq(reqBillList);
                        if (org.apache.commons.lang3.StringUtils.isNotBlank(warningStr)) {
                            return warningStr;
                        }
                    }
                    DynamicObject company = tripReqBill.getDynamicObject("company");
                    // Falls back to the default root org when the bill has no company, so the loan
                    // check type lookup always gets an id.
                    Long companyid = OrgRootOrgUtil.getDefaultRootOrgId(1L);
                    if (company != null) {
                        companyid = company.getLong("id");
                    }
                    Object LoanCheckType = ErCommonUtils.getLoanCheckType(companyid);
                    // A missing loan check type is treated as "1", which turns on the
                    // multi-currency test below.
                    String loanType = (LoanCheckType == null ? "1" : LoanCheckType.toString());
                    if (org.apache.commons.lang3.StringUtils.equals(loanType, "1")) {
                        DynamicObjectCollection tripEntry = tripReqBill.getDynamicObjectCollection("tripentry");
                        Set<Object> tripCurrencySet = new HashSet<>();
                        for (DynamicObject tripEntryItem : tripEntry) {
                            // A null currency is added as its own value, so one entry with a
                            // currency and one without make the set size 2 and reject the bill.
                            Object tripCurrency = tripEntryItem.get("tripcurrency");
                            tripCurrencySet.add(tripCurrency);
                        }
                        if (tripCurrencySet.size() > 1) {
                            return ResManager.loadKDString("多币种出差申请借款单的报销，请使用PC端操作。", "TripReqList_3", "fi-er-formplugin");
                        }
                    }
                }
                break;
            case "er_dailyapplybill":
                for (DynamicObject dailyApplyBill : bills) {
                    DynamicObjectCollection entries = dailyApplyBill.getDynamicObjectCollection("expenseentryentity");
                    if (entries != null && entries.size() > 0) {
                        // A missing entry currency maps to 0L, so entries with currency 7 and no
                        // currency give {7, 0} and the bill is rejected as multi-currency.
                        Set<Long> currencyIdSet = entries.stream().map(v -> v.getDynamicObject("entrycurrency") == null
                                ? 0L : (Long) v.getDynamicObject("entrycurrency").getPkValue()).collect(Collectors.toSet());
                        if (currencyIdSet != null && currencyIdSet.size() > 1) {
                            // 费用申请单存在多个币种。移动端不支持多币种报销，请前往PC端报销。
                            return ResManager.loadKDString("费用申请单存在多个币种。移动端不支持多币种报销，请前往PC端报销。",
                                    "ErDailyApplyBillListPlugin_4", "fi-er-formplugin");
                        }
                    }
                }
                // This runs once over all selected ids after the currency loop; when any of them
                // has a daily loan downstream, the message is built from the whole collection of
                // bill numbers.
                boolean flag = BotpDrawServiceUtil.existDownBill(billIdNoMap, "er_dailyapplybill", "er_dailyloanbill");
                if (flag) {
                    // 单据%s关联有借款，请从对应借款单下推。
                    return String.format(ResManager.loadKDString("%s关联有借款，请从对应借款单下推。", "ErDailyApplyBillListPlugin_5", "fi-er-formplugin"),
                            billIdNoMap.values());
                }
                break;
            case "er_applyprojectbill":
                // Both sets live outside the bill loop, so units and cost companies are compared
                // across all selected project bills, not just within one.
                Set<Long> unitIdSet = new HashSet<>();
                Set<Long> companyIdSet = new HashSet<>();
                for (DynamicObject projectBill : bills) {
                    DynamicObjectCollection entityCollection = projectBill.getDynamicObjectCollection("expenseentryentity");
                    if (entityCollection != null && entityCollection.size() > 0) {
                        // Missing units map to 0L, so an entry without a unit next to one with
                        // unit 5 already counts as two units.
                        Set<Long> idSet = entityCollection.stream().map(v -> v.getDynamicObject("entrywlunit") == null
                                ? 0L : (Long) v.getDynamicObject("entrywlunit").getPkValue()).collect(Collectors.toSet());
                        if (idSet != null && !idSet.isEmpty()) {
                            unitIdSet.addAll(idSet);
                        }
                        if (unitIdSet.size() > 1) {
                            // 移动端不支持立项多往来单位报销，请前往PC端进行操作。
                            return ResManager.loadKDString("移动端不支持立项多往来单位报销，请前往PC端进行操作。",
                                    "ERDailyloanMobileListPlugin_5", "fi-er-formplugin");
                        }
                        Set<Long> idSet1 = entityCollection.stream().map(v -> v.getDynamicObject("entrycostcompany") == null
                                ? 0L : (Long) v.getDynamicObject("entrycostcompany").getPkValue()).collect(Collectors.toSet());
                        if (idSet1 != null && !idSet1.isEmpty()) {
                            companyIdSet.addAll(idSet1);
                        }
                        if (companyIdSet.size() > 1) {
                            // 移动端不支持立项多核算组织报销，请前往PC端进行操作。
                            return ResManager.loadKDString("移动端不支持立项多核算组织报销，请前往PC端进行操作。",
                                    "ERDailyloanMobileListPlugin_6", "fi-er-formplugin");
                        }
                    }
                    // The bill number is passed as the argument that fills the %s placeholder in
                    // the message.
                    if (PublicUpBillUtil.publicreimHasDownBill((Long) projectBill.getPkValue())) {
                        // 单据“%s”已存在在途下游单据，不允许再推对公报销单。
                        return ResManager.loadKDString("单据“%s”已存在在途下游单据，不允许再推对公报销单。",
                                "ProjectPushValidatePlugin_1", "fi-er-formplugin", projectBill.getString("billno"));
                    }
                    // Checked after the public reimbursement test, so a bill with both kinds of
                    // downstream bill reports the first message.
                    if (PublicUpBillUtil.hasDownOnwayRepayBills(srcBilltype, (Long) projectBill.getPkValue())) {
                        // 单据“%s”已存在在途下游还款单，不允许同时关联预付/借款/报销。
                        return ResManager.loadKDString("单据“%s”已存在在途下游还款单，不允许同时关联预付/借款/报销。",
                                "ProjectPushValidatePlugin_2", "fi-er-formplugin", projectBill.getString("billno"));
                    }
                }
                break;
            case "er_contractbill":
                // One call covers all selected contracts; any on-way public reimbursement among
                // them blocks the entire selection.
                List listpub = ContractUtil.checkHasOnWayBills(idList.toArray(new Long[idList.size()]), "publicreimburse");
                if (listpub.size() > 0) {
                    //存在未完成的下游单据，请先完成流程后再进行操作报销。
                    return ResManager.loadKDString("存在未完成的下游单据，请先完成流程后再进行操作报销。"
                            , "ER-P-753562", "fi-er-business");
                }
                // These sets collect values that must match across several contracts; a size above
                // 1 means the selection mixes values.
                Set<Boolean> frameContractSet = Sets.newHashSetWithExpectedSize(1);
                Set<Boolean> iscurencySet = Sets.newHashSetWithExpectedSize(1);
                Set<Long> companySet = Sets.newHashSetWithExpectedSize(1);
                Set<Long> costcompanySet = Sets.newHashSetWithExpectedSize(1);
                Set<String> partbtypeSet = Sets.newHashSetWithExpectedSize(1);
                Set<String> partb = Sets.newHashSetWithExpectedSize(1);
                Set<String> errFields = new HashSet<>();
                // Row counter for the project-contract message; it only advances after a bill
                // passes every per-bill check.
                int i = 0;
                for (DynamicObject contractbill : bills) {
                    String contractType = SystemParamterUtil.getRelationContract(contractbill.getDynamicObject("company") != null
                            ? (Long) contractbill.getDynamicObject("company").getPkValue() : 0L);
                    frameContractSet.add(contractbill.getBoolean("frameworkcontract"));
                    // Counting from the loop, if the third bill has relation type "0", i is 2 and
                    // the message names row 3.
                    if ("0".equals(contractType)) {
                        return String.format(ResManager.loadKDString("第%1$s行单据，集成设置关联合同为项目云合同，合同台账不允许下推对公单据。"
                                , "ContractBillList_5", "fi-er-formplugin"), i + 1);
                    }
                    // The end-date rule applies only when the configuration returns false.
                    Boolean contractdeadlinecontrol = ErStdConfig.getContractDeadlineControl();
                    if (!contractdeadlinecontrol && contractbill.getDate("enddate") != null) {
                        // Both dates go through a string round trip to drop the time of day, so a
                        // contract ending today still passes and one that ended yesterday fails.
                        Date enddate = TripCommonUtil.strToDate(TripCommonUtil.DateToStr(contractbill.getDate("enddate"))
                                , "yyyy-MM-dd");
                        Date now = TripCommonUtil.strToDate(TripCommonUtil.DateToStr(new Date())
                                , "yyyy-MM-dd");
                        if (now.after(enddate)) {
                            return String.format(ResManager.loadKDString("单据“%1$s”已超过合同截止日期，无法下推“%2$s”。"
                                    , "ContractBillList_21", "fi-er-formplugin"), contractbill.getString("billno")
                                    , ResManager.loadKDString("对公报销单", "ApplyPayMobEdit_1", "fi-er-formplugin"));
                        }
                    }
                    // Tested inside the loop, so a mix of framework and non-framework contracts is
                    // reported as soon as the second kind appears.
                    if (frameContractSet.size() > 1) {
                        return String.format(ResManager.loadKDString("不允许同时选择框架合同与非框架合同下推%1$s。"
                                , "ContractBillList_29", "fi-er-formplugin"), ResManager.loadKDString("对公报销单", "ApplyPayMobEdit_1", "fi-er-formplugin"));
                    }
                    if (PublicUpBillUtil.hasDownOnwayRepayBills(srcBilltype, (Long) contractbill.getPkValue())) {
                        // 单据“%s”已存在在途下游还款单，不允许同时关联预付/借款/报销。
                        return ResManager.loadKDString("单据“%s”已存在在途下游还款单，不允许同时关联预付/借款/报销。",
                                "ProjectPushValidatePlugin_2", "fi-er-formplugin", contractbill.getString("billno"));
                    }
                    // With a single contract there is nothing to compare, so it passes right after
                    // its own checks and the consistency sets stay unused.
                    if (bills.size() == 1) {
                        return "";
                    }
                    // 多张合同时收集需一致的字段
                    iscurencySet.add(contractbill.getBoolean("iscurrency"));
                    // Missing company or cost company is recorded as 0L, so a contract without one
                    // differs from a contract that has one.
                    companySet.add(contractbill.getDynamicObject("company") != null
                            ? (Long) contractbill.getDynamicObject("company").getPkValue() : 0L);
                    costcompanySet.add(contractbill.getDynamicObject("costcompany") != null
                            ? (Long) contractbill.getDynamicObject("costcompany").getPkValue() : 0L);
                    partbtypeSet.add(contractbill.getString("partbtype"));
                    partb.add(contractbill.getString("partb"));
                    i++;
                }
                // All mismatching fields are gathered before returning, so one message can name
                // several fields joined by commas.
                if (companySet.size() > 1) {
                    errFields.add(ResManager.loadKDString("申请人公司", "ContractUtil_42", "fi-er-business"));
                }
                if (costcompanySet.size() > 1) {
                    errFields.add(ResManager.loadKDString("核算组织", "ContractUtil_3", "fi-er-business"));
                }
                if (iscurencySet.size() > 1) {
                    errFields.add(ResManager.loadKDString("多币种", "ContractUtil_4", "fi-er-business"));
                }
                if (partbtypeSet.size() > 1) {
                    errFields.add(ResManager.loadKDString("乙方类型", "ContractUtil_5", "fi-er-business"));
                }
                if (partb.size() > 1) {
                    errFields.add(ResManager.loadKDString("乙方", "ContractUtil_6", "fi-er-business"));
                }
                if (errFields.size() > 0) {
                    String msg = String.join(",", errFields);
                    return String.format(ResManager.loadKDString("已选单据%1$s不一致，请检查。", "ContractUtil_1",
                            "fi-er-business"), msg);
                }
                break;
            // Daily loan bills and any other source type have no mobile checks here and always
            // pass.
            case "er_dailyloanbill":
            default:
                break;
        }
        // An empty string signals that no rule rejected the selection.
        return "";
    }

    /**
     * 点击AI助手推送差旅一键登录消息
     *
     * @param identifytype
     * @param approveType
     */
    public static boolean sendTripLoginInfoMsg(String identifytype, String approveType) {
        // Read once and used only for the whitelist lookup.
        long currUserId = RequestContext.get().getCurrUserId();
        // Only the "checkIsVip" approve type is gated; any other value skips the whitelist check
        // and goes straight to building the card.
        if ("checkIsVip".equals(approveType)) {
            Boolean isNoApprova = CommonServiceHelper.noApprovaWhiteList(currUserId, "1");
            if (!isNoApprova) {
                return false;
            }
        }
        // A null or empty card list means no usable travel menu, so nothing is sent and false is
        // returned.
        List<Object> dataList = genTripLoginInfoMsg();
        if (dataList == null || dataList.isEmpty()) {
            return false;
        }
        // Sends the card with the "tipsCard" type and an empty extra JSON object; true is returned
        // after this call.
        sendMsgToErAssistant(identifytype, "tipsCard", dataList, new JSONObject());
        return true;
    }

    /**
     * 生成差旅一键登录消息
     *
     * @return 消息数据，没有可用的商旅工作台菜单时为null
     */
    public static List<Object> genTripLoginInfoMsg() {
        // Only these fields are read from the cached workbench settings; the loop below uses
        // number, name, icon, supplier and the primary key.
        String selectfileds = "id,number,name,status,enable,formid,billtypename,opentype,operationtype,parameter,ismobile,url,color,icon,isvisible,supplier,appnum,appnumname";
        // Every Supplier value goes into the in filter, so only enabled menus tied to a known
        // supplier are loaded.
        Supplier[] values = Supplier.values();
        Map<Object, DynamicObject> allcustomItems = BusinessDataServiceHelper.loadFromCache("er_workbench_setting", selectfileds,
                new QFilter[]{new QFilter("enable", "=", true), new QFilter("supplier", "in", values)});
        // A menu passes the loop only when its supplier code is a key of this map and its value
        // is not FALSE.
        Map<String, Boolean> booleanMap = TripCommonUtil.isEnbleServer(getSupplierKeyList());
        ArrayList<JSONObject> supplierList = new ArrayList<>();
        for (DynamicObject item : allcustomItems.values()) {
            if (!booleanMap.containsKey(item.getString("supplier")) || Boolean.FALSE.equals(booleanMap.get(item.getString("supplier")))) {
                logger.info("商旅单点登录信息发送失败，菜单{}对应服务商{}未启用。", item.getString("number"), item.getString("supplier"));
                continue;
            }
            JSONObject supplierInfo = new JSONObject();
            // Each passing menu becomes a small JSON with id, localized name as text, icon and
            // supplier code, reused by both card layouts below.
            supplierInfo.put("id", ErCommonUtils.getPk(item).toString());
            supplierInfo.put("text", item.getLocaleString("name").getLocaleValue());
            supplierInfo.put("icon", item.getString("icon"));
            supplierInfo.put("supplierNumber", item.getString("supplier"));
            supplierList.add(supplierInfo);
        }
        if (supplierList.isEmpty()) {
            logger.info("商旅单点登录信息发送失败，没有可用的商旅工作台菜单。");
            // Callers must handle null here; sendTripLoginInfoMsg treats it as nothing to send.
            return null;
        }
        List<Object> dataList = new ArrayList<>();
        // 组装跳转卡片数据
        JSONObject json = new JSONObject();
        {
            ResManager.loadKDString("帮我生成机酒方案", "ErAIUtils_4", "fi-er-business");
            // The card object is added before it is filled; later puts still show in the list
            // because the list holds the same object.
            dataList.add(json);
            json.put("returnType", "itemclick");
            json.put("type", "jump");
            json.put("subtitle", ResManager.loadKDString("跳转至第三方平台将结束当前对话", "ErAIUtils_6", "fi-er-business"));
            // One supplier gives a direct jump card; two or more give one card whose list holds
            // every supplier entry.
            if (supplierList.size() == 1) {
                // 单个服务商：直接跳转至该服务商
                JSONObject supplierInfo = supplierList.get(0);
                // Copies id, text, icon and supplierNumber into the card; text is then replaced by
                // the "go to supplier" caption.
                json.putAll(supplierInfo);
                // The supplier's display name is looked up by its number; if none is found the
                // caption is built with an empty name.
                DynamicObject supplier = BusinessDataServiceHelper.loadSingle("er_biz_info",
                        "name", new QFilter[]{new QFilter("number", "=", supplierInfo.getString("supplierNumber"))});
                json.put("text", String.format(ResManager.loadKDString("前往%1$s预订机酒", "ErAIUtils_7", "fi-er-business"), supplier == null ? "" : supplier.getLocaleString("name").getLocaleValue()));
                json.put("title", String.format(ResManager.loadKDString("前往%1$s预订机酒", "ErAIUtils_7", "fi-er-business"), supplier == null ? "" : supplier.getLocaleString("name").getLocaleValue()));
                // Reads the text set just above, so this line must stay after the text put.
                json.put("warning", String.format(ResManager.loadKDString("即将结束对话并跳转至%1$s", "ErAIUtils_8", "fi-er-business"), json.getString("text")));
            } else {
                // 多个服务商：以列表展示全部服务商
                json.put("text", ResManager.loadKDString("前往第三方平台预订机酒", "ErAIUtils_9", "fi-er-business"));
                json.put("title", ResManager.loadKDString("前往第三方平台预订机酒", "ErAIUtils_9", "fi-er-business"));
                // The list shares the same supplier JSON objects built in the loop.
                json.put("list", supplierList);
            }
        }
        return dataList;

    }


    /**
     * 构建移动端列表展示参数
     *
     * @param billFormId
     * @param formId
     * @param appId
     * @param hasRight
     */
    public static MobileListShowParameter showMobileList(String billFormId, String formId, String appId, boolean hasRight) {
        MobileListShowParameter mobileListShowParameter = new MobileListShowParameter();
        // A null or blank argument leaves that property unset on the new parameter instead of
        // overwriting it with an empty value.
        if (billFormId != null && !org.apache.commons.lang3.StringUtils.isBlank(billFormId)) {
            mobileListShowParameter.setBillFormId(billFormId);
        }
        if (formId != null && !org.apache.commons.lang3.StringUtils.isBlank(formId)) {
            mobileListShowParameter.setFormId(formId);
        }
        if (appId != null && !org.apache.commons.lang3.StringUtils.isBlank(appId)) {
            mobileListShowParameter.setAppId(appId);
        }
        mobileListShowParameter.setHasRight(hasRight);
        // Every list built here opens as a floating view, whatever the other arguments are.
        mobileListShowParameter.getOpenStyle().setShowType(ShowType.Floating);
        return mobileListShowParameter;
    }

/*
 * Static helpers behind the expense AI workbench. They save a user's personal settings under a
 * distributed lock and a transaction, and build the workbench page configuration from three
 * sources: the workbench config record, the current user's er_tripsettingdata record and an
 * enabled supplier record, with fixed fallbacks. They also resolve list form ids from form
 * metadata, push source bills into reimbursement bills through the conversion service, and check
 * the AI license. pushReimView hands a single-page conversion result to showTargetBill.
 * getPageConfig reads the er_tripsettingdata records that savePersonalsetting writes, and it looks
 * up its config by the number from getWorkBenchConfigNumber.
 */

    /*
     * Shared by every method for timing, lock-timeout and license diagnostics.
     */

    /**
     * 保存用户个性化配置（不存在则新建）
     *
     * @param userId 用户id
     * @param params 需要保存的属性及对应值
     */
    public static void savePersonalsetting(Long userId, JSONObject params) {
        // A null params object is only logged and nothing is stored. An empty object still goes
        // on, and for a user without a record it creates one that holds only the fixed defaults.
        if (params == null) {
            logger.info("savePersonalsetting回传数据不符合要求");
            return;
        }
        String entityId = "er_tripsettingdata";
        // The lock key joins the entity id and the user id, so two saves for the same user run one
        // after the other while different users never block each other. The try-with-resources
        // releases the lock however the block exits.
        try (DLock dLock = DLock.create("er_" + entityId + userId)) {
            // Waits at most 10000 ms for the lock. On timeout the else branch only logs an error,
            // so the caller gets no exception and the settings are silently not saved.
            if (dLock.tryLock(10000L)) {
                QFilter qFilter = new QFilter("user", "=", userId);
                IErDao tripSettingDao = ErDaoFactory.getInstance(entityId);
                // Filtering by user alone means at most one settings record per user is expected,
                // and queryOne returns null when the user has none yet.
                DynamicObject dos = tripSettingDao.queryOne(new QFilter[]{qFilter});
                // Both flags are written only when their key is present, so the false default
                // never reaches the record. The Boolean cast throws ClassCastException if the JSON
                // carries a non-boolean such as the string "true".
                Boolean iscurrency = (Boolean) params.getOrDefault("iscurrency", false);
                Boolean ismultireimburser = (Boolean) params.getOrDefault("ismultireimburser", false);
                // For an existing record only the keys present in params are overwritten, and
                // every other stored field keeps its value.
                if (dos != null) {
                    if (params.containsKey("iscurrency")) {
                        dos.set("iscurrency", iscurrency);
                    }
                    if (params.containsKey("ismultireimburser")) {
                        dos.set("ismultireimburser", ismultireimburser);
                    }
                    if (params.containsKey("isShowAgentIcon")) {
                        // The agent icon flag is stored as the text "1" or "0". The identity check
                        // against Boolean.TRUE means that only a boolean true gives "1", while the
                        // string "true", null or anything else gives "0".
                        dos.set("isShowAgentIcon", params.get("isShowAgentIcon") == Boolean.TRUE ? "1" : "0");
                    }
                } else {
                    // A new record first gets the fixed reminder and push defaults plus the
                    // current date and the user id. Then the same optional keys as in the update
                    // branch are applied.
                    dos = tripSettingDao.getEmptyDynamicObject();
                    dos.set("date", new Date());
                    dos.set("user", userId);
                    dos.set("remaincyc", "before0");
                    dos.set("remaintime", "one");
                    dos.set("ispush", false);
                    dos.set("iscalendar", false);
                    if (params.containsKey("iscurrency")) {
                        dos.set("iscurrency", iscurrency);
                    }
                    if (params.containsKey("ismultireimburser")) {
                        dos.set("ismultireimburser", ismultireimburser);
                    }
                    if (params.containsKey("isShowAgentIcon")) {
                        dos.set("isShowAgentIcon", params.get("isShowAgentIcon") == Boolean.TRUE ? "1" : "0");
                    }
                }
                // The save runs inside a required transaction. A failed save marks the transaction
                // for rollback before rethrowing, and the outer catch wraps the error again, so
                // callers see a RuntimeException whose cause is another RuntimeException.
                try (TXHandle txHandle = TX.required()) {
                    try {
                        SaveServiceHelper.save(new DynamicObject[]{dos});
                    } catch (Exception e) {
                        txHandle.markRollback();
                        throw new RuntimeException(e);
                    }
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            } else {
                // This branch is reached only when tryLock timed out.
                logger.error("savePersonalsetting: {}获取锁超时", entityId);
            }
        }
    }

    /**
     * 显示生成的目标单据，只支持单张单据返回
     */
    public static void showTargetBill(IFormView view, PushArgs pushArgs,
                                      ConvertOperationResult convertResult, boolean showReport) {
        // The result is one of four show parameters: mobile or PC, each as basedata or bill. All
        // of them are handled through BillShowParameter casts below, so any new parameter type
        // must also be a BillShowParameter.
        FormShowParameter parameter = null;
        // The target entity's metadata type decides between basedata and bill parameters. It is
        // read from the push arguments, not from the conversion result.
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(pushArgs.getTargetEntityNumber());
        boolean isBasedata = mainType instanceof BasedataEntityType;
        if (Push.isMobileView(view)) {
            MobileBillShowParameter mShowParameter = null;
            if (isBasedata) {
                mShowParameter = new MobileBaseShowParameter();
            } else {
                mShowParameter = new MobileBillShowParameter();
            }
            // The mobile form id comes from the conversion result when set (pushReimView sets it
            // for trip request sources). Otherwise it is derived by suffix, so
            // "er_publicreimbursebill" becomes "er_publicreimbursebill_mob".
            if (StringUtils.isNotBlank(convertResult.getTargetMobFormId())) {
                mShowParameter.setFormId(convertResult.getTargetMobFormId());
            } else {
                mShowParameter.setFormId(pushArgs.getTargetEntityNumber() + "_mob");
            }
            // Mobile targets open as a floating page, while PC targets open in a new main tab with
            // the layout form id loaded from the conversion result.
            mShowParameter.getOpenStyle().setShowType(ShowType.Floating);
            parameter = (FormShowParameter) mShowParameter;
        } else {
            if (isBasedata) {
                parameter = new BaseShowParameter();
            } else {
                parameter = new BillShowParameter();
            }
            ((BillShowParameter)parameter).setFormId(convertResult.loadTargetLayoutFormId());
            ((BillShowParameter)parameter).getOpenStyle().setShowType(ShowType.MainNewTabPage);
        }
        // With no saved target ids, the form opens in add-new mode on the first cached page, which
        // needs a non-empty cache page id list; pushReimView calls this only when exactly one
        // exists. Otherwise it opens the first target id in edit mode, and any further ids are not
        // shown.
        if (convertResult.getTargetBillIds().isEmpty()) {
            ((BillShowParameter)parameter).setStatus(OperationStatus.ADDNEW);
            ((BillShowParameter)parameter).setCachePageId((String)convertResult.getCachePageIds().get(0));
        } else {
            ((BillShowParameter)parameter).setStatus(OperationStatus.EDIT);
            ((BillShowParameter)parameter).setPkId(convertResult.getTargetBillIds().iterator().next());
        }
        ((BillShowParameter)parameter).setHasRight(true);
        ((BillShowParameter)parameter).getCustomParams().put("isIgnoreLicense", false);
        ((BillShowParameter)parameter).getCustomParams().put("botptag_of_datasource", String.valueOf(Boolean.TRUE));
        ((BillShowParameter)parameter).addCustPlugin("kd.bos.form.plugin.botp.ConvertTrackerEdit");

        ((BillShowParameter)parameter).getCustomParams().put("showreport", String.valueOf(showReport));

        // A non-empty bill parameter of the source entity replaces the showReport argument with
        // its resultfrompopupreport value. The unboxing cast needs that key to hold a boolean.
        Map<String, Object> billParameter = SystemParamServiceHelper.loadBillParameterObjectFromCache(pushArgs.getSourceEntityNumber());
        if (MapUtils.isNotEmpty(billParameter)) {
            boolean popupShowReport = (boolean) billParameter.get("resultfrompopupreport");
            ((BillShowParameter)parameter).getCustomParams().put("showreport", String.valueOf(popupShowReport));
        }

        // The app id is passed for the permission check only when the push arguments carry one.
        // pushReimView always sets it from the target entity.
        if(StringUtils.isNotBlank(pushArgs.getAppId())) {
            ((BillShowParameter)parameter).getCustomParams().put("checkRightAppId", pushArgs.getAppId());
        }

        // The full and the simple serialized results are both put in the current view's page cache
        // before showForm is called, under two separate keys.
        IPageCache pageCache = (IPageCache)view.getService(IPageCache.class);
        String resultJson = SerializationUtils.toJsonString(convertResult);
        pageCache.put("ConvertOperationResult", resultJson);

        // The source bill ids held by the conversion's data mutex are copied into a set. They are
        // then serialized with the source entity number into the custom parameter
        // botp_mutex_message.
        Set<String> srcBillIds = new HashSet<>(convertResult.getDataMutexSrcBillIds());
        ConvertResultMutex convertResultMutex = new ConvertResultMutex(convertResult.getSourceEntityNumber(), srcBillIds);
        ((BillShowParameter)parameter).getCustomParams().put("botp_mutex_message", SerializationUtils.toJsonString(convertResultMutex));
        String simpleResultJson = SerializationUtils.toJsonString(convertResult.createSimpleConvertOperationResult());
        pageCache.put("ConvertOperationResult_Simple", simpleResultJson);
        view.showForm(parameter);
    }

    /**
     * Builds the map the workbench front end reads. When the config record is missing, fixed
     * defaults are used. The chat and workbench labels start from resource strings and are
     * replaced only by non-blank locale values from the config. User flags come from the current
     * user's settings record, and hasAliEnterpriseCode reflects the supplier record.
     */
    public static Map<String, Object> getPageConfig() {
        Map<String, Object> pageConfig = new HashMap<>(16);
        Map<String, Object> theme = new HashMap<>(4);
        //页面设置-页面是否支持多币种和多代报人设置
        DynamicObject pageConfigObject = BusinessDataServiceHelper.loadSingleFromCache("er_workbench_config", new QFilter[]{new QFilter("number", "=", getWorkBenchConfigNumber())});
        String chatname = ResManager.loadKDString("对话","ER-P-385668","fi-er-formplugin");
        String workbenchname = ResManager.loadKDString("工作台","ER-P-401625","fi-er-formplugin");
        if (pageConfigObject != null) {
            pageConfig.put("hasmultireimburser", pageConfigObject.getBoolean("hasmultireimburser"));
            pageConfig.put("hascurrency", pageConfigObject.getBoolean("hascurrency"));
            // per_row_menu_count is held as a string and parsed, so a non-numeric value throws
            // NumberFormatException, while maxmenus is already an integer.
            pageConfig.put("workbenchesSize", Integer.parseInt(pageConfigObject.getString("per_row_menu_count")));
            pageConfig.put("workbenchesTotal", pageConfigObject.getInt("maxmenus"));
            theme.put("color", pageConfigObject.getString("themecolor"));
            // Button radius is rounded to one decimal, half up, so 4.25 becomes 4.3. This matches
            // the 4.0 default used without a config record.
            theme.put("buttonRadius", pageConfigObject.getBigDecimal("buttonradiusize").setScale(1, RoundingMode.HALF_UP));
            theme.put("isButtonGradient", pageConfigObject.getBoolean("buttongradient"));
            theme.put("isButtonFill", pageConfigObject.getBoolean("buttonfill"));
            pageConfig.put("theme", theme);
            pageConfig.put("defaultShowQuestion", pageConfigObject.getBoolean("showquestion"));
            pageConfig.put("allowCloseQuestion", pageConfigObject.getBoolean("allowclosequestion"));
            pageConfig.put("hasAgentIcon", pageConfigObject.getBoolean("hasagenticon"));
            // The stored icon path is relative and gets the client's full context path in front.
            // An empty path leaves angentIcon out of the map entirely.
            String aggentIcon = pageConfigObject.getString("angenticonurl");
            if (StringUtils.isNotEmpty(aggentIcon)) {
                pageConfig.put("angentIcon", RequestContext.get().getClientFullContextPath() + aggentIcon);
            }
            // The icon size is published only when positive, so a zero or unset size leaves the
            // key absent rather than sending 0.
            int angentIconSize = pageConfigObject.getInt("angenticonsize");
            if (angentIconSize > 0) {
                pageConfig.put("angentIconSize", angentIconSize);
            }
            if (pageConfigObject.getLocaleString("chatname") != null && StringUtils.isNotBlank(pageConfigObject.getLocaleString("chatname").getLocaleValue())) {
                chatname = pageConfigObject.getLocaleString("chatname").getLocaleValue();
            }
            if (pageConfigObject.getLocaleString("workbenchname") != null && StringUtils.isNotBlank(pageConfigObject.getLocaleString("workbenchname").getLocaleValue())) {
                workbenchname = pageConfigObject.getLocaleString("workbenchname").getLocaleValue();
            }
        }else {
            // Fallbacks used when no config matches the workbench number: four menus per row,
            // eight in total, and a default theme color and radius.
            pageConfig.put("hasmultireimburser", true);
            pageConfig.put("hascurrency", true);
            pageConfig.put("workbenchesSize", 4);
            pageConfig.put("workbenchesTotal", 8);
            theme.put("color", "#276ff5");
            theme.put("buttonRadius", BigDecimal.valueOf(4.0));
            theme.put("isButtonGradient", false);
            theme.put("isButtonFill", false);
            pageConfig.put("theme", theme);
            pageConfig.put("defaultShowQuestion", true);
            pageConfig.put("allowCloseQuestion", true);
            pageConfig.put("hasAgentIcon", false);
        }
        Map<String, Object> I18nMap = new HashMap<>();
        I18nMap.put("chat", chatname);
        I18nMap.put("workbenches", workbenchname);
        pageConfig.put("i18n", I18nMap);
        //用户个性化配置支持多币种和多代报人设置
        QFilter qFilter = new QFilter("user", "=", RequestContext.get().getCurrUserId());
        DynamicObject dos = BusinessDataServiceHelper.loadSingleFromCache("er_tripsettingdata",
                new QFilter[]{qFilter});
        // isshowagenticon holds "1" or "0" once the user has chosen. Any other value, such as an
        // unset field, falls back to the config's isshowagendefault, or to false without a config.
        // A user without a settings record gets false for both currency flags.
        if(dos != null){
            pageConfig.put("iscurrency", dos.getBoolean("iscurrency"));
            pageConfig.put("ismultireimburser", dos.getBoolean("ismultireimburser"));
            String isshowagenticon = dos.getString("isshowagenticon");
            if ("1".equals(isshowagenticon) || "0".equals(isshowagenticon)) {
                pageConfig.put("isShowAgentIcon", "1".equals(isshowagenticon));
            } else {
                pageConfig.put("isShowAgentIcon", pageConfigObject != null ? pageConfigObject.getBoolean("isshowagendefault") : false);
            }
        }else {
            pageConfig.put("iscurrency", false);
            pageConfig.put("ismultireimburser", false);
            pageConfig.put("isShowAgentIcon", pageConfigObject != null ? pageConfigObject.getBoolean("isshowagendefault") : false);
        }
        pageConfig.put("editWithQuestionClick", true);

        // hasAliEnterpriseCode is true only when an enabled er_biz_info record exists whose number
        // is the ALIQIYEMA supplier value.
        qFilter = new QFilter("number", "=", Supplier.ALIQIYEMA.getValue());
        qFilter.and( "enable", "=", "1");
        DynamicObject server = BusinessDataServiceHelper.loadSingleFromCache("er_biz_info", new QFilter[]{qFilter});
        pageConfig.put("hasAliEnterpriseCode", server != null);
        return pageConfig;
    }



    /**
     * The configured number wins when it is non-blank. A missing or blank entry falls back to the
     * built-in number, which getPageConfig then uses as its lookup key.
     */
    public static String getWorkBenchConfigNumber() {
        String number = ErStdConfig.get("er.ai.workbenchconfig.pre.number");
        return StringUtils.isNotBlank(number) ? number : "CLBZZSXSSZ";
    }

    /**
     * 获取单据列表模板用于跳转列表
     */
    public static String getListTemplateKey(String entityName, boolean isMobile) {
        // The AtomicReference serves only as a mutable holder. Every path that finds missing
        // metadata or an unexpected layout returns its initial empty string.
        AtomicReference<String> listTemplateKey = new AtomicReference<>("");
        // The form id is looked up from the entity number, and then the runtime metadata for that
        // id is read.
        FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(entityName, MetaCategory.Form), MetaCategory.Form);
        if (formMeta == null || formMeta.getItems() == null || formMeta.getItems().size() == 0) {
            return listTemplateKey.get();
        }
        FormAp rootAp = formMeta.getRootAp();
        if (rootAp == null) {
            return listTemplateKey.get();
        } else if (rootAp instanceof BasedataFormAp) {
            if (!isMobile) {
                listTemplateKey.set(rootAp.getListFormId());
            } else {
                formMeta = ((BasedataFormAp)rootAp).getMobListMeta();
                if (formMeta == null) {
                    return listTemplateKey.get();
                }
                rootAp = (FormAp) formMeta.getRootAp();
                if (rootAp instanceof MobileListFormAp) {
                    listTemplateKey.set(((MobileListFormAp) rootAp).getListFormId());
                }
            }
        } else if (rootAp instanceof MobileBillFormAp) {
            formMeta = ((MobileBillFormAp)rootAp).getMobListMeta();
            if (formMeta == null) {
                return listTemplateKey.get();
            }
            rootAp = (FormAp) formMeta.getRootAp();
            if (rootAp instanceof MobileListFormAp) {
                listTemplateKey.set(((MobileListFormAp) rootAp).getListFormId());
            }
        } else if (rootAp instanceof BillFormAp) {
            if (!isMobile) {
                listTemplateKey.set(rootAp.getListFormId());
            } else {
                formMeta = ((BillFormAp)rootAp).getMobListMeta();
                if (formMeta == null) {
                    return listTemplateKey.get();
                }
                rootAp = (FormAp) formMeta.getRootAp();
                if (rootAp instanceof MobileListFormAp) {
                    listTemplateKey.set(((MobileListFormAp) rootAp).getListFormId());
                }
            }
        }
        logger.info("listFormId {}", listTemplateKey.get());
        return listTemplateKey.get();
    }

    /**
     * 下推生成报销单
     */
    public static void pushReimView(List<Long> srcBillIds, String srcBilltype, String targetBilltype, IFormView view, Map<String, String> params) {
        // Builds push arguments with one selected row per source id and asks for a conversion
        // report. The run is marked as already authorised and the app id is derived from the
        // target entity. The start time feeds both timing logs.
        long starttime = System.currentTimeMillis();
        PushArgs pushArgs = new PushArgs();
        pushArgs.setAppId(BillAppEnum.getAppKeyByEntityId(targetBilltype));
        pushArgs.setSourceEntityNumber(srcBilltype);
        pushArgs.setTargetEntityNumber(targetBilltype);
        List<ListSelectedRow> list = new ArrayList<>(srcBillIds.size());
        for (Long srcBillId : srcBillIds) {
            ListSelectedRow listSelectedRow = new ListSelectedRow(srcBillId);
            list.add(listSelectedRow);
        }
        pushArgs.setSelectedRows(list);
        pushArgs.setBuildConvReport(true);
        pushArgs.setHasRight(true);
        // Custom params are forwarded as given, and their ruleId is used only when present and
        // non-blank. A null or empty map leaves the default rule choice to the conversion service.
        if (params != null && params.size() > 0) {
            pushArgs.setCustomParams(params);
            if (params.containsKey("ruleId") && StringUtils.isNotBlank(params.get("ruleId"))) {
                pushArgs.setRuleId(params.get("ruleId"));
            }
        }
        //项目申请单下推对公报销单时使用固定的转换规则
        if ("er_applyprojectbill".equals(srcBilltype) && ("er_publicreimbursebill".equals(targetBilltype))) {
            pushArgs.setRuleId("1535561411680693248");
        }

        ConvertOperationResult convertResult = ConvertServiceHelper.push(pushArgs);
        logger.info("pushReimView，ConvertServiceHelper.push耗时：{}ms", System.currentTimeMillis() - starttime);
        // The target is shown only on success with at least one cached page. Exactly one page
        // opens that bill directly, and for trip request sources the domestic or international
        // form id is first chosen from the source bills for the current view kind.
        if (convertResult.isSuccess() && convertResult.getCachePageIds().size() != 0) {
            if (convertResult.getCachePageIds().size() == 1) {
                if (ErEntityTypeUtils.isTripReqBill(srcBilltype)) { //行程申请单动态控制是否为国内、国际
                    String formId = view instanceof IMobileView ? TripReimburseTypeControlUtils.getTripReqBillReimType(srcBillIds, true) : TripReimburseTypeControlUtils.getTripReqBillReimType(srcBillIds, false);
                    if (view instanceof IMobileView) {
                        convertResult.setTargetMobFormId(formId);
                    } else {
                        convertResult.setTargetBillFormId(formId);
                    }
                }
                showTargetBill(view, pushArgs, convertResult, false);
            } else {
                // Several target pages cannot be shown on mobile, so the user only gets a tip
                // there, while PC lists all targets.
                if (view instanceof IMobileView) {
                    view.showTipNotification(ResManager.loadKDString("移动端不支持一次下推生成多张目标单，请到PC端操作。", "UnConfimOrderInfo_0", "fi-er-formplugin"));
                } else {
                    Push.showMultiTargetBills(view, pushArgs, convertResult, false);
                }
            }

        } else {
            // A failed conversion, or a successful one with no cached pages, shows the conversion
            // report instead of a bill.
            Push.showReport(view, pushArgs, convertResult);
        }
        logger.info("pushReimView，整个方法耗时：{}ms", System.currentTimeMillis() - starttime);
    }

    /**
     * 判断是否有智能报销权限
     */
    public static LicenseCheckResult hasErAILicense(){
        // In XK mode the module control model asks for the ESC_AIEXP perform group, and every
        // other model counts as licensed with the message "xk kit". Otherwise the AIEXP module
        // license is checked first, and the perform group is checked only when that fails.
        LicenseCheckResult checkResult = null;
        if (ErCommonUtils.isXkModeType()) {
            String licenseControlModel = (String) DispatchServiceHelper.invokeBizService("sys", "xkbase", "ILicenseService", "getLicenseControlModel");
            logger.info("许可控制模式为：" + licenseControlModel);
            if ("module".equals(licenseControlModel)) {
                checkResult = LicenseServiceHelper.checkPerformGroup("ESC_AIEXP");
            }else {
                checkResult = new LicenseCheckResult(true, "xk kit");
            }
        }else {
            //是否有AIEXP模块许可
            checkResult = LicenseServiceHelper.checkLicenseModules("AIEXP");
            // Unboxing here needs the module check to return a non-null license flag.
            Boolean hasLicense = checkResult.getHasLicense();
            if(!hasLicense){
                //能力许可是否有ESC能力许可
                checkResult = LicenseServiceHelper.checkPerformGroup("ESC_AIEXP");
            }
        }

        // The final result is always logged with its flag and message, whichever branch produced
        // it.
        logger.info("报销智能体许可：{},{}", checkResult.getHasLicense(), checkResult.getMsg());

        return checkResult;
    }

    private static String getMobPageDomainContextUrl() {

        // The configured domain context wins when non-empty, otherwise the platform's domain
        // context URL is used. A trailing slash is then ensured, so "ierp" becomes "ierp/" and a
        // value already ending in "/" is unchanged.
        String domainContextUrl = ErStdConfig.get("er.workbench.domaincontext");

        if (domainContextUrl == null || domainContextUrl.length() == 0) {
            domainContextUrl = UrlService.getDomainContextUrl();
        }
        if (!domainContextUrl.endsWith("/")) {
            domainContextUrl = domainContextUrl + "/";
        }
        return domainContextUrl;
    }


}
