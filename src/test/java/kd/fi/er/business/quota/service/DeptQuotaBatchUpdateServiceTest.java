/*
 * Runs the department quota batch fixture. Each request in args[0] yields a company result holding
 * an action, an optional errorCode and per-record items. The tests read these results and the
 * er_dept_reimctl rows under "saved" to check created, updated, skipped and failed records, amount
 * totals, detail trimming, and which stored row is written. Each test loads a fresh fixture and
 * edits requests, records or stored rows before one or more runs.
 */
package kd.fi.er.business.quota.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.runner.Runner;
import kd.fi.er.RunFiles;

class DeptQuotaBatchUpdateServiceTest {

    /**
     * Turns each item into "action" or "action:errorCode", in item order, so the whole list
     * compares with one equals.
     */
    private static List<String> actions(JSONObject companyResult) {
        List<String> actions = new ArrayList<>();
        for (Object item : companyResult.getJSONArray("items")) {
            JSONObject i = (JSONObject) item;
            actions.add(i.getString("action") + (i.getString("errorCode") == null ? "" : ":" + i.getString("errorCode")));
        }
        return actions;
    }

    private static JSONArray requests(JSONObject input) {
        // args[0] is the array of requests; these tests read result entries by the same index.
        return input.getJSONObject("call").getJSONArray("args").getJSONArray(0);
    }

    @Test
    void createsUpdatesAndSkipsPerCompany() throws Exception {
        JSONObject out = Runner.run(RunFiles.load("j99-dept-quota-batch.json"));
        JSONObject first = out.getJSONArray("result").getJSONObject(0);
        // A company whose records mix successes with a skip and a failure reports PARTIAL_SUCCESS,
        // and the second request fails as a whole.
        assertEquals("PARTIAL_SUCCESS", first.getString("action"));
        assertEquals(Arrays.asList("UPDATED", "CREATED", "SKIPPED:QUOTA_NOT_AUDITED", "FAILED:EXPENSE_ITEM_NOT_DEPT_CTL"),
                actions(first));
        assertEquals("COMPANY_NOT_ENABLED", out.getJSONArray("result").getJSONObject(1).getString("errorCode"));
        JSONArray saved = out.getJSONObject("saved").getJSONArray("er_dept_reimctl");
        // Two rows are saved, matching the one UPDATED and one CREATED item; the skipped and
        // failed records add none.
        assertEquals(2, saved.size());
        // 500 - 500 (old January) + 200 + 300
        assertEquals(0, saved.getJSONObject(0).getBigDecimal("totalamount").compareTo(new java.math.BigDecimal(500)));
        assertEquals(0, saved.getJSONObject(1).getBigDecimal("totalamount").compareTo(new java.math.BigDecimal(150)));
        assertEquals("1", saved.getJSONObject(1).getString("auditstatus"));
    }

    @Test
    void failuresAndDetailTrimming() throws Exception {
        JSONObject input = RunFiles.load("j99-dept-quota-batch.json");
        JSONObject req = requests(input).getJSONObject(0);
        requests(input).remove(1);
        req.put("needDetails", false);
        req.put("quotaRecords", JSONArray.parseArray("[{\"deptId\":300,\"expenseItemId\":502,\"monthAmounts\":{\"1\":149}},"
                + "{\"deptId\":301,\"expenseItemId\":502,\"monthAmounts\":{\"13\":5}},"
                + "{\"deptId\":301,\"expenseItemId\":999,\"monthAmounts\":{\"1\":5}}]"));
        JSONObject out = Runner.run(input);
        JSONObject result = out.getJSONArray("result").getJSONObject(0);
        // The company's error code matches its first failed item. 149 falls short of the 150
        // already reimbursed in January, month "13" is invalid, and expense item 999 does not
        // exist.
        assertEquals("MONTH_QUOTA_INSUFFICIENT", result.getString("errorCode"));
        assertEquals(Arrays.asList("FAILED:MONTH_QUOTA_INSUFFICIENT", "FAILED:INVALID_MONTH", "FAILED:EXPENSE_ITEM_NOT_FOUND"),
                actions(result));
        // With every record failing, nothing is saved.
        assertTrue(out.getJSONObject("saved").isEmpty());

        // All succeed without details: counts stay, items are dropped; 150 reimbursed in January is allowed.
        req.put("quotaRecords", JSONArray.parseArray("[{\"deptId\":300,\"expenseItemId\":502,\"monthAmounts\":{\"1\":150}}]"));
        result = Runner.run(input).getJSONArray("result").getJSONObject(0);
        assertEquals("SUCCESS", result.getString("action"));
        // needDetails false empties the items list but keeps successCount at 1.
        assertEquals(1, result.getIntValue("successCount"));
        assertEquals(0, result.getJSONArray("items").size());

        req.remove("dateYear");
        // Without dateYear the whole request fails with GLOBAL_PARAM_REQUIRED, before any record
        // is judged.
        assertEquals("GLOBAL_PARAM_REQUIRED", Runner.run(input).getJSONArray("result").getJSONObject(0).getString("errorCode"));
    }

    @Test
    void anotherCompanyDoesNotUpdateTheQuotaRowOfTheFirst() throws Exception {
        JSONObject input = RunFiles.load("j99-dept-quota-batch.json");
        // Parameters for company 200000 enable it. It then creates its own row, and only one row,
        // owned by 200000, is saved.
        input.getJSONObject("parameters").put("200000", JSONObject.parseObject("{\"deptctlcurrency\": \"1\", \"deptquotaapplicablebill\": \"1\"}"));
        requests(input).getJSONObject(0).put("quotaRecords", JSONArray.parseArray(
                "[{\"deptId\":302,\"expenseItemId\":502,\"monthAmounts\":{\"1\":80}}]"));
        JSONObject out = Runner.run(input);
        assertEquals(Arrays.asList("CREATED"), actions(out.getJSONArray("result").getJSONObject(1)));
        JSONArray saved = out.getJSONObject("saved").getJSONArray("er_dept_reimctl");
        assertEquals(1, saved.size());
        assertEquals(200000L, saved.getJSONObject(0).getLongValue("company"));
    }

    @Test
    void aClosedRowBesideTheAuditedOneDoesNotCreateAnotherRow() throws Exception {
        JSONObject input = RunFiles.load("j99-dept-quota-batch.json");
        JSONArray rows = input.getJSONObject("data").getJSONArray("er_dept_reimctl");
        // The clone copies stored row 0 under id 9100 with auditstatus "2". The run reports
        // UPDATED and saves the row with id 9101, not the clone, so the closed row does not cause
        // a second row to be created.
        JSONObject closed = (JSONObject) rows.getJSONObject(0).clone();
        closed.put("id", 9100);
        closed.put("auditstatus", "2");
        rows.add(closed);
        requests(input).remove(1);
        requests(input).getJSONObject(0).put("quotaRecords", JSONArray.parseArray(
                "[{\"deptId\":300,\"expenseItemId\":502,\"monthAmounts\":{\"2\":300}}]"));
        JSONObject out = Runner.run(input);
        assertEquals(Arrays.asList("UPDATED"), actions(out.getJSONArray("result").getJSONObject(0)));
        assertEquals(9101L, out.getJSONObject("saved").getJSONArray("er_dept_reimctl").getJSONObject(0).getLongValue("id"));
    }
}
