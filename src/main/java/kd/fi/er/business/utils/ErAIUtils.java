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
            errMsg = exception.getMessage();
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
            int end = text.indexOf("```", start + 3);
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
}
