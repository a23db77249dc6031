/*
 * Checks the quota query. A single request object in the call arguments is run through Runner, and
 * the result lists one entry per expense item with its quota, reimbursed and available amounts.
 * The second test edits that one request in place step by step, so each assertion depends on every
 * edit before it. The last steps send requests that come back as an "error" string instead of a
 * result.
 */
package kd.fi.er.business.ai.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.runner.Runner;
import kd.fi.er.RunFiles;

class QuotaOpenApiServiceTest {

    /**
     * Returns the first argument object itself, so puts and removes on it change the input of
     * every later run.
     */
    private static JSONObject request(JSONObject input) {
        return input.getJSONObject("call").getJSONArray("args").getJSONObject(0);
    }

    /**
     * Joins the three amounts with slashes, as in "500/200/300". A missing amount prints as
     * "null".
     */
    private static String amounts(JSONObject item) {
        return item.getString("quotaAmount") + "/" + item.getString("reimedAmount") + "/" + item.getString("availableAmount");
    }

    @Test
    void quotaReimbursedAndAvailablePerItem() throws Exception {
        JSONArray result = Runner.run(RunFiles.load("j43-quota-query.json")).getJSONArray("result");
        assertEquals(3, result.size());
        // Personal, March: 500 quota, 200 reimbursed; the excluded bill's 150 does not count.
        assertEquals("交通费", result.getJSONObject(0).getString("expenseItemName"));
        assertEquals("500/200/300", amounts(result.getJSONObject(0)));
        // Department, first quarter: 900 quota, 1000 reimbursed, nothing available.
        assertEquals("900/1000/0", amounts(result.getJSONObject(1)));
        // Not controlled: no amounts.
        assertEquals("0", result.getJSONObject(2).getString("ctrlMode"));
        assertNull(result.getJSONObject(2).get("quotaAmount"));
    }

    @Test
    void numbersExclusionsMissingQuotaAndBadRequests() throws Exception {
        JSONObject input = RunFiles.load("j43-quota-query.json");
        JSONObject req = request(input);
        // Looking the item up by number and dropping the exclusion list lets the excluded bill's
        // 150 count: 200 + 150 gives 350 reimbursed, and 500 - 350 leaves 150 available.
        req.remove("expenseItemIds");
        req.remove("excludeBillIds");
        req.put("expenseItemNumbers", new JSONArray(java.util.Arrays.asList("JT")));
        assertEquals("500/350/150", amounts(Runner.run(input).getJSONArray("result").getJSONObject(0)));

        // No quota record for the period: all zeros.
        req.put("happenDate", "2025-03-20");
        assertEquals("0/0/0", amounts(Runner.run(input).getJSONArray("result").getJSONObject(0)));

        // The message lists every unknown number in request order, not only the first one.
        req.put("expenseItemNumbers", new JSONArray(java.util.Arrays.asList("JT", "ZZ", "YY")));
        assertEquals("java.lang.IllegalArgumentException: expenseItem not found by number: [ZZ, YY]",
                Runner.run(input).getString("error"));

        // Ids now sit beside numbers that still include ZZ and YY. The reported error is the
        // unknown id 999, so the id lookup is the one applied.
        req.put("expenseItemIds", new JSONArray(java.util.Arrays.asList(501, 999)));
        assertEquals("java.lang.IllegalArgumentException: expenseItem not found by id: [999]",
                Runner.run(input).getString("error"));

        // An empty request has neither ids nor numbers and is rejected before any lookup.
        input.getJSONObject("call").getJSONArray("args").set(0, new JSONObject());
        assertEquals("java.lang.IllegalArgumentException: 费用项目id和费用项目编码不能同时为空。",
                Runner.run(input).getString("error"));
    }
}
