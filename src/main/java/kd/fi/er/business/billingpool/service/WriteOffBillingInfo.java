/*
 * Holds the state of one billing during a batch write-off. This covers every argument that shares
 * the billing id, the loaded pool entity, the executed amounts and texts filled in by the service,
 * and the needDelete and poolTargetAction flags. The write-back steps set those flags and the save
 * step reads them. The forward flag is fixed at construction from the first argument's operate
 * type. getLogInfo exposes a few of these fields for logging.
 */
package kd.fi.er.business.billingpool.service;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.er.business.billingpool.model.BillingPoolConfigModel;
import kd.fi.er.business.billingpool.model.BillingWrtieBackArgs;

import org.apache.curator.shaded.com.google.common.collect.Lists;

public class WriteOffBillingInfo {
    /**
     * Kept as Object, but the service places a DynamicObject here and copies it into DynamicObject
     * arrays when saving.
     */
    private Object dataEntity;
    private boolean needDelete = false;

    public enum PoolTargetAction {
        NONE,
        DELETE,
        INVALID,
        UNAUDIT
    }

    /**
     * NONE by default. Any action other than INVALID or UNAUDIT is treated by the service as a
     * plain update, unless needDelete is set.
     */
    private PoolTargetAction poolTargetAction = PoolTargetAction.NONE;

    public boolean isNeedDelete() {
        return needDelete;
    }

    public PoolTargetAction getPoolTargetAction() {
        return poolTargetAction;
    }

    public void setPoolTargetAction(PoolTargetAction poolTargetAction) {
        this.poolTargetAction = poolTargetAction;
    }

    /**
     * Only submit and audit count as forward. Any other type, including null, is not forward.
     */
    private final static Set<String> forwardTypes = Sets.newHashSet("submit", "audit");

    public static boolean forwardOperateType(String operateType) {
        return forwardTypes.contains(operateType);
    }

    public void setNeedDelete(boolean needDelete) {
        this.needDelete = needDelete;
    }

    /**
     * Returns the first argument, or null if the list is empty.
     */
    @Deprecated
    public BillingWrtieBackArgs getWriteOffArgs() {
        return writeOffArgList.size() > 0 ? writeOffArgList.get(0) : null;
    }

    /**
     * Mutable and returned as is by its getter. The service appends grouped arguments to it
     * directly.
     */
    private List<BillingWrtieBackArgs> writeOffArgList = Lists.newArrayListWithExpectedSize(1);
    private boolean expensesync;

    private Long currency;
    private BigDecimal totalAmt;
    private BigDecimal balanceAmt;
    private BigDecimal execAmount;

    private BigDecimal execOffsetAmount;
    private String nodeductionreason;

    private BigDecimal execInOutAmount;
    private String reasonfortransferout;
    private boolean offsetexpense;
    private Map<String, Object> extMap;
    private BillingPoolConfigModel configModel;

    private List<WriteOffBillingInfo> historyList;
    private boolean forward;

    public List<BillingWrtieBackArgs> getWriteOffArgList() {
        return writeOffArgList;
    }

    public boolean isExpensesync() {
        return expensesync;
    }

    public void setExpensesync(boolean expensesync) {
        this.expensesync = expensesync;
    }

    public boolean isOffsetexpense() {
        return offsetexpense;
    }

    public void setOffsetexpense(boolean offsetexpense) {
        this.offsetexpense = offsetexpense;
    }

    public boolean isForward() {
        return forward;
    }

    /**
     * Appends rather than replaces, and does not recompute forward.
     */
    @Deprecated
    public void setWriteOffArgs(BillingWrtieBackArgs writeOffArgs) {
        this.writeOffArgList.add(writeOffArgs);
    }

    public void setTotalAmt(BigDecimal totalAmt) {
        this.totalAmt = totalAmt;
    }

    public void setBalanceAmt(BigDecimal balanceAmt) {
        this.balanceAmt = balanceAmt;
    }

    public void setExecAmount(BigDecimal execAmount) {
        this.execAmount = execAmount;
    }

    public void setHistoryList(List<WriteOffBillingInfo> historyList) {
        this.historyList = historyList;
    }

    /**
     * The first argument both seeds the list and fixes forward. A null argument throws here.
     */
    public WriteOffBillingInfo(BillingWrtieBackArgs writeOffArgs) {
        writeOffArgList.add(writeOffArgs);
        this.forward = forwardOperateType(writeOffArgs.getOperateType());
    }

    public BigDecimal getTotalAmt() {
        return totalAmt;
    }

    public BigDecimal getBalanceAmt() {
        return balanceAmt;
    }

    /**
     * Total minus balance, for example 100 - 30 = 70. Both values must be set first, or this
     * throws.
     */
    public BigDecimal getUsedAmt() {
        return totalAmt.subtract(balanceAmt);
    }

    public BigDecimal getExecAmount() {
        return execAmount;
    }

    public Long getCurrency() {
        return currency;
    }

    public void setCurrency(Long currency) {
        this.currency = currency;
    }

    public BigDecimal getExecOffsetAmount() {
        return execOffsetAmount;
    }

    public void setExecOffsetAmount(BigDecimal execOffsetAmount) {
        this.execOffsetAmount = execOffsetAmount;
    }

    public String getNodeductionreason() {
        return nodeductionreason;
    }

    public void setNodeductionreason(String nodeductionreason) {
        this.nodeductionreason = nodeductionreason;
    }

    public BigDecimal getExecInOutAmount() {
        return execInOutAmount;
    }

    public void setExecInOutAmount(BigDecimal execinOutAmount) {
        this.execInOutAmount = execinOutAmount;
    }

    public String getReasonfortransferout() {
        return reasonfortransferout;
    }

    public void setReasonfortransferout(String reasonfortransferout) {
        this.reasonfortransferout = reasonfortransferout;
    }

    public Map<String, Object> getExtMap() {
        return extMap;
    }

    public void setExtMap(Map<String, Object> extMap) {
        this.extMap = extMap;
    }

    public List<WriteOffBillingInfo> getHistoryList() {
        return historyList;
    }

    public Object getDataEntity() {
        return dataEntity;
    }

    public void setDataEntity(Object dataEntity) {
        this.dataEntity = dataEntity;
    }

    public BillingPoolConfigModel getConfigModel() {
        return configModel;
    }

    public void setConfigModel(BillingPoolConfigModel configModel) {
        this.configModel = configModel;
    }

    /**
     * Puts the live argument list and the shared static type set into the map by reference, not as
     * copies.
     */
    public Map getLogInfo() {
        Map map = new HashMap(5);
        map.put("needDelete", needDelete);
        map.put("writeOffArgList", getWriteOffArgList());
        map.put("expensesync", expensesync);
        map.put("forward", forward);
        map.put("forwardTypes", forwardTypes);
        return map;
    }
}
