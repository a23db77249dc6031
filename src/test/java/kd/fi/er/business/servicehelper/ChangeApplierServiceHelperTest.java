/*
 * Changes the applier of an expense bill through Runner on j113-change-applier.json and inspects
 * the first view that comes back. Its "data" holds the new applier, cost department, cost company,
 * the write-off apply rows and the payee rows. Its "controls" holds the credit level and the
 * applier picture. The other tests edit parameters or stored data to show the other branches.
 */
package kd.fi.er.business.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.runner.Runner;
import kd.fi.er.RunFiles;

class ChangeApplierServiceHelperTest {

    /**
     * Collects applybillno of every writeoffapply row in order; a missing entry gives an empty
     * list, and a row without the field adds null.
     */
    private static List<String> applyBillNos(JSONObject data) {
        List<String> nos = new ArrayList<>();
        JSONArray rows = data.getJSONArray("writeoffapply");
        for (int i = 0; rows != null && i < rows.size(); i++) {
            nos.add(rows.getJSONObject(i).getString("applybillno"));
        }
        return nos;
    }

    @Test
    void changesApplierAndPrunesApplyRowsOutsideTheNewCompany() throws Exception {
        JSONObject out = Runner.run(RunFiles.load("j113-change-applier.json"));
        // A run that fails reports under "error", so the other checks would read a partial view.
        assertNull(out.get("error"));
        JSONObject view = out.getJSONArray("views").getJSONObject(0);
        JSONObject data = view.getJSONObject("data");
        assertEquals(1002L, data.getJSONObject("applier").getLongValue("id"));
        assertEquals(200L, data.getJSONObject("costdept").getLongValue("id"));
        // Cost org show type "3": the cost company is the department's accounting org.
        assertEquals(100000L, data.getJSONObject("costcompany").getLongValue("id"));
        // DA-2 belongs to another company; rows from other source types are kept.
        assertEquals(java.util.Arrays.asList("DA-1", "TQ-9"), applyBillNos(data));
        JSONObject payee = data.getJSONArray("accountentry").getJSONObject(0);
        // The first account row now points at payer 601 with that payer's account number, while
        // the supplier row in second place keeps its name.
        assertEquals(601L, payee.getJSONObject("payer").getLongValue("id"));
        assertEquals("6222000011112222", payee.getString("payeraccount"));
        assertEquals("供应商甲", data.getJSONArray("accountentry").getJSONObject(1).getString("payername"));
        assertEquals("A级", view.getJSONObject("controls").getJSONObject("creditlevel").getString("text"));
        assertEquals("/images/1002.png", view.getJSONObject("controls").getJSONObject("applierpic").getString("url"));
    }

    @Test
    void noCreditLevelHidesItAndOtherShowTypeKeepsCostCompany() throws Exception {
        JSONObject input = RunFiles.load("j113-change-applier.json");
        // With no credit archive data there is no level to show, so the control is hidden.
        input.getJSONObject("data").remove("er_creditarchive");
        // Show type "1" keeps the cost company at 100001 instead of switching to the department's
        // accounting org.
        input.getJSONObject("parameters").getJSONObject("100000").put("costorgshowtype", "1");
        JSONObject view = Runner.run(input).getJSONArray("views").getJSONObject(0);
        assertEquals(100001L, view.getJSONObject("data").getJSONObject("costcompany").getLongValue("id"));
        assertFalse(view.getJSONObject("controls").getJSONObject("creditlevel").getBooleanValue("visible"));
    }

    @Test
    void withoutReturnDataOnlyTheEntryCleanupRuns() throws Exception {
        JSONObject input = RunFiles.load("j113-change-applier.json");
        // A null second argument is the case with no return data.
        input.getJSONObject("call").getJSONArray("args").set(1, null);
        // Gives the old company 100001 a relatapplybillfilterrange of "2", which drives the apply
        // row cleanup checked below.
        input.getJSONObject("parameters").put("100001", new JSONObject().fluentPut("relatapplybillfilterrange", "2"));
        JSONObject data = Runner.run(input).getJSONArray("views").getJSONObject(0).getJSONObject("data");
        assertEquals(1001L, data.getJSONObject("applier").getLongValue("id"));
        assertEquals("张三", data.getJSONArray("accountentry").getJSONObject(0).getString("payername"));
        // The old company has no base currency of the bill's currency: every apply row goes.
        assertEquals(new ArrayList<>(), applyBillNos(data));
    }
}
