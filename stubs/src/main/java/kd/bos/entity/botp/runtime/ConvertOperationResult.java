/*
 * Stand-in for the host platform: the result of a push (bill conversion): the pages holding the
 * target bills built and not yet saved, the saved target bill ids, the target forms and the
 * report messages.
 */
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ConvertOperationResult {
    private boolean success;
    private String sourceEntityNumber;
    private String targetEntityNumber;
    private String targetBillFormId;
    private String targetMobFormId;
    private final List<String> cachePageIds = new ArrayList<>();
    private final Set<Object> targetBillIds = new LinkedHashSet<>();
    private final Set<String> dataMutexSrcBillIds = new LinkedHashSet<>();
    private final List<String> messages = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    public void setSourceEntityNumber(String sourceEntityNumber) {
        this.sourceEntityNumber = sourceEntityNumber;
    }

    public String getTargetEntityNumber() {
        return targetEntityNumber;
    }

    public void setTargetEntityNumber(String targetEntityNumber) {
        this.targetEntityNumber = targetEntityNumber;
    }

    public String getTargetBillFormId() {
        return targetBillFormId;
    }

    public void setTargetBillFormId(String targetBillFormId) {
        this.targetBillFormId = targetBillFormId;
    }

    public String getTargetMobFormId() {
        return targetMobFormId;
    }

    public void setTargetMobFormId(String targetMobFormId) {
        this.targetMobFormId = targetMobFormId;
    }

    /** The PC layout of the target: the target bill form when set, else the target entity. */
    public String loadTargetLayoutFormId() {
        return targetBillFormId != null && !targetBillFormId.isEmpty() ? targetBillFormId : targetEntityNumber;
    }

    public List<String> getCachePageIds() {
        return cachePageIds;
    }

    public Set<Object> getTargetBillIds() {
        return targetBillIds;
    }

    public Set<String> getDataMutexSrcBillIds() {
        return dataMutexSrcBillIds;
    }

    public List<String> getMessages() {
        return messages;
    }

    /** The result without its report messages. */
    public ConvertOperationResult createSimpleConvertOperationResult() {
        ConvertOperationResult r = new ConvertOperationResult();
        r.success = success;
        r.sourceEntityNumber = sourceEntityNumber;
        r.targetEntityNumber = targetEntityNumber;
        r.targetBillFormId = targetBillFormId;
        r.targetMobFormId = targetMobFormId;
        r.cachePageIds.addAll(cachePageIds);
        r.targetBillIds.addAll(targetBillIds);
        return r;
    }

    private final List<SourceBillReport> billReports = new ArrayList<>();

    /** The report of each source bill of the push. */
    public List<SourceBillReport> getBillReports() {
        return billReports;
    }

    /** The report messages, one a line. */
    public String getMessage() {
        return String.join("\n", messages);
    }
}
