/*
 * Runs the employee and department quota-balance queries and the show-quota check against one run
 * file, changing the call method, argument or data for each case. input() moves every "2026" in
 * the file to the current year, so the month and quarter lists track today's date. Cases that need
 * enough past months or quarters are skipped early in the year with Assumptions. call replaces the
 * method and its single argument, and items indexes the result items by expense name.
 */
package kd.fi.er.business.ai.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.Year;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.runner.Runner;
import kd.fi.er.RunFiles;

class AmountQueryOpenApiServiceTest {

    /**
     * Used both to rewrite the file and to build the expected month and quarter labels.
     */
    private static final String YEAR = Year.now().toString();

    /** The run file with its quota year and bill dates moved to the current year. */
    private static JSONObject input() throws Exception {
        // The replace works on the whole serialized text, so every "2026", not only dates,
        // changes. OrderedField keeps the key order of each parsed object.
        return JSON.parseObject(RunFiles.load("j42-quota-balance.json").toJSONString().replace("2026", YEAR),
                Feature.OrderedField);
    }

    private static JSONObject call(JSONObject input, String method, Object arg) {
        input.getJSONObject("call").put("method", method);
        // A null arg becomes a one-element array holding null, which the queries take as "no name
        // filter".
        input.getJSONObject("call").put("args", new JSONArray(java.util.Collections.singletonList(arg)));
        return input;
    }

    private static Map<String, JSONObject> items(JSONObject out) {
        Map<String, JSONObject> byName = new LinkedHashMap<>();
        for (Object item : out.getJSONObject("result").getJSONArray("items")) {
            // Later items with the same name replace earlier ones; LinkedHashMap keeps result
            // order.
            byName.put(((JSONObject) item).getString("expenseName"), (JSONObject) item);
        }
        return byName;
    }

    @Test
    void employeeQuotaLeftPerItem() throws Exception {
        Map<String, JSONObject> items = items(Runner.run(input()));
        assertEquals(2, items.size());
        // Yearly quota 3000 less 800 reimbursed; the draft bill and the unaudited quota row do not count.
        JSONObject yearly = items.get("培训费");
        assertEquals(2200, yearly.getIntValue("balanceAmount"));
        assertEquals("按自然年(2次)", yearly.getString("controlMethodLabel"));
        // No reimbursable label for the yearly item.
        assertEquals(null, yearly.getString("reimbursableLabel"));

        // The yearly checks above have already run when this skips the rest before March.
        Assumptions.assumeTrue(LocalDate.now().getMonthValue() >= 3, "months before the current one are listed");
        // Monthly: the last month's quota; January is used up, February has 300 left.
        JSONObject monthly = items.get("交通费");
        assertEquals(500, monthly.getIntValue("balanceAmount"));
        JSONArray months = monthly.getJSONArray("reimbursableMonths");
        assertFalse(months.contains(YEAR + "年1月"));
        assertEquals(YEAR + "年2月", months.getString(0));
        // Months run from February to the month before the current one, with January used up. For
        // example, in May this gives February, March and April, which is 5 - 2 = 3.
        assertEquals(LocalDate.now().getMonthValue() - 2, months.size());
    }

    @Test
    void anItemNoLongerControlledKeepsTheOtherItems() throws Exception {
        JSONObject input = input();
        JSONObject transport = input.getJSONObject("data").getJSONArray("er_expenseitemedit").getJSONObject(0);
        // Turns off quota control for the first expense item, the monthly one. It is then tried
        // with two control methods, E and B.
        transport.put("isreimburseamountctl", "0");
        // Its quarterly quota row has no handler any more; the other items are still listed.
        transport.put("reimburseamountctlmethod", "E");
        assertEquals(2200, items(Runner.run(input)).get("培训费").getIntValue("balanceAmount"));

        // The B case is only checked from February on.
        Assumptions.assumeTrue(LocalDate.now().getMonthValue() >= 2, "months before the current one are listed");
        transport.put("reimburseamountctlmethod", "B");
        assertEquals(2200, items(Runner.run(input)).get("培训费").getIntValue("balanceAmount"));
    }

    @Test
    void deptQuotaNameFilterAndClaimCount() throws Exception {
        // The first department entry is quarter 2, so this needs April or later.
        Assumptions.assumeTrue(LocalDate.now().getMonthValue() >= 4, "the quarters up to the current one are listed");
        JSONObject out = Runner.run(call(input(), "queryDeptAmount", null));
        JSONObject dept = items(out).get("通讯费");
        assertEquals(1, items(out).size());
        assertEquals("财务部", dept.getString("deptName"));
        assertEquals(YEAR + "年2季度", dept.getJSONArray("reimbursableMonths").getString(0));
        // The summary ends with the control method label and the department name.
        assertTrue(out.getJSONObject("result").getString("summary").endsWith("按自然季度，部门：财务部\n"));

        // Only items whose name holds the text.
        assertEquals(java.util.Collections.singleton("培训费"),
                items(Runner.run(call(input(), "queryEmployeeAmount", " 培训 "))).keySet());

        // One claim a month: February, with one claim reimbursed, is no longer listed though 300 is left.
        JSONObject input = input();
        // A limit of one claim a month on the monthly item.
        input.getJSONObject("data").getJSONArray("er_expenseitemedit").getJSONObject(0).put("reimburseamountctlcount", 1);
        JSONArray months = items(Runner.run(input)).get("交通费").getJSONArray("reimbursableMonths");
        // February is no longer listed, so the list now starts at March.
        assertEquals(YEAR + "年3月", months.getString(0));
    }

    @Test
    void quotaQueryShownOnlyWhereQuotaIsControlled() throws Exception {
        JSONObject input = input();
        // Swaps the whole call for the utility's show check, which takes no arguments.
        input.put("call", JSON.parseObject("{\"class\": \"kd.fi.er.business.utils.AmountQueryUtils\", \"method\": \"isCanShowAmtQuery\"}"));
        JSONObject params = input.getJSONObject("parameters").getJSONObject("100000");
        // The first run uses a serialized copy, so the edits below are made on input before its
        // only run.
        assertTrue(Runner.run(JSON.parseObject(input.toJSONString())).getBooleanValue("result"));
        // With both applicable-bill parameters emptied, the check returns false.
        params.put("empquotaapplicablebill", "");
        params.put("deptquotaapplicablebill", "");
        assertFalse(Runner.run(input).getBooleanValue("result"));
    }

    @Test
    void noQuotaOrNoCompany() throws Exception {
        // The department query with a name filter that matches nothing returns hasAmount false, no
        // items and a summary.
        JSONObject result = Runner.run(call(input(), "queryDeptAmount", "培训")).getJSONObject("result");
        assertFalse(result.getBooleanValue("hasAmount"));
        assertEquals(0, result.getJSONArray("items").size());
        assertTrue(result.getString("summary").startsWith("您没有可用的部门额度"));

        JSONObject input = input();
        // A user with no entries has no organisation, so the call fails and the output's error
        // holds the IllegalStateException text.
        input.getJSONObject("data").getJSONArray("bos_user").getJSONObject(0).put("entryentity", new JSONArray());
        assertTrue(Runner.run(input).getString("error").startsWith("java.lang.IllegalStateException: 您所在组织"));
    }
}
