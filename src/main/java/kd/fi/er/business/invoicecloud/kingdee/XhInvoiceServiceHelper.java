/*
 * The client of the (XH) invoice cloud. Data calls post the request as JSON to the cloud's API:
 * the scheme of the setting invoicecloud.httpOfIframUrl (unless the domain carries its own), the
 * domain of invoicecloud.domain_prod (or invoicecloud.domain_test outside production) and the
 * relative path of the call. The cloud answers
 * {"errcode", "description", "data"}; errcode "0000" is success. A failed request (no address, no
 * connection, an HTTP error, an answer that is not JSON) is an InvoiceCloudException; calls whose
 * callers take no checked exception turn it into a KDBizException. Form calls open the cloud's
 * pages (list, attachments) on the bill's view.
 */
package kd.fi.er.business.invoicecloud.kingdee;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.model.XHShowDelAttachmentParam;
import kd.fi.er.business.invoicecloud.model.XHShowInvoiceParam;
import kd.fi.er.business.invoicecloud.model.XHUpdateInvoiceStatusParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.AsyncAiRecognitionReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.DeleteInvoiceReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.DeleteVoucherRequestExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.GetAiRecognitionResultReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.RecognitionCheckReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.SaveVoucherRequestExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.ValidateInvoiceReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.XHShowDelAttachmentExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.XHUpdateInvoiceStatusReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.resp.AiRecognitionResultRespParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.resp.AsyncAiRecognitionRespParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.resp.RecognitionCheckInvoiceJsonRespParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.resp.ValidateInvoiceRespParam;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceServiceProxyDynamicObject;
import kd.fi.er.business.invoicecloud.provider.param.req.AutoQueryInvoiceReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.DeleteVoucherRequestParam;
import kd.fi.er.business.invoicecloud.provider.param.req.EditInvoiceReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.RecognitionCheckReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.SaveVoucherRequestParam;
import kd.fi.er.business.invoicecloud.provider.param.req.ValidateInvocieReqParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.DeleteInvoiceRespParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.DeleteVoucherResp;
import kd.fi.er.business.invoicecloud.provider.param.resp.IframeParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.SaveVoucherResp;
import kd.fi.er.business.invoicecloud.provider.param.resp.UpdateInvoiceStatusRespParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.ValidateInvocieRespParam;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;
import kd.fi.er.common.model.invoice.InvoiceDetailRetrunVO;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.xh.QueryInvoiceDetailParam;

import org.apache.commons.lang3.StringUtils;

/**
 * 星瀚发票云接口
 */
public final class XhInvoiceServiceHelper {

    /**
     * Used only by post, which logs the full URL of each request at info level; request bodies and
     * replies are not logged.
     */
    private static final Log logger = LogFactory.getLog(XhInvoiceServiceHelper.class);

    /** 成功的错误码 */
    private static final String SUCCESS = "0000";

    // 发票云接口的相对路径
    private static final String UPDATE_STATUS = "/api/invoice/status/update";
    private static final String DELETE_RELATION = "/api/invoice/relation/delete";
    private static final String VALIDATE = "/api/invoice/validate";
    private static final String SAVE_VOUCHER = "/api/voucher/save";
    private static final String DELETE_VOUCHER = "/api/voucher/delete";
    private static final String QUERY_INVOICE = "/api/invoice/query";
    private static final String QUERY_INVOICE_FILE = "/api/invoice/file/query";
    private static final String RECOGNITION_CHECK = "/api/invoice/recognition/check";
    private static final String AI_RECOGNITION = "/api/invoice/recognition/ai";
    private static final String AI_RECOGNITION_RESULT = "/api/invoice/recognition/ai/result";
    private static final String AUTO_QUERY = "/api/invoice/autoquery";
    private static final String EDIT_INVOICE = "/api/invoice/edit";
    private static final String IFRAME = "/api/iframe/";
    /**
     * Package-private, like post and check, so other classes of this package can post to this path
     * and get the same transport and errcode handling.
     */
    static final String CACHE_SERIAL_NOS = "/api/invoice/cache";

    /**
     * Connect timeout of 10000 ms (10 s) and read timeout of 30000 ms (30 s) per request;
     * exceeding either raises a SocketTimeoutException, an IOException, which post turns into
     * InvoiceCloudException.
     */
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 30000;

    /**
     * No instances: every member is static.
     */
    private XhInvoiceServiceHelper() {
    }

    /**
     * 在发起的页面上打开发票云的发票列表
     */
    public static void showInvoiceList(XHShowInvoiceParam param) {
        // Only opens a page on the caller's view and sends no request to the cloud; form id, show
        // type and custom params are taken from param unchanged, and a null form view makes the
        // last step throw NullPointerException.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(param.getFormId());
        parameter.getOpenStyle().setShowType(param.getShowType());
        parameter.setCustomParams(param.getCustomParams());
        param.getFormView().showForm(parameter);
    }

    /**
     * 移动端打开发票云附件页面
     */
    public static void showDeleteAttachmentInMob(XHShowDelAttachmentExtParam param) {
        // Both overloads read the same seven values from their own parameter type and build the
        // page through attachmentPage, so a change to the page setup belongs there and covers
        // both.
        param.getFormView().showForm(attachmentPage(param.getFormId(), param.getParentFormId(), param.getStatus(),
                param.getShowType(), param.getCustomParam(), param.getCallBack(), param.getCaption()));
    }

    /**
     * 移动端打开发票云附件页面
     */
    public static void showDeleteAttachmentInMob(XHShowDelAttachmentParam param) {
        param.getFormView().showForm(attachmentPage(param.getFormId(), param.getParentFormId(), param.getStatus(),
                param.getShowType(), param.getCustomParam(), param.getCallBack(), param.getCaption()));
    }

    /**
     * Copies each argument onto a new FormShowParameter with no checks or defaults; callBack
     * becomes the page's close callback, so the opener is called back when the attachment page
     * closes.
     */
    private static FormShowParameter attachmentPage(String formId, String parentFormId, OperationStatus status,
            ShowType showType, Map<String, Object> customParam, CloseCallBack callBack, String caption) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setParentFormId(parentFormId);
        parameter.setStatus(status);
        parameter.getOpenStyle().setShowType(showType);
        parameter.setCustomParams(customParam);
        parameter.setCloseCallBack(callBack);
        parameter.setCaption(caption);
        return parameter;
    }

    /**
     * 切换发票状态
     */
    public static UpdateInvoiceStatusRespParam updateInvoiceStatus(XHUpdateInvoiceStatusReqExtParam param) throws InvoiceCloudException {
        // Posts the parameter object as it is and maps the whole reply onto the response type with
        // fastjson; check is not applied, so a reply whose errcode is not "0000" comes back as a
        // result, and only transport or parse failures throw.
        return post(UPDATE_STATUS, param).toJavaObject(UpdateInvoiceStatusRespParam.class);
    }

    /**
     * 切换发票状态
     */
    public static UpdateInvoiceStatusRespParam updateInvoiceStatus(XHUpdateInvoiceStatusParam param) throws InvoiceCloudException {
        // Same call as the overload above, for the other parameter type.
        return post(UPDATE_STATUS, param).toJavaObject(UpdateInvoiceStatusRespParam.class);
    }

    /**
     * 解除单据与其发票的关联
     */
    public static DeleteInvoiceRespParam deleteInvoice(InvoiceServiceProxyDynamicObject dataEntity, DeleteInvoiceReqExtParam request)
            throws InvoiceCloudException {
        // Reduces the bill to its entity type name and primary key (normalised by
        // ErCommonUtils.getPk) and takes only the org id from the request; no other field of the
        // request is sent.
        return deleteInvoice(dataEntity.getDataEntityType().getName(), ErCommonUtils.getPk(dataEntity.getPkValue()), request.getOrgId());
    }

    /**
     * 解除单据（实体与主键）与其发票的关联
     *
     * @param orgId 收票组织，可为空
     */
    public static DeleteInvoiceRespParam deleteInvoice(String entityName, Long billId, Long orgId) throws InvoiceCloudException {
        // Builds the body by hand with entityId, billId as text and orgId: billId 1001 is sent as
        // "1001", and a null billId becomes the text "null" because String.valueOf receives it as
        // an Object.
        JSONObject request = new JSONObject();
        request.put("entityId", entityName);
        request.put("billId", String.valueOf(billId));
        request.put("orgId", orgId);
        // As with updateInvoiceStatus, a non-success errcode is returned inside the mapped result
        // rather than thrown.
        return post(DELETE_RELATION, request).toJavaObject(DeleteInvoiceRespParam.class);
    }

    /**
     * 校验发票是否可用：通过与否、说明及发票
     */
    public static ValidateInvoiceRespParam validateInvoice(InvoiceServiceProxyDynamicObject dataEntity, ValidateInvoiceReqExtParam request)
            throws InvoiceCloudException {
        // The outcome comes from the errcode, not from an exception: pass is true only for "0000",
        // so any other code, or none, gives pass false with the cloud's description as the
        // message; data, when present, is mapped to an InvoiceVO, otherwise the invoice is null.
        JSONObject reply = post(VALIDATE, request);
        ValidateInvoiceRespParam resp = new ValidateInvoiceRespParam();
        resp.setPass(SUCCESS.equals(reply.getString("errcode")));
        resp.setMsg(reply.getString("description"));
        resp.setInvoiceVO(reply.getObject("data", InvoiceVO.class));
        return resp;
    }

    /**
     * 校验发票是否可用：通过与否、说明及发票
     */
    public static ValidateInvocieRespParam validateInvoice(ValidateInvocieReqParam request, Map<String, Object> option)
            throws InvoiceCloudException {
        // Same derivation of pass, message and invoice as the overload above, for the other
        // request and response types.
        JSONObject reply = post(VALIDATE, request);
        ValidateInvocieRespParam resp = new ValidateInvocieRespParam();
        resp.setPass(SUCCESS.equals(reply.getString("errcode")));
        resp.setMsg(reply.getString("description"));
        resp.setInvoiceVO(reply.getObject("data", InvoiceVO.class));
        return resp;
    }

    public static SaveVoucherResp saveVoucherToInvoiceCloud(SaveVoucherRequestExtParam request) throws InvoiceCloudException {
        // Reply mapped whole onto SaveVoucherResp with no errcode check, so callers read the
        // outcome from the result.
        return post(SAVE_VOUCHER, request).toJavaObject(SaveVoucherResp.class);
    }

    public static SaveVoucherResp saveVoucherToInvoiceCloud(SaveVoucherRequestParam request, Map<String, Object> option)
            throws InvoiceCloudException {
        // Same as the overload above, for the other request type.
        return post(SAVE_VOUCHER, request).toJavaObject(SaveVoucherResp.class);
    }

    public static DeleteVoucherResp deleteVoucherInInvoiceCloud(DeleteVoucherRequestExtParam request) throws InvoiceCloudException {
        // Reply mapped whole onto DeleteVoucherResp with no errcode check; only transport or parse
        // failures throw.
        return post(DELETE_VOUCHER, request).toJavaObject(DeleteVoucherResp.class);
    }

    public static DeleteVoucherResp deleteVoucherInInvoiceCloud(DeleteVoucherRequestParam request, Map<String, Object> option)
            throws InvoiceCloudException {
        // Same as the overload above, for the other request type.
        return post(DELETE_VOUCHER, request).toJavaObject(DeleteVoucherResp.class);
    }

    /**
     * 按发票流水号查询发票明细
     *
     * @throws InvoiceCloudException 请求失败或应答不成功
     */
    public static List<InvoiceVO> queryInvoiceDetail(QueryInvoiceDetailParam param, Map<String, Object> option) throws InvoiceCloudException {
        // check turns any errcode other than "0000" into an InvoiceCloudException carrying the
        // description; a successful reply without data, such as {"errcode":"0000"}, yields an
        // empty list instead of null.
        JSONArray data = check(post(QUERY_INVOICE, param)).getJSONArray("data");
        return data == null ? new ArrayList<>(0) : data.toJavaList(InvoiceVO.class);
    }

    /**
     * 按发票流水号查询发票，给出发票云原样的发票 JSON
     */
    public static JSONArray queryInvoiceJsonArray(QueryInvoiceDetailParam param) {
        // Same request and check as queryInvoiceDetail, but the data array is returned unparsed,
        // and each InvoiceCloudException, from transport or from the errcode, is rethrown as the
        // unchecked KDBizException with the same message.
        try {
            JSONArray data = check(post(QUERY_INVOICE, param)).getJSONArray("data");
            return data == null ? new JSONArray() : data;
        } catch (InvoiceCloudException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 查询单据的发票及附件
     *
     * @throws InvoiceCloudException 请求失败或应答不成功
     */
    public static InvoiceDetailRetrunVO queryInvoiceAndFile(QueryInvoiceDetailParam param, Map<String, Object> option)
            throws InvoiceCloudException {
        // After check, the whole reply object, not only data, is mapped onto
        // InvoiceDetailRetrunVO, so which parts arrive depends on that class's properties.
        return check(post(QUERY_INVOICE_FILE, param)).toJavaObject(InvoiceDetailRetrunVO.class);
    }

    /**
     * 发票文件识别并查验：通过与否、说明及识别出的（第一张）发票
     */
    public static ValidateInvoiceRespParam recognitionCheckInvoice(InvoiceServiceProxyDynamicObject dataEntity, RecognitionCheckReqExtParam reqParam) {
        // postOrFail throws only on transport or parse failure; an unsuccessful errcode is
        // reported as pass false with the cloud's description.
        JSONObject reply = postOrFail(RECOGNITION_CHECK, reqParam);
        ValidateInvoiceRespParam resp = new ValidateInvoiceRespParam();
        resp.setPass(SUCCESS.equals(reply.getString("errcode")));
        resp.setMsg(reply.getString("description"));
        resp.setInvoiceVO(firstInvoice(reply));
        return resp;
    }

    /**
     * 发票文件识别并查验：通过与否、说明及识别出的（第一张）发票
     */
    public static ValidateInvocieRespParam recognitionCheckInvoice(RecognitionCheckReqParam reqParam) {
        // Same as the overload above, for the other request and response types.
        JSONObject reply = postOrFail(RECOGNITION_CHECK, reqParam);
        ValidateInvocieRespParam resp = new ValidateInvocieRespParam();
        resp.setPass(SUCCESS.equals(reply.getString("errcode")));
        resp.setMsg(reply.getString("description"));
        resp.setInvoiceVO(firstInvoice(reply));
        return resp;
    }

    private static InvoiceVO firstInvoice(JSONObject reply) {
        // Keeps only the first element of the data array: data [a, b] gives a, while a missing or
        // empty array gives null.
        JSONArray data = reply.getJSONArray("data");
        return data == null || data.isEmpty() ? null : data.getObject(0, InvoiceVO.class);
    }

    /**
     * 发票文件识别并查验：通过与否、说明及识别出的全部发票（JSON）
     */
    public static RecognitionCheckInvoiceJsonRespParam recognitionCheckInvoiceReturnJson(InvoiceServiceProxyDynamicObject dataEntity,
            RecognitionCheckReqExtParam reqParam) {
        // Unlike recognitionCheckInvoice, keeps every recognized invoice as raw JSON; when the
        // reply has no data the array is null, not empty.
        JSONObject reply = postOrFail(RECOGNITION_CHECK, reqParam);
        RecognitionCheckInvoiceJsonRespParam resp = new RecognitionCheckInvoiceJsonRespParam();
        resp.setPass(SUCCESS.equals(reply.getString("errcode")));
        resp.setMsg(reply.getString("description"));
        resp.setInvoiceJsonArray(reply.getJSONArray("data"));
        return resp;
    }

    /**
     * 提交异步智能识别：成功与否、说明及识别任务 id
     */
    public static AsyncAiRecognitionRespParam asyncAiRecognition(InvoiceServiceProxyDynamicObject dataEntity, AsyncAiRecognitionReqExtParam reqParam) {
        JSONObject reply = postOrFail(AI_RECOGNITION, reqParam);
        AsyncAiRecognitionRespParam resp = new AsyncAiRecognitionRespParam();
        resp.setSuccess(SUCCESS.equals(reply.getString("errcode")));
        resp.setMsg(reply.getString("description"));
        JSONObject data = reply.getJSONObject("data");
        // The task id sits inside the data object; without data it is null, and success is set
        // separately, so a successful reply can still carry no task id.
        resp.setTaskId(data == null ? null : data.getString("taskId"));
        return resp;
    }

    /**
     * 查询异步识别结果：成功与否、说明及各任务的结果（任务 id -> 结果）
     */
    public static AiRecognitionResultRespParam getAiRecognitionResult(InvoiceServiceProxyDynamicObject dataEntity,
            GetAiRecognitionResultReqExtParam reqParam) {
        JSONObject reply = postOrFail(AI_RECOGNITION_RESULT, reqParam);
        AiRecognitionResultRespParam resp = new AiRecognitionResultRespParam();
        resp.setSuccess(SUCCESS.equals(reply.getString("errcode")));
        resp.setMsg(reply.getString("description"));
        // The result object is passed through unparsed and is null when the reply has no data.
        resp.setResultData(reply.getJSONObject("data"));
        return resp;
    }

    /**
     * 自动查询发票
     */
    public static List<InvoiceVO> autoQueryInvoice(AutoQueryInvoiceReqParam reqParam) {
        try {
            // Same flow as queryInvoiceDetail against the auto-query path, except that failures
            // surface as KDBizException with the original message, so callers need no throws
            // clause.
            JSONArray data = check(post(AUTO_QUERY, reqParam)).getJSONArray("data");
            return data == null ? new ArrayList<>(0) : data.toJavaList(InvoiceVO.class);
        } catch (InvoiceCloudException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 编辑一张发票
     *
     * @throws InvoiceCloudException 请求失败或应答不成功
     */
    public static void editInvoice(EditInvoiceReqParam reqParam) throws InvoiceCloudException {
        // The reply is discarded after check; success is signalled only by returning without an
        // exception.
        check(post(EDIT_INVOICE, reqParam));
    }

    /**
     * 内嵌发票云页面的地址：发票云按页面与请求给出
     *
     * @param page    页面，如 pc/import、mob/h5view
     * @param request 页面的请求参数
     * @throws InvoiceCloudException 请求失败或应答不成功
     */
    public static IframeParam getIframeParam(String page, Object request) throws InvoiceCloudException {
        // The page is appended to the iframe path, so page "pc/import" is posted to
        // "/api/iframe/pc/import"; a successful reply without data, or without url, yields an
        // IframeParam whose url is null, which callers must handle.
        JSONObject data = check(post(IFRAME + page, request)).getJSONObject("data");
        IframeParam iframeParam = new IframeParam();
        iframeParam.setUrl(data == null ? null : data.getString("url"));
        return iframeParam;
    }

    /**
     * 应答成功时原样返回，否则以其说明抛出
     */
    static JSONObject check(JSONObject reply) throws InvoiceCloudException {
        // Any errcode other than "0000", a missing one included, throws; the message is the
        // description, or the errcode when the description is blank, so {"errcode":"1001"} throws
        // with "1001" and a reply with neither gives a null message.
        String errcode = reply.getString("errcode");
        if (!SUCCESS.equals(errcode)) {
            throw new InvoiceCloudException(StringUtils.defaultIfBlank(reply.getString("description"), errcode));
        }
        return reply;
    }

    /**
     * Wraps post for callers that declare no checked exception: transport or parse failures become
     * KDBizException with the same message, while a reply with a failing errcode is returned
     * untouched for the caller to judge.
     */
    private static JSONObject postOrFail(String path, Object request) {
        try {
            return post(path, request);
        } catch (InvoiceCloudException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 以 JSON 向发票云的接口发送请求，返回发票云的应答
     *
     * @throws InvoiceCloudException 未配置发票云地址、请求失败或应答不是 JSON
     */
    static JSONObject post(String path, Object request) throws InvoiceCloudException {
        // Read on every call; a blank domain fails with InvoiceCloudException before any
        // connection is opened.
        String domain = ErStdConfig.getInvoiceCloudApiDomain();
        if (StringUtils.isBlank(domain)) {
            throw new InvoiceCloudException(ResManager.loadKDString("未配置发票云地址。", "XhInvoiceServiceHelper_0", "fi-er-business"));
        }
        // 域名参数已带协议（如 http://host:port）时不再加协议
        String url = (domain.contains("://") ? "" : ErStdConfig.getInvoiceIframeUrlProtocal()) + domain.trim() + path;
        logger.info("【发票云】请求 " + url);
        HttpURLConnection conn = null;
        try {
            // A malformed URL raises MalformedURLException, an IOException, so it is reported
            // through the catch below as a failed request.
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            // Output must be enabled before getOutputStream is called, or no request body can be
            // written.
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            try (OutputStream out = conn.getOutputStream()) {
                // The body is the fastjson serialization of request with dates written as
                // yyyy-MM-dd, so any time of day is dropped; the bytes are UTF-8 to match the
                // Content-Type header, and closing the stream finishes the body before the
                // response code is read.
                out.write(JSON.toJSONStringWithDateFormat(request, "yyyy-MM-dd").getBytes(StandardCharsets.UTF_8));
            }
            // Only HTTP 200 counts as success; any other status, even 201 or 204, throws with the
            // code in the message, and the error body is not read.
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new InvoiceCloudException(String.format(ResManager.loadKDString("发票云请求失败：HTTP %1$s。",
                        "XhInvoiceServiceHelper_1", "fi-er-business"), code));
            }
            JSONObject reply;
            // A parse error (a runtime exception from fastjson) and a body that parses to null,
            // such as an empty one, both end in the same not-JSON failure below.
            try {
                reply = JSON.parseObject(read(conn.getInputStream()));
            } catch (RuntimeException e) {
                reply = null;
            }
            if (reply == null) {
                throw new InvoiceCloudException(ResManager.loadKDString("发票云应答不是 JSON。", "XhInvoiceServiceHelper_2",
                        "fi-er-business"));
            }
            return reply;
        } catch (IOException e) {
            throw new InvoiceCloudException(String.format(ResManager.loadKDString("发票云请求失败：%1$s",
                    "XhInvoiceServiceHelper_3", "fi-er-business"), e.getMessage()), e);
        } finally {
            // Runs on every exit, success or failure, to release the connection; conn is still
            // null only when the URL could not be built or opened.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        // Reads the whole body in 8 KB chunks until end of stream and decodes it as UTF-8 whatever
        // charset the reply declares; the stream is closed on every path.
        try (InputStream body = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = body.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
