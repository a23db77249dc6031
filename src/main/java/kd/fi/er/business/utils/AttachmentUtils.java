/*
 * Moves file content into bill attachment panels and the attachment file service from several
 * sources: an order record's download link through a form view, invoice attachment data turned
 * into a panel entry map, file-service URLs bound without a view, external HTTP URLs copied into
 * file storage, and temp-cache files. Each path reads the bytes, derives a file name, type and
 * size, and stores the content. It then describes the file with the panel's attachment fields
 * (name, url, size, uid, status, dates) and binds it through AttachmentServiceHelper. The
 * view-free binding runs in a fixed order: existence check, reading existing attachments,
 * duplicate filtering, then a single batch upload. Shared state is limited to the logger and two
 * download timeouts.
 */
package kd.fi.er.business.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.util.FileNameUtils;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.common.model.attachment.AttachmentData;
import kd.fi.er.common.model.invoice.InvoiceAttachmentVo;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class AttachmentUtils {

    private static Log log = LogFactory.getLog(AttachmentUtils.class);

    /** 外网URL下载连接超时(ms) */
    private static final int DOWNLOAD_CONNECT_TIMEOUT = 10000;
    /** 外网URL下载读取超时(ms) */
    private static final int DOWNLOAD_SOCKET_TIMEOUT = 30000;

    /**
     * Attaches the file behind the record's "downloadlink" to the view's "attachmentpanel", using
     * the order number as both the attachment uid and the base file name. The returned map holds a
     * localized error text in "message", an empty "message" when the order's file is already
     * attached, or only "filePath" with the stored path on success.
     */
    public static Map<String, String> upload(IFormView view, IDataModel model, DynamicObject planebill , Boolean isweb) {

        Map<String, String> result = new HashMap<>();
        String message = "";
        String ordernum = planebill.getString("ordernum");
        String downloadlink = planebill.getString("downloadlink");
        log.info("影像信息文件原地址：{}", downloadlink);
        AttachmentPanel filePanel = view.getControl("attachmentpanel");
        if(filePanel==null){
            log.info("订单：{} 影像信息上传差旅报销单不存在附件框：{},{}", planebill.getString("ordernum"));
            message = ResManager.loadKDString("订单影像信息上传差旅报销单不存在附件框。", "AttachmentUtils_1", "fi-er-business");
            result.put("message",message);
            return result;
        }
        // 整理已有附件
        List<Map<String, Object>> attachmentRowDataInBill = filePanel.getAttachmentData();
        // Round-trips the raw panel rows through fastjson to get typed AttachmentData, so that
        // uids can be read.
        List<AttachmentData> attachmentDataInBill = JSON.parseArray(JSONArray.toJSONString(attachmentRowDataInBill), AttachmentData.class);
        Set<String> oldUids = attachmentDataInBill.stream().map(item -> item.getUid()).collect(Collectors.toSet());
        log.info("影像信息文件：{}", JSON.toJSONString(oldUids));
        // 已上传过该订单的附件则直接返回
        if (oldUids.contains(ordernum)){
            result.put("message",message);
            return result;
        }

        List<Map<String, Object>> newAttachmentDatas = Lists.newArrayListWithExpectedSize(1);
        long currentTimeMillis = System.currentTimeMillis();
        AttachmentData attachmentDataForUpload = new AttachmentData();
        attachmentDataForUpload.setBillPkId(String.valueOf(model.getDataEntity().getPkValue()));
        String attachmentName = ordernum;

        //获取输入流
        Map<String, Object> data = HttpServiceHelper.doGetInputStream(downloadlink);
        InputStream inputStream = (InputStream) data.get("in");
        if (inputStream == null) {
            log.info("订单影像信息上传差旅报销单异常 no stream");
            message = ResManager.loadKDString("订单影像信息上传差旅报销单异常 no stream。", "AttachmentUtils_3", "fi-er-business");
            result.put("message",message);
            return result;
        }
        String type =null;

        try {
            // The JDK guess peeks at the leading bytes with mark/reset, so the full read below
            // still starts at the first byte. It returns null for unknown content or for streams
            // without mark support, and substringAfter then gives null, so no suffix is added.
            // Example: "image/png" gives "png", so order "A100" becomes "A100.png", while
            // "A100.png" is left unchanged.
            type = StringUtils.substringAfter(URLConnection.guessContentTypeFromStream(inputStream), "/");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (StringUtils.isNotEmpty(type) && !attachmentName.endsWith("."+type)){
            attachmentName = attachmentName + "."+type;
        }
        attachmentDataForUpload.setType(type);

        // 处理附件信息
        log.info("影像信息文件名称：{}", attachmentName);
        attachmentDataForUpload.setName(attachmentName);

        byte[] bytes;
        try {
            // The whole content is held in memory; the same bytes feed both the temp cache and the
            // recorded size.
            bytes = ByteStreams.toByteArray(inputStream);
        } catch (IOException e) {
            log.info("订单：{}影像信息上传差旅报销单异常：{}", planebill.getString("ordernum"),e.getMessage());
            message = ResManager.loadKDString("订单影像信息上传差旅报销单异常。", "AttachmentUtils_2", "fi-er-business");
            result.put("message",message);
            return result;
        }
        TempFileCache tempFile = CacheFactory.getCommonCacheFactory().getTempFileCache();

        String filePath ="";
        // Both branches pass the same bytes and the same 30000 argument; isweb only selects which
        // temp-cache save method produces the path.
        if(isweb){
         filePath = tempFile.saveAsFullUrl(attachmentName,new ByteArrayInputStream(bytes),30000);
        }else{
         filePath = tempFile.saveAsUrl(attachmentName,new ByteArrayInputStream(bytes),30000);
        }

        log.info("影像信息文件地址 redis ：{}", filePath);
        // The path returned here replaces the temp-cache path; it becomes the url stored in the
        // attachment and the filePath returned to the caller.
        filePath = AttachmentServiceHelper.saveTempToFileService(filePath, "em", view.getEntityId(), model.getDataEntity(true).getLong("id"), attachmentName);
        log.info("影像信息文件地址：{}", filePath);
        attachmentDataForUpload.setUrl(filePath);
        attachmentDataForUpload.setSize(bytes.length);
        attachmentDataForUpload.setClient("web");
        attachmentDataForUpload.setUid(ordernum);
        attachmentDataForUpload.setEntityNum(model.getDataEntityType().getName());
        attachmentDataForUpload.setStatus("success");
        attachmentDataForUpload.setLastModified(currentTimeMillis);
        attachmentDataForUpload.setCreatedate(currentTimeMillis);
        log.info("影像信息文件：{}", JSON.toJSON(attachmentDataForUpload));
        newAttachmentDatas.add((Map<String, Object>) JSON.toJSON(attachmentDataForUpload));
        // Binds the single entry using the view's entity id and the bill id read from the model's
        // data entity.
        AttachmentServiceHelper.upload(view.getEntityId(), model.getDataEntity(true).getLong("id"), "attachmentpanel", newAttachmentDatas);
        result.put("filePath",filePath);
        return result;

    }

    /**
     * Builds one attachment-panel entry map for an invoice attachment, without binding it to any
     * bill. It returns null when attachment sync is disabled, in dev mode, or when the local URL
     * yields no stream. The url in the map is the temp-cache address and the uid is the invoice
     * serial number.
     */
    @SdkDeprecated
    public static Map<String,Object> buildInvoiceAttachmentMap(InvoiceAttachmentVo attachment){

        if ( !KingdeeInvoiceCloudConfig.syncInvoiceAttachmentToBill() || ErStdConfig.isDev() ){
            log.info("发票集成,AbstractImportInvoicePlugin_getInvoiceAttachments: 未开启同步附件");
            return null;
        }

        Map<String, Object> urlData = HttpServiceHelper.doGetInputStream(attachment.getLocalUrl());
        InputStream attachStream = (InputStream) urlData.get("in");
        if (attachStream == null) {
            return null;
        }
        // Size is resolved in order: the helper's "size", then available() on the stream, then,
        // after saving, a re-read of the stored bytes, and finally 1024 if that re-read fails.
        Long size = (Long) urlData.get("size");
        log.info(String.format("urlData size: %d",size));
        try {
            // available() only counts bytes readable without blocking, so it can be below the real
            // length; a zero result leads to the re-read further down.
            size = (size==null || size <= 0) ? attachStream.available():size;
            log.info(String.format("attachStream.available() : %d",attachStream.available()));
        }
        catch (Exception e){
            log.info("发票集成,文件大小获取失败"+e.getMessage());
        }

        String originalFileName = attachment.getOriginalFileName();
        String extension = "";
        String attType = attachment.getAttachmentType();
        // The type code wins over the file name. Example: code "2" gives "jpg" even for
        // "scan.png", and with no code "scan.png" gives "png". An unknown code gives an empty
        // extension and the exception below, and the name is never consulted.
        if(StringUtils.isNotEmpty(attType)){
            extension = AttType.getExtByType(attType);
        } else if(StringUtils.isNotEmpty(originalFileName)) {
            int lastIndexOfDot = originalFileName.lastIndexOf('.');
            if (lastIndexOfDot >= 0) {
                extension = originalFileName.substring(lastIndexOfDot + 1);
            }
        }
        if(StringUtils.isEmpty(extension)) {
            throw new KDBizException(ResManager.loadKDString("发票云附件同步文件类型异常，请检查。", "EM-D-351400", "fi-er-business"));
        }
        String attachmentName = attachment.getAttachmentName();
        // The attachment name is preferred over the original name. The extension is appended only
        // when the name has no dot: "invoice" with "pdf" becomes "invoice.pdf", while "inv.v2" is
        // kept. If both names are blank, the result is "default" with no extension.
        String fileName = StringUtils.isNotBlank(attachmentName) ? attachmentName : originalFileName;
        if (StringUtils.isNotBlank(fileName)) {
            int lastIndexOfDot = fileName.lastIndexOf('.');
            if (lastIndexOfDot < 0) {
                fileName = fileName + "." + extension;
            }
        }
        else {
            fileName = "default";
        }
        // Saving consumes the stream, so any later size lookup must read the stored copy through
        // the returned path.
        String filePath = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsFullUrl(fileName, attachStream, 3000);
        // The stored file is loaded in full just to count its bytes.
        if(size<=0) {
            FileService attachmentFileService = FileServiceFactory.getAttachmentFileService();
            InputStream inputStream = attachmentFileService.getInputStream(filePath);
            try {
                byte[] bytes = ByteStreams.toByteArray(inputStream);
                size = Long.valueOf(bytes.length);
                log.info(String.format("FileServiceFactory.getAttachmentFileService() file size : %d",size));
            } catch (IOException e) {
                log.error("获取附件文件大小失败", e);
                // Falls back to 1024 so the panel entry still gets a positive size.
                size = 1024L;
            } finally {
                closeQuietly(inputStream);
            }
        }
        String uid = attachment.getSerialNo();

        Map<String, Object> filePanelMap = new HashMap<>(8);
        filePanelMap.put("name", fileName);
        filePanelMap.put("size", size);
        filePanelMap.put("type", extension);
        filePanelMap.put("status", "success");
        filePanelMap.put("url", filePath);
        filePanelMap.put("uid", uid);
        filePanelMap.put("description", attachment.getRemark());
        return filePanelMap;
    }

    /**
     * 不依赖前端，给后端静默上传附件
     * 支持单个或批量文件url
     *
     * @param entityName 单据entityName
     * @param billPkId   单据id
     * @param fileUrls   要上传的文件url列表
     */
    public static void uploadWithoutView(String entityName, Object billPkId, List<String> fileUrls) {
        // Discards the result, so callers of this variant see failures only in the log.
        uploadWithoutViewWithResult(entityName, billPkId, fileUrls);
    }
    
    /**
     * 不依赖前端，给后端静默上传附件并返回处理结果
     *
     * 任一 fileUrl 存在性校验失败（kd.bos.fileservice.FileService.exists(url) 返回 false）
     * 整批熔断返回，不执行后续 fetch 与上传
     *
     * @param entityName 单据entityName
     * @param billPkId   单据id
     * @param fileUrls   要上传的文件url列表
     * @return 附件绑定结果
     */
    public static AttachmentBindResult uploadWithoutViewWithResult(String entityName, Object billPkId, List<String> fileUrls) {
        // A null or empty list returns a result with its default counts, and no expected count is
        // set.
        AttachmentBindResult result = new AttachmentBindResult();
        if (fileUrls == null || fileUrls.isEmpty()) {
            log.info("uploadWithoutView：fileUrls为空，跳过，entityName={}, billPkId={}", entityName, billPkId);
            return result;
        }
        // Every URL ends up in one bucket: skipped, failed or bound. Example: with three URLs, one
        // matching an existing attachment and one whose getFileSize throws, the result is skipped
        // 1, failed 1 and bound 1.
        result.setExpectedCount(fileUrls.size());
        log.info("uploadWithoutView：开始上传附件，entityName={}, billPkId={}, fileUrls数量={}, fileUrls列表={}",
                entityName, billPkId, fileUrls.size(), fileUrls);

        FileService service = FileServiceFactory.getAttachmentFileService();

        // 阶段1：预检（任一 fileUrl 不存在则整批熔断，不进入后续流程）
        boolean preCheckFailed = false;
        // The loop does not stop at the first miss, so every missing or unchecked URL is recorded
        // before the batch returns.
        for (String fileUrl : fileUrls) {
            String fileName = extractFileNameFromUrl(fileUrl);
            try {
                if (!service.exists(fileUrl)) {
                    result.addFailure(fileUrl, fileName, "file not found");
                    preCheckFailed = true;
                }
            } catch (Exception e) {
                // exists 本身抛异常视为不存在处理，按熔断
                log.error("uploadWithoutView：文件存在性校验异常，fileUrl={}", fileUrl, e);
                result.addFailure(fileUrl, fileName, "file exists check error: " + e.getMessage());
                preCheckFailed = true;
            }
        }
        // On this early return nothing is uploaded, including the URLs that do exist, and the
        // bound count stays unset.
        if (preCheckFailed) {
            log.error("uploadWithoutView：文件存在性预检未通过，熔断返回，失败数={}, entityName={}, billPkId={}",
                    result.getFailedCount(), entityName, billPkId);
            return result;
        }

        // === 阶段2：去重查重 ===
        // 预查询已有附件，用于去重比对
        List<Map<String, Object>> existingAttachments = getExistingAttachmentsInternal(entityName, billPkId);

        // 阶段3：逐 url 计算 name/size + 去重过滤，收集到 List
        List<Map<String, Object>> newAttachmentDatas = new ArrayList<>(fileUrls.size());
        for (String fileUrl : fileUrls) {
            String fileName = extractFileNameFromUrl(fileUrl);
            try {
                // The file service size is used both for the duplicate comparison and for the
                // stored attachment size.
                long fileSize = service.getFileSize(fileUrl);
                log.info("uploadWithoutView：处理附件，fileUrl={}, fileName={}, fileSize={}", fileUrl, fileName, fileSize);

                // 与已有附件重复的跳过
                if (AttachmentDedupHelper.isDuplicate(fileName, fileSize, fileUrl, existingAttachments)) {
                    log.info("uploadWithoutView：附件去重跳过，fileUrl={}, fileName={}, fileSize={}", fileUrl, fileName, fileSize);
                    result.incrementSkippedDuplicateCount();
                    continue;
                }

                AttachmentData data = new AttachmentData();
                data.setBillPkId(String.valueOf(billPkId));
                data.setName(fileName);
                data.setUrl(fileUrl);
                data.setSize(fileSize);
                data.setClient("web");
                // uid 随机生成
                data.setUid(AttachmentServiceHelper.generateUid());
                data.setEntityNum(entityName);
                data.setStatus("success");
                long now = System.currentTimeMillis();
                data.setLastModified(now);
                data.setCreatedate(now);
                newAttachmentDatas.add((Map<String, Object>) JSON.toJSON(data));
            } catch (Exception e) {
                log.error("uploadWithoutView：处理附件异常，fileUrl={}", fileUrl, e);
                result.addFailure(fileUrl, fileName, "fetch failed: " + e.getMessage());
            }
        }

        // 阶段4：一次性批量上传
        if (!newAttachmentDatas.isEmpty()) {
            log.info("uploadWithoutView：批量上传附件到面板，entityName={}, billPkId={}, 数量={}, newAttachmentDatas={}",
                    entityName, billPkId, newAttachmentDatas.size(), newAttachmentDatas);
            try {
                // The bound count is set to the number of selected entries only when this single
                // call returns without an exception.
                AttachmentServiceHelper.upload(entityName, billPkId, "attachmentpanel", newAttachmentDatas);
                result.setBoundCount(newAttachmentDatas.size());
                log.info("uploadWithoutView：上传完成，entityName={}, billPkId={}", entityName, billPkId);
            } catch (Exception e) {
                log.error("uploadWithoutView：批量上传附件失败，entityName={}, billPkId={}", entityName, billPkId, e);
                // 批量上传失败时，已入选件全部记为失败
                for (Map<String, Object> data : newAttachmentDatas) {
                    Object url = data.get("url");
                    Object name = data.get("name");
                    result.addFailure(
                            url == null ? null : String.valueOf(url),
                            name == null ? null : String.valueOf(name),
                            "upload failed: " + e.getMessage());
                }
            }
        } else {
            log.info("uploadWithoutView：无新附件需要上传（全部去重或全部失败），entityName={}, billPkId={}", entityName, billPkId);
        }

        return result;
    }

    /**
     * 下载外网URL文件并上传到ERP附件服务，返回ERP附件地址
     *
     * @param fileUrls 外网附件URL列表
     * @return ERP附件地址列表，转换失败的URL不计入
     */
    public static List<String> downloadAndUploadToErp(List<String> fileUrls) {
        // A null or empty input returns the immutable empty list.
        if (fileUrls == null || fileUrls.isEmpty()) {
            return Collections.emptyList();
        }
        List<String> erpUrls = new ArrayList<>(fileUrls.size());
        // One HTTP client serves all downloads and is closed at the end. The outer catch handles
        // an IOException from that client, and URLs converted up to that point are still returned.
        try (CloseableHttpClient httpClient = HttpClients.custom().build()) {
            for (String fileUrl : fileUrls) {
                if (StringUtils.isBlank(fileUrl)) {
                    continue;
                }
                String fileName = extractFileNameFromExternalUrl(fileUrl);
                try {
                    HttpGet get = new HttpGet(fileUrl);
                    // Each request sends a fixed browser-like User-Agent header.
                    get.setHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64)");
                    get.setConfig(RequestConfig.custom()
                            .setConnectTimeout(DOWNLOAD_CONNECT_TIMEOUT)
                            .setSocketTimeout(DOWNLOAD_SOCKET_TIMEOUT)
                            .build());

                    byte[] fileBytes = null;
                    try (CloseableHttpResponse resp = httpClient.execute(get)) {
                        int code = resp.getStatusLine().getStatusCode();
                        // Only status 200 is accepted; any other status, such as 404, skips the
                        // URL, and the continue still closes the response through
                        // try-with-resources.
                        if (code == 200) {
                            fileBytes = EntityUtils.toByteArray(resp.getEntity());
                        } else {
                            log.error("downloadAndUploadToErp：下载失败，url={}, HTTP status={}", fileUrl, code);
                            continue;
                        }
                    }

                    if (fileBytes == null || fileBytes.length == 0) {
                        log.error("downloadAndUploadToErp：下载内容为空，url={}", fileUrl);
                        continue;
                    }

                    // 上传到ERP附件服务
                    FileService fileService = FileServiceFactory.getAttachmentFileService();
                    RequestContext ctx = RequestContext.get();
                    String uuid = UUID.randomUUID().toString().replace("-", "");
                    // The storage path combines tenant, account, a 32-character uuid with dashes
                    // removed, and the file name, so identical names get distinct paths.
                    String pathParam = FileNameUtils.getAttachmentFileName(
                            ctx.getTenantId(), ctx.getAccountId(), uuid, fileName);
                    FileItem fileItem = new FileItem(fileName, pathParam, new ByteArrayInputStream(fileBytes));
                    String erpUrl = fileService.upload(fileItem);
                    log.info("downloadAndUploadToErp：转换成功，外网url={}, ERP url={}", fileUrl, erpUrl);
                    erpUrls.add(erpUrl);
                } catch (Exception fileException) {
                    log.error("downloadAndUploadToErp：处理文件异常，url={}", fileUrl, fileException);
                }
            }
        } catch (IOException e) {
            log.error("downloadAndUploadToErp：创建HttpClient失败", e);
        }
        return erpUrls;
    }

    /**
     * 从外网URL提取文件名（取query前的最后一段）
     */
    private static String extractFileNameFromExternalUrl(String url) {
        String path = url.replaceAll("\\?.*", "");
        int lastSlash = path.lastIndexOf('/');
        String name = lastSlash >= 0 ? path.substring(lastSlash + 1) : path;
        // A name without a dot is replaced. Example: ".../download?id=7" gives "download", which
        // has no dot, so the name becomes "download_" followed by the current milliseconds.
        if (StringUtils.isBlank(name) || !name.contains(".")) {
            name = "download_" + System.currentTimeMillis();
        }
        return name;
    }

    /**
     * 内部方法：查询单据已有附件列表（用于去重比对）
     */
    private static List<Map<String, Object>> getExistingAttachmentsInternal(String entityName, Object billPkId) {
        try {
            List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(
                    entityName, billPkId, "attachmentpanel");
            // Both a null answer and an exception become an empty list, so no URL is treated as a
            // duplicate and every checked file is uploaded.
            return attachments != null ? attachments : Collections.emptyList();
        } catch (Exception e) {
            log.warn("uploadWithoutView：获取已有附件列表失败，entityName={}, billPkId={}", entityName, billPkId, e);
            return Collections.emptyList();
        }
    }

    /**
     * 从URL中提取文件名
     */
    private static String extractFileNameFromUrl(final String fileUrl) {
        // Example: "dir/sub/a.pdf" gives "a.pdf", and a URL without a slash is returned whole.
        // Unlike the external variant, the query part is not removed.
        int lastSlash = fileUrl.lastIndexOf('/');
        return (lastSlash >= 0) ? fileUrl.substring(lastSlash + 1) : fileUrl;
    }

    /**
     * Logs close failures at info level and swallows them, so a finally block does not replace the
     * main outcome.
     */
    private static void closeQuietly(InputStream in) {
        try {
            in.close();
        } catch (IOException e) {
            log.info("关闭输入流失败：{}", e.getMessage());
        }
    }


    /**
     * Copies the temp-cache file at url into the attachment file service under a tenant, account
     * and uuid path ending in name, and returns the URL from the upload. The name serves both as
     * the display name and as the last path part.
     */
    public static String uploadTempfile(String url, String name) {
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        InputStream in = cache.getInputStream(url);
        FileService service = FileServiceFactory.getAttachmentFileService();
        /* 存到附件服务器下 */
        RequestContext requestContext = RequestContext.get();
        String uuid = java.util.UUID.randomUUID().toString();
        uuid = uuid.replace("-", "");
        String pathParam = FileNameUtils.getAttachmentFileName(requestContext.getTenantId(), requestContext.getAccountId(),
                uuid, name);
        FileItem fileItem = new FileItem(name, pathParam, in);
        String downUrl = service.upload(fileItem);
        return downUrl;
    }

    /**
     * Loads the stored content of the attachment record with this pk into memory in 1024-byte
     * chunks and Base64 encodes it, whatever the file type. An IOException is logged and gives an
     * empty string, while other exceptions propagate.
     */
    public static String imageToBase64(Object attPkId) {// 将图片文件转化为字节数组，并对其进行Base64编码处理
        try {
            String path = AttachmentServiceHelper.getAttachmentInfoByAttPk(attPkId).getResourcePath();
            FileService fileService = FileServiceFactory.getAttachmentFileService();
            InputStream inputStream = fileService.getInputStream(path);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            int nRead;
            byte[] data = new byte[1024];
            try {
                while ((nRead = inputStream.read(data, 0, data.length)) != -1) {
                    buffer.write(data, 0, nRead);
                }
            } finally {
                // Closing in finally releases the file service stream even when a read fails.
                inputStream.close();
            }
            buffer.flush();
            byte[] imageData = buffer.toByteArray();
            // 将字节数组转换为 Base64 编码的字符串
            return Base64.getEncoder().encodeToString(imageData);
        } catch (IOException e) {
            log.info("imageToBase64 Error: ", e);
        }
        return "";
    }

    /**
     * 附件类型：发票云附件类型编码与文件扩展名的对应（编码同发票识别上送的文件类型：1 PDF，2 图片，4 OFD）
     */
    public enum AttType {
        /**
         * Codes are not unique: "2" belongs to four extensions. Lookup by code returns the first
         * declared match, so "2" always yields "jpg".
         */
        PDF("1", "pdf"),
        JPG("2", "jpg"),
        JPEG("2", "jpeg"),
        PNG("2", "png"),
        GIF("2", "gif"),
        OFD("4", "ofd");

        private final String type;
        private final String extension;

        AttType(String type, String extension) {
            this.type = type;
            this.extension = extension;
        }

        public String getType() {
            return type;
        }

        public String getExtension() {
            return extension;
        }

        /**
         * 类型编码对应的扩展名，编码未知时返回空串
         */
        public static String getExtByType(String type) {
            // Scans in declaration order and calls equals on the constant's code, so a null code
            // matches nothing and returns the empty string.
            for (AttType attType : values()) {
                if (attType.type.equals(type)) {
                    return attType.extension;
                }
            }
            return "";
        }
    }
}
