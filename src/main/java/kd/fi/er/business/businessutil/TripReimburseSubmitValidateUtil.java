/*
 * Decides whether the invoices linked to one trip row of a travel reimbursement add up to zero. It
 * collects the row's expense item ids, asks InvoiceUtils which invoices are mapped to them, then
 * sums those invoices' totalamount.
 */
package kd.fi.er.business.businessutil;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.er.business.utils.InvoiceUtils;

/**
 * 差旅报销单提交校验的公共判断
 */
public class TripReimburseSubmitValidateUtil {

    private TripReimburseSubmitValidateUtil() {
    }

    /**
     * 行程的费用明细所关联的发票价税合计是否为0：该段行程关联了发票，且这些发票的价税合计（totalamount）相加为0时返回 true；
     * 未关联任何发票时返回 false。发票与明细的关联按单据的关联方式（automapinvoice）取自动或手工映射。
     *
     * @param bill       差旅报销单
     * @param tripEntrys 行程分录
     * @param index      行程分录的行号（从0开始）
     */
    public static boolean isInvoiceAmoutZero(DynamicObject bill, DynamicObjectCollection tripEntrys, int index) {
        DynamicObject trip = tripEntrys.get(index);
        // Item primary keys are read as Long into a set, so duplicate ids collapse before the
        // invoice lookup.
        Set<Long> itemIds = trip.getDynamicObjectCollection("entryentity").stream()
                .map(item -> (Long) item.getPkValue()).collect(Collectors.toSet());
        Set<Long> invoiceIds = InvoiceUtils.getInvoiceIdsOfItems(bill, itemIds);
        if (invoiceIds.isEmpty()) {
            return false;
        }
        BigDecimal total = InvoiceUtils.getInvoiceValue(bill, invoiceIds, Collections.singleton("totalamount"))
                .get("totalamount");
        // At least one invoice is behind this sum, because a trip with none has already returned
        // false. Since compareTo ignores scale, a total of 0.00 counts as zero.
        return total.compareTo(BigDecimal.ZERO) == 0;
    }
}
