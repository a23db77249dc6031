/*
 * Tests how cost centre and cost company are filled and checked on an expense bill, all through
 * the j112 fixture run by Runner. Most tests change the call method, the arguments, the bill or
 * the stored parameters of company 100 before rerunning. The helpers pick the bill out of the call
 * arguments, the model data out of the first output view, and a reference id out of a row. Edits
 * to one input object persist within a test, so each later run in that test sees all earlier
 * changes.
 */
package kd.fi.er.business.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.runner.Runner;
import kd.fi.er.RunFiles;

class ErCostCenterUtilTest {

    /**
     * The bill is the first call argument, and it is returned as the live object, so puts on it
     * alter the next run.
     */
    private static JSONObject bill(JSONObject input) {
        return input.getJSONObject("call").getJSONArray("args").getJSONObject(0);
    }

    /**
     * A run reports the model data of each view it touched; these tests read only the first one.
     */
    private static JSONObject view(JSONObject out) {
        return out.getJSONArray("views").getJSONObject(0).getJSONObject("data");
    }

    /**
     * Gives null when the field holds no reference, which lets assertNull stand for an empty
     * field.
     */
    private static Long id(JSONObject row, String field) {
        JSONObject ref = row.getJSONObject(field);
        return ref == null ? null : ref.getLong("id");
    }

    @Test
    void headCostCenterComesFromTheDepartmentAndIsCopiedToExpenseRows() throws Exception {
        // The fixture's department leads to centre 501 on the head, along with cost company 110
        // and currency 1. Every expense row receives the same centre and company.
        JSONObject data = view(Runner.run(RunFiles.load("j112-head-cost-center.json")));
        assertEquals(501L, id(data, "std_costcenter"));
        assertEquals(110L, id(data, "costcompany"));
        assertEquals(1L, id(data, "currency"));
        for (Object row : data.getJSONArray("expenseentryentity")) {
            assertEquals(501L, id((JSONObject) row, "std_entrycostcenter"));
            assertEquals(110L, id((JSONObject) row, "entrycostcompany"));
        }
    }

    @Test
    void costCompanyWithChildrenOrUnknownDepartmentLeavesCompanyEmpty() throws Exception {
        JSONObject input = RunFiles.load("j112-head-cost-center.json");
        bill(input).put("costdept", JSON.parseObject("{\"id\": 102, \"_entity\": \"bos_org\"}"));
        JSONObject out = Runner.run(input);
        JSONObject data = view(out);
        // Centre 502 belongs to org 120, which has a child in view 10: no cost company, and a tip.
        assertEquals(502L, id(data, "std_costcenter"));
        assertNull(id(data, "costcompany"));
        // The currency is still set (2) even though the cost company stays empty.
        assertEquals(2L, id(data, "currency"));
        JSONObject row = data.getJSONArray("expenseentryentity").getJSONObject(0);
        assertEquals(502L, id(row, "std_entrycostcenter"));
        assertNull(id(row, "entrycostcompany"));
        // The empty-company tip is sent as the first event of the run.
        assertEquals("费用承担公司为空，请联系管理员设置。", out.getJSONArray("events").getJSONObject(0).getString("message"));

        // Department 999 finds no centre, so both head fields stay empty.
        bill(input).put("costdept", JSON.parseObject("{\"id\": 999, \"_entity\": \"bos_org\"}"));
        data = view(Runner.run(input));
        assertNull(id(data, "std_costcenter"));
        assertNull(id(data, "costcompany"));

        // Department mode ("0") fills nothing.
        input.getJSONObject("parameters").getJSONObject("100").put("costorgusemode", "0");
        // The mode "0" edit is still in the input for this run, so even department 101 fills
        // neither field.
        bill(input).put("costdept", JSON.parseObject("{\"id\": 101, \"_entity\": \"bos_org\"}"));
        data = view(Runner.run(input));
        assertNull(id(data, "std_costcenter"));
        assertNull(id(data, "costcompany"));
    }

    @Test
    void aChosenCostCenterMovesTheCostCompanyAndTheExpenseRows() throws Exception {
        JSONObject input = RunFiles.load("j112-head-cost-center.json");
        // The call becomes headCostCenterChange with the bill, centre 501 and true. The company is
        // then derived from centre 501 as 110, and every row follows it.
        input.getJSONObject("call").put("method", "headCostCenterChange");
        input.getJSONObject("call").put("args", new JSONArray(java.util.Arrays.asList(bill(input),
                JSON.parseObject("{\"_entity\": \"bos_costcenter\", \"id\": 501}"), true)));
        JSONObject data = view(Runner.run(input));
        assertEquals(110L, id(data, "costcompany"));
        for (Object row : data.getJSONArray("expenseentryentity")) {
            assertEquals(501L, id((JSONObject) row, "std_entrycostcenter"));
            assertEquals(110L, id((JSONObject) row, "entrycostcompany"));
        }
    }

    @Test
    void checkCostOrgReportsEmptyFieldsByModeAndTips() throws Exception {
        JSONObject input = RunFiles.load("j112-head-cost-center.json");
        JSONObject call = input.getJSONObject("call");
        call.put("method", "checkCostOrg");
        // checkCostOrg with mode "1" on the fixture bill fails with two events. The first one is
        // the empty-centre message at level message:Permission.
        call.put("args", new JSONArray(java.util.Arrays.asList(bill(input), "1")));
        JSONObject out = Runner.run(input);
        assertEquals(Boolean.FALSE, out.get("result"));
        JSONArray events = out.getJSONArray("events");
        assertEquals(2, events.size());
        assertEquals("成本中心为空，请联系管理员设置。", events.getJSONObject(0).getString("message"));
        assertEquals("message:Permission", events.getJSONObject(0).getString("level"));

        // Tips set to "costcenter" hide the empty-centre message; the empty company still fails.
        input.getJSONObject("data").put("er_stdconfig",
                JSON.parseArray("[{\"id\": 1, \"key\": \"costCenterAndCostCompanyTips\", \"value\": \"costcenter\"}]"));
        out = Runner.run(input);
        assertEquals(Boolean.FALSE, out.get("result"));
        assertEquals(1, out.getJSONArray("events").size());
        assertEquals("费用承担公司为空，请联系管理员设置。", out.getJSONArray("events").getJSONObject(0).getString("message"));

        // With mode "3", the same bill passes with no events, even though its fields are still
        // empty.
        input.getJSONObject("parameters").getJSONObject("100").put("costorgusemode", "3");
        out = Runner.run(input);
        assertEquals(Boolean.TRUE, out.get("result"));
        assertTrue(out.getJSONArray("events").isEmpty());
    }

    @Test
    void centreThatDoesNotListTheDepartmentIsCleared() throws Exception {
        JSONObject input = RunFiles.load("j112-head-cost-center.json");
        // Select range "2" makes clearHeadCostCenter check the centre against the bill's
        // department. The fixture department keeps centre 501, and department 102 clears it.
        input.getJSONObject("parameters").getJSONObject("100").put("costcenterselectrange", "2");
        JSONObject call = input.getJSONObject("call");
        call.put("method", "clearHeadCostCenter");
        call.put("args", new JSONArray(java.util.Collections.singletonList(bill(input))));
        // This put comes after the args array is built, but it still reaches the call, because the
        // array holds the same bill object.
        bill(input).put("std_costcenter", JSON.parseObject("{\"id\": 501, \"_entity\": \"bos_costcenter\"}"));
        assertEquals(501L, id(view(Runner.run(input)), "std_costcenter"));

        bill(input).put("costdept", JSON.parseObject("{\"id\": 102, \"_entity\": \"bos_org\"}"));
        assertNull(id(view(Runner.run(input)), "std_costcenter"));
    }
}
