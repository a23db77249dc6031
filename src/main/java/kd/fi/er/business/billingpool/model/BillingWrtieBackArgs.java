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

/**
 * 账单池回写入参
 *
 */
public class BillingWrtieBackArgs implements Serializable {
    private static final long serialVersionUID = 1L;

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
