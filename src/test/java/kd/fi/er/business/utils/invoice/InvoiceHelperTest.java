/*
 * Checks invoice-to-expense offset handling on one fixture bill. Runner cases read invoice rows or
 * control visibility from the first view. The selection test takes a different route. It builds a
 * HostFormView with RunViews.prepare, calls InvoiceHelper.selectRelateInvoice directly, then reads
 * the links, the expense row and the invoice rows from the view's model.
 */
package kd.fi.er.business.utils.invoice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.HostFormView;
import kd.bos.runner.Runner;
import kd.fi.er.RunFiles;
import kd.fi.er.RunViews;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.common.invoice.utils.InvoiceUtils2;
import kd.fi.er.common.utils.DetailExpenseModel;

class InvoiceHelperTest {

    /**
     * Each row renders as "id:offset_invoice/offsetamount/inoutamount/ismapexpense", with both
     * amounts truncated to int.
     */
    private static String invoices(JSONObject out) {
        StringBuilder sb = new StringBuilder();
        for (Object row : out.getJSONArray("views").getJSONObject(0).getJSONObject("data").getJSONArray("invoiceentry")) {
            JSONObject r = (JSONObject) row;
            sb.append(r.get("id")).append(':').append(r.get("offset_invoice")).append('/')
                    .append(r.getBigDecimal("offsetamount").intValue()).append('/')
                    .append(r.getBigDecimal("inoutamount").intValue()).append('/').append(r.get("ismapexpense")).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    void invoiceOffsetFollowsItsLinkedExpense() throws Exception {
        // 201 is offset for 6. 202 is not offset and keeps 3 as input/output tax. 203 is not
        // linked to any expense.
        assertEquals("201:true/6/0/1 202:false/0/3/1 203:false/0/5/0",
                invoices(Runner.run(RunFiles.load("j78-invoice-offset.json"))));
    }

    @Test
    void selectingInvoicesReplacesTheExpensesLinksAndRefreshesBothSides() throws Exception {
        JSONObject input = RunFiles.load("j78-invoice-offset.json");
        JSONObject bill = input.getJSONObject("call").getJSONArray("args").getJSONObject(0);
        // Every invoice gets invoice type 11, and expense 0 gets an expense item with isoffset
        // true, so that the offset rules can apply.
        for (Object invoice : bill.getJSONArray("invoiceentry")) {
            ((JSONObject) invoice).put("invoicetype", JSONObject.parseObject("{\"_entity\": \"er_invoicetype\", \"id\": 11}"));
        }
        bill.getJSONArray("expenseentryentity").getJSONObject(0)
                .put("expenseitem", JSONObject.parseObject("{\"_entity\": \"er_expenseitemedit\", \"id\": 1, \"isoffset\": true}"));
        HostFormView view = RunViews.prepare(input);
        // Expense row 0 is passed as the only DetailExpenseModel, built with index 0 and -1.
        DynamicObject expense = view.getModel().getEntryRowEntity("expenseentryentity", 0);
        // expense 101 had invoice 201; it now takes 202 and 203, so 201 loses its only link
        InvoiceHelper.selectRelateInvoice(view, ErEntityTypeUtils.getInvoiceMappingType(view), Arrays.asList(202L, 203L),
                Collections.singletonList(new DetailExpenseModel(expense, 0, -1)));

        // The TreeMap sorts the expense ids so that the map prints in a fixed order.
        Map<Long, java.util.Set<Long>> links = InvoiceUtils2.nonAutoMapInvoiceMappingInfoCache(view.getModel(), "test");
        assertEquals("{101=[202, 203], 102=[202]}", new java.util.TreeMap<>(links).toString());
        // The new invoice numbers are joined with commas in selection order.
        assertEquals("INV202,INV203", expense.getString("invoiceno_entry"));
        assertEquals("1", expense.getString("itemfrom"));
        // 203's items cannot be offset, 202's can: the row keeps its offset and its tax is deductible
        assertEquals(true, expense.getBoolean("offset"));
        assertEquals(6, expense.getBigDecimal("deductibletax").intValue());
        List<DynamicObject> rows = view.getModel().getEntryEntity("invoiceentry");
        // Row 0 is invoice 201, which is now unlinked, and row 1 is invoice 202.
        assertEquals("0", rows.get(0).getString("ismapexpense"));
        assertEquals("1", rows.get(1).getString("ismapexpense"));
        // 202 is shared by 101 (with 203) and 102: N for N, so its whole tax of 3 is deductible as 101 may offset
        assertEquals(true, rows.get(1).getBoolean("offset_invoice"));
        assertEquals(3, rows.get(1).getBigDecimal("offsetamount").intValue());
    }

    @Test
    void poolButtonsFollowThePoolConfigAndBillStatus() throws Exception {
        JSONObject input = RunFiles.load("j78-invoice-offset.json");
        // An enabled pool config for org 100 allows import and manual adding.
        input.getJSONObject("data").put("er_billingpoolconfig", JSONArray.parseArray(
                "[{\"id\": 1, \"org\": 100, \"enable\": \"1\", \"canimport\": true, \"canmanualadd\": true}]"));
        input.getJSONObject("data").getJSONArray("er_stdconfig").add(
                JSONObject.parseObject("{\"id\": 2, \"key\": \"invoicecloud.invoicecloudxh\", \"value\": \"true\"}"));
        JSONObject bill = input.getJSONObject("call").getJSONArray("args").getJSONObject(0);
        // Cost company 100 matches the pool config's org.
        bill.put("costcompany", JSONObject.parseObject("{\"_entity\": \"bos_org\", \"id\": 100}"));
        bill.put("billstatus", "A");
        JSONObject call = input.getJSONObject("call");
        // The call switches to setBillingPoolBtn, which takes the bill as its only argument.
        call.put("method", "setBillingPoolBtn");
        call.put("args", JSONArray.parseArray("[" + bill.toJSONString() + "]"));
        JSONObject controls = Runner.run(input).getJSONArray("views").getJSONObject(0).getJSONObject("controls");
        // At status "A", automapinvoice and supplementbilling are hidden and importbilling is
        // shown.
        assertEquals(false, controls.getJSONObject("automapinvoice").get("visible"));
        assertEquals(true, controls.getJSONObject("importbilling").get("visible"));
        assertEquals(false, controls.getJSONObject("supplementbilling").get("visible"));

        // At status "E", automapinvoice is shown and importbilling is hidden.
        bill.put("billstatus", "E");
        call.put("args", JSONArray.parseArray("[" + bill.toJSONString() + "]"));
        controls = Runner.run(input).getJSONArray("views").getJSONObject(0).getJSONObject("controls");
        assertEquals(true, controls.getJSONObject("automapinvoice").get("visible"));
        assertEquals(false, controls.getJSONObject("importbilling").get("visible"));
    }
}
