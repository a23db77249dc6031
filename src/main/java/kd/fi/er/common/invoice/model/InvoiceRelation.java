/*
 * Describes one row's links: the rows on the other side, and whether its link group is
 * one-for-one, one-for-many, many-for-one or many-for-many. InvoiceUtils2 builds these, and
 * getOtherViewIds derives ids from the held rows on each call.
 */
package kd.fi.er.common.invoice.model;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.fi.er.common.model.invoice.ItemInvoiceRelationEnum;
import kd.fi.er.common.utils.DetailExpenseModel;

/**
 * 一行（费用行或发票行，视角见 RelationMainView）的关联关系：另一方关联到它的行及其 id，以及它所在关联组的对应关系
 */
public class InvoiceRelation {
    private final Set<DetailExpenseModel> otherViewModels;
    private final ItemInvoiceRelationEnum relationEnum;

    public InvoiceRelation(Set<DetailExpenseModel> otherViewModels, ItemInvoiceRelationEnum relationEnum) {
        this.otherViewModels = otherViewModels;
        this.relationEnum = relationEnum;
    }

    /** 另一方关联的行 */
    public Set<DetailExpenseModel> getOtherViewModels() {
        return otherViewModels;
    }

    /** 另一方关联的行的 id */
    public Set<Long> getOtherViewIds() {
        // A LinkedHashSet keeps the ids in the same order as the held rows; each row's primary key
        // is cast to Long.
        Set<Long> ids = new LinkedHashSet<>();
        for (DetailExpenseModel model : otherViewModels) {
            ids.add((Long) model.getDynamicObject().getPkValue());
        }
        return ids;
    }

    public ItemInvoiceRelationEnum getRelationEnum() {
        return relationEnum;
    }
}
