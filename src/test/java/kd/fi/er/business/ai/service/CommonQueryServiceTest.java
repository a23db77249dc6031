/*
 * Runs the applier query and the approval-process query through Runner, with a JSON run file as
 * input, and asserts on the result object it returns. The two helpers load their run file again,
 * replace the call's args with a parsed JSON array, and run it. process can also overwrite one
 * fixture bill's status before the run. That lets a single run file cover the found,
 * not-in-approval and no-records cases.
 */
package kd.fi.er.business.ai.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.runner.Runner;
import kd.fi.er.RunFiles;

class CommonQueryServiceTest {

    /**
     * Gathers the id of every returned user into a sorted set, so the assertions ignore result
     * order and repeated users.
     */
    private static Set<String> ids(JSONArray users) {
        Set<String> out = new TreeSet<>();
        for (Object u : users) {
            out.add(((JSONObject) u).getString("id"));
        }
        return out;
    }

    /**
     * args is JSON array text shaped like [keyword, null, departmentId], as the cases below pass
     * it; it replaces the run file's own args.
     */
    private static JSONArray appliers(String args) throws Exception {
        JSONObject input = RunFiles.load("j28-query-appliers.json");
        input.getJSONObject("call").put("args", JSON.parseArray(args));
        return Runner.run(input).getJSONArray("result");
    }

    /**
     * A non-null status is written to the second er_dailyreimbursebill row, index 1, before the
     * run; null leaves the fixture as loaded.
     */
    private static JSONObject process(String args, String status) throws Exception {
        JSONObject input = RunFiles.load("j30-process-info.json");
        input.getJSONObject("call").put("args", JSON.parseArray(args));
        if (status != null) {
            input.getJSONObject("data").getJSONArray("er_dailyreimbursebill").getJSONObject(1).put("billstatus", status);
        }
        return Runner.run(input).getJSONObject("result");
    }

    @Test
    void appliersInTheCompanyOfTheMainDepartment() throws Exception {
        JSONArray result = Runner.run(RunFiles.load("j28-query-appliers.json")).getJSONArray("result");
        // With the run file's unchanged args, exactly users 2001 and 2002 come back; comparing
        // TreeSets makes the check independent of order.
        assertEquals(new TreeSet<>(java.util.Arrays.asList("2001", "2002")), ids(result));
        // The second result's first department must report companyId 200, the company the
        // department is matched to.
        JSONObject dept = result.getJSONObject(1).getJSONArray("departments").getJSONObject(0);
        assertEquals("200", dept.getString("companyId"));
    }

    @Test
    void applierKeywordAndDepartment() throws Exception {
        // By number; a part-time position in the company counts; the disabled user never does.
        assertEquals(new TreeSet<>(java.util.Arrays.asList("2005")), ids(appliers("[\"E2005\", null, 0]")));
        // An empty keyword does not filter, so every user of the company is returned, including
        // the one matched through a part-time position.
        assertEquals(new TreeSet<>(java.util.Arrays.asList("2001", "2002", "2005")), ids(appliers("[\"\", null, null]")));
        // Another department: its company's people, and the current user.
        assertEquals(new TreeSet<>(java.util.Arrays.asList("2001", "2003", "2005")), ids(appliers("[null, null, 410]")));
    }

    @Test
    void currentAndNextApprovalNode() throws Exception {
        JSONObject result = Runner.run(RunFiles.load("j30-process-info.json")).getJSONObject("result");
        assertEquals(true, result.getBoolean("success"));
        assertEquals("DR-71", result.getString("billNo"));
        assertEquals("部门经理审批", result.getJSONObject("currentNode").getString("nodeName"));
        assertEquals("财务审核", result.getJSONObject("nextNode").getString("nodeName"));
    }

    @Test
    void processInfoErrorsAndLastNode() throws Exception {
        // Bill 79 has no row in the data, so the message names it as not found; bill 72 exists
        // with status A, which is outside approval.
        assertEquals("bill not found: 79", process("[\"er_dailyreimbursebill\", 79]", null).getString("message"));
        assertEquals("bill is not in approval process, billstatus=A",
                process("[\"er_dailyreimbursebill\", 72]", null).getString("message"));
        // With billstatus C on that row, bill 72 passes the status check but has no process
        // records, so success is false.
        JSONObject noRecords = process("[\"er_dailyreimbursebill\", 72]", "C");
        assertEquals(false, noRecords.getBoolean("success"));
        assertEquals("no process info found for bill: 72", noRecords.getString("message"));

        // Only the last node is open: it is current, and there is no next one.
        JSONObject input = RunFiles.load("j30-process-info.json");
        // Marks every record as executed except the one for the cashier payment node, leaving that
        // node as the only open one.
        for (Object r : input.getJSONObject("data").getJSONArray("wf_processrecord")) {
            ((JSONObject) r).put("executed", !"出纳付款".equals(((JSONObject) r).getString("nodename")));
        }
        JSONObject result = Runner.run(input).getJSONObject("result");
        assertEquals("赵六", result.getJSONObject("currentNode").getString("assigneeName"));
        // Because the open node is the last one, nextNode is absent and get returns null.
        assertNull(result.get("nextNode"));
    }
}
