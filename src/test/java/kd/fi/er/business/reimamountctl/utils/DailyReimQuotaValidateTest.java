package kd.fi.er.business.reimamountctl.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.runner.Runner;
import kd.fi.er.RunFiles;

class DailyReimQuotaValidateTest {

    private static JSONArray args(JSONObject input) {
        return input.getJSONObject("call").getJSONArray("args");
    }

    private static JSONObject firstEntry(JSONObject input) {
        return args(input).getJSONObject(0).getJSONArray("expenseentryentity").getJSONObject(0);
    }

    /** The bill is passed as the checked bill and as the only bill of the batch. */
    private static void batchOfOne(JSONObject input) {
        args(input).set(2, new JSONArray(Collections.singletonList(args(input).getJSONObject(0))));
    }

    private static String flag(JSONObject out) {
        return out.getJSONArray("args").getJSONObject(0).getString("abovequota");
    }

    @Test
    void personalMonthlyQuotaCountsOtherBillsReimbursedAmounts() throws Exception {
        JSONObject out = Runner.run(RunFiles.load("j97-daily-quota.json"));
        assertEquals(Collections.singletonList("费用项目交通费2026年3月的额度为500.00，已报销200.00，本单报销350.00，超出50.00。"),
                out.getJSONArray("result"));
        assertEquals("1", flag(out));
    }

    @Test
    void quotaEdgeScopeBatchAndCount() throws Exception {
        // Exactly at the quota is not over.
        JSONObject input = RunFiles.load("j97-daily-quota.json");
        firstEntry(input).put("expeapprovecurramount", 300);
        batchOfOne(input);
        JSONObject out = Runner.run(input);
        assertEquals(0, out.getJSONArray("result").size());
        assertEquals("2", flag(out));

        // A second bill of the same control company in the batch shares the quota.
        JSONObject other = JSONObject.parseObject(args(input).getJSONObject(0).toJSONString());
        other.put("id", 81);
        other.getJSONArray("expenseentryentity").remove(1);
        other.getJSONArray("expenseentryentity").getJSONObject(0).put("expeapprovecurramount", 1);
        args(input).set(2, new JSONArray(Arrays.asList(args(input).getJSONObject(0), other)));
        assertEquals("1", flag(Runner.run(input)));
        // The saved bill 70 in the same batch is counted once, from the batch and not again from storage.
        other.put("id", 70);
        other.getJSONArray("expenseentryentity").getJSONObject(0).put("expeapprovecurramount", 200);
        assertEquals("2", flag(Runner.run(input)));

        // A limit of one claim a month, with one claim already reimbursed.
        input = RunFiles.load("j97-daily-quota.json");
        input.getJSONObject("data").getJSONArray("er_expenseitemedit").getJSONObject(0).put("reimburseamountctlcount", 1);
        firstEntry(input).put("expeapprovecurramount", 10);
        batchOfOne(input);
        assertEquals(Collections.singletonList("费用项目交通费2026年3月可报销1次，已报销1次，本单1次，超过报销次数。"),
                Runner.run(input).getJSONArray("result"));

        // Daily bills outside both applicable-bill lists are not checked and keep no flag.
        input = RunFiles.load("j97-daily-quota.json");
        JSONObject params = input.getJSONObject("parameters").getJSONObject("100000");
        params.put("empquotaapplicablebill", "3");
        params.put("deptquotaapplicablebill", "2,3");
        out = Runner.run(input);
        assertEquals(0, out.getJSONArray("result").size());
        assertNull(flag(out));
    }

    @Test
    void entryWithoutCurrencyStopsTheCheck() throws Exception {
        JSONObject input = RunFiles.load("j97-daily-quota.json");
        args(input).getJSONObject(0).getJSONArray("expenseentryentity").getJSONObject(1).remove("entrycurrency");
        batchOfOne(input);
        JSONObject out = Runner.run(input);
        assertEquals(Collections.singletonList("费用明细的币种为空，请检查。"), out.getJSONArray("result"));
        assertNull(flag(out));
    }

    @Test
    void businessDateModeChecksAnotherBillOfTheBatchInItsOwnMonth() throws Exception {
        JSONObject input = RunFiles.load("j97-daily-quota.json");
        input.getJSONObject("data").put("er_stdconfig",
                JSONArray.parseArray("[{\"id\": 1, \"key\": \"quotaDateField\", \"value\": \"2\"}]"));
        input.getJSONObject("data").getJSONArray("er_reimburseamount").getJSONObject(0).put("month4", 500);
        JSONObject bill = args(input).getJSONObject(0);
        bill.getJSONArray("expenseentryentity").remove(1);
        bill.getJSONArray("expenseentryentity").getJSONObject(0).put("expeapprovecurramount", 100);
        JSONObject other = JSONObject.parseObject(bill.toJSONString());
        other.put("id", 81);
        other.put("bizdate", "2026-04-05");
        other.getJSONArray("expenseentryentity").getJSONObject(0).put("expeapprovecurramount", 450);
        args(input).set(2, new JSONArray(Arrays.asList(bill, other)));
        // March: 100 of this bill; April: 450 of the other bill; each within its month of 500.
        JSONObject out = Runner.run(input);
        assertEquals(0, out.getJSONArray("result").size());
        assertEquals("2", flag(out));

        input.getJSONObject("data").getJSONArray("er_expenseitemedit").getJSONObject(0).put("reimburseamountctlcount", 1);
        other.getJSONArray("expenseentryentity").getJSONObject(0).put("expeapprovecurramount", 100);
        // One claim in March and one in April, with one claim allowed a month.
        assertEquals(0, Runner.run(input).getJSONArray("result").size());
    }
}
