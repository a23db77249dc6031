/*
 * Checks the helper that finds a user's finished travel requisitions and turns them into trip
 * reimbursements. With the first fixture the call lists candidates, and when only one candidate
 * remains the same call pushes it and reports the new reimbursement with formatted amounts. The
 * push fixture takes explicit requisition ids. It refuses an empty list, unknown ids, requisitions
 * that already have a reimbursement that is not discarded, and runs without a conversion rule.
 * Later steps in a test reuse the input as earlier steps left it.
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

class TripReqAutoReimburseHelperTest {

    /**
     * Searches er_tripreqbill_inter in the data and returns the live row, so edits to it reach the
     * next run. An absent id throws at once rather than returning null.
     */
    private static JSONObject bill(JSONObject input, long id) {
        for (Object row : input.getJSONObject("data").getJSONArray("er_tripreqbill_inter")) {
            if (((JSONObject) row).getLongValue("id") == id) {
                return (JSONObject) row;
            }
        }
        throw new IllegalArgumentException("no bill " + id);
    }

    @Test
    void listsEndedAuditedRequisitionsOfTheUser() throws Exception {
        // Both requisitions are candidates, so the call only lists them: count is 2 and pushed is
        // false.
        JSONObject result = Runner.run(RunFiles.load("j41-auto-reimburse.json")).getJSONObject("result");
        assertEquals(2, result.getIntValue("count"));
        assertFalse(result.getBooleanValue("pushed"));
        JSONObject first = result.getJSONArray("data").getJSONObject(0);
        assertEquals("TQ-921", first.getString("billNo"));
        // Each trip row gives "from→to", rows are joined with "；", and the period runs from the
        // first date to the last.
        assertEquals("上海→北京；北京→上海", first.getString("tripCity"));
        assertEquals("2026-01-05 ~ 2026-01-09", first.getString("tripPeriod"));
        // The creator's requisition counts too.
        assertEquals("TQ-922", result.getJSONArray("data").getJSONObject(1).getString("billNo"));
    }

    @Test
    void pushesTheOnlyCandidateAndSumsOrderAmounts() throws Exception {
        JSONObject input = RunFiles.load("j41-auto-reimburse.json");
        // Changing 922's biztype to "2" drops it from the candidates. The single remaining one,
        // 921, is pushed, as the tracker row below shows.
        bill(input, 922).put("biztype", "2");
        JSONObject out = Runner.run(input);
        JSONObject result = out.getJSONObject("result");
        assertTrue(result.getBooleanValue("pushed"));
        assertEquals(1, result.getIntValue("count"));
        JSONObject info = result.getJSONArray("reimBillInfos").getJSONObject(0);
        // Amounts come formatted with a currency sign, thousands grouping and two decimals.
        assertEquals("¥1,680.00", info.getString("reimAmount"));
        assertEquals(info.getString("reimBillId"), result.getString("billIds"));
        JSONObject trip = info.getJSONArray("tripEntries").getJSONObject(0);
        // Order of values: plane 980, train 0, hotel 400, subsidy 150. The enterprise-paid total
        // of 980 equals the plane amount alone.
        assertEquals("¥980.00/¥0.00/¥400.00/¥150.00/¥980.00", trip.getString("planeAmount") + "/"
                + trip.getString("trainAmount") + "/" + trip.getString("hotelAmount") + "/"
                + trip.getString("subsidyAmount") + "/" + trip.getString("enterprisePayTotal"));
        assertEquals(3, trip.getIntValue("days"));
        JSONObject link = out.getJSONObject("saved").getJSONArray("botp_billtracker").getJSONObject(0);
        assertEquals(921, link.getIntValue("sbillid"));
    }

    @Test
    void pushRefusesMissingRepeatedAndRulelessPushes() throws Exception {
        JSONObject input = RunFiles.load("j41-push-reimburse.json");
        JSONArray args = input.getJSONObject("call").getJSONArray("args");
        // With the fixture's own ids, one reimbursement is reported for each of the two
        // requisitions.
        assertEquals(2, Runner.run(input).getJSONObject("result").getJSONArray("reimBillInfos").size());

        args.set(0, new JSONArray());
        // An empty id list is refused with a message instead of an exception.
        assertEquals("reqBillIds is required", Runner.run(input).getJSONObject("result").getString("message"));

        args.set(0, new JSONArray(java.util.Arrays.asList(921, 999)));
        // A single unknown id refuses the call, and the message names that id.
        assertEquals("bill not found: 999", Runner.run(input).getJSONObject("result").getString("message"));

        // 921 already has a reimbursement that is not discarded: the whole batch is refused.
        args.set(0, new JSONArray(java.util.Arrays.asList(921, 922)));
        JSONObject data = input.getJSONObject("data");
        // Adds a reimbursement 7001 with status "B" and a tracker row linking requisition 921 to
        // it.
        data.put("er_tripreimburse_cardgrid", JSONArray.parseArray("[{\"id\": 7001, \"billno\": \"TRC-7001\", \"billstatus\": \"B\"}]"));
        data.put("botp_billtracker", JSONArray.parseArray("[{\"id\": 1, \"sentity\": \"er_tripreqbill_inter\", "
                + "\"sbillid\": 921, \"tentity\": \"er_tripreimburse_cardgrid\", \"tbillid\": 7001}]"));
        JSONObject result = Runner.run(input).getJSONObject("result");
        // The message quotes the requisition's bill number, and existDownstreamBills lists the
        // blocking reimbursement.
        assertEquals("Tripreq \"TQ-921\" already reimbursed.", result.getString("message"));
        assertEquals("TRC-7001", result.getJSONArray("existDownstreamBills").getJSONObject(0).getString("billNo"));

        // A discarded reimbursement does not count, nor any when the company allows several.
        data.getJSONArray("er_tripreimburse_cardgrid").getJSONObject(0).put("billstatus", "H");
        // Status "H" on 7001 lets the same batch through.
        assertTrue(Runner.run(input).getJSONObject("result").getBooleanValue("success"));
        data.getJSONArray("er_tripreimburse_cardgrid").getJSONObject(0).put("billstatus", "B");
        // input.put replaces the whole parameters object, so only this one setting exists for the
        // run.
        input.put("parameters", JSONObject.parseObject("{\"100000\": {\"reqbilltoreimbursecount\": 1}}"));
        assertTrue(Runner.run(input).getJSONObject("result").getBooleanValue("success"));

        // With "convert" removed there is no rule between the two entities, and the reply names
        // both of them.
        input.remove("convert");
        result = Runner.run(input).getJSONObject("result");
        assertFalse(result.getBooleanValue("success"));
        assertEquals("没有从 er_tripreqbill_inter 到 er_tripreimburse_cardgrid 的可用转换规则", result.getString("message"));
    }
}
