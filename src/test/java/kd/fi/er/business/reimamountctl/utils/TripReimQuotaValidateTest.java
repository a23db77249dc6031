/*
 * Runs the trip reimbursement quota check through Runner on the j98-trip-quota.json fixture,
 * editing the loaded JSON before each run. In the call's argument list, index 0 is the bill being
 * checked and index 1 is the batch it is checked with, so the helpers read the bill and swap the
 * batch. Each test asserts on the messages under "result" and on the bill's abovequotaemp and
 * abovequotadept fields, read back from "args" after the run.
 */
package kd.fi.er.business.reimamountctl.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.runner.Runner;
import kd.fi.er.RunFiles;

class TripReimQuotaValidateTest {

    /**
     * Returns the bill object itself, not a copy, so edits made through it change the input that
     * is run; a fixture without "call" or "args" throws a NullPointerException here.
     */
    private static JSONObject bill(JSONObject input) {
        return input.getJSONObject("call").getJSONArray("args").getJSONObject(0);
    }

    private static void batchOfOne(JSONObject input) {
        // Puts the same bill object in as a one-element batch, so no other bill of the fixture
        // shares the quota check.
        input.getJSONObject("call").getJSONArray("args").set(1, new JSONArray(Collections.singletonList(bill(input))));
    }

    @Test
    void personalAndDepartmentFlagsAreSetApart() throws Exception {
        JSONObject out = Runner.run(RunFiles.load("j98-trip-quota.json"));
        // One message only: a quota of 500.00 against 550.00 claimed gives 50.00 over.
        assertEquals(Collections.singletonList("费用项目住宿费2026年4月的额度为500.00，本单报销550.00，超出50.00。"),
                out.getJSONArray("result"));
        JSONObject bill = out.getJSONArray("args").getJSONObject(0);
        // The same run gives different values to the two flags, so the personal and department
        // results are kept apart.
        assertEquals("1", bill.getString("abovequotaemp"));
        assertEquals("2", bill.getString("abovequotadept"));
    }

    @Test
    void yearlyDepartmentQuotaAndScope() throws Exception {
        // The January bill's 3800 and this bill's 1300 exceed the yearly 5000.
        JSONObject input = RunFiles.load("j98-trip-quota.json");
        // Sets the first detail row of the second trip to 1300, the amount the comment above adds
        // to the January 3800.
        bill(input).getJSONArray("tripentry").getJSONObject(1).getJSONArray("entryentity").getJSONObject(0)
                .put("entryappamount", 1300);
        batchOfOne(input);
        JSONObject out = Runner.run(input);
        // The yearly department excess adds a second message and turns the department flag to "1".
        assertEquals(2, out.getJSONArray("result").size());
        assertEquals("1", out.getJSONArray("args").getJSONObject(0).getString("abovequotadept"));

        // Trip bills outside the department list keep no department flag.
        input.getJSONObject("parameters").getJSONObject("100000").put("deptquotaapplicablebill", "1,3");
        out = Runner.run(input);
        assertEquals(1, out.getJSONArray("result").size());
        assertNull(out.getJSONArray("args").getJSONObject(0).getString("abovequotadept"));

        // The saved January bill in the same batch is counted once, from the batch and not again from storage.
        input = RunFiles.load("j98-trip-quota.json");
        // The JSON round trip gives a deep copy, so edits to it leave the stored January record as
        // it was.
        JSONObject january = JSONObject.parseObject(input.getJSONObject("data").getJSONArray("er_tripreimbursebill")
                .getJSONObject(0).toJSONString());
        january.put("_entity", "er_tripreimbursebill");
        // Gives January's first trip the expense item of the test bill's second trip, so both
        // count toward the same quota.
        january.getJSONArray("tripentry").getJSONObject(0).put("tripexpenseitem", bill(input).getJSONArray("tripentry")
                .getJSONObject(1).get("tripexpenseitem"));
        input.getJSONObject("call").getJSONArray("args").set(1, new JSONArray(java.util.Arrays.asList(bill(input), january)));
        assertEquals("2", Runner.run(input).getJSONArray("args").getJSONObject(0).getString("abovequotadept"));
    }

    @Test
    void missingTravellerNamesTripAndRow() throws Exception {
        JSONObject input = RunFiles.load("j98-trip-quota.json");
        bill(input).getJSONArray("tripentry").getJSONObject(0).getJSONArray("entryentity").getJSONObject(1)
                .remove("trip2travelers");
        batchOfOne(input);
        JSONObject out = Runner.run(input);
        assertEquals(Collections.singletonList("费用项目为员工额度控制时，差旅明细行出差人必填，第1个行程第2行差旅明细中出差人为空，请重新维护。"),
                out.getJSONArray("result"));
        assertNull(out.getJSONArray("args").getJSONObject(0).getString("abovequotaemp"));
    }

    @Test
    void businessDateModeChecksAnotherBillOfTheBatchInItsOwnMonth() throws Exception {
        JSONObject input = RunFiles.load("j98-trip-quota.json");
        // Stores the quotaDateField setting "2", the business-date mode named in the test.
        input.getJSONObject("data").put("er_stdconfig",
                JSONArray.parseArray("[{\"id\": 1, \"key\": \"quotaDateField\", \"value\": \"2\"}]"));
        // Gives May a quota of 500 in the stored amount record.
        input.getJSONObject("data").getJSONArray("er_reimburseamount").getJSONObject(0).put("month5", 500);
        JSONObject bill = bill(input);
        // Removing the second trip and the second detail row leaves one row of 300 in the bill.
        bill.getJSONArray("tripentry").remove(1);
        bill.getJSONArray("tripentry").getJSONObject(0).getJSONArray("entryentity").remove(1);
        // A deep copy with a new id and a May business date stands as a second bill of the batch.
        JSONObject other = JSONObject.parseObject(bill.toJSONString());
        other.put("id", 91);
        other.put("bizdate", "2026-05-10");
        input.getJSONObject("call").getJSONArray("args").set(1, new JSONArray(java.util.Arrays.asList(bill, other)));
        // April: 300 of this bill; May: 300 of the other bill; each within its month of 500.
        assertEquals(0, Runner.run(input).getJSONArray("result").size());
    }
}
