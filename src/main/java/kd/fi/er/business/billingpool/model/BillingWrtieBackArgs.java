/*
 * Arguments for writing a business document's references back to the billing pool. Its nested
 * MustInput annotation marks the argument fields that a caller has to fill; BillingSaveRelationArgs
 * puts it on the bill id list, the document id, the entity type and the operate type.
 */
package kd.fi.er.business.billingpool.model;

import java.io.Serializable;
import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

import kd.bos.exception.KDBizException;

/**
 * 账单池回写入参
 *
 */
public class BillingWrtieBackArgs implements Serializable {
    /**
     * An explicit serial version, so deserialization does not depend on a computed class hash.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 账单ID
     */
    @MustInput
    private Long billingid;

    /**
     * 单据ID
     */
    @MustInput
    private Long tid;

    /**
     * 单据分录ID（冲销记录按账单ID+分录ID累计）
     */
    private Long tEntryid;

    /**
     * 单据实体类型
     */
    @MustInput
    private String entityType;

    /**
     * 操作类型，如 save、delete、submit、audit、unaudit、invalid、sup_delete、auditnotpass
     */
    @MustInput
    private String operateType;

    /**
     * 单据编号
     */
    private String billno;

    /**
     * 分录行号
     */
    private Integer seq;

    /**
     * 操作人
     */
    private Long creator;

    /**
     * 币种
     */
    private Long currency;

    /**
     * 核算组织，用于取账单池配置
     */
    private Long accountOrg;

    /**
     * 本次报销占用账单池的金额（扣减原票余额）
     */
    private BigDecimal poolreimburseamount = BigDecimal.ZERO;

    /**
     * 进项转出金额
     */
    private BigDecimal inoutamount = BigDecimal.ZERO;

    /**
     * 抵销金额
     */
    private BigDecimal offsetamount = BigDecimal.ZERO;

    /**
     * 发票转出原因
     */
    private String reasonfortransferout;

    /**
     * 不抵扣原因
     */
    private String nodeductionreason;

    /**
     * 是否抵扣发票
     */
    private boolean offset_invoice;

    /**
     * 是否多次报销的账单
     */
    private boolean mutilreimburse;

    /**
     * 是否小额报销单
     */
    private boolean smallReimburse;

    /**
     * 扩展参数，交给扩展插件
     */
    private Map<String, Object> extMap;

    /**
     * 校验必录字段：标记了 MustInput 的字段为空（null、空白文本或空集合）时抛出业务异常。
     */
    public void checkValid() {
        // Only the fields declared on the runtime class are inspected, so fields a subclass
        // inherits from here are not checked.
        checkMustInput(this);
    }

    /**
     * 按 MustInput 标记校验入参对象的必录字段，未录入的字段名以逗号连接后随异常提示。
     *
     * @param args 回写入参
     */
    public static void checkMustInput(Object args) {
        // Collects every missing field before throwing, so a single exception names all of them.
        StringBuilder missing = new StringBuilder();
        // Works on the runtime class of any argument bean marked with MustInput, such as
        // BillingSaveRelationArgs; inherited fields are not examined.
        for (Field field : args.getClass().getDeclaredFields()) {
            if (!field.isAnnotationPresent(MustInput.class)) {
                continue;
            }
            // Needed to read private fields through reflection.
            field.setAccessible(true);
            Object value;
            try {
                value = field.get(args);
            } catch (IllegalAccessException e) {
                // An access failure surfaces as a business exception carrying the reflection
                // message.
                throw new KDBizException(e.getMessage());
            }
            // Empty means null, a String that is blank after trim, or an empty Collection. A zero
            // number and false count as filled, so a billing id of 0L passes, and Maps are not
            // checked.
            boolean empty = value == null
                    || (value instanceof String && ((String) value).trim().isEmpty())
                    || (value instanceof Collection && ((Collection<?>) value).isEmpty());
            if (empty) {
                // Puts a comma only between names, giving for example billingid,operateType.
                if (missing.length() > 0) {
                    missing.append(',');
                }
                missing.append(field.getName());
            }
        }
        if (missing.length() > 0) {
            // For example, when tid and entityType are both missing, the message ends with
            // tid,entityType.
            throw new KDBizException(String.format("账单池回写参数必录字段为空：%s", missing));
        }
    }

    public Long getBillingid() {
        return billingid;
    }

    /**
     * Each setter returns this so calls can be chained, e.g. new
     * BillingWrtieBackArgs().setBillingid(id).setTid(tid).setEntityType(type).setOperateType("save").
     */
    public BillingWrtieBackArgs setBillingid(Long billingid) {
        this.billingid = billingid;
        return this;
    }

    public Long getTid() {
        return tid;
    }

    public BillingWrtieBackArgs setTid(Long tid) {
        this.tid = tid;
        return this;
    }

    /**
     * The accessor names keep the field's lowercase t, as gettEntryid and settEntryid.
     */
    public Long gettEntryid() {
        return tEntryid;
    }

    public BillingWrtieBackArgs settEntryid(Long tEntryid) {
        this.tEntryid = tEntryid;
        return this;
    }

    public String getEntityType() {
        return entityType;
    }

    public BillingWrtieBackArgs setEntityType(String entityType) {
        this.entityType = entityType;
        return this;
    }

    public String getOperateType() {
        return operateType;
    }

    public BillingWrtieBackArgs setOperateType(String operateType) {
        this.operateType = operateType;
        return this;
    }

    public String getBillno() {
        return billno;
    }

    public BillingWrtieBackArgs setBillno(String billno) {
        this.billno = billno;
        return this;
    }

    public Integer getSeq() {
        return seq;
    }

    public BillingWrtieBackArgs setSeq(Integer seq) {
        this.seq = seq;
        return this;
    }

    public Long getCreator() {
        return creator;
    }

    public BillingWrtieBackArgs setCreator(Long creator) {
        this.creator = creator;
        return this;
    }

    public Long getCurrency() {
        return currency;
    }

    public BillingWrtieBackArgs setCurrency(Long currency) {
        this.currency = currency;
        return this;
    }

    public Long getAccountOrg() {
        return accountOrg;
    }

    public BillingWrtieBackArgs setAccountOrg(Long accountOrg) {
        this.accountOrg = accountOrg;
        return this;
    }

    /**
     * The three amounts start at zero rather than null, and a null passed to a setter replaces
     * that default.
     */
    public BigDecimal getPoolreimburseamount() {
        return poolreimburseamount;
    }

    public BillingWrtieBackArgs setPoolreimburseamount(BigDecimal poolreimburseamount) {
        this.poolreimburseamount = poolreimburseamount;
        return this;
    }

    public BigDecimal getInoutamount() {
        return inoutamount;
    }

    public BillingWrtieBackArgs setInoutamount(BigDecimal inoutamount) {
        this.inoutamount = inoutamount;
        return this;
    }

    public BigDecimal getOffsetamount() {
        return offsetamount;
    }

    public BillingWrtieBackArgs setOffsetamount(BigDecimal offsetamount) {
        this.offsetamount = offsetamount;
        return this;
    }

    public String getReasonfortransferout() {
        return reasonfortransferout;
    }

    public BillingWrtieBackArgs setReasonfortransferout(String reasonfortransferout) {
        this.reasonfortransferout = reasonfortransferout;
        return this;
    }

    public String getNodeductionreason() {
        return nodeductionreason;
    }

    public BillingWrtieBackArgs setNodeductionreason(String nodeductionreason) {
        this.nodeductionreason = nodeductionreason;
        return this;
    }

    /**
     * The accessor names follow the field name offset_invoice as it stands.
     */
    public boolean isOffset_invoice() {
        return offset_invoice;
    }

    public BillingWrtieBackArgs setOffset_invoice(boolean offset_invoice) {
        this.offset_invoice = offset_invoice;
        return this;
    }

    public boolean isMutilreimburse() {
        return mutilreimburse;
    }

    public BillingWrtieBackArgs setMutilreimburse(boolean mutilreimburse) {
        this.mutilreimburse = mutilreimburse;
        return this;
    }

    public boolean isSmallReimburse() {
        return smallReimburse;
    }

    public BillingWrtieBackArgs setSmallReimburse(boolean smallReimburse) {
        this.smallReimburse = smallReimburse;
        return this;
    }

    /**
     * Null until set; the map is stored as passed, so later changes the caller makes to it are
     * visible here.
     */
    public Map<String, Object> getExtMap() {
        return extMap;
    }

    public BillingWrtieBackArgs setExtMap(Map<String, Object> extMap) {
        this.extMap = extMap;
        return this;
    }

    /**
     * 必录字段标记
     * <p>
     * Kept at run time and allowed on fields only, so the marked fields can be found through
     * reflection on the argument class.
     */
    @Documented
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface MustInput {
    }
}
