/*
 * Checks the daily reimbursement bill service through Runner, reading both the result and the bill
 * rows recorded under saved. The first case saves edits to an existing bill and then runs a
 * validate-only submit. The second case submits through a session page id, refuses an unknown page
 * and rejects a second new bill made within the cool-down. savedBill reads index 0 of the saved
 * reimbursement bills, so every run that uses it must save at least one.
 */
package kd.fi.er.business.ai.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.runner.Runner;
import kd.fi.er.RunFiles;

class DailyReimBillOpenApiServiceTest {

    private static JSONObject savedBill(JSONObject out) {
        return out.getJSONObject("saved").getJSONArray("er_dailyreimbursebill").getJSONObject(0);
    }

    @Test
    void savesExistingRowsOnlyAndValidatesSubmit() throws Exception {
        JSONObject out = Runner.run(RunFiles.load("j35-daily-reim-save.json"));
        JSONObject result = out.getJSONObject("result");
        // getBooleanValue turns a missing success key into false, so an absent flag also fails the
        // check.
        assertTrue(result.getBooleanValue("success"));
        assertEquals("DR-501", result.getString("billNo"));
        assertTrue(result.getJSONObject("submitValidate").getBooleanValue("success"));
        JSONObject bill = savedBill(out);
        // The validate-only submit leaves the bill saved, not submitted.
        assertEquals("A", bill.getString("billstatus"));
        assertEquals("一月办公用品", bill.getString("description"));
        JSONArray rows = bill.getJSONArray("expenseentryentity");
        // Row 6 is refused: rows are only added by smart reimbursement.
        assertEquals(2, rows.size());
        assertEquals("差旅交通费", rows.getJSONObject(0).getJSONObject("expenseitem").getString("name"));
        // toPlainString keeps the BigDecimal scale, so the saved amount must be 120.50 with both
        // decimals, not 120.5.
        assertEquals("120.50", rows.getJSONObject(0).getBigDecimal("expenseamount").toPlainString());
        // seq 2 is row 1; its tax amount is invoice-managed and stays.
        assertEquals("签字笔", rows.getJSONObject(1).getString("remark"));
        assertEquals(3, rows.getJSONObject(1).getIntValue("taxamount"));
        assertEquals("一月办公用品", result.getJSONObject("billSnapshot").getString("description"));
    }

    @Test
    void sessionPageSubmitAndDuplicateCreateAndUnknownPage() throws Exception {
        JSONObject out = Runner.run(RunFiles.load("j35-daily-reim-submit-page.json"));
        JSONObject bill = savedBill(out);
        // The page submit saves status B and writes the page's remark and invoice number to row 0.
        assertEquals("B", bill.getString("billstatus"));
        assertEquals("机场往返", bill.getJSONArray("expenseentryentity").getJSONObject(0).getString("remark"));
        assertEquals("INV-1", bill.getJSONArray("expenseentryentity").getJSONObject(0).getString("invoiceno_entry"));
        // A real submit has no submitValidate entry; that key appears only after a save that
        // validates the submit.
        assertFalse(out.getJSONObject("result").containsKey("submitValidate"));

        JSONObject input = RunFiles.load("j35-daily-reim-submit-page.json");
        // Replacing args index 1 with an unknown page id leaves neither the bill id nor the page
        // usable, so the call fails with view not found.
        input.getJSONObject("call").getJSONArray("args").set(1, "page-x");
        JSONObject missing = Runner.run(input).getJSONObject("result");
        assertFalse(missing.getBooleanValue("success"));
        assertEquals("view not found, billId and pageId are both invalid for submit", missing.getString("message"));

        // A second new bill within the cool-down is refused; the first one is saved without entry rows.
        out = Runner.run(RunFiles.load("j35-daily-reim-new-twice.json"));
        assertEquals("DUPLICATE_CREATE_REJECTED", out.getJSONObject("result").getString("errorCode"));
        assertTrue(out.getJSONObject("result").getString("message").contains("within 60 seconds"));
        bill = savedBill(out);
        assertEquals("第一次新建", bill.getString("description"));
        // The first bill's org is saved as a referenced org carrying its name, and only that one
        // reimbursement bill is saved.
        assertEquals("财务部", bill.getJSONObject("org").getString("name"));
        assertFalse(bill.containsKey("expenseentryentity"));
        assertEquals(1, out.getJSONObject("saved").getJSONArray("er_dailyreimbursebill").size());
    }
}
