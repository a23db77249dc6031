/*
 * Runs the action that looks up a user's audited trip requisitions, using one JSON run file, and
 * checks the result code, the events sent and which bills are offered. Some cases edit rows,
 * parameters or call arguments of the loaded input and run it again. Those edits stay in place for
 * later runs on the same object. The codes these tests show are "0" for no bill or a wrong entity,
 * "1" for one bill, "2" for several bills and "3" when parameter needtripreq is "0".
 */
package kd.fi.er.business.ai.cosmic.action.tripreq;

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

class CosmicQueryInterAuditedReqBillActionTest {

    /** The bill ids offered on the checkbox card sent to the assistant. */
    private static List<String> offered(JSONObject out) {
        List<String> ids = new ArrayList<>();
        // Only the first event carries the card; the status check fails with a clear message
        // before the nested lookups below can throw.
        JSONObject card = out.getJSONArray("events").getJSONObject(0).getJSONObject("message");
        assertEquals("checkboxCard", card.getString("status"));
        for (Object o : card.getJSONObject("message").getJSONObject("checkbox").getJSONArray("option")) {
            ids.add(((JSONObject) o).getString("id"));
        }
        // Sorting makes the assertions independent of option order; ids compare as strings, which
        // matches numeric order here because all are two digits.
        ids.sort(null);
        return ids;
    }

    private static JSONArray rows(JSONObject input, String entity) {
        return input.getJSONObject("data").getJSONArray(entity);
    }

    @Test
    void severalBillsGoToTheAssistantAsACheckboxCard() throws Exception {
        JSONObject out = Runner.run(RunFiles.load("j05-audited-trip-requisitions.json"));
        assertEquals("2", out.getJSONObject("result").getString("result"));
        assertEquals(Arrays.asList("51", "52", "54"), offered(out));
        JSONArray events = out.getJSONArray("events");
        // With several bills, the card goes to the identify address first and a second event with
        // status end follows.
        assertEquals("identify-2001", events.getJSONObject(0).getString("to"));
        assertEquals("end", events.getJSONObject(1).getJSONObject("message").getString("status"));
    }

    @Test
    void billsAlreadyReimbursedAreLeftOutOnlyWhenEachMayBeReimbursedOnce() throws Exception {
        JSONObject input = RunFiles.load("j05-audited-trip-requisitions.json");
        // Marking the second reimbursement row as status B drops 54 from the default 51, 52, 54.
        rows(input, "er_tripreimbursebill").getJSONObject(1).put("billstatus", "B");
        assertEquals(Arrays.asList("51", "52"), offered(Runner.run(input)));

        // The same input still has the B row, yet with this parameter set to "1" all four
        // requisitions are offered, including 53.
        input.getJSONObject("parameters").getJSONObject("100001").put("reqbilltoreimbursecount", "1");
        assertEquals(Arrays.asList("51", "52", "53", "54"), offered(Runner.run(input)));

        input = RunFiles.load("j05-audited-trip-requisitions.json");
        // With only requisition 52 left, no choice is needed: result "1" carries the id list as a
        // JSON string and the bill number.
        rows(input, "er_tripreqbill").removeIf(r -> ((JSONObject) r).getLongValue("id") != 52L);
        JSONObject result = Runner.run(input).getJSONObject("result");
        assertEquals("1", result.getString("result"));
        assertEquals("[{\"id\":\"52\"}]", result.getString("billids"));
        assertEquals("TRQ-52", result.getString("uniqueApplyBillNo"));
    }

    @Test
    void noBillOrAWrongEntity() throws Exception {
        JSONObject input = RunFiles.load("j05-audited-trip-requisitions.json");
        // 53 alone is never offered by default, so the result is "0" with the no-bill message.
        rows(input, "er_tripreqbill").removeIf(r -> ((JSONObject) r).getLongValue("id") != 53L);
        JSONObject result = Runner.run(input).getJSONObject("result");
        assertEquals("0", result.getString("result"));
        assertTrue(result.getString("errorMsg").startsWith("您没有可报销的出差申请单"));

        // The input still holds only 53; with needtripreq set to "0" the code becomes "3" instead
        // of "0".
        input.getJSONObject("parameters").getJSONObject("100001").put("needtripreq", "0");
        assertEquals("3", Runner.run(input).getJSONObject("result").getString("result"));

        input = RunFiles.load("j05-audited-trip-requisitions.json");
        // The second call argument names the entity; a daily reimbursement bill gives result "0"
        // and sends no events at all.
        input.getJSONObject("call").getJSONArray("args").getJSONObject(1).put("entityId", "er_dailyreimbursebill");
        JSONObject out = Runner.run(input);
        assertEquals("0", out.getJSONObject("result").getString("result"));
        assertTrue(out.getJSONArray("events").isEmpty());
    }
}
