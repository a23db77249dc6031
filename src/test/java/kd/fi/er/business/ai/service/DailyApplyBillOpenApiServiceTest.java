/*
 * Drives the daily expense-apply bill service through Runner and checks both the reply's result
 * and the rows recorded under saved. Covered are card save, update, submit, push to reimbursement,
 * unsubmit, invalidate and process info. Most cases edit a loaded run file before running it. They
 * swap the call's method and args, or inject a stored draft bill 31 together with an extra company
 * and a user placed only in that company. An empty saved object is how the tests show that a call
 * wrote nothing. savedBill reads the first saved apply bill, so any case that uses it needs a bill
 * to have been saved.
 */
package kd.fi.er.business.ai.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.runner.Runner;
import kd.fi.er.RunFiles;

class DailyApplyBillOpenApiServiceTest {

    /**
     * Overwrites method and args in place and runs the same object. An input can therefore be
     * reused for several calls in a row, as pushRefusals does.
     */
    private static JSONObject call(JSONObject input, String method, String args) throws Exception {
        input.getJSONObject("call").put("method", method);
        input.getJSONObject("call").put("args", JSON.parseArray(args));
        return Runner.run(input);
    }

    /**
     * Index 0 of the saved er_dailyapplybill rows; if none were saved, getJSONArray returns null
     * and the chained call throws a NullPointerException.
     */
    private static JSONObject savedBill(JSONObject out) {
        return out.getJSONObject("saved").getJSONArray("er_dailyapplybill").getJSONObject(0);
    }

    /** The save run's input with a stored bill 31 (applier 张三 of 销售部, one row); its submit sets status B. */
    private static JSONObject withStoredBill() throws Exception {
        // put replaces any apply-bill rows the run file already had with the single draft bill 31,
        // which has one 50 expense row.
        JSONObject input = RunFiles.load("j32-daily-apply-save.json");
        input.getJSONObject("data").put("er_dailyapplybill", JSON.parseArray("[{\"id\": 31, \"billno\": \"DA-31\","
                + " \"billstatus\": \"A\", \"applier\": {\"_entity\": \"bos_user\", \"id\": 1001},"
                + " \"org\": {\"_entity\": \"bos_org\", \"id\": 200}, \"costdept\": {\"_entity\": \"bos_org\", \"id\": 200},"
                + " \"expenseentryentity\": [{\"expenseamount\": 50}]}]"));
        // Company 100001 and user 1003 are added so that 1003's only department lies outside bill
        // 31's company range.
        input.getJSONObject("data").getJSONArray("bos_org").add(JSON.parseObject(
                "{\"id\": 100001, \"name\": \"华南公司\", \"iscompany\": true}"));
        input.getJSONObject("data").getJSONArray("bos_user").add(JSON.parseObject("{\"id\": 1003, \"name\": \"王五\","
                + " \"number\": \"E1003\", \"enable\": true, \"entryentity\": [{\"dpt\": {\"_entity\": \"bos_org\", \"id\": 100001}}]}"));
        return input;
    }

    @Test
    void saveBillFromCard() throws Exception {
        JSONObject out = Runner.run(RunFiles.load("j32-daily-apply-save.json"));
        JSONObject result = out.getJSONObject("result");
        assertEquals(true, result.getBoolean("success"));
        // The bill number comes from the save, and the validate-only submit that follows it
        // reports success.
        assertEquals("DA-2026-001", result.getString("billNo"));
        assertEquals(true, result.getJSONObject("submitValidate").getBoolean("success"));
        assertEquals("李四", result.getJSONObject("billSnapshot").getString("applier"));

        JSONObject bill = savedBill(out);
        // Values given on the card are resolved into the saved bill: tel, apply type and expense
        // items. Row 1 also gets cost department 200 and cost company 100000.
        assertEquals("13900000002", bill.getString("tel"));
        assertEquals("2", bill.getString("applytype"));
        JSONArray rows = bill.getJSONArray("expenseentryentity");
        assertEquals("501", rows.getJSONObject(0).getJSONObject("expenseitem").getString("id"));
        assertEquals("503", rows.getJSONObject(1).getJSONObject("expenseitem").getString("id"));
        assertEquals("200", rows.getJSONObject(1).getJSONObject("entrycostdept").getString("id"));
        assertEquals("100000", rows.getJSONObject(1).getJSONObject("entrycostcompany").getString("id"));
        // The validate-only submit after the save does not submit the bill.
        assertNull(bill.get("billstatus"));
    }

    @Test
    void updateResolvesValuesAndKeepsAppliersOutOfRange() throws Exception {
        JSONObject input = withStoredBill();
        // "招待" names one item only; "交通" names two, so the row keeps none.
        JSONObject bill = savedBill(call(input, "updateAndSaveBill", "[31, {\"head\": {\"applier\": \"王五\"},"
                + " \"expenseentryentity\": [{\"expenseitem\": \"交通\"}, {\"expenseitem\": \"招待\", \"expenseamount\": \"10\"}]}]"));
        // User 1003 is out of range, so the stored applier 1001 is kept rather than replaced.
        assertEquals("1001", bill.getJSONObject("applier").getString("id"));
        JSONArray rows = bill.getJSONArray("expenseentryentity");
        assertNull(rows.getJSONObject(0).get("expenseitem"));
        // The second row's item name matches a single item, so it resolves to id 503.
        assertEquals("503", rows.getJSONObject(1).getJSONObject("expenseitem").getString("id"));
        // A new row takes the head's cost department; the existing one is left as it was.
        assertEquals("200", rows.getJSONObject(1).getJSONObject("entrycostdept").getString("id"));
        assertNull(rows.getJSONObject(0).get("entrycostdept"));

        // By name, within range: the applier, phone and position follow.
        bill = savedBill(call(withStoredBill(), "updateAndSaveBill", "[31, {\"head\": {\"applier\": \"李四\"}}]"));
        // Within range, the applier resolves to 1002, and the position text on the head is filled
        // in from that user.
        assertEquals("1002", bill.getJSONObject("applier").getString("id"));
        assertEquals("销售代表", bill.getString("applierpositionstr"));
    }

    @Test
    void submitOrOnlyValidate() throws Exception {
        // onlyvalidate true reports success yet leaves saved empty, so the bill is neither
        // submitted nor written.
        JSONObject out = call(withStoredBill(), "submitBill", "[31, {\"onlyvalidate\": true}]");
        assertEquals(true, out.getJSONObject("result").getBoolean("success"));
        assertEquals("{}", out.getJSONObject("saved").toJSONString());

        // With null options, the submit is real: it returns the stored bill number and saves bill
        // 31 with status B.
        out = call(withStoredBill(), "submitBill", "[31, null]");
        assertEquals("DA-31", out.getJSONObject("result").getString("billNo"));
        assertEquals("B", savedBill(out).getString("billstatus"));
    }

    @Test
    void pushApprovedApplyBillToReimbursement() throws Exception {
        // Pushing bill 31 saves one reimbursement bill whose id and number are echoed back in the
        // result. Both source expense rows are copied across, and a botp_billtracker row links
        // back to source bill 31.
        JSONObject out = Runner.run(RunFiles.load("j33-push-apply-to-reimburse.json"));
        JSONObject result = out.getJSONObject("result");
        assertEquals(true, result.getBoolean("success"));
        assertEquals("DA-31", result.getString("applyBillNo"));
        JSONObject reim = out.getJSONObject("saved").getJSONArray("er_dailyreimbursebill").getJSONObject(0);
        assertEquals(result.getString("reimBillId"), reim.getString("id"));
        assertEquals(reim.getString("billno"), result.getString("reimBillNo"));
        assertEquals(2, reim.getJSONArray("expenseentryentity").size());
        JSONObject link = out.getJSONObject("saved").getJSONArray("botp_billtracker").getJSONObject(0);
        assertEquals("31", link.getString("sbillid"));
    }

    @Test
    void pushRefusals() throws Exception {
        // One input serves all three refusals. Bill 32 is in status A, bill 79 does not exist, and
        // once the convert section is removed, pushing bill 31 fails with nothing saved.
        JSONObject input = RunFiles.load("j33-push-apply-to-reimburse.json");
        assertEquals("apply bill status does not allow push, current status: A",
                call(input, "pushToReimburse", "[32]").getJSONObject("result").getString("message"));
        assertEquals("apply bill not found: 79",
                call(input, "pushToReimburse", "[79]").getJSONObject("result").getString("message"));
        input.remove("convert");
        JSONObject out = call(input, "pushToReimburse", "[31]");
        assertFalse(out.getJSONObject("result").getBoolean("success"));
        assertEquals("push to reimburse failed", out.getJSONObject("result").getString("message"));
        assertEquals("{}", out.getJSONObject("saved").toJSONString());
    }

    @Test
    void unsubmitAndInvalid() throws Exception {
        // The run file's own call unsubmits bill DA-41, and the saved bill is back in status A.
        JSONObject out = Runner.run(RunFiles.load("j34-unsubmit-invalid.json"));
        assertEquals("DA-41", out.getJSONObject("result").getString("billNo"));
        assertEquals("A", savedBill(out).getString("billstatus"));

        JSONObject input = RunFiles.load("j34-unsubmit-invalid.json");
        // Invalidating bill 42 saves invalid as "1"; an id with no row returns not found and
        // leaves saved empty.
        out = call(input, "invalidBill", "[42]");
        assertEquals("DA-42", out.getJSONObject("result").getString("billNo"));
        assertEquals("1", savedBill(out).getString("invalid"));
        out = call(input, "invalidBill", "[79]");
        assertEquals("bill not found: 79", out.getJSONObject("result").getString("message"));
        assertEquals("{}", out.getJSONObject("saved").toJSONString());
    }

    @Test
    void processInfoOfAnApplyBill() throws Exception {
        // On an apply bill the current node is the budget review, and it is the last one, so
        // nextNode is null.
        JSONObject result = Runner.run(RunFiles.load("j30-apply-bill-process.json")).getJSONObject("result");
        assertEquals("DA-51", result.getString("billNo"));
        assertEquals("预算审核", result.getJSONObject("currentNode").getString("nodeName"));
        assertNull(result.get("nextNode"));
    }
}
