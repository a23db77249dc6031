/*
 * Checks the step-by-step trip reimbursement utility in four areas: per-step field validation, the
 * zero-amount leg check, the choice of step mode and the bit encoding of enablestep. Validation
 * returns a pair. Its item1 says whether the bill passed, and item2 holds the messages joined one
 * per line. step builds a fresh j107 input for every call, setting the step number as the third
 * call argument and the bill's mobile flag, so cases never share edits.
 */
package kd.fi.er.business.businessutil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.runner.Runner;
import kd.fi.er.RunFiles;

class TripreimburseByStepUtilTest {

    /**
     * The validation or mode result of one run, without checking for a run error.
     */
    private static JSONObject result(JSONObject input) throws Exception {
        return Runner.run(input).getJSONObject("result");
    }

    private static JSONObject bill(JSONObject input) {
        return input.getJSONObject("call").getJSONArray("args").getJSONObject(0);
    }

    private static JSONObject step(int step, boolean mobile) throws Exception {
        JSONObject input = RunFiles.load("j107-step-check.json");
        input.getJSONObject("call").getJSONArray("args").set(2, step);
        bill(input).put("_mobile", mobile);
        return input;
    }

    @Test
    void itineraryStepReportsOnlyEmptyTripAndExpenseFields() throws Exception {
        JSONObject r = result(RunFiles.load("j107-step-check.json"));
        assertEquals(false, r.getBoolean("item1"));
        // Each message names the entry and its 1-based row, with expense rows nested under their
        // trip row. Messages are joined with newlines in the order they are checked.
        assertEquals("“tripentry”第2行：请填写“目的地”。\n"
                + "“tripentry”第2行：“entryentity”第1行：请填写“费用项目”。\n"
                + "“tripentry”第2行：“entryentity”第1行：请填写“报销金额”。", r.getString("item2"));
    }

    @Test
    void stepNumbersPickTheirOwnFields() throws Exception {
        // Step 1: head fields pass (the empty 事由 is not a step-1 field), then the company asks for a requisition.
        assertEquals("请选择出差申请单。", result(step(1, false)).getString("item2"));
        JSONObject noReq = step(1, false);
        // Without the fixture's parameters the requisition requirement is gone, so step 1 passes.
        noReq.remove("parameters");
        assertEquals(true, result(noReq).getBoolean("item1"));
        // Step 2 has no checks off mobile; step 4 checks only the account rows; unknown steps pass.
        assertEquals(true, result(step(2, false)).getBoolean("item1"));
        JSONObject account = step(4, false);
        // A payee account made of a single space counts as empty, so the added second account row
        // fails.
        bill(account).getJSONArray("accountentry").add(JSON.parseObject("{\"id\": 32, \"payeraccount\": \" \"}"));
        assertEquals("“accountentry”第2行：请填写“收款账号”。", result(account).getString("item2"));
        assertEquals(true, result(step(4, false)).getBoolean("item1"));
        JSONObject unknown = result(step(9, false));
        assertEquals(true, unknown.getBoolean("item1"));
        // An unknown step passes and gives no message at all.
        assertNull(unknown.get("item2"));
        // Other city choice: from/to are checked and fromadm/toadm are not.
        JSONObject cities = RunFiles.load("j107-step-check.json");
        // Setting the first config value to 2 switches city selection, so the check asks for from
        // and to cities instead of the destination.
        cities.getJSONObject("data").getJSONArray("er_stdconfig").getJSONObject(0).put("value", "2");
        String msg = result(cities).getString("item2");
        assertEquals(true, msg.startsWith("“tripentry”第1行：请填写“出发城市”。\n“tripentry”第1行：请填写“目的城市”。"));
        assertEquals(false, msg.contains("目的地"));
    }

    @Test
    void mobileSecondStepChecksItineraryThenZeroLegs() throws Exception {
        JSONObject r = result(step(2, true));
        assertEquals(false, r.getString("item2").contains("目的地"));
        assertEquals(true, r.getString("item2").contains("请填写“出发城市”"));

        JSONObject input = step(2, true);
        JSONObject b = bill(input);
        // With cities and the expense item and amount filled in, the second leg still totals 0 and
        // is refused on its own.
        for (Object leg : b.getJSONArray("tripentry")) {
            ((JSONObject) leg).put("from", JSON.parseObject("{\"id\": 3, \"_entity\": \"bd_city\"}"));
            ((JSONObject) leg).put("to", JSON.parseObject("{\"id\": 4, \"_entity\": \"bd_city\"}"));
        }
        JSONObject expense = b.getJSONArray("tripentry").getJSONObject(1).getJSONArray("entryentity").getJSONObject(0);
        expense.put("expenseitem", JSON.parseObject("{\"id\": 7, \"_entity\": \"er_expenseitemedit\"}"));
        expense.put("orientryamount", 80);
        assertEquals("第2段行程金额为0，请修改或删除后再提交。", result(input).getString("item2"));
        // A month-settled expense row, or zero-amount invoices linked to the leg, let the zero leg pass.
        expense.put("settlementtype", "2");
        assertEquals(true, result(input).getBoolean("item1"));
        expense.remove("settlementtype");
        // Linking expense row 121 to invoice 51 with a total of 0 lets the leg pass. Raising that
        // invoice to 100 makes it fail again.
        b.put("invoiceandexpense", JSON.parseArray("[{\"id\": 61, \"expenseentryid\": 121, \"invoiceentryid\": 51}]"));
        b.put("invoiceentry", JSON.parseArray("[{\"id\": 51, \"totalamount\": 0}]"));
        assertEquals(true, result(input).getBoolean("item1"));
        b.getJSONArray("invoiceentry").getJSONObject(0).put("totalamount", 100);
        assertEquals(false, result(input).getBoolean("item1"));
        // The config that cancels the zero-amount check.
        input.getJSONObject("data").getJSONArray("er_stdconfig")
                .add(JSON.parseObject("{\"id\": 2, \"key\": \"validate.cancel.amountlargezero\", \"value\": \"true\"}"));
        assertEquals(true, result(input).getBoolean("item1"));
    }

    @Test
    void autoFollowsTheRefusedLicenceAndStepTheConfig() throws Exception {
        // The fixture yields step mode 1. A custom enablestep of 3 is returned unchanged, config
        // value 1 gives 0, and so does a different bill entity.
        assertEquals(1, Runner.run(RunFiles.load("j107-step-switch.json")).getIntValue("result"));
        JSONObject custom = RunFiles.load("j107-step-switch.json");
        bill(custom).put("_customParams", JSON.parseObject("{\"enablestep\": 3}"));
        assertEquals(3, Runner.run(custom).getIntValue("result"));
        JSONObject off = RunFiles.load("j107-step-switch.json");
        off.getJSONObject("data").getJSONArray("er_stdconfig").getJSONObject(0).put("value", "1");
        assertEquals(0, Runner.run(off).getIntValue("result"));
        JSONObject other = RunFiles.load("j107-step-switch.json");
        bill(other).put("_entity", "er_tripreimbursebill");
        assertEquals(0, Runner.run(other).getIntValue("result"));
    }

    @Test
    void enablestepBitsDecodeAsAutoThenStep() throws Exception {
        // Each case is enablestep, expected auto, expected step. The value 2 is the auto bit and 1
        // is the step bit, so 3 gives both, 2 gives only auto, 1 gives only step, and -1 reads as
        // both.
        int[][] cases = {{3, 1, 1}, {2, 1, 0}, {1, 0, 1}, {0, 0, 0}, {-1, 1, 1}};
        for (int[] c : cases) {
            JSONObject input = RunFiles.load("j107-step-switch.json");
            input.getJSONObject("call").put("method", "getStepAndAutoTupleResult");
            input.getJSONObject("call").put("types", JSON.parseArray("[\"kd.bos.dataentity.entity.DynamicObject\"]"));
            bill(input).put("enablestep", c[0]);
            JSONArray r = Runner.run(input).getJSONArray("result");
            assertEquals(c[1] == 1, r.getBoolean(0), "auto " + c[0]);
            assertEquals(c[2] == 1, r.getBoolean(1), "step " + c[0]);
            // Encoding the decoded pair must give back each non-negative input.
            if (c[0] >= 0) {
                assertEquals(c[0], TripreimburseByStepUtil.getStepAndAutoIntResult(c[2] == 1, c[1] == 1));
            }
        }
        // A null step flag encodes as -1.
        assertEquals(-1, TripreimburseByStepUtil.getStepAndAutoIntResult(null, true));
    }
}
