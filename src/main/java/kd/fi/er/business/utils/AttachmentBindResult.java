/*
 * Collects the outcome of binding a batch of attachments: the expected total, how many were newly
 * bound, how many were skipped as already present, and one Failure for each attachment that could
 * not be bound. Callers fill it through the setters, the increment methods and addFailure while
 * they work. They then read isComplete to decide whether the batch succeeded and buildErrorSummary
 * to get a log line. The failure list is created once, and getFailures returns that same live
 * list, so entries added through it count in every later check.
 */
package kd.fi.er.business.utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 附件绑定结果值对象。
 * <p>
 * 携带一次批量绑定操作的统计信息（期望/已绑定/已跳过重复/失败明细），
 * 用于判定绑定是否完整以及构建错误摘要供调用方记录或上报。
 * </p>
 *
 */
public class AttachmentBindResult implements Serializable {
    private static final long serialVersionUID = 1L;
    /** 期望绑定的附件总数 */
    private int expectedCount;
    /** 实际新绑定成功的附件数 */
    private int boundCount;
    /** 因已存在而跳过的重复附件数（复用已有记录，视为已满足） */
    private int skippedDuplicateCount;
    /**
     * Never null. getFailedCount and isComplete both read its size, so a recorded failure counts
     * even when the counters balance.
     */
    private final List<Failure> failures = new ArrayList<>();

    /**
     * 单个附件绑定失败的记录，携带失败的源文件 URL、文件名以及原因。
     */
    public static class Failure implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String fileUrl;
        private final String fileName;
        private final String reason;

        public Failure(String fileUrl, String fileName, String reason) {
            this.fileUrl = fileUrl;
            this.fileName = fileName;
            this.reason = reason;
        }

        /** 失败的附件源文件 URL。 */
        public String getFileUrl() { return fileUrl; }
        /** 失败的附件文件名。 */
        public String getFileName() { return fileName; }
        /** 失败原因描述。 */
        public String getReason() { return reason; }
    }

    /**
     * 绑定是否完整：无失败且“实际已绑定 + 跳过重复”等于期望数才算完整。
     *
     * @return 完整返回 true，否则 false
     */
    public boolean isComplete() {
        // Both conditions must hold. With expected=3, bound=2, skipped=1 and no failures the
        // result is complete, but a single failure makes it incomplete even when the counts add
        // up. A fresh instance, with all counts zero and no failures, counts as complete.
        return failures.isEmpty() && boundCount + skippedDuplicateCount == expectedCount;
    }

    /** 失败附件数量。 */
    public int getFailedCount() { return failures.size(); }

    /**
     * 构建错误摘要文案，汇总期望/已绑定/跳过重复/失败数及失败文件明细，供日志与上报使用。
     *
     * @return 错误摘要字符串
     */
    public String buildErrorSummary() {
        StringBuilder sb = new StringBuilder();
        sb.append("Attachment binding incomplete. expected=").append(expectedCount)
            .append(", bound=").append(boundCount)
            .append(", skippedDuplicate=").append(skippedDuplicateCount)
            .append(", failed=").append(failures.size());
        if (!failures.isEmpty()) {
            sb.append(". failures=[");
            for (int i = 0; i < failures.size(); i++) {
                Failure f = failures.get(i);
                if (i > 0) {
                    sb.append("; ");
                }
                // Each failure is rendered as name(reason). With expected=2, bound=1 and one
                // failure this gives "..., failed=1. failures=[a.pdf(timeout)]", and a null file
                // name prints as "null".
                sb.append(f.getFileName()).append("(").append(f.getReason()).append(")");
            }
            sb.append("]");
        }
        return sb.toString();
    }

    /**
     * 记录一个失败项。
     *
     * @param fileUrl  失败的附件源文件 URL
     * @param fileName 失败的附件文件名
     * @param reason   失败原因
     */
    public void addFailure(String fileUrl, String fileName, String reason) {
        failures.add(new Failure(fileUrl, fileName, reason));
    }

    /** 期望绑定的附件总数。 */
    public int getExpectedCount() { return expectedCount; }
    /** 设置期望绑定的附件总数。 */
    public void setExpectedCount(int expectedCount) { this.expectedCount = expectedCount; }

    /** 实际新绑定成功的附件数。 */
    public int getBoundCount() { return boundCount; }
    /** 设置实际新绑定成功的附件数。 */
    public void setBoundCount(int boundCount) { this.boundCount = boundCount; }
    /** 绑定成功数加 1。 */
    public void incrementBoundCount() { this.boundCount++; }

    /** 因已存在而跳过的重复附件数。 */
    public int getSkippedDuplicateCount() { return skippedDuplicateCount; }
    /** 设置因重复跳过的附件数。 */
    public void setSkippedDuplicateCount(int skippedDuplicateCount) { this.skippedDuplicateCount = skippedDuplicateCount; }
    /** 跳过重复数加 1。 */
    public void incrementSkippedDuplicateCount() { this.skippedDuplicateCount++; }

    /** 失败明细列表。 */
    public List<Failure> getFailures() { return failures; }
}
