/*
 * Checks AbstractRelateBusinessService through a subclass that adds nothing, on a form view
 * prepared from a run file. Currency, amount, serial and expense fields are filled in before the
 * view is built. The relate test reads the changed invoice ids first, then deletes old links,
 * builds the new ones, and updates expense rows and invoice rows in that order, checking the
 * shared tax and the capped pool amount. The currency test shows the company parameter
 * checkinvoicecurrency turning a mismatch into a cancelled relate with an error.
 */
package kd.fi.er.business.invoicecloud.relate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.HostFormView;
import kd.fi.er.RunFiles;
import kd.fi.er.RunViews;
import kd.fi.er.business.invoicecloud.relate.model.BeforeRelateEvent;
import kd.fi.er.business.utils.ErEntityTypeUtils;

class AbstractRelateBusinessServiceTest {

    private static class Relate extends AbstractRelateBusinessService {
        Relate(HostFormView view, Set<Long> expenseIds, Set<Long> invoiceIds) {
            // The mapping type passed to the base class is the one ErEntityTypeUtils derives from
            // the view.
            super(view, ErEntityTypeUtils.getInvoiceMappingType(view), expenseIds, invoiceIds);
        }
    }

    private static HostFormView view() throws Exception {
        JSONObject input = RunFiles.load("j78-invoice-offset.json");
        // Both currencies use two decimals, which the tax split needs to land on 3.33 and 1.67.
        input.getJSONObject("data").put("bd_currency",
                com.alibaba.fastjson.JSONArray.parseArray("[{\"id\": 1, \"amtprecision\": 2}, {\"id\": 2, \"amtprecision\": 2}]"));
        JSONObject bill = input.getJSONObject("call").getJSONArray("args").getJSONObject(0);
        bill.put("currency", JSONObject.parseObject("{\"_entity\": \"bd_currency\", \"id\": 1}"));
        // Expense rows start with no invoice number, itemfrom "0" and zero prices, so the values
        // read after relating come from the service.
        for (Object row : bill.getJSONArray("expenseentryentity")) {
            ((JSONObject) row).put("entrycurrency", JSONObject.parseObject("{\"_entity\": \"bd_currency\", \"id\": 1}"));
            ((JSONObject) row).fluentPut("invoiceno_entry", "").fluentPut("itemfrom", "0").fluentPut("is_special_invoice", false)
                    .fluentPut("price", java.math.BigDecimal.ZERO).fluentPut("curprice", java.math.BigDecimal.ZERO);
        }
        for (Object row : bill.getJSONArray("invoiceentry")) {
            JSONObject invoice = (JSONObject) row;
            invoice.put("invoicecurrency", JSONObject.parseObject("{\"_entity\": \"bd_currency\", \"id\": 1}"));
            // Every invoice gets total 120 and balance 150, so the pool amount can be told apart
            // when it falls back to the total and when it is capped at the balance.
            invoice.put("totalamount", new java.math.BigDecimal("120.00"));
            invoice.put("oribalanceamount", new java.math.BigDecimal("150.00"));
            invoice.put("poolreimburseamount", 0);
            invoice.put("serialno", "S" + invoice.get("id"));
        }
        return RunViews.prepare(input);
    }

    @Test
    void relatingReplacesLinksSharesTaxAndCapsThePoolAmount() throws Exception {
        HostFormView view = view();
        // expense rows 101 (106) and 102 (53) both take invoice 203 (tax 5); 101 had 201, 102 had 202
        Relate relate = new Relate(view, new HashSet<>(Arrays.asList(101L, 102L)), new HashSet<>(Arrays.asList(203L)));
        Set<Long> changedInvoices = relate.getHasChangeInvoiceRowIds();
        // The changed set holds the newly linked invoice and also the old ones, 201 and 202, which
        // lose their links.
        assertEquals("[201, 202, 203]", new TreeSet<>(changedInvoices).toString());
        relate.delOldInvoiceRelation();
        relate.buildNewInvoiceRelation();
        relate.updateExpenseEntry(relate.getHasChangeExpenseRowIds());
        relate.updateInvoiceEntry(changedInvoices);

        DynamicObject first = view.getModel().getEntryRowEntity("expenseentryentity", 0);
        DynamicObject second = view.getModel().getEntryRowEntity("expenseentryentity", 1);
        assertEquals("INV203", first.getString("invoiceno_entry"));
        // Once an invoice is linked, itemfrom changes from "0" to "1".
        assertEquals("1", second.getString("itemfrom"));
        // 5 shared by 106 : 53, the last row taking the remainder
        assertEquals("3.33/1.67", first.getBigDecimal("taxamount") + "/" + second.getBigDecimal("taxamount"));
        DynamicObject unlinked = view.getModel().getEntryRowEntity("invoiceentry", 0);
        DynamicObject shared = view.getModel().getEntryRowEntity("invoiceentry", 2);
        // Invoice 201 loses its only link: ismapexpense turns "0" and the pool amount returns to
        // its total of 120.
        assertEquals("0/120", unlinked.getString("ismapexpense") + "/" + unlinked.getBigDecimal("poolreimburseamount").intValue());
        // N expenses for one invoice: 106 + 53 = 159, capped at the invoice's balance of 150
        assertEquals("1/150", shared.getString("ismapexpense") + "/" + shared.getBigDecimal("poolreimburseamount").intValue());
    }

    @Test
    void currencyCheckTipsOrCancelsByCompanyParameter() throws Exception {
        HostFormView view = view();
        Relate relate = new Relate(view, new HashSet<>(Arrays.asList(101L)), new HashSet<>(Arrays.asList(203L)));
        BeforeRelateEvent event = new BeforeRelateEvent();
        // Currencies 1 and 2 differ, yet with no company parameter set the check leaves no
        // message.
        relate.checkCurrency(event, new HashSet<>(Arrays.asList(1L)), new HashSet<>(Arrays.asList(2L)));
        assertEquals(null, event.getMsg());

        // Setting checkinvoicecurrency to "2" for company 100 makes the same mismatch cancel the
        // event at error level. ThreadCache is cleared so the parameter is read again.
        kd.bos.host.MemStore.get().input().put("parameters", JSONObject.parseObject("{\"100\": {\"checkinvoicecurrency\": \"2\"}}"));
        kd.bos.cache.ThreadCache.clear();
        relate.checkCurrency(event, new HashSet<>(Arrays.asList(1L)), new HashSet<>(Arrays.asList(2L)));
        assertTrue(event.isCancel());
        assertEquals("error:关联费用明细与发票信息行币种不一致，不能关联。", event.getErrLevel() + ":" + event.getMsg());
    }
}
