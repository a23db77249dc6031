/*
 * Exercises trip reimbursement operations: field changes on an open page, save and submit, and
 * pushing a reimbursement to payment bills. Each test loads a fixture and runs it through Runner.
 * It reads "result" for the reply and "saved" for the records written, then edits the call's
 * method or arguments and runs again. A missing page or source bill comes back as a result with
 * success false and a message, not as an "error" string.
 */
package kd.fi.er.business.ai.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.runner.Runner;
import kd.fi.er.RunFiles;

class TripReimBillOpenApiServiceTest {

    @Test
    void fieldChangeReportsOnlyWhatFollowedFromTheInput() throws Exception {
        JSONObject input = RunFiles.load("j36-trip-reim-field-change.json");
        // First run with the fixture's own field-change arguments.
        JSONObject out = Runner.run(input);
        // The head field set without a row lands on the current trip row; the given fields are not echoed.
        assertEquals("{\"tripentry\":{\"0\":{\"tripentryarea\":\"港澳台\"}}}",
                out.getJSONObject("result").getJSONObject("changedValues").toJSONString());
        // A field change writes no records, so the saved map stays empty.
        assertTrue(out.getJSONObject("saved").isEmpty());

        // Argument 0 becomes 0 and argument 1 an unknown page id, so the view lookup fails and its
        // message quotes that id.
        input.getJSONObject("call").getJSONArray("args").set(0, 0);
        input.getJSONObject("call").getJSONArray("args").set(1, "page-x");
        JSONObject result = Runner.run(input).getJSONObject("result");
        assertFalse(result.getBooleanValue("success"));
        assertEquals("view not found for pageId: page-x", result.getString("message"));
    }

    @Test
    void savesWithValidateOnlySubmitThenSubmits() throws Exception {
        JSONObject input = RunFiles.load("j37-trip-reim-save.json");
        JSONObject out = Runner.run(input);
        JSONObject result = out.getJSONObject("result");
        // The first save reports submitValidate success while the stored bill keeps status "A".
        assertTrue(result.getJSONObject("submitValidate").getBooleanValue("success"));
        assertEquals("上海、广州出差", result.getJSONObject("billSnapshot").getString("description"));
        JSONObject bill = out.getJSONObject("saved").getJSONArray("er_tripreimburse_cardgrid").getJSONObject(0);
        assertEquals("A", bill.getString("billstatus"));
        // The second trip row goes to 广州 and holds exactly one expense row of 650.
        JSONObject trip = bill.getJSONArray("tripentry").getJSONObject(1);
        assertEquals("广州", trip.getJSONObject("to").getString("name"));
        assertEquals(650, trip.getJSONArray("entryentity").getJSONObject(0).getIntValue("orientryamount"));
        assertEquals(1, trip.getJSONArray("entryentity").size());

        // The same input is run again with submitBill. This reply has no submitValidate key, and
        // the stored status becomes "B".
        input.getJSONObject("call").put("method", "submitBill");
        out = Runner.run(input);
        assertFalse(out.getJSONObject("result").containsKey("submitValidate"));
        assertEquals("B", out.getJSONObject("saved").getJSONArray("er_tripreimburse_cardgrid").getJSONObject(0)
                .getString("billstatus"));
    }

    @Test
    void pushesToAgentAndCashierPaymentBills() throws Exception {
        JSONObject input = RunFiles.load("j38-trip-reim-push-pay.json");
        JSONObject out = Runner.run(input);
        JSONObject agent = out.getJSONObject("saved").getJSONArray("cas_agentpaybill").getJSONObject(0);
        // The reply's billId and billNo match the saved agent payment bill, so the caller gets the
        // new target, not the source.
        assertEquals(agent.getString("id"), out.getJSONObject("result").getString("billId"));
        assertEquals(agent.getString("billno"), out.getJSONObject("result").getString("billNo"));
        // The agent bill is written with two entry rows.
        assertEquals(2, agent.getJSONArray("entry").size());
        JSONObject link = out.getJSONObject("saved").getJSONArray("botp_billtracker").getJSONObject(0);
        // A bill tracker row links source entity and bill 601 to the new target.
        assertEquals("er_tripreimburse_cardgrid/601", link.getString("sentity") + "/" + link.getString("sbillid"));

        // Same input with pushPaymentBill: one cas_paybill with payee amount 780 that records
        // source bill number TRC-601.
        input.getJSONObject("call").put("method", "pushPaymentBill");
        out = Runner.run(input);
        JSONArray paybills = out.getJSONObject("saved").getJSONArray("cas_paybill");
        assertEquals(780, paybills.getJSONObject(0).getIntValue("payeeamount"));
        assertEquals("TRC-601", paybills.getJSONObject(0).getString("sourcebillno"));

        // Source id 999 is not in the data, so the push fails with success false and a not-found
        // message.
        input.getJSONObject("call").getJSONArray("args").set(0, 999);
        JSONObject result = Runner.run(input).getJSONObject("result");
        assertFalse(result.getBooleanValue("success"));
        assertEquals("Source bill(er_tripreimburse_cardgrid) not found, please check the billId", result.getString("message"));
    }
}
