/*
 * Checks the travel requisition services: saving a new bill from card data, updating the rows of
 * an existing bill, listing bills that can still be changed, and pushing change and loan bills.
 * Tests run fixtures through Runner and read the written requisition from "saved". The helper trip
 * renders a trip row as its from and to names plus its day count, so row content is compared as
 * one string. Later runs in a test reuse the input as earlier steps left it.
 */
package kd.fi.er.business.ai.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.runner.Runner;
import kd.fi.er.RunFiles;

class TripReqBillOpenApiServiceTest {

    /**
     * Reads the first saved er_tripreqbill_inter record. In the push test this is the new change
     * bill, not its source.
     */
    private static JSONObject savedReq(JSONObject out) {
        return out.getJSONObject("saved").getJSONArray("er_tripreqbill_inter").getJSONObject(0);
    }

    /**
     * Gives, for example, "上海→北京 3". It needs both from and to, which is why the row with an
     * emptied from is checked directly instead.
     */
    private static String trip(JSONObject row) {
        return row.getJSONObject("from").getString("name") + "→" + row.getJSONObject("to").getString("name")
                + " " + row.getString("tripday");
    }

    @Test
    void savesNewRequisitionFromCard() throws Exception {
        JSONObject out = Runner.run(RunFiles.load("j39-trip-req-save.json"));
        JSONObject result = out.getJSONObject("result");
        assertTrue(result.getBooleanValue("success"));
        assertTrue(result.getJSONObject("submitValidate").getBooleanValue("success"));
        JSONObject bill = savedReq(out);
        assertEquals(bill.getString("id"), result.getString("billId"));
        // The bill saved from the card carries origin 4 and copies the applier's position text.
        assertEquals(4, bill.getIntValue("origin"));
        assertEquals("李四", bill.getJSONObject("applier").getString("name"));
        assertEquals("销售代表", bill.getString("applierpositionstr"));
        assertEquals("国内出差", bill.getJSONObject("triptype").getString("name"));
        JSONArray rows = bill.getJSONArray("tripentry");
        // "北京市" and the pinyin "beijing" both find the city; days count both ends.
        assertEquals("上海→北京 3", trip(rows.getJSONObject(0)));
        assertEquals("北京→广州 2", trip(rows.getJSONObject(1)));
        assertEquals("销售部", rows.getJSONObject(1).getJSONObject("entrycostdept").getString("name"));
        assertEquals("李四", rows.getJSONObject(1).getJSONArray("travelers").getJSONObject(0)
                .getJSONObject("fbasedataid").getString("name"));
    }

    @Test
    void updatesDeletesAddsRowsThenSubmits() throws Exception {
        JSONObject input = RunFiles.load("j39-trip-req-update.json");
        // The trip rows of the card data passed as the second argument.
        JSONArray card = input.getJSONObject("call").getJSONArray("args").getJSONObject(1).getJSONArray("tripentry");
        // The third card row gets a from name that matches no city.
        card.getJSONObject(2).put("from", "火星");
        JSONObject out = Runner.run(input);
        JSONArray rows = savedReq(out).getJSONArray("tripentry");
        assertEquals(2, rows.size());
        // Two rows remain: 9012 keeps its id and now has seq 1, and the second row has the unknown
        // from left empty.
        assertEquals(9012, rows.getJSONObject(0).getIntValue("id"));
        assertEquals(1, rows.getJSONObject(0).getIntValue("seq"));
        assertEquals("北京→广州 3", trip(rows.getJSONObject(0)));
        // An unknown city is left empty.
        assertNull(rows.getJSONObject(1).get("from"));
        assertEquals("上海", rows.getJSONObject(1).getJSONObject("to").getString("name"));
        // Save alone leaves status "A". Submitting the same input below gives "B" and no
        // submitValidate key.
        assertEquals("A", savedReq(out).getString("billstatus"));

        input.getJSONObject("call").put("method", "submitBill");
        out = Runner.run(input);
        assertEquals("B", savedReq(out).getString("billstatus"));
        assertFalse(out.getJSONObject("result").containsKey("submitValidate"));
    }

    @Test
    void listsChangeableRequisitions() throws Exception {
        JSONObject input = RunFiles.load("j40-trip-req-changeable.json");
        // Each listed bill gives its bill number and its id as a string.
        assertEquals("[{\"billNo\":\"TQ-911\",\"billId\":\"911\"},{\"billNo\":\"TQ-915\",\"billId\":\"915\"}]",
                Runner.run(input).getJSONObject("result").getJSONArray("data").toJSONString());

        // Once its change bill is discarded, 912 can be changed again.
        for (Object row : input.getJSONObject("data").getJSONArray("er_tripreqbill_inter")) {
            // Setting the change bill 9121 to status "H" frees its source.
            if (((JSONObject) row).getIntValue("id") == 9121) {
                ((JSONObject) row).put("billstatus", "H");
            }
        }
        // The list grows from two bills to three.
        assertEquals(3, Runner.run(input).getJSONObject("result").getJSONArray("data").size());
    }

    @Test
    void pushesChangeAndLoanBills() throws Exception {
        JSONObject input = RunFiles.load("j40-trip-req-push.json");
        JSONObject out = Runner.run(input);
        JSONObject change = savedReq(out);
        assertEquals(change.getString("billno"), out.getJSONObject("result").getString("billNo"));
        // The change bill points back to source 911 and copies both of its trip rows.
        assertEquals(911, change.getIntValue("sourcebillid"));
        assertEquals(2, change.getJSONArray("tripentry").size());

        // Same input with pushLoanBill: one er_dailyloanbill with loan amount 2000 and a tracker
        // row targeting it.
        input.getJSONObject("call").put("method", "pushLoanBill");
        out = Runner.run(input);
        JSONObject loan = out.getJSONObject("saved").getJSONArray("er_dailyloanbill").getJSONObject(0);
        assertEquals(2000, loan.getIntValue("loanamount"));
        assertEquals("er_dailyloanbill", out.getJSONObject("saved").getJSONArray("botp_billtracker").getJSONObject(0)
                .getString("tentity"));

        // Source id 999 is not in the data, so the push replies with the not-found message.
        input.getJSONObject("call").getJSONArray("args").set(0, 999);
        assertEquals("Source bill(er_tripreqbill_inter) not found, please check the billId",
                Runner.run(input).getJSONObject("result").getString("message"));
    }
}
