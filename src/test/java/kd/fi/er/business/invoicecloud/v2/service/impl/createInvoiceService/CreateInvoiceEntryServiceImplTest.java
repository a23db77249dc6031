/*
 * Tests the import that writes invoice head rows and invoice item rows onto a bill from the
 * invoice and item entry objects in the context. The run file supplies existing rows and new
 * entries. The tests check where new head rows are placed among the existing ones, how seq is
 * renumbered, and how head fields are filled under the context's invoiceConfig. They also check
 * how the before and after extension hooks of RemarkHookService act on each fill. Results are read
 * from the first view's data after Runner.run.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.runner.Runner;
import kd.fi.er.RunFiles;

class CreateInvoiceEntryServiceImplTest {

    private static JSONObject context(JSONObject input) {
        return input.getJSONObject("call").getJSONArray("new").getJSONObject(0);
    }

    private static JSONObject bill(JSONObject out) {
        return out.getJSONArray("views").getJSONObject(0).getJSONObject("data");
    }

    /**
     * Collects one field per row by index; a missing field adds null, so the lists compare
     * presence as well as value.
     */
    private static List<Object> column(JSONArray rows, String field) {
        List<Object> values = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            values.add(rows.getJSONObject(i).get(field));
        }
        return values;
    }

    @Test
    void insertsInvoiceRowsInSortedPlaceAndAppendsItemRows() throws Exception {
        JSONObject bill = bill(Runner.run(RunFiles.load("j73-invoice-rows.json")));
        JSONArray heads = bill.getJSONArray("invoiceentry");
        // upload sequence, then bill create time; no upload sequence goes last; existing rows stay put
        assertEquals(Arrays.asList("A100", "X150", "Y200", "B300", "Z900"), column(heads, "invoiceno"));
        // seq is rewritten as 1 to n after the insertion, whatever values the existing rows held.
        assertEquals(Arrays.asList(1, 2, 3, 4, 5), column(heads, "seq"));
        JSONArray items = bill.getJSONArray("invoiceitementry");
        assertEquals(Arrays.asList(7001, 7002, 7003), column(items, "invoiceheadentryid"));
        // The third item row has no itementryid at all, so column yields null for it.
        assertEquals(Arrays.asList(0, 9001, null), column(items, "itementryid"));
    }

    @Test
    void headerFieldRules() throws Exception {
        JSONObject input = RunFiles.load("j73-invoice-rows.json");
        JSONObject ctx = context(input);
        ctx.getJSONObject("invoiceConfig").put("importNonDeductionTaxAmount", true);
        ctx.getJSONObject("invoiceConfig").put("itemEntryUseDataModel", true);
        // putIfAbsent gives each entry without a taxRate the rate 0.09 and leaves set rates
        // unchanged; the head then shows it as the percentage 9.
        for (Object bo : ctx.getJSONArray("invoiceEntryBOs")) {
            ((JSONObject) bo).putIfAbsent("taxRate", 0.09);
        }
        JSONObject bill = bill(Runner.run(input));
        JSONArray heads = bill.getJSONArray("invoiceentry");
        // Heads are read by their sorted position: index 1 is X150, index 2 is Y200 and index 4 is
        // Z900, as fixed by the first test.
        JSONObject x = heads.getJSONObject(1);
        JSONObject y = heads.getJSONObject(2);
        JSONObject z = heads.getJSONObject(4);
        // the tax block of a non-deductible invoice is imported when the config says so
        assertEquals(0, y.getBigDecimal("taxrate_invoice").compareTo(new java.math.BigDecimal("9")));
        assertEquals(true, x.getBoolean("ispool"));
        assertEquals("1", x.getString("ismapexpense"));
        // id masked to its last four; only the namesake in the bill's department is an employee
        assertEquals("****1234", y.getString("customeridnumber"));
        assertEquals("1", y.getString("isemployee"));
        assertEquals("****5678", z.getString("customeridnumber"));
        assertNull(z.get("isemployee"));
        // a custom field is written; one named like a declared field is not
        assertEquals("P-9", y.getString("projectcode"));
        assertEquals("Y200", y.getString("invoiceno"));
        // item rows filled through the model
        assertEquals(Arrays.asList("餐饮服务", "办公用品", ""), column(bill.getJSONArray("invoiceitementry"), "goodsname"));
    }

    @Test
    void emptyBillGetsRowsInSortedOrder() throws Exception {
        JSONObject input = RunFiles.load("j73-invoice-rows.json");
        JSONObject view = context(input).getJSONObject("view");
        // With no head or item rows on the view, the new rows get ids 7002 to 7004 in sorted order
        // and seq from 1.
        view.remove("invoiceentry");
        view.remove("invoiceitementry");
        JSONObject bill = bill(Runner.run(input));
        assertEquals(Arrays.asList(7002, 7003, 7004), column(bill.getJSONArray("invoiceentry"), "id"));
        assertEquals(Arrays.asList(1, 2, 3), column(bill.getJSONArray("invoiceentry"), "seq"));
    }

    @Test
    void extensionHooksWrapEachFillAndTheirFailureStopsTheImport() throws Exception {
        JSONObject input = RunFiles.load("j73-invoice-rows.json");
        JSONObject ctx = context(input);
        // Remarks and goods names starting with "hook:" are rewritten by the before hooks. The
        // suffix carries the row index the import passed: 1 for the head and 2 for the item row.
        ctx.getJSONArray("invoiceEntryBOs").getJSONObject(1).put("remark_Invoice", "hook:办公");
        ctx.getJSONArray("invoiceItemEntryBOs").getJSONObject(1).put("goodsName", "hook:车票");
        JSONObject bill = bill(Runner.run(input));
        assertEquals("hook:办公 before@1", bill.getJSONArray("invoiceentry").getJSONObject(1).getString("remark_invoice"));
        assertEquals("hook:车票 before@2", bill.getJSONArray("invoiceitementry").getJSONObject(2).getString("goodsname"));

        // The after hook rejects Z900 with an IllegalStateException; the run reports it as a
        // KDBizException with the same message. The earlier "hook:办公" edit is still in the input.
        ctx.getJSONArray("invoiceEntryBOs").getJSONObject(2).put("remark_Invoice", "hook:fail");
        JSONObject out = Runner.run(input);
        assertEquals("kd.bos.exception.KDBizException: 拒绝发票 Z900", out.getString("error"));
        // the item rows are never created
        assertEquals(1, bill(out).getJSONArray("invoiceitementry").size());
        // Head rows written before the failure remain, five in all.
        assertEquals(5, bill(out).getJSONArray("invoiceentry").size());
    }
}
