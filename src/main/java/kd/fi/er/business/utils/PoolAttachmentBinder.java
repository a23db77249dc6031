/*
 * Attaches a list of file URLs to one billing pool chosen from an AI pool-assignment result and
 * records them in the pool's invoiceattachinfo entry. bindToMaxAmountPool picks the successful
 * pool with the largest totalAmount, loads it, and drops URLs already present in that entry. It
 * hands the remaining URLs to AttachmentUtils.uploadWithoutViewWithResult, then appends one entry
 * row for each URL that did not come back as a failure and saves the pool. The
 * AttachmentBindResult from the upload is returned to the caller, while problems during loading or
 * entry writing are only logged. All methods are static and share no state.
 */
package kd.fi.er.business.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.ai.service.dto.InvoiceToPoolResultDTO;

import org.apache.commons.lang3.StringUtils;

/**
 * 账单池附件绑定工具类。
 * <p>
 * 将附件绑定到合适的账单池上。
 * 选择规则：按 totalAmount 降序取第一个；并列时保持输入顺序（即 poolList 的顺序）。
 * </p>
 *
 */
public class PoolAttachmentBinder {

    private static final Log logger = LogFactory.getLog(PoolAttachmentBinder.class);

    /** 附件标识字段最大长度 */
    private static final int ATTACHNO_MAX_LENGTH = 50;
    /** 附件名称字段最大长度 */
    private static final int ATTACHNAME_MAX_LENGTH = 255;
    /** 附件地址字段最大长度 */
    private static final int ATTACHURL_MAX_LENGTH = 512;

    private PoolAttachmentBinder() {
    }

    /**
     * 从账单池列表中选择 totalAmount 最大的成功账单池。
     * <p>并列时保持输入顺序。</p>
     *
     * @param poolList AI服务返回的账单池列表
     * @return 选中的PoolInfoDTO，无可用账单池时返回null
     */
    public static InvoiceToPoolResultDTO.PoolInfoDTO selectMaxAmountPool(List<InvoiceToPoolResultDTO.PoolInfoDTO> poolList) {
        if (poolList == null || poolList.isEmpty()) {
            return null;
        }
        InvoiceToPoolResultDTO.PoolInfoDTO maxPool = null;
        for (InvoiceToPoolResultDTO.PoolInfoDTO pool : poolList) {
            // Pools that did not report success, or that have no id, are never candidates, so a
            // list holding only failed pools yields null.
            if (!Boolean.TRUE.equals(pool.getSuccess()) || pool.getPoolId() == null) {
                continue;
            }
            // The first candidate is taken regardless of its amount. A later candidate replaces it
            // only when that candidate has a non-null amount that is strictly greater, or has a
            // non-null amount while the current choice has none. For A=100, B=null, C=100, D=200
            // the result is D; without D it is A, because C's tie is not strictly greater and B's
            // null never wins.
            if (maxPool == null) {
                maxPool = pool;
            } else if (pool.getTotalAmount() != null
                    && (maxPool.getTotalAmount() == null || pool.getTotalAmount().compareTo(maxPool.getTotalAmount()) > 0)) {
                maxPool = pool;
            }
        }
        return maxPool;
    }

    /**
     * 将附件列表绑定到 totalAmount 最大的账单池上。
     * <p>并列处理：取第一个最大值（保持 poolList 输入顺序）。</p>
     *
     * @param attachmentFileUrls 附件文件URL列表
     * @param poolList           AI服务返回的账单池列表
     * @return 附件绑定结果（期望/已绑定/失败明细）
     */
    public static AttachmentBindResult bindToMaxAmountPool(List<String> attachmentFileUrls,
                                                           List<InvoiceToPoolResultDTO.PoolInfoDTO> poolList) {
        AttachmentBindResult result = new AttachmentBindResult();
        if (attachmentFileUrls == null || attachmentFileUrls.isEmpty()) {
            // Empty input returns a result with expected=0 and no failures, which isComplete
            // reports as complete.
            return result;
        }
        InvoiceToPoolResultDTO.PoolInfoDTO maxPool = selectMaxAmountPool(poolList);
        if (maxPool == null) {
            logger.info("附件绑定：未找到成功的账单池，跳过，附件数={}, 附件URL列表={}",
                    attachmentFileUrls.size(), attachmentFileUrls);
            // 无成功账单池时每个附件记为失败
            result.setExpectedCount(attachmentFileUrls.size());
            for (String url : attachmentFileUrls) {
                // These failures carry only the URL and a null file name, so the summary shows
                // "null(no successful billing pool to bind)".
                result.addFailure(url, null, "no successful billing pool to bind");
            }
            return result;
        }
        Long poolId = maxPool.getPoolId();
        logger.info("附件绑定：目标账单池poolId={}, totalAmount={}, 附件数={}, 附件URL列表={}",
                poolId, maxPool.getTotalAmount(), attachmentFileUrls.size(), attachmentFileUrls);
        // 「附件信息」分录去重：跳过已写入本分录的附件URL
        DynamicObject pool = loadPool(poolId);
        // If loadPool returned null, this set is empty, so nothing is skipped and the upload still
        // runs; only the later entry write is skipped.
        Set<String> existUrls = collectExistAttachUrls(pool);
        List<String> toBindUrls = new ArrayList<>(attachmentFileUrls.size());
        for (String url : attachmentFileUrls) {
            // Blank URLs are never treated as duplicates and are passed on to the upload.
            // Duplicates are detected only against rows already in the entry, so a URL repeated
            // within attachmentFileUrls is kept each time it appears.
            if (StringUtils.isNotBlank(url) && existUrls.contains(url)) {
                logger.info("附件绑定：附件已存在于附件信息分录，跳过，poolId={}, url={}", poolId, url);
                continue;
            }
            toBindUrls.add(url);
        }
        if (toBindUrls.isEmpty()) {
            logger.info("附件绑定：全部附件已存在，无需绑定，poolId={}", poolId);
            // Here the freshly created result is returned with all counts at zero, so the caller
            // sees a complete result, and the skipped URLs are not counted in
            // skippedDuplicateCount.
            return result;
        }
        AttachmentBindResult bindResult = AttachmentUtils.uploadWithoutViewWithResult(
                "er_billingpool", poolId, toBindUrls);
        if (!bindResult.isComplete()) {
            logger.warn("附件绑定未全部成功：{}", bindResult.buildErrorSummary());
        }
        // 仅回写绑定成功的附件到本分录（按文件源 URL 写入 attachurl）
        List<String> failedUrls = new ArrayList<>(bindResult.getFailures().size());
        for (AttachmentBindResult.Failure failure : bindResult.getFailures()) {
            failedUrls.add(failure.getFileUrl());
        }
        List<String> writeUrls = new ArrayList<>(toBindUrls.size());
        for (String url : toBindUrls) {
            // failedUrls is a list, so each check is a linear scan, and n URLs with f failures
            // cost n×f comparisons.
            if (!failedUrls.contains(url)) {
                writeUrls.add(url);
            }
        }
        writeAttachInfoEntry(pool, writeUrls);
        // The returned result describes only the URLs sent to the upload, not the ones skipped as
        // already present.
        return bindResult;
    }

    /**
     * 加载账单池对象。
     *
     * @param poolId 账单池id
     * @return 账单池对象，加载失败返回 null
     */
    private static DynamicObject loadPool(Long poolId) {
        try {
            // Only Exception is caught here. A null return leads to an empty duplicate set and a
            // skipped entry write.
            return BusinessDataServiceHelper.loadSingle(poolId, "er_billingpool");
        } catch (Exception e) {
            logger.warn("附件绑定：加载账单池失败，poolId=" + poolId, e);
            return null;
        }
    }

    /**
     * 收集「附件信息」分录已存在的附件URL集合，用于去重避免重复追加。
     *
     * @param pool 账单池对象（加载时应包含 invoiceattachinfo 分录）
     * @return 已存在的附件URL集合
     */
    private static Set<String> collectExistAttachUrls(DynamicObject pool) {
        if (pool == null || !ErCommonUtils.hasProperties(pool, "invoiceattachinfo")) {
            return Collections.emptySet();
        }
        DynamicObjectCollection coll = pool.getDynamicObjectCollection("invoiceattachinfo");
        // When ErCommonUtils.hasProperties reports no attachurl field for the rows, no duplicate
        // filtering happens.
        if (!ErCommonUtils.hasProperties(coll, "attachurl")) {
            return Collections.emptySet();
        }
        Set<String> urls = new HashSet<>(coll.size());
        for (DynamicObject row : coll) {
            String url = row.getString("attachurl");
            if (StringUtils.isNotBlank(url)) {
                urls.add(url);
            }
        }
        return urls;
    }

    /**
     * 将附件信息写入账单池单据体（invoiceattachinfo 分录）。
     * <p>字段映射（字段存在时才写入）：</p>
     * <ul>
     *   <li>attachno ← AttachmentServiceHelper.generateUid()，截断至 50</li>
     *   <li>attsource ← "2"</li>
     *   <li>attachname / originalname → 文件名，截断至 255</li>
     *   <li>attachurl ← fileUrl，截断至 512</li>
     *   <li>attachtype ← 由文件名扩展名映射为 AttType.getType()（无扩展名或不在枚举中则不填）</li>
     *   <li>gathertime → 当前时间</li>
     * </ul>
     * <p>回写失败只记日志，不中断主流程。</p>
     *
     * @param pool     账单池对象（加载时应包含 invoiceattachinfo 分录）
     * @param fileUrls 已成功绑定的附件文件URL列表
     */
    private static void writeAttachInfoEntry(DynamicObject pool, List<String> fileUrls) {
        if (fileUrls == null || fileUrls.isEmpty()) {
            return;
        }
        try {
            if (pool == null) {
                logger.warn("附件信息回写：账单池为空，跳过");
                return;
            }
            if (!ErCommonUtils.hasProperties(pool, "invoiceattachinfo")) {
                logger.info("附件信息回写：账单池无 {} 分录，跳过", "invoiceattachinfo");
                return;
            }
            DynamicObjectCollection coll = pool.getDynamicObjectCollection("invoiceattachinfo");
            // Each column is probed once before the loop, so rows are filled only with the fields
            // hasProperties reports, and a missing column is left out without any error.
            boolean hasAttachNo = ErCommonUtils.hasProperties(coll, "attachno");
            boolean hasAttachName = ErCommonUtils.hasProperties(coll, "attachname");
            boolean hasOriginalName = ErCommonUtils.hasProperties(coll, "originalname");
            boolean hasAttachType = ErCommonUtils.hasProperties(coll, "attachtype");
            boolean hasGatherTime = ErCommonUtils.hasProperties(coll, "gathertime");
            boolean hasAttachUrl = ErCommonUtils.hasProperties(coll, "attachurl");
            boolean hasAttSource = ErCommonUtils.hasProperties(coll, "attsource");
            // One timestamp is shared, so every row added in this call gets the same gathertime.
            Date now = new Date();
            boolean changed = false;
            for (String fileUrl : fileUrls) {
                if (StringUtils.isBlank(fileUrl)) {
                    continue;
                }
                String fileName = extractFileName(fileUrl);
                // addNew appends the row to the pool's in-memory collection; nothing is persisted
                // until the save below.
                DynamicObject row = coll.addNew();
                if (hasAttachNo) {
                    row.set("attachno", truncate(AttachmentServiceHelper.generateUid(), ATTACHNO_MAX_LENGTH));
                }
                if (hasAttachName) {
                    row.set("attachname", truncate(fileName, ATTACHNAME_MAX_LENGTH));
                }
                if (hasOriginalName) {
                    row.set("originalname", truncate(fileName, ATTACHNAME_MAX_LENGTH));
                }
                if (hasAttachType) {
                    String attachType = resolveAttachType(fileName);
                    if (attachType != null) {
                        row.set("attachtype", attachType);
                    }
                }
                if (hasGatherTime) {
                    row.set("gathertime", now);
                }
                if (hasAttachUrl) {
                    row.set("attachurl", truncate(fileUrl, ATTACHURL_MAX_LENGTH));
                }
                if (hasAttSource) {
                    row.set("attsource", "2");
                }
                changed = true;
            }
            // The save runs only when at least one non-blank URL produced a row. Any exception
            // from it is logged and swallowed, so the upload result is still returned.
            if (changed) {
                SaveServiceHelper.save(new DynamicObject[]{pool});
                logger.info("附件信息回写成功，poolId={}, 附件数={}", pool.getPkValue(), fileUrls.size());
            }
        } catch (Exception e) {
            logger.warn("附件信息回写失败（不影响主流程）", e);
        }
    }

    /**
     * 由文件名扩展名推断附件类型，返回 AttType.getType()。
     * <p>扩展名在枚举中则返回对应 type，否则返回 null 表示不填。</p>
     *
     * @param fileName 文件名
     * @return AttType.getType()，匹配不到返回 null
     */
    private static String resolveAttachType(String fileName) {
        if (StringUtils.isBlank(fileName)) {
            return null;
        }
        int dot = fileName.lastIndexOf('.');
        // A missing dot or a trailing dot means there is no extension, so "scan" and "scan." both
        // give null, while "Scan.PDF" is compared as "pdf" against each AttType extension.
        if (dot < 0 || dot == fileName.length() - 1) {
            return null;
        }
        String ext = fileName.substring(dot + 1).toLowerCase();
        for (AttachmentUtils.AttType type : AttachmentUtils.AttType.values()) {
            if (type.getExtension().equals(ext)) {
                return type.getType();
            }
        }
        return null;
    }

    /**
     * 从 fileUrl 取文件名。
     *
     * @param fileUrl 文件URL
     * @return 文件名
     */
    private static String extractFileName(String fileUrl) {
        int lastSlash = fileUrl.lastIndexOf('/');
        // Everything after the last slash is taken as the name, so "dir/sub/b.pdf" gives "b.pdf".
        // A URL ending in "/" gives an empty name, and any query string stays attached.
        return lastSlash >= 0 ? fileUrl.substring(lastSlash + 1) : fileUrl;
    }

    /**
     * 截断字符串至指定最大长度，防止字段超长写入报错。
     *
     * @param value     原值
     * @param maxLength 最大长度
     * @return 截断后的字符串
     */
    private static String truncate(String value, int maxLength) {
        if (value == null) {
            return null;
        }
        // Cuts by char count, so a 600-character URL is stored as its first 512 characters.
        return value.length() > maxLength ? value.substring(0, maxLength) : value;
    }
}
