/*
 * Runs the unused-order and reimbursed-order checks of the trip utilities through Runner, editing
 * data rows or parameters of a run file between runs. Each supplier call the code makes is
 * recorded as an event; calls() flattens these into "service params" strings, so the number, order
 * and arguments of resync calls compare as one list. Several tests reuse the same input across
 * runs, so a later assertion builds on the edits made before it.
 */
package kd.fi.er.business.trip.dailybiz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.runner.Runner;
import kd.fi.er.RunFiles;

class TripNotReimbursedOrderUtilTest {

    /** "service params" of every supplier call, in order. */
    private static List<String> calls(JSONObject out) {
        assertNull(out.get("error"));
        List<String> calls = new ArrayList<>();
        for (Object o : out.getJSONArray("events")) {
            JSONObject e = (JSONObject) o;
            JSONObject p = e.getJSONArray("params").getJSONObject(0);
            // The "fi/er/" prefix is cut so the strings read as service/method.
            String service = e.getString("service").replace("fi/er/", "");
            // The five values are joined without separators, and a missing one prints as "null":
            // "TA-501nullnullnullnull" means only reqnum was passed.
            calls.add(service + " " + p.getString("reqnum") + p.getString("date") + p.getString("businessType")
                    + p.getString("ordernum") + p.getString("corpId"));
        }
        return calls;
    }

    private static JSONObject row(JSONObject input, String entity, int index) {
        return input.getJSONObject("data").getJSONArray(entity).getJSONObject(index);
    }

    @Test
    void warnsOfAnUnusedOrderAndResyncsTheRequisitionsOrders() throws Exception {
        JSONObject out = Runner.run(RunFiles.load("j91-not-used-orders.json"));
        // Only the start of the warning is fixed; the rest of the text is not checked.
        assertTrue(out.getString("result").startsWith("出差申请单存在未使用的商旅订单"));
        // Both requisitions are resynced first, then each order the check found is refreshed with
        // its business type and number.
        assertEquals(Arrays.asList("CTripService/synOrderFromTrip TA-501nullnullnullnull",
                "CTripService/synOrderFromTrip TA-502nullnullnullnull",
                "CTripService/getOrderUpdateFromTripSettel nullnullHOTELH-1null",
                "CTripService/getOrderUpdateFromTripSettel nullnullPLANEP-2null"), calls(out));
    }

    @Test
    void ordersOnALinkedReimbursementOrAlreadyUsedGiveNoWarning() throws Exception {
        JSONObject input = RunFiles.load("j91-not-used-orders.json");
        // P-1 is unused but already on the linked reimbursement TR-601; P-2 is used now.
        row(input, "er_planebill", 0).put("ticketstatus", "");
        row(input, "er_planebill", 1).put("ticketstatus", "CHANGED");
        JSONObject out = Runner.run(input);
        // With no warning there are no supplier calls, so the resync only follows a warning.
        assertEquals("", out.getString("result"));
        assertEquals(0, out.getJSONArray("events").size());

        // An invalid (H) reimbursement no longer holds P-1.
        row(input, "er_tripreimbursebill", 0).put("billstatus", "H");
        assertTrue(Runner.run(input).getString("result").startsWith("出差申请单存在未使用的商旅订单"));

        // A hotel order still at the initial amount is not used.
        input = RunFiles.load("j91-not-used-orders.json");
        row(input, "er_planebill", 1).put("ticketstatus", "USED");
        // P-2 is marked used, and the hotel's amount of 0.000001 counts as the initial amount, so
        // the hotel order alone causes the warning.
        row(input, "er_hotelbill", 0).put("totalamount", 0.000001);
        assertTrue(Runner.run(input).getString("result").startsWith("出差申请单存在未使用的商旅订单"));

        // Requisitions that may be reimbursed several times are not checked at all.
        input = RunFiles.load("j91-not-used-orders.json");
        // At a count of 2 the check is skipped, giving an empty result and no supplier calls.
        input.getJSONObject("parameters").getJSONObject("100").put("reqbilltoreimbursecount", 2);
        out = Runner.run(input);
        assertEquals("", out.getString("result"));
        assertEquals(0, out.getJSONArray("events").size());
    }

    @Test
    void travelDateControlCountsAPastTripAsUsed() throws Exception {
        // A single plane order with an empty ticket status and a takeoff time already past, with
        // no data rows at all.
        JSONObject input = JSON.parseObject("{\"context\": {\"userId\": 1, \"orgId\": 100}, \"data\": {},"
                + " \"call\": {\"class\": \"kd.fi.er.business.trip.dailybiz.TripNotReimbursedOrderUtil\","
                + " \"method\": \"checkAvailableOrder\", \"args\": [{\"_entity\": \"er_planebill\", \"ordernum\": \"P-9\","
                + " \"server\": \"XIECHENG\", \"ticketstatus\": \"\", \"takeofftime\": \"2026-01-02 08:00:00\", \"totalamount\": 500}]}}");
        // Without a sync config row, status control gives FALSE for the empty ticket status.
        assertEquals(Boolean.FALSE, Runner.run(input).get("result"));
        input.getJSONObject("data").put("er_tripsyncconfig",
                JSON.parseArray("[{\"id\": 1, \"number\": \"order_status_control\", \"value\": \"0\"}]"));
        assertEquals(Boolean.TRUE, Runner.run(input).get("result"));
        // A value the setting does not allow keeps status control.
        input.getJSONObject("data").getJSONArray("er_tripsyncconfig").getJSONObject(0).put("value", "7");
        assertEquals(Boolean.FALSE, Runner.run(input).get("result"));
    }

    @Test
    void findsOrdersReimbursedOnAnotherBillButNotOnTheBillItself() throws Exception {
        JSONObject input = RunFiles.load("j91-order-exist-reim.json");
        // The message names the trip segment and the detail row, both counted from 1.
        assertEquals("第2段行程，第1行明细商旅订单已报销，请修改。", Runner.run(input).getString("result"));

        // The same order on two rows of the bill; the service-fee row (business type 7) does not count.
        JSONObject bill = input.getJSONObject("call").getJSONArray("args").getJSONObject(0);
        JSONArray rows = bill.getJSONArray("tripentry").getJSONObject(0).getJSONArray("entryentity");
        // Once P-5 is duplicated inside the bill, the duplicate message replaces the segment 2
        // message, so only one problem is reported.
        rows.getJSONObject(2).put("ordernum", "P-5");
        assertEquals("第1段行程，第3行明细商旅订单重复报销，请检查当前报销单数据。", Runner.run(input).getString("result"));

        // P-6 was reimbursed on TR-601, which is the bill being checked.
        input = RunFiles.load("j91-order-exist-reim.json");
        // With id 601 the bill is TR-601 itself, so its own reimbursement of P-6 is ignored and
        // the result is null, not an empty string.
        input.getJSONObject("call").getJSONArray("args").getJSONObject(0).put("id", 601);
        assertNull(Runner.run(input).get("result"));
    }

    @Test
    void resyncsFromEveryEnabledSupplierOncePerCorp() throws Exception {
        JSONObject input = RunFiles.load("j92-resync-orders.json");
        // Each enabled supplier resyncs both requisitions. One service also sends a date, the
        // other then refreshes each order once for each corp id, 880001 and 880002.
        assertEquals(Arrays.asList(
                "TTripService/synOrderFromTrip TA-5012026-02-28 00:00:00nullnullnull",
                "TTripService/synOrderFromTrip TA-5022026-01-25 00:00:00nullnullnull",
                "CTripService/synOrderFromTrip TA-501nullnullnullnull",
                "CTripService/synOrderFromTrip TA-502nullnullnullnull",
                "CTripService/getOrderUpdateFromTripSettel nullnullHOTELH-1880001",
                "CTripService/getOrderUpdateFromTripSettel nullnullHOTELH-1880002",
                "CTripService/getOrderUpdateFromTripSettel nullnullPLANEP-2880001",
                "CTripService/getOrderUpdateFromTripSettel nullnullPLANEP-2880002"), calls(Runner.run(input)));

        // Disabling the first supplier row removes all of its calls and leaves the other
        // supplier's calls.
        row(input, "er_biz_info", 0).put("enable", "0");
        assertEquals(Arrays.asList("TTripService/synOrderFromTrip TA-5012026-02-28 00:00:00nullnullnull",
                "TTripService/synOrderFromTrip TA-5022026-01-25 00:00:00nullnullnull"), calls(Runner.run(input)));

        row(input, "er_biz_info", 1).put("enable", "0");
        // With both rows disabled no supplier is called at all.
        assertEquals(0, calls(Runner.run(input)).size());
    }

    @Test
    void aSupplierHotelOrderWithoutCheckoutDateIsNotUsedYet() throws Exception {
        JSONObject input = JSON.parseObject("{\"context\": {\"userId\": 1, \"orgId\": 100}, \"data\": {},"
                + " \"call\": {\"class\": \"kd.fi.er.business.trip.dailybiz.TripNotReimbursedOrderUtil\","
                + " \"method\": \"checkAvailableOrder\", \"args\": [{\"_entity\": \"er_hotelbill\", \"ordernum\": \"H-9\","
                + " \"server\": \"CHAILVYIHAO\", \"orderstatus\": \"5\", \"totalamount\": 500}]}}");
        JSONObject out = Runner.run(input);
        // A missing checkout date does not throw; the status "5" hotel order gives FALSE.
        assertNull(out.get("error"));
        assertEquals(Boolean.FALSE, out.get("result"));
    }

    @Test
    void anOrderRowWithoutNumberDoesNotStopTheReimbursedCheck() throws Exception {
        JSONObject input = RunFiles.load("j91-order-exist-reim.json");
        JSONObject call = input.getJSONObject("call");
        // The same run file is sent to the card-grid variant of the check, with a bill whose first
        // order row has no number.
        call.put("method", "getOrderExistReimInter");
        call.getJSONArray("args").set(0, JSON.parseObject("{\"_entity\": \"er_tripreimburse_cardgrid\", \"id\": 602,"
                + " \"billno\": \"TC-602\", \"company\": {\"_entity\": \"bos_org\", \"id\": 100},"
                + " \"orderentry\": [{\"id\": 1}, {\"id\": 2, \"ordernumber\": \"P-6\"}]}"));
        JSONObject out = Runner.run(input);
        assertNull(out.get("error"));
        // The row without a number is skipped and P-6 on the next row is still reported.
        assertEquals("商旅订单:P-6已报销，请修改。", out.getString("result"));
    }
}
