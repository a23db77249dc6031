/*
 * Tests listing the appliers a user may switch a bill to, and changing a bill's applier. Both run
 * through Runner on run files. appliers puts a request object's JSON text into a one-element args
 * array and returns the result list. ids joins one key's values from result rows with commas.
 * Later cases edit bills, the request or the session pages in the loaded input before running it
 * again.
 */
package kd.fi.er.business.ai.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.time.LocalDate;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.runner.Runner;
import kd.fi.er.RunFiles;

class ChangeApplierOpenApiServiceTest {

    private static String ids(JSONArray rows, String key) {
        StringBuilder sb = new StringBuilder();
        for (Object r : rows) {
            // A comma goes before every value but the first.
            sb.append(sb.length() == 0 ? "" : ",").append(((JSONObject) r).getString(key));
        }
        return sb.toString();
    }

    private static JSONArray appliers(JSONObject input, String request) throws Exception {
        input.getJSONObject("call").put("args", JSON.parseArray("[" + request + "]"));
        return Runner.run(input).getJSONArray("result");
    }

    @Test
    void selectableAppliersByName() throws Exception {
        JSONArray result = Runner.run(RunFiles.load("j28-selectable-appliers.json")).getJSONArray("result");
        // 1001 is not a 李; 1004 is disabled; 1005 entrusted 1001 with another bill type only.
        assertEquals("1002,1003", ids(result, "id"));
        // The first applier's departments, in order.
        assertEquals("300,310", ids(result.getJSONObject(0).getJSONArray("departments"), "deptId"));
        assertEquals("13800000003", result.getJSONObject(1).getString("phone"));
    }

    @Test
    void departmentsByRecentUseAndFlags() throws Exception {
        JSONObject input = RunFiles.load("j28-selectable-appliers.json");
        // 310 was used once lately; 300 twice in drafts (not counted) and once more than a year ago.
        JSONArray bills = input.getJSONObject("data").getJSONArray("er_dailyreimbursebill");
        String recent = LocalDate.now().minusDays(10) + " 10:00:00";
        bills.getJSONObject(0).put("org", JSON.parseObject("{\"_entity\": \"bos_org\", \"id\": 300}"));
        bills.getJSONObject(0).put("createtime", LocalDate.now().minusYears(2) + " 10:00:00");
        bills.getJSONObject(1).put("createtime", recent);
        bills.getJSONObject(2).put("createtime", recent);
        JSONObject draft = JSON.parseObject(bills.getJSONObject(2).toJSONString());
        draft.put("id", 94);
        bills.add(draft);
        JSONArray result = appliers(input, "{\"entityId\": \"er_dailyreimbursebill\", \"applierId\": 1002,"
                + " \"applierName\": \"张\", \"returnDept\": true, \"returnPartJobDept\": true}");
        assertEquals("1002", ids(result, "id"));
        // Department 310, used recently, comes before 300.
        assertEquals("310,300", ids(result.getJSONObject(0).getJSONArray("departments"), "deptId"));

        // Without returnPartJobDept only department 300 is listed.
        result = appliers(input, "{\"entityId\": \"er_dailyreimbursebill\", \"applierId\": 1002, \"returnDept\": true}");
        assertEquals("300", ids(result.getJSONObject(0).getJSONArray("departments"), "deptId"));
        // The number text matches 1001 to 1003. Without returnDept no departments key is returned.
        result = appliers(input, "{\"entityId\": \"er_dailyreimbursebill\", \"applierNumber\": \"E100\"}");
        assertEquals("1001,1002,1003", ids(result, "id"));
        assertNull(result.getJSONObject(0).get("departments"));
        // Applier 1005 gives an empty list.
        assertEquals(0, appliers(input, "{\"entityId\": \"er_dailyreimbursebill\", \"applierId\": 1005}").size());
    }

    @Test
    void changeApplierReturnsWhatChangedWithIt() throws Exception {
        JSONObject out = Runner.run(RunFiles.load("j29-change-applier.json"));
        JSONObject changed = out.getJSONObject("result").getJSONObject("changedValues");
        // The applier, phone and position were asked for, so they are not reported.
        assertEquals("[\"org\",\"costdept\"]", JSON.toJSONString(changed.getJSONObject("head").keySet()));
        assertEquals("财务部", changed.getJSONObject("head").getJSONObject("org").getString("name"));
        // accountentry is keyed by row index; row 0's payer changed to 601, and row 1 is absent
        // because nothing in it changed.
        JSONObject payee = changed.getJSONObject("accountentry").getJSONObject("0");
        assertEquals("601", payee.getJSONObject("payer").getString("id"));
        assertNull(changed.getJSONObject("accountentry").get("1"));
        // Nothing was saved.
        assertEquals("{}", out.getJSONObject("saved").toJSONString());
    }

    @Test
    void changeApplierRefusalsAndOpenPage() throws Exception {
        JSONObject input = RunFiles.load("j29-change-applier.json");
        JSONObject request = input.getJSONObject("call").getJSONArray("args").getJSONObject(0);
        // Picking an applier outside the selectable range is refused with this message.
        request.put("newApplierId", 1003);
        assertEquals("newApplierId 1003 is not in the selectable applier range",
                Runner.run(input).getJSONObject("result").getString("message"));

        request.put("newApplierId", 1002);
        // With no billId and page p1 not in the session, the change fails.
        request.remove("billId");
        request.put("pageId", "p1");
        JSONObject out = Runner.run(input);
        assertFalse(out.getJSONObject("result").getBoolean("success"));
        assertEquals("view not found, billId and pageId are both invalid", out.getJSONObject("result").getString("message"));

        // A page open in the session: changed in place and left open.
        JSONObject page = JSON.parseObject(input.getJSONObject("data").getJSONArray("er_dailyreimbursebill")
                .getJSONObject(0).toJSONString());
        page.put("_entity", "er_dailyreimbursebill");
        input.put("pages", JSON.parseObject("{}"));
        input.getJSONObject("pages").put("p1", page);
        out = Runner.run(input);
        assertEquals("200", out.getJSONObject("result").getJSONObject("changedValues").getJSONObject("head")
                .getJSONObject("org").getString("id"));
        // No events are sent, so the page stays open.
        assertEquals("[]", out.getJSONArray("events").toJSONString());
        // The new applier's phone and post at the department go with him.
        JSONObject bill = out.getJSONArray("views").getJSONObject(0).getJSONObject("data");
        assertEquals("13900000002", bill.getString("tel"));
        assertEquals("会计", bill.getString("applierpositionstr"));
    }
}
