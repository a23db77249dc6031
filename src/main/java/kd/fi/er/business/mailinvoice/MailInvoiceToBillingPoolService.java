/*
 * Turns invoice files attached to scanned mail records into billing-pool records, then saves the
 * touched mail records, notifies their owners and binds leftover attachments. convertToPool drives
 * one pass: it validates the request, resolves a cost company from the user's departments when
 * none is given, checks that the pool feature is enabled, loads pending file rows and hands each
 * to processOneFileEntry. That method reuses a cached serial number or calls cloud recognition,
 * reuses any matching pool, maps a business item, then creates and possibly submits new pools.
 * Mail record changes are not saved as they happen; they gather in a dirty map keyed by record id
 * and are saved in one call after the reimbursed check and the status roll-up.
 * bindAttachmentsToPool is a separate entry point that attaches files to the largest of a given
 * set of pool ids.
 */
package kd.fi.er.business.mailinvoice;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.fi.er.business.ai.service.InvoiceOpenApiService;
import kd.fi.er.business.ai.service.dto.BizItemDTO;
import kd.fi.er.business.ai.service.dto.InvoiceMappingItemQueryModel;
import kd.fi.er.business.ai.service.dto.InvoiceMappingItemResultDTO;
import kd.fi.er.business.ai.service.dto.InvoiceToPoolReqModel;
import kd.fi.er.business.ai.service.dto.InvoiceToPoolResultDTO;
import kd.fi.er.business.ai.service.dto.MappingItemResult;
import kd.fi.er.business.billingpool.service.InvoiceJsonTransformServiceImpl;
import kd.fi.er.business.billingpool.util.BillingPoolConfigUtils;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.RecognitionCheckReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.resp.RecognitionCheckInvoiceJsonRespParam;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceServiceProxyDynamicObject;
import kd.fi.er.business.invoicecloud.service.InvoiceService;
import kd.fi.er.business.invoicecloud.util.BillingPoolUtils;
import kd.fi.er.business.invoicecloud.v2.InvoiceFrom;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.AttachmentUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.invoice.model.InvoiceCollectorBo;
import kd.fi.er.common.mailinvoice.dto.MailToPoolRequestDTO;
import kd.fi.er.common.mailinvoice.dto.MailToPoolResultDTO;
import kd.fi.er.common.model.invoice.pool.PoolExpenseModel;
import kd.fi.er.common.model.invoice.pool.PoolGenerateModel;
import kd.fi.er.common.model.invoice.pool.PoolHeadModel;

import org.apache.commons.collections.CollectionUtils;

/**
 * 邮件发票转账单池服务
 * 从 er_mail_invoice_scan 实体读取发票文件，调用 InvoiceService.recognitionCheckInvoiceReturnJson
 * 识别发票获取 serialNo，然后通过 InvoiceJsonTransformServiceImpl 转换后调用 BillingPoolUtils 生成账单池
 */
public class MailInvoiceToBillingPoolService {

    private static final Log log = LogFactory.getLog(MailInvoiceToBillingPoolService.class);

    /**
     * One helper instance with two uses: processOneFileEntry asks it for a file row's reimburse
     * status from an existing pool, and markSuccessRecordStatus asks it to roll up a mail record's
     * processstatus.
     */
    private static final MailInvoiceReimburseStatusSyncService REIMBURSE_STATUS_HELPER =
            new MailInvoiceReimburseStatusSyncService();

    /**
     * Reimbursement bill entities that queryReimbursedSerialNos searches in this order; it may
     * stop before the later ones once every serial number has been found.
     */
    private static final String[] REIMBURSEMENT_ENTITIES = {
            "er_dailyreimbursebill",
            "er_tripreimbursebill",
            "er_publicreimbursebill",
            "er_tripreimburse_cardgrid"
    };

    /**
     * 批量转账单池
     *
     * @param request 请求参数
     * @return 每条附件的转换结果
     */
    public List<MailToPoolResultDTO> convertToPool(MailToPoolRequestDTO request) {
        // Fails fast on a null request or an empty mail id list, before any user, org or record
        // lookup runs.
        validateRequest(request);

        // 1. 获取当前用户的费用承担公司
        Long costCompanyId = request.getCostCompanyId();
        // Zero is handled like null, so a caller passing 0 triggers the lookup through the user's
        // department rows; the resolved id is then written back onto the request.
        if (costCompanyId == null || costCompanyId == 0) {
            costCompanyId = resolveCostCompanyId(request.getUserId());
            if (costCompanyId == null || costCompanyId == 0) {
                throw new KDBizException(ResManager.loadKDString("未获取到费用承担公司，请检查当前用户任职部门配置。", "ER-D-060582", "fi-er-business"));
            }
            // 回填到request
            request.setCostCompanyId(costCompanyId);
        }

        log.info("convertToPool开始: costCompanyId={}, mailRecordIds={}", costCompanyId, request.getMailRecordIds());

        // 2. 校验组织是否启用了账单池功能
        if (!BillingPoolConfigUtils.enablePoolConfig(costCompanyId)) {
            // The check uses the id settled by step 1, so it can only run after that lookup.
            throw new KDBizException(ResManager.loadKDString("当前组织未启用账单池配置，请先启用。", "ImportInvoiceForDailyReimPCWithoutExpenseItem_1", "fi-er-formplugin"));
        }

        // 3. 批量加载文件
        List<FileEntryInfo> fileEntries = loadFileEntries(request);
        // An empty list means no pending supported file was found: every row already pooled,
        // excluded by fileEntryIds, of an unsupported type, or on records the user cannot see. The
        // call then ends before any collector, save or notification work.
        if (fileEntries.isEmpty()) {
            return new ArrayList<>(0);
        }

        // 4. 创建 InvoiceCollectorBo
        InvoiceCollectorBo collectorBo = buildCollectorBo(costCompanyId, request.getUserId());

        // 4.5 dirty容器：处理阶段只收集，处理完统一调用 save()
        Map<Long, DynamicObject> dirtyRecordMap = new LinkedHashMap<>();

        // 5. 逐个处理文件
        // 非发票文件（附件）按邮件分组，处理完统一绑定到该邮件下金额最大的池子
        List<MailToPoolResultDTO> results = new ArrayList<>(fileEntries.size());
        // Insertion-ordered map from mail record id to storage paths of files judged non-invoices;
        // processOneFileEntry fills it and step 9 consumes it.
        Map<Long, List<String>> nonInvoiceAttachmentsByMail = new LinkedHashMap<>();
        // Built once from the collector and reused for every invoice in this call rather than
        // created per invoice.
        InvoiceJsonTransformServiceImpl transformService = new InvoiceJsonTransformServiceImpl(collectorBo);

        // Each file yields no result (non-invoice), a single failure result, or one result per
        // recognised invoice; exceptions for a single invoice are caught inside
        // processOneFileEntry.
        for (FileEntryInfo entry : fileEntries) {
            List<MailToPoolResultDTO> entryResults =
                    processOneFileEntry(entry, collectorBo, request.getBizItemId(), transformService, dirtyRecordMap, nonInvoiceAttachmentsByMail);
            results.addAll(entryResults);
        }

        // 5.5 查重：发票已被报销单使用 → 标记为已报销
        markAlreadyReimbursedPools(results);

        // 5.6 成功条目的处理状态
        markSuccessRecordStatus(results, dirtyRecordMap);

        // 6. 统一提交所有脏数据
        if (!dirtyRecordMap.isEmpty()) {
            // Saves every mail record touched during processing in one call: pool ids and numbers
            // written to rows, cached serial numbers and the recomputed processstatus. It must
            // follow markSuccessRecordStatus so the status change is part of this save.
            SaveServiceHelper.save(dirtyRecordMap.values().toArray(new DynamicObject[0]));
        }

        // Failures are derived as total minus successes for the log line only.
        long successCount = results.stream().filter(MailToPoolResultDTO::isSuccess).count();
        log.info("convertToPool完成: 总计{}条, 成功{}条, 失败{}条",
                results.size(), successCount, results.size() - successCount);

        // 7. 发送邮箱取票通知
        if (successCount > 0) {
            // Notifications go out only after the save and only when something succeeded;
            // fileEntries supplies the loaded records that hold each mail's owner id.
            sendMailToPoolNotifications(results, fileEntries);
        }

        // 8. 请求中的附件绑定到金额最大的成功账单池
        bindAttachmentsToMaxAmountPool(request.getAttachmentFileUrls(), results);

        // 9. 每封邮件的非发票附件绑定到该邮件下金额最大的池子
        bindNonInvoiceAttachmentsPerMail(nonInvoiceAttachmentsByMail, results);

        // Each result carries mail record id, file entry id and file name; successes add pool id,
        // bill number, invoice number and total amount, failures an error message. Attachment
        // binding above never alters these results.
        return results;
    }

    /**
     * 校验请求参数
     */
    private void validateRequest(MailToPoolRequestDTO request) {
        if (request == null) {
            throw new KDBizException(ResManager.loadKDString("请求参数不能为空。", "ER-D-442370", "fi-er-business"));
        }
        // userId and fileEntryIds are optional and not checked here; only the mail id list is
        // required.
        if (CollectionUtils.isEmpty(request.getMailRecordIds())) {
            throw new KDBizException(ResManager.loadKDString("邮件记录ID列表不能为空。", "EM-D-621432", "fi-er-business"));
        }
    }

    /**
     * 根据 userId 获取费用承担公司
     * 链路：userId → 查询用户信息 → 获取任职部门(dpt) → 通过 CoreBaseBillServiceHelper.getAccountOrgId 获取所属组织
     *
     * @param userId 用户ID，为null时取当前用户
     * @return 费用承担公司ID，未获取到返回null
     */
    private Long resolveCostCompanyId(Long userId) {
        // A null userId falls back to the current request user; an unknown user or one without
        // department rows yields null, which convertToPool turns into an exception.
        long realUserId = userId != null ? userId : RequestContext.get().getCurrUserId();
        DynamicObject user = CommonServiceHelper.getUser(realUserId);
        if (user == null) {
            log.info("未查询到用户信息, userId={}", realUserId);
            return null;
        }
        DynamicObjectCollection userEntrys = user.getDynamicObjectCollection("entryentity");
        if (userEntrys == null || userEntrys.isEmpty()) {
            log.info("用户无任职部门信息, userId={}", realUserId);
            return null;
        }
        // Department rows are tried in their stored order and the first whose accounting org id is
        // non-zero wins; rows with no department are skipped.
        for (DynamicObject entry : userEntrys) {
            DynamicObject dept = entry.getDynamicObject("dpt");
            if (dept == null) {
                continue;
            }
            Long costCompanyId = CoreBaseBillServiceHelper.getAccountOrgId(dept.getLong("id"));
            if (costCompanyId != null && costCompanyId != 0) {
                return costCompanyId;
            }
        }
        return null;
    }

    /**
     * 附件绑定到金额最大的成功账单池
     *
     * @param attachmentFileUrls 附件文件地址列表
     * @param results            邮件转账结果列表
     */
    private void bindAttachmentsToMaxAmountPool(List<String> attachmentFileUrls, List<MailToPoolResultDTO> results) {
        // Nothing to do without attachment URLs or results; a list holding only failures passes
        // this check and is stopped by the null maxPool below.
        if (CollectionUtils.isEmpty(attachmentFileUrls) || CollectionUtils.isEmpty(results)) {
            return;
        }
        try {
            // 1. 找出金额最大的成功账单池（均无金额时取第一个成功池子）
            MailToPoolResultDTO maxPool = findMaxAmountPool(results, null);
            if (maxPool == null) {
                log.info("邮件转账单池附件绑定：无成功账单池，跳过绑定");
                return;
            }
            // 2. 附件需两步操作：外部url上传到ERP文件服务器 → 上传到账单池
            // 2.1 外部url上传到ERP文件服务器
            List<String> erpUrls = AttachmentUtils.downloadAndUploadToErp(attachmentFileUrls);
            if (CollectionUtils.isEmpty(erpUrls)) {
                log.warn("邮件转账单池附件绑定：附件下载转ERP后无可用地址，跳过绑定");
                return;
            }
            // 2.2 再上传到账单池
            log.info("邮件转账单池附件绑定：poolId={}, 附件数={}", maxPool.getPoolId(), erpUrls.size());
            AttachmentUtils.uploadWithoutView(
                    "er_billingpool", maxPool.getPoolId(), erpUrls);
        } catch (Exception e) {
            // 绑定失败不影响主流程
            log.warn("邮件转账单池附件绑定失败，不影响主流程", e);
        }
    }

    /**
     * 按邮件绑定非发票附件到该邮件下金额最大的成功账单池
     * 和 bindAttachmentsToMaxAmountPool 共用 findMaxAmountPool 选池
     *
     * @param nonInvoiceAttachmentsByMail 邮件ID → 非发票附件storagePath列表
     * @param results                     邮件转账结果列表
     */
    private void bindNonInvoiceAttachmentsPerMail(Map<Long, List<String>> nonInvoiceAttachmentsByMail,
                                                   List<MailToPoolResultDTO> results) {
        if (nonInvoiceAttachmentsByMail == null || nonInvoiceAttachmentsByMail.isEmpty()
                || CollectionUtils.isEmpty(results)) {
            return;
        }
        // Each mail's files go only to a pool produced from that same mail; if none of its files
        // produced a successful pool, its paths are logged and dropped rather than moved to
        // another mail's pool.
        for (Map.Entry<Long, List<String>> entry : nonInvoiceAttachmentsByMail.entrySet()) {
            Long mailRecordId = entry.getKey();
            List<String> storagePaths = entry.getValue();
            if (CollectionUtils.isEmpty(storagePaths)) {
                continue;
            }
            // 找出该邮件下金额最大的池子；均无金额时取该邮件第一个成功池子
            MailToPoolResultDTO maxPool = findMaxAmountPool(results, mailRecordId);
            if (maxPool == null) {
                log.info("邮件{}未生成账单池，{}个非发票附件丢弃", mailRecordId, storagePaths.size());
                continue;
            }
            try {
                // Storage paths are passed straight to the upload, without the
                // download-and-reupload step applied to request URLs; an upload failure for one
                // mail does not stop the others.
                AttachmentUtils.uploadWithoutView("er_billingpool", maxPool.getPoolId(), storagePaths);
                log.info("邮件{}非发票附件绑定到最大金额账单池：poolId={}, 附件数={}", mailRecordId, maxPool.getPoolId(), storagePaths.size());
            } catch (Exception e) {
                // 绑定失败不影响主流程
                log.warn("邮件{}非发票附件绑定失败，不影响主流程", mailRecordId, e);
            }
        }
    }

    /**
     * 遍历结果列表，找金额最大的成功账单池
     * @param mailRecordId 非null时只在该邮件下找；null时遍历全部
     */
    private MailToPoolResultDTO findMaxAmountPool(List<MailToPoolResultDTO> results, Long mailRecordId) {
        MailToPoolResultDTO maxPool = null;
        for (MailToPoolResultDTO r : results) {
            // Failed results and successes without a pool id are never candidates.
            if (!r.isSuccess() || r.getPoolId() == null) {
                continue;
            }
            if (mailRecordId != null && !mailRecordId.equals(r.getMailRecordId())) {
                continue;
            }
            // The first eligible result is taken unconditionally; later ones replace it only with
            // a non-null amount that is strictly larger or when the current pick has none.
            // Example: A (no amount), B (100), C (80), D (100) picks A, then B, keeps B over C,
            // and keeps B over D because ties never replace.
            if (maxPool == null
                    || (r.getTotalAmount() != null
                        && (maxPool.getTotalAmount() == null
                            || r.getTotalAmount().compareTo(maxPool.getTotalAmount()) > 0))) {
                maxPool = r;
            }
        }
        return maxPool;
    }

    /**
     * 事后批量绑定附件到已生成的最大金额账单池
     * <p>
     * 在多池场景下通过金额大小选出目标池子。
     *
     * @param poolIds            已生成的多个账单池ID列表
     * @param attachmentFileUrls 附件文件地址列表
     */
    public void bindAttachmentsToPool(List<Long> poolIds, List<String> attachmentFileUrls) {
        // Both lists are required; unlike the in-batch binding, this entry point reports every
        // problem as a KDBizException instead of logging and returning.
        if (CollectionUtils.isEmpty(poolIds)) {
            throw new KDBizException(ResManager.loadKDString("账单池ID不能为空。", "EM-D-621433", "fi-er-business"));
        }
        if (CollectionUtils.isEmpty(attachmentFileUrls)) {
            throw new KDBizException(ResManager.loadKDString("附件链接列表不能为空。", "EM-D-621434", "fi-er-business"));
        }

        // 从全部poolIds中选出总金额最大的那一张账单池
        Long maxPoolId = resolveMaxAmountPoolId(poolIds);
        if (maxPoolId == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("账单池不存在，可能已被删除，ID为：%s。", "EM-D-621435", "fi-er-business"), poolIds));
        }

        // 附件需两步操作：外部url上传到ERP文件服务器 → 上传到账单池
        // 1. 外部url上传到ERP文件服务器
        List<String> erpUrls = AttachmentUtils.downloadAndUploadToErp(attachmentFileUrls);
        // An empty address list after download is an error here, whereas
        // bindAttachmentsToMaxAmountPool only logs and skips in the same case.
        if (CollectionUtils.isEmpty(erpUrls)) {
            throw new KDBizException(ResManager.loadKDString("附件下载转换失败，请检查文件链接是否有效。", "EM-D-621437", "fi-er-business"));
        }
        // 2. 上传到账单池
        log.info("事后批量绑定附件到最大金额账单池：poolIds={}, 选中poolId={}, 附件数={}", poolIds, maxPoolId, erpUrls.size());
        AttachmentUtils.uploadWithoutView(
                "er_billingpool", maxPoolId, erpUrls);
    }

    /**
     * 从账单池ID列表中找出总金额最大的池子ID
     * 均无金额时取第一个查到的池子；无有效ID或查不到账单池时返回 null。
     */
    private Long resolveMaxAmountPoolId(List<Long> poolIds) {
        // 剔除null和0
        Set<Long> validIds = new HashSet<>();
        // Null and zero ids are dropped and duplicates collapse in the set, so [0, 5, 5, null]
        // queries only id 5.
        for (Long id : poolIds) {
            if (id != null && id != 0) {
                validIds.add(id);
            }
        }
        if (validIds.isEmpty()) {
            return null;
        }
        DynamicObject[] pools = BusinessDataServiceHelper.load("er_billingpool",
                "id,totalamount",
                new QFilter[]{new QFilter("id", "in", validIds)});
        // Ids matching no stored pool are ignored; null is returned only when none match.
        if (pools == null || pools.length == 0) {
            return null;
        }
        Long maxPoolId = null;
        BigDecimal maxAmount = null;
        for (DynamicObject pool : pools) {
            BigDecimal amount = pool.getBigDecimal("totalamount");
            // Same rule as findMaxAmountPool: the first loaded pool is taken, and later ones
            // replace it only with a non-null, strictly larger totalamount, so a pool without an
            // amount stays chosen only when it is first and no later pool has an amount.
            if (maxPoolId == null || (amount != null && (maxAmount == null || amount.compareTo(maxAmount) > 0))) {
                maxPoolId = pool.getLong("id");
                maxAmount = amount;
            }
        }
        return maxPoolId;
    }

    // ========== 私有方法 ==========

    /**
     * 批量加载待处理的发票文件
     */
    private List<FileEntryInfo> loadFileEntries(MailToPoolRequestDTO request) {
        List<Long> mailRecordIds = request.getMailRecordIds();
        // 请求未传 userId 时用当前用户兜底
        long userId = request.getUserId() != null ? request.getUserId() : RequestContext.get().getCurrUserId();
        boolean isAdmin = PermissionServiceHelper.isAdminUser(userId);

        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("id", "in", mailRecordIds));

        if (!isAdmin) {
            filters.add(new QFilter("userid.id", "=", userId));
        }

        // billingpoolid, serialno, updatetime and reimbursestatus are loaded so later steps can
        // set them on these same objects before they are saved.
        DynamicObject[] records = BusinessDataServiceHelper.load(
                "er_mail_invoice_scan",
                "id,emailaccount,mailsubject,processstatus,userid.id,invoicefileentry.id,invoicefileentry.filename,"
                        + "invoicefileentry.filetype,invoicefileentry.storagepath,invoicefileentry.billingpoolid,"
                        + "invoicefileentry.billingpoolno,invoicefileentry.serialno,invoicefileentry.updatetime,"
                        + "invoicefileentry.reimbursestatus",
                filters.toArray(new QFilter[0]));

        List<FileEntryInfo> result = new ArrayList<>();
        // 请求体可选的附件ID过滤；空列表表示处理全部待处理附件
        List<Long> fileEntryIdFilter = request.getFileEntryIds();
        for (DynamicObject record : records) {
            Long recordId = record.getLong("id");
            DynamicObjectCollection fileEntries =
                    record.getDynamicObjectCollection("invoicefileentry");

            for (DynamicObject fileEntry : fileEntries) {
                Long entryId = fileEntry.getLong("id");

                // 跳过已转账单池的文件
                Long existingPoolId = fileEntry.getLong("billingpoolid");
                // A non-zero billingpoolid means an earlier run pooled this row; such rows are
                // skipped, so rerunning with the same mail ids only touches rows still lacking a
                // pool.
                if (existingPoolId != null && existingPoolId != 0) {
                    continue;
                }

                // 按附件ID过滤，仅处理请求体指定的附件；empty表示不过滤
                if (CollectionUtils.isNotEmpty(fileEntryIdFilter) && !fileEntryIdFilter.contains(entryId)) {
                    continue;
                }

                // 只处理发票类文件：PDF、OFD、XML、图片
                String fileType = fileEntry.getString("filetype");
                // This check uses the stored filetype field, while recognizeInvoiceFile later
                // looks at the storage path suffix; a row must pass here before that step sees it.
                if (!isSupportedInvoiceFile(fileType)) {
                    continue;
                }

                FileEntryInfo info = new FileEntryInfo();
                info.mailRecordId = recordId;
                info.fileEntryId = entryId;
                info.fileName = fileEntry.getString("filename");
                info.storagePath = fileEntry.getString("storagepath");
                // 读取识别阶段缓存的 serialno，避免重复云识别；未缓存时由 resolveSerialNos 调用云识别
                info.cachedSerialNo = fileEntry.getString("serialno");
                // The live record and row objects are kept so later steps can set fields on them
                // and persist those exact objects through the dirty map.
                info.record = record;
                info.fileEntry = fileEntry;
                result.add(info);
            }
        }
        return result;
    }

    /**
     * 判断是否为可处理的发票类文件：pdf/ofd/xml/jpg/jpeg/png
     */
    private boolean isSupportedInvoiceFile(String fileType) {
        if (fileType == null) {
            return false;
        }
        // The comparison is case-insensitive, so PDF and pdf both pass; a value with a leading dot
        // such as .pdf does not.
        String lower = fileType.toLowerCase();
        return "pdf".equals(lower)
                || "ofd".equals(lower)
                || "xml".equals(lower)
                || "jpg".equals(lower)
                || "jpeg".equals(lower)
                || "png".equals(lower);
    }

    /**
     * 构建 InvoiceCollectorBo
     */
    private InvoiceCollectorBo buildCollectorBo(Long costCompanyId, Long userId) {
        // Without an explicit userId the applier comes from the request context.
        Long applierId = userId != null ? userId : Long.valueOf(RequestContext.get().getUserId());

        // createNewData supplies the applier's default org and company; the org entry serves as
        // the department, and a missing one leaves deptId null.
        Map<String, Object> billMap = CoreBaseBillServiceHelper.createNewData(applierId);
        DynamicObject dept = (DynamicObject) billMap.get("org");
        Long deptId = dept != null ? (Long) dept.getPkValue() : null;
        Long companyId = (Long) billMap.get("company");

        return new InvoiceCollectorBo(costCompanyId, applierId, deptId, companyId);
    }

    /**
     * 处理单个文件：1识别发票 → 2业务事项映射 → 3构建模型 → 4创建账单池 → 5回填实体 → 6自动提交
     */
    private List<MailToPoolResultDTO> processOneFileEntry(FileEntryInfo entry, InvoiceCollectorBo collectorBo,
                                                          Long bizItemId,
                                                          InvoiceJsonTransformServiceImpl transformService,
                                                          Map<Long, DynamicObject> dirtyRecordMap,
                                                          Map<Long, List<String>> nonInvoiceAttachmentsByMail) {
        // 1. 识别发票：非发票文件（附件）按邮件分组后续统一绑定；识别失败 → 返回失败结果
        FileRecognizeResult recognizeResult = resolveSerialNos(entry, collectorBo, dirtyRecordMap);
        // Non-invoice files produce no result entry; their storage path is queued under the mail
        // id for step 9 of convertToPool.
        if (recognizeResult.isAttachment()) {
            nonInvoiceAttachmentsByMail.computeIfAbsent(entry.mailRecordId, k -> new ArrayList<>())
                    .add(entry.storagePath);
            return Collections.emptyList();
        }
        List<String> serialNos = recognizeResult.getSerialNos();
        // An empty list covers a recognition error as well; the file gets one failure result and
        // nothing is written to its row, so loadFileEntries picks it up again on a later call.
        if (serialNos.isEmpty()) {
            MailToPoolResultDTO failResult = new MailToPoolResultDTO();
            failResult.setMailRecordId(entry.mailRecordId);
            failResult.setFileEntryId(entry.fileEntryId);
            failResult.setFileName(entry.fileName);
            failResult.setSuccess(false);
            failResult.setErrorMsg(ResManager.loadKDString("发票识别失败，未获取到发票序列号。", "EM-D-384446", "fi-er-business"));
            return Collections.singletonList(failResult);
        }
        // 2. 批量预查：去重命中的直接返回已有池，未命中的再调接口+建池
        Map<String, DynamicObject> existingPoolMap = batchQueryExistingPools(serialNos);
        // 3. 逐张发票处理：去重 → 3.1业务事项映射 → 3.2构建模型 → 3.3创建账单池
        List<MailToPoolResultDTO> results = new ArrayList<>(serialNos.size());
        // 4. 待自动提交的账单池：opType=submit 的账单池在本文件处理末尾统一提交
        List<Long> poolIdsToAudit = new ArrayList<>();
        // Every serial number gets exactly one result, added either on an early-continue path or
        // by the add at the bottom of the loop, including after a caught exception.
        for (int idx = 0; idx < serialNos.size(); idx++) {
            String serialNo = serialNos.get(idx);
            MailToPoolResultDTO result = new MailToPoolResultDTO();
            result.setMailRecordId(entry.mailRecordId);
            result.setFileEntryId(entry.fileEntryId);
            // 多张发票时文件名加索引区分（fileName_1 → fileName_2 → fileName_3）
            result.setFileName(serialNos.size() > 1 ? entry.fileName + "_" + (idx + 1) : entry.fileName);
            result.setSerialNo(serialNo);

            try {
                // 3.1. 批量去重：该 serialNo 已有账单池 → 直接返回已有池，不调接口不建池
                DynamicObject existingPool = existingPoolMap.get(serialNo);
                // A hit reuses the stored pool without calling mapping or creating anything;
                // opType stays null on this result, which keeps it out of
                // markAlreadyReimbursedPools and selects the second message text in notifications.
                if (existingPool != null) {
                    log.info("发票serialNo={}已存在账单池，直接返回已有数据poolId={}",
                            serialNo, existingPool.getLong("id"));
                    result.setSuccess(true);
                    result.setPoolId(existingPool.getLong("id"));
                    result.setPoolBillNo(existingPool.getString("billno"));
                    result.setInvoiceNo(existingPool.getString("invoiceNo"));
                    result.setTotalAmount(existingPool.getBigDecimal("totalamount"));
                    // 仅第一张发票回填邮件实体
                    if (idx == 0) {
                        entry.fileEntry.set("billingpoolid",
                                existingPool.getLong("id"));
                        entry.fileEntry.set("billingpoolno",
                                existingPool.getString("billno"));
                        entry.fileEntry.set("updatetime", new Date());
                        // 报销状态按已有池子解析
                        String reimburseStatus = REIMBURSE_STATUS_HELPER.resolveFileReimburseStatus(existingPool);
                        entry.fileEntry.set("reimbursestatus", reimburseStatus);
                        // 加入dirty容器，统一保存
                        dirtyRecordMap.putIfAbsent(entry.mailRecordId, entry.record);
                    }
                    results.add(result);
                    continue;
                }

                // 3.1. 业务事项映射：入口层显式传入的 bizItemId 优先
                Long resolvedBizItemId = bizItemId;
                String opType = "submit";
                if (resolvedBizItemId == null || resolvedBizItemId == 0) {
                    BizItemMappingResult mappingResult = resolveBizItemByMapping(serialNo, collectorBo);
                    resolvedBizItemId = mappingResult.bizItemId;
                    opType = mappingResult.opType;
                    log.info("业务事项映射结果: serialNo={}, bizItemId={}, opType={}, bizItemCount={}",
                            serialNo, resolvedBizItemId, opType, mappingResult.bizItemCount);
                }

                // 3.2. 构建模型
                List<PoolGenerateModel> models = transformToModels(serialNo, resolvedBizItemId, transformService);
                if (CollectionUtils.isEmpty(models)) {
                    result.setSuccess(false);
                    result.setErrorMsg(ResManager.loadKDString("发票数据转换失败，未生成账单池模型。", "EM-D-240861", "fi-er-business"));
                    results.add(result);
                    continue;
                }

                // 3.3. 创建账单池
                result.setOpType(opType);
                // 从模型中提取第一条费用明细的货物名称（用于邮件通知）
                String firstGoodsName = extractFirstGoodsName(models);
                result.setGoodsName(firstGoodsName);
                // Applied after the goods name is read and before creation, so every model head
                // carries the email source, expenseSync false and the invoicebill reimburse type.
                setEmailSource(models);

                List<InvoiceToPoolResultDTO.PoolInfoDTO> poolInfoList =
                        BillingPoolUtils.createPoolDynamicObsDetail(models, opType);

                if (poolInfoList == null || poolInfoList.isEmpty()) {
                    result.setSuccess(false);
                    result.setErrorMsg(ResManager.loadKDString("账单池生成失败。", "EM-D-438582", "fi-er-business"));
                    results.add(result);
                    continue;
                }

                // Only the first returned pool info decides this result.
                InvoiceToPoolResultDTO.PoolInfoDTO poolInfo = poolInfoList.get(0);
                if (Boolean.TRUE.equals(poolInfo.getSuccess())) {
                    result.setSuccess(true);
                    result.setPoolId(poolInfo.getPoolId());
                    result.setPoolBillNo(poolInfo.getPoolBillNo());
                    result.setInvoiceNo(poolInfo.getInvoiceNo());
                    result.setTotalAmount(poolInfo.getTotalAmount());
                    // opType=submit 的账单池加入待自动提交批次
                    if ("submit".equals(opType) && poolInfo.getPoolId() != null) {
                        // Collected here and submitted once after the loop, so a failing submit
                        // does not interrupt creation of the file's other pools.
                        poolIdsToAudit.add(poolInfo.getPoolId());
                    }
                    // 仅第一张发票回填邮件实体（多张发票共用同一个 invoicefileentry 行）
                    if (idx == 0) {
                        entry.fileEntry.set("billingpoolid", poolInfo.getPoolId());
                        entry.fileEntry.set("billingpoolno", poolInfo.getPoolBillNo());
                        entry.fileEntry.set("updatetime", new Date());
                        // 加入dirty容器，统一保存
                        dirtyRecordMap.putIfAbsent(entry.mailRecordId, entry.record);
                    }
                } else {
                    result.setSuccess(false);
                    result.setErrorMsg(poolInfo.getErrorMsg());
                }
            } catch (Exception e) {
                log.error("邮件发票转账单池失败: mailRecordId={}, fileEntryId={}, fileName={}, serialNo={}",
                        entry.mailRecordId, entry.fileEntryId, entry.fileName, serialNo, e);
                // Any exception for this invoice becomes a failure carrying the exception message,
                // and the loop moves on to the next serial number.
                result.setSuccess(false);
                result.setErrorMsg(e.getMessage());
            }
            results.add(result);
        }
        // 5. 提交 opType=submit 的账单池
        if (!poolIdsToAudit.isEmpty()) {
            // Runs once per file after all its invoices and covers only newly created pools with
            // opType submit; reused and save-only pools are untouched. An exception here is not
            // caught in this method.
            BillingPoolUtils.auditBillingPools(poolIdsToAudit);
        }
        return results;
    }

    /**
     * 批量查询已有账单池：按 serialNo in (...) and billstatus≠H 一次查询，O(1) map匹配
     * 用于去重：识别后预判 serialNo 是否已有账单池，命中则跳过调接口+建池
     */
    private Map<String, DynamicObject> batchQueryExistingPools(List<String> serialNos) {
        // Null or empty input returns an immutable empty map, which callers only read.
        if (CollectionUtils.isEmpty(serialNos)) {
            return Collections.emptyMap();
        }
        // 过滤null和空字符串，避免 in 查询脏数据
        Set<String> validSerialNos = new HashSet<>();
        for (String sn : serialNos) {
            if (sn != null && !sn.isEmpty()) {
                validSerialNos.add(sn);
            }
        }
        if (validSerialNos.isEmpty()) {
            return Collections.emptyMap();
        }
        // Pools in status H are left out of the match, so an invoice whose only pool has that
        // status is treated as new and gets a fresh pool.
        DynamicObject[] pools = BusinessDataServiceHelper.load("er_billingpool",
                "id,billno,invoiceNo,totalamount,oribalanceamount,serialNo",
                new QFilter[]{
                        new QFilter("serialNo", "in", validSerialNos),
                        new QFilter("billstatus", "!=", "H")
                });
        if (pools == null || pools.length == 0) {
            return Collections.emptyMap();
        }
        Map<String, DynamicObject> result = new LinkedHashMap<>(pools.length);
        for (DynamicObject pool : pools) {
            String sn = pool.getString("serialNo");
            // Keyed by the pool's stored serialNo; if several matching pools share one, the last
            // loaded overwrites the earlier ones.
            if (sn != null && !sn.isEmpty()) {
                result.put(sn, pool);
            }
        }
        log.info("批量去重查询: 查询{}个serialNo，命中{}个已有账单池", validSerialNos.size(), result.size());
        return result;
    }

    /**
     * 业务事项映射结果
     * - bizItemId 有值（仅当映射到恰好1个业务事项）→ opType=submit 直接提交，绑定业务事项
     * - bizItemId=null → opType=save 暂存入池，业务事项字段留空（映射失败/映射0个/映射多个均如此）
     * bizItemCount 用于日志区分降级原因
     */
    private static class BizItemMappingResult {
        /**
         * Non-null only when built by submitWithBizItem; every save result holds null.
         */
        final Long bizItemId;
        final String opType;
        /**
         * Number of items the mapping returned, used only for logging; 0 also stands for an empty
         * or failed lookup.
         */
        final int bizItemCount;

        private BizItemMappingResult(Long bizItemId, String opType, int bizItemCount) {
            this.bizItemId = bizItemId;
            this.opType = opType;
            this.bizItemCount = bizItemCount;
        }

        /** 恰好1个业务事项 → 绑定业务事项，走submit */
        static BizItemMappingResult submitWithBizItem(Long bizItemId) {
            return new BizItemMappingResult(bizItemId, "submit", 1);
        }

        /** 无法确定业务事项（映射失败/0个/多个）→ 不绑定，走save暂存入池 */
        static BizItemMappingResult saveWithoutBizItem(int bizItemCount) {
            return new BizItemMappingResult(null, "save", bizItemCount);
        }
    }

    /**
     * 为单张发票查映射的业务事项
     * 恰好1个业务事项 → opType=submit + 绑定业务事项；0个或多个 → opType=save 暂存
     * 映射异常时降级为 saveWithoutBizItem（不影响后续转账单池流程）
     */
    private BizItemMappingResult resolveBizItemByMapping(String serialNo, InvoiceCollectorBo collectorBo) {
        try {
            InvoiceMappingItemQueryModel query = new InvoiceMappingItemQueryModel();
            // The collector fills both sides: the cost department reuses the collector department,
            // the company comes from getCollectorCompanyId and the cost company from
            // getCollectCompanyId.
            query.setApplierId(collectorBo.getCollectorId());
            query.setDeptId(collectorBo.getCollectorDeptId());
            query.setCompanyId(collectorBo.getCollectorCompanyId());
            // 费用承担部门取收票人部门
            query.setCostDeptId(collectorBo.getCollectorDeptId());
            query.setCostCompanyId(collectorBo.getCollectCompanyId());
            query.setSerialNos(Collections.singletonList(serialNo));

            InvoiceOpenApiService openApiService = new InvoiceOpenApiService();
            MappingItemResult mappingResult = openApiService.queryMappingItems(query);

            if (mappingResult == null || CollectionUtils.isEmpty(mappingResult.getResultList())) {
                log.info("业务事项映射无结果: serialNo={}", serialNo);
                return BizItemMappingResult.saveWithoutBizItem(0);
            }

            // Only the first result element is read, matching the single serial number sent in the
            // query.
            InvoiceMappingItemResultDTO resultDTO = (InvoiceMappingItemResultDTO) mappingResult.getResultList().get(0);
            List<BizItemDTO> bizItems = resultDTO.getBizItems();
            if (CollectionUtils.isEmpty(bizItems)) {
                log.info("业务事项映射到0个: serialNo={}", serialNo);
                return BizItemMappingResult.saveWithoutBizItem(0);
            }

            if (bizItems.size() == 1) {
                Long bizItemId = bizItems.get(0).getBizItemId();
                // One item with a null or zero id is treated like no item, but the count stays 1
                // so the log shows an item was returned.
                if (bizItemId == null || bizItemId == 0) {
                    return BizItemMappingResult.saveWithoutBizItem(1);
                }
                return BizItemMappingResult.submitWithBizItem(bizItemId);
            }

            // 多个业务事项：无法确定绑定哪个，走save暂存
            log.info("业务事项映射到多个({}个): serialNo={}", bizItems.size(), serialNo);
            return BizItemMappingResult.saveWithoutBizItem(bizItems.size());
        } catch (Exception e) {
            log.warn("业务事项映射异常，降级为暂存: serialNo={}", serialNo, e);
            // Any exception while building the query or calling the service yields save with count
            // 0, so a mapping failure never fails the invoice.
            return BizItemMappingResult.saveWithoutBizItem(0);
        }
    }

    /**
     * 获取文件的发票 serialNo：有缓存的 serialno 直接使用，跳过重复云识别；
     * 否则调用云识别，识别到单张发票时缓存其 serialNo
     */
    private FileRecognizeResult resolveSerialNos(FileEntryInfo entry, InvoiceCollectorBo collectorBo,
                                                   Map<Long, DynamicObject> dirtyRecordMap) {
        String cachedSerialNo = entry.cachedSerialNo;
        // A non-blank cached value is taken as a one-invoice file and no recognition call is made;
        // blank or whitespace-only values fall through to recognition.
        if (cachedSerialNo != null && !cachedSerialNo.trim().isEmpty()) {
            return FileRecognizeResult.ofInvoices(Collections.singletonList(cachedSerialNo));
        }

        FileRecognizeResult recognizeResult = recognizeInvoiceFile(entry.storagePath, collectorBo.getCollectCompanyId());

        if (recognizeResult.isAttachment()) {
            log.info("文件识别为非发票，归为附件待绑定, fileEntryId={}, storagePath={}", entry.fileEntryId, entry.storagePath);
            return recognizeResult;
        }
        List<String> serialNos = recognizeResult.getSerialNos();
        if (serialNos.isEmpty()) {
            log.warn("发票识别失败, fileEntryId={}, storagePath={}", entry.fileEntryId, entry.storagePath);
            return FileRecognizeResult.ofFailed();
        }
        // 仅单张发票时缓存 serialNo 到附件，保存到dirty容器（多张发票共用同一个 invoicefileentry，不缓存，再次处理时重新识别）
        if (serialNos.size() == 1) {
            // The cached value is what loadFileEntries reads into cachedSerialNo on a later call
            // if the row still has no pool; files with several invoices are recognised again each
            // time.
            entry.fileEntry.set("serialno", serialNos.get(0));
            entry.fileEntry.set("updatetime", new Date());
            dirtyRecordMap.putIfAbsent(entry.mailRecordId, entry.record);
        }
        return recognizeResult;
    }

    /**
     * 使用 InvoiceJsonTransformServiceImpl 转换发票数据为 PoolGenerateModel
     *
     * @param serialNo  发票序列号
     * @param bizItemId 业务事项ID，非空走业务事项入池
     * @param transformService 上层复用的转换服务实例，避免每张发票都新建
     */
    private List<PoolGenerateModel> transformToModels(String serialNo, Long bizItemId,
                                                       InvoiceJsonTransformServiceImpl transformService) {
        // A null id, as left by a save mapping result, is sent as 0L.
        InvoiceToPoolReqModel.InvoicePoolItem poolItem = new InvoiceToPoolReqModel.InvoicePoolItem();
        poolItem.setSerialNo(serialNo);
        // 有业务事项传具体ID，否则传0
        poolItem.setBizItemId(bizItemId != null ? bizItemId : 0L);
        // The returned list may be null or empty, which processOneFileEntry reports as a
        // conversion failure.
        return transformService.transform(Lists.newArrayList(poolItem));
    }

    /**
     * 设置发票来源为邮箱，expenseSync=false，报销类型为发票报账单
     */
    private void setEmailSource(List<PoolGenerateModel> models) {
        for (PoolGenerateModel model : models) {
            PoolHeadModel head = model.getPoolHeadModel();
            // Models without a head are left unchanged.
            if (head != null) {
                head.setInvoiceFrom(InvoiceFrom.Email.getValue());
                head.setExpenseSync(false);
                head.setReimburseType("invoicebill");
            }
        }
    }

    /**
     * 汇总邮件记录的处理状态 processstatus。
     * 仅处理本次批次中产生成功结果且在dirty容器中的记录；每条 record 按其完整 fileEntries 重新汇总
     */
    private void markSuccessRecordStatus(List<MailToPoolResultDTO> results,
                                         Map<Long, DynamicObject> dirtyRecordMap) {
        // 收集本次产生过成功 DTO 的 mailRecordId，仅对这些 record 重新汇总状态
        Set<Long> successRecordIds = results.stream()
                .filter(MailToPoolResultDTO::isSuccess)
                .map(MailToPoolResultDTO::getMailRecordId)
                .collect(Collectors.toSet());

        // Only records with at least one success in this batch and already in the dirty map are
        // re-evaluated; records with only failures keep their old processstatus.
        for (Long recordId : successRecordIds) {
            DynamicObject record = dirtyRecordMap.get(recordId);
            if (record == null) {
                continue;
            }
            DynamicObjectCollection fileEntries =
                    record.getDynamicObjectCollection("invoicefileentry");
            // The status is computed over all file rows of the record, including rows not
            // processed in this call, using the values just set in memory.
            String newProcessStatus = REIMBURSE_STATUS_HELPER.calcMailProcessStatus(fileEntries);
            // 返回 null 时兜底写 3
            if (newProcessStatus == null) {
                // When the helper returns null, "3" is written.
                newProcessStatus = "3";
            }
            // 统一的 save(dirtyRecordMap.values()) 会一并保存
            record.set("processstatus", newProcessStatus);
        }
    }

    // ========== 发票云识别 ==========

    /**
     * 调用 InvoiceService.recognitionCheckInvoiceReturnJson 识别发票文件
     *
     * @param storagePath       文件存储路径
     * @param costCompanyId     费用承担公司ID
     * @return 识别结果（invoice/attachment/failed）
     */
    private FileRecognizeResult recognizeInvoiceFile(String storagePath, Long costCompanyId) {
        // 后缀快速判断：配置为仅附件的后缀直接归属附件，跳过云识别调用
        if (isAttachmentOnly(storagePath)) {
            // A configured attachment-only suffix short-circuits here, before the org is loaded or
            // the service is called.
            return FileRecognizeResult.ofAttachment();
        }

        // This load and the service lookup sit outside the try, so their exceptions reach the
        // caller instead of becoming a FAILED result.
        DynamicObject costCompanyDO = BusinessDataServiceHelper.loadSingle(costCompanyId, "bos_org");
        InvoiceServiceProxyDynamicObject proxyDO = new InvoiceServiceProxyDynamicObject(costCompanyDO);
        InvoiceService invoiceService = InvoiceService.getInstanceService();

        RecognitionCheckReqExtParam reqParam = new RecognitionCheckReqExtParam();
        reqParam.setFileDownUrl(storagePath);
        reqParam.setFileType(getFileTypeCode(storagePath));
        reqParam.setOrgId(costCompanyId);
        reqParam.setVerifyFlag("1");
        reqParam.setBillType("er_billingpool");
        reqParam.setBillId("0");

        try {
            RecognitionCheckInvoiceJsonRespParam respParam =
                    invoiceService.recognitionCheckInvoiceReturnJson(proxyDO, reqParam);
            // Not passed, no array, or only entries of type "11" or without serialNo give
            // ATTACHMENT; an exception gives FAILED; otherwise INVOICE with serial numbers in
            // array order. Example: three entries where the second has type "11" and the third
            // lacks serialNo yield just the first serial number.
            if (respParam.isPass()) {
                JSONArray invoiceArray = respParam.getInvoiceJsonArray();
                if (invoiceArray != null && !invoiceArray.isEmpty()) {
                    // 过滤掉非发票(invoiceType=11)，但只要有一张真发票就归为发票处理
                    List<String> serialNos = new ArrayList<>(invoiceArray.size());
                    for (int i = 0; i < invoiceArray.size(); i++) {
                        JSONObject invoiceObj = invoiceArray.getJSONObject(i);
                        if (!"11".equals(invoiceObj.getString("invoiceType"))) {
                            String sn = invoiceObj.getString("serialNo");
                            if (sn != null && !sn.isEmpty()) {
                                serialNos.add(sn);
                            }
                        }
                    }
                    if (serialNos.isEmpty()) {
                        // 全部是非发票(invoiceType=11) → 按附件处理
                        return FileRecognizeResult.ofAttachment();
                    }
                    return FileRecognizeResult.ofInvoices(serialNos);
                }
                // 识别通过但无发票数据 → 按附件处理
                return FileRecognizeResult.ofAttachment();
            }
            // 识别未通过 → 当作附件
            return FileRecognizeResult.ofAttachment();
        } catch (Exception e) {
            log.error("发票云识别失败, storagePath={}", storagePath, e);
            return FileRecognizeResult.ofFailed();
        }
    }

    /**
     * 基于文件路径后缀判断是否为仅作附件处理的文件
     * 不调用云识别，直接按附件处理
     */
    private boolean isAttachmentOnly(String fileUrl) {
        // Null or empty paths are not attachment-only, so they go on to recognition.
        if (fileUrl == null || fileUrl.isEmpty()) {
            return false;
        }
        String lower = fileUrl.toLowerCase();
        // 去掉 query string
        int queryIdx = lower.indexOf('?');
        // Example: "dir/Scan.PDF?v=2" lowercases to "dir/scan.pdf?v=2", is cut at the question
        // mark to "dir/scan.pdf", and its suffix ".pdf" is then checked against the configured
        // set. A question mark at position 0 is not stripped.
        if (queryIdx > 0) {
            lower = lower.substring(0, queryIdx);
        }
        int dotIdx = lower.lastIndexOf('.');
        if (dotIdx < 0) {
            return false;
        }
        // The suffix keeps its leading dot, so configured extensions are compared in the ".ext"
        // form.
        String suffix = lower.substring(dotIdx);
        // 附件后缀名从配置读取
        return ErStdConfig.getAttachmentOnlyExtensions().contains(suffix);
    }

    /**
     * 文件识别结果
     */
    private static class FileRecognizeResult {
        /**
         * FAILED and INVOICE are told apart only by the list being empty: callers test
         * isAttachment, then emptiness, and FAILED always holds an empty list.
         */
        private enum ResultType { INVOICE, ATTACHMENT, FAILED }

        private final ResultType type;
        private final List<String> serialNos;

        private FileRecognizeResult(ResultType type, List<String> serialNos) {
            this.type = type;
            this.serialNos = serialNos;
        }

        static FileRecognizeResult ofInvoices(List<String> serialNos) {
            return new FileRecognizeResult(ResultType.INVOICE, serialNos);
        }

        static FileRecognizeResult ofAttachment() {
            return new FileRecognizeResult(ResultType.ATTACHMENT, Collections.emptyList());
        }

        static FileRecognizeResult ofFailed() {
            return new FileRecognizeResult(ResultType.FAILED, Collections.emptyList());
        }

        boolean isAttachment() {
            return type == ResultType.ATTACHMENT;
        }

        List<String> getSerialNos() {
            return serialNos;
        }
    }

    /**
     * 根据文件路径获取文件类型编码
     */
    private String getFileTypeCode(String path) {
        // Only the path ending is checked, case-insensitively and without stripping a query
        // string: .ofd gives "4", .png, .jpg or .jpeg give "2", and anything else, including .pdf,
        // .xml and null, gives "1". Example: "a/B.JPEG" gives "2".
        if (path == null) {
            return "1";
        }
        String lower = path.toLowerCase();
        if (lower.endsWith(".ofd")) {
            return "4";
        } else if (lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
            return "2";
        }
        return "1";
    }

    // ========== 内部类 ==========

    /**
     * 文件条目信息
     */
    private static class FileEntryInfo {
        Long mailRecordId;
        Long fileEntryId;
        String fileName;
        String storagePath;
        /** 识别阶段缓存到 invoicefileentry.serialno 的值 */
        String cachedSerialNo;
        /**
         * record and fileEntry are the loaded objects themselves: fields set on fileEntry change a
         * row of record's invoicefileentry collection, which is why saving record persists them.
         */
        DynamicObject record;
        DynamicObject fileEntry;
    }

    /**
     * 从模型列表中提取第一条费用明细的货物名称
     */
    private String extractFirstGoodsName(List<PoolGenerateModel> models) {
        // An empty string comes back for no models, no expense lines or a null name, so
        // notification formatting never receives null.
        if (CollectionUtils.isEmpty(models)) {
            return "";
        }
        PoolGenerateModel model = models.get(0);
        List<PoolExpenseModel> expenseModels = model.getPoolExpenseModels();
        if (CollectionUtils.isEmpty(expenseModels)) {
            return "";
        }
        String goodsName = expenseModels.get(0).getGoodsName();
        return goodsName != null ? goodsName : "";
    }

    // ========== 邮箱取票通知 ==========

    /**
     * 发送邮箱取票通知，每条成功结果通知一次邮件记录的用户
     * submit→已成功归集，其它→已归集但需补齐报销事项
     *
     * @param results     转换结果
     * @param fileEntries 文件条目列表（用于获取userId）
     */
    private void sendMailToPoolNotifications(List<MailToPoolResultDTO> results, List<FileEntryInfo> fileEntries) {
        // 构建 mailRecordId → DynamicObject 映射，用于获取userId
        Map<Long, DynamicObject> recordMap = new LinkedHashMap<>();
        // Several file entries of one mail share a record, so putIfAbsent keeps one per mail id.
        for (FileEntryInfo entry : fileEntries) {
            recordMap.putIfAbsent(entry.mailRecordId, entry.record);
        }

        // 遍历成功结果，逐一发送通知
        for (MailToPoolResultDTO result : results) {
            if (!result.isSuccess()) {
                continue;
            }
            DynamicObject record = recordMap.get(result.getMailRecordId());
            if (record == null) {
                continue;
            }
            // Messages go to the mail record's owner rather than the request's userId, so an admin
            // processing another user's mail notifies that owner.
            Long userId = record.getLong("userid.id");
            if (userId == null || userId == 0) {
                continue;
            }

            String invoiceNo = result.getInvoiceNo() != null ? result.getInvoiceNo() : "";
            String goodsName = result.getGoodsName() != null ? result.getGoodsName() : "";
            String content;
            // Only results with opType submit get the first text; save results and results that
            // reused an existing pool, whose opType is null, get the second.
            if ("submit".equals(result.getOpType())) {
                content = ResManager.loadKDString("您的发票（%1$s %2$s） 已成功从邮箱取票并归集入账单池。", "EM-D-310076", "fi-er-business");
            } else {
                content = ResManager.loadKDString("您的发票（%1$s %2$s） 已从邮箱取票并归集入账单池，需要您通过AI搭档“费用报销专员”补齐该发票的报销事项，再发起自动报销。", "EM-D-266778", "fi-er-business");
            }
            // The invoice number fills %1$s and the goods name %2$s; either becomes an empty
            // string when missing.
            content = String.format(content, invoiceNo, goodsName);

            // One message per successful result, so a file with three invoices sends three
            // messages to the same user.
            sendNotification(userId, content);
        }
    }

    /**
     * 向指定用户发送消息中心通知
     *
     * @param userId   接收用户ID
     * @param content  通知内容
     */
    private void sendNotification(Long userId, String content) {
        try {
            MessageInfo messageInfo = new MessageInfo();
            messageInfo.setTag(ResManager.loadKDString("邮箱取票", "EM-D-872243", "fi-er-business"));
            messageInfo.setTitle(ResManager.loadKDString("邮箱取票通知", "EM-D-725144", "fi-er-business"));
            messageInfo.setContent(content);
            messageInfo.setUserIds(new ArrayList<>(Collections.singletonList(userId)));
            messageInfo.setType("message");
            messageInfo.setMobContentUrl("");
            // 通知类型：使用系统消息的默认通知渠道
            String messageChannels = MessageCenterServiceHelper.getChannelsOfMsgType("message");
            messageInfo.setNotifyType(messageChannels);
            messageInfo.setPubaccNumber("systempubacc");
            // Every exception from building or sending is caught here, so a failed message never
            // reaches convertToPool.
            MessageCenterServiceHelper.sendMessage(messageInfo);
            log.info("邮箱取票通知：发送成功，userId={}, content={}", userId, content);
        } catch (Exception e) {
            // 通知失败不影响主流程
            log.warn("邮箱取票通知：发送失败，userId={}", userId, e);
        }
    }

    // ========== 发票查重 → 标记已报销 ==========

    /**
     * 发票已报销场景处理
     * 用识别成功的发票serialNo批量查询报销单据的 invoiceentry.serialno，
     * 若发现该发票已在报销单中使用，则标记账单池为"已报销"（billstatus=K）
     */
    private void markAlreadyReimbursedPools(List<MailToPoolResultDTO> results) {
        // 收集本批次新建账单池的 serialNo（命中已有池的结果没有 opType，不参与）
        Map<String, Long> serialNoToPoolId = new LinkedHashMap<>();
        // Only results with a pool, a serial number and an opType count, which limits the check to
        // pools created in this call.
        for (MailToPoolResultDTO result : results) {
            if (result.isSuccess() && result.getPoolId() != null
                    && result.getSerialNo() != null && result.getOpType() != null) {
                // When two results share a serial number, the first pool id is kept and the second
                // pool is not marked.
                serialNoToPoolId.putIfAbsent(result.getSerialNo(), result.getPoolId());
            }
        }
        if (serialNoToPoolId.isEmpty()) {
            return;
        }

        // 批量查询所有已存在于报销单中的 serialNo
        Set<String> allSerialNos = serialNoToPoolId.keySet();
        Set<String> reimbursedSerialNos = queryReimbursedSerialNos(allSerialNos);
        if (reimbursedSerialNos.isEmpty()) {
            return;
        }

        // 找到对应的 poolId 列表，标记为"已报销"
        List<Long> poolIdsToMark = new ArrayList<>();
        for (Map.Entry<String, Long> entry : serialNoToPoolId.entrySet()) {
            if (reimbursedSerialNos.contains(entry.getKey())) {
                poolIdsToMark.add(entry.getValue());
            }
        }
        if (poolIdsToMark.isEmpty()) {
            return;
        }

        log.info("邮件转账单池查重：发现{}条发票已在报销单中使用，标记账单池为已报销。poolIds={}",
                poolIdsToMark.size(), poolIdsToMark);

        // Pools are reloaded with just id and billstatus, set to "K" and saved immediately,
        // separately from the mail record save in convertToPool.
        DynamicObject[] pools = BusinessDataServiceHelper.load("er_billingpool",
                "id,billstatus",
                new QFilter[]{new QFilter("id", "in", poolIdsToMark)});
        for (DynamicObject pool : pools) {
            pool.set("billstatus", "K");
        }
        SaveServiceHelper.save(pools);
    }

    /**
     * 从报销单发票分录中批量查询已存在的 serialNo
     * 逐表查询，所有 serialNo 都已命中时提前结束
     * 排除单据状态为 A、D、H 的报销单
     */
    private Set<String> queryReimbursedSerialNos(Set<String> serialNos) {
        Set<String> reimbursed = new HashSet<>();
        // The same two filters serve every entity; bills in status A, D or H do not count as use.
        QFilter serialNoFilter = new QFilter("invoiceentry.serialno", "in", serialNos);
        QFilter statusFilter = new QFilter("billstatus", "not in",
                Arrays.asList("A", "D", "H"));
        QFilter[] qFilters = {serialNoFilter, statusFilter};

        for (String entityName : REIMBURSEMENT_ENTITIES) {
            try {
                DynamicObjectCollection rows = QueryServiceHelper.query(entityName,
                        "invoiceentry.serialno serialno", qFilters);
                if (rows != null) {
                    for (DynamicObject row : rows) {
                        String sn = row.getString("serialno");
                        if (sn != null) {
                            reimbursed.add(sn);
                        }
                    }
                }
            } catch (Exception e) {
                // 单表查询失败不阻断后续表的查询，仅记录日志
                log.warn("查重查询{}失败", entityName, e);
            }
            // 所有 serialNo 都已命中则提前结束
            if (reimbursed.containsAll(serialNos)) {
                // Example: with serials {s1, s2} and the first entity returning both, the
                // remaining three entities are never queried.
                break;
            }
        }
        return reimbursed;
    }
}
