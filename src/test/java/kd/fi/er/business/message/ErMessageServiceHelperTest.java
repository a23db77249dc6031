/*
 * Runs ErMessageServiceHelper through Runner on the j102 and j103 fixtures and checks the messages
 * it emits as "events" and the counters it saves. The sent helper turns each event into
 * "bill/channel/receivers" and sorts the results, so the assertions do not depend on send order.
 * The call helper replaces the fixture's method and args, and the saved helper reads an "id=count"
 * list for one entity field. The tests cover bill status notices, the trip sync log alert, trip
 * order confirmations with their auto-send parameters, and checking-list messages.
 */
package kd.fi.er.business.message;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.runner.Runner;
import kd.fi.er.RunFiles;

class ErMessageServiceHelperTest {

    /** "bill/channel/receivers" of every message sent, sorted. */
    private static List<String> sent(JSONObject out) {
        // Any run error fails the test before any event is read.
        assertNull(out.get("error"));
        List<String> msgs = new ArrayList<>();
        for (Object o : out.getJSONArray("events")) {
            JSONObject e = (JSONObject) o;
            msgs.add(e.getLong("bizDataId") + "/" + e.getString("notifyType") + "/" + e.getJSONArray("userIds"));
        }
        Collections.sort(msgs);
        return msgs;
    }

    private static JSONObject call(JSONObject input, String method, Object... args) throws Exception {
        input.getJSONObject("call").put("method", method);
        // The JSON round trip turns the varargs, including Java lists, into the JSONArray the call
        // section expects; null elements remain null.
        input.getJSONObject("call").put("args", JSON.parseArray(JSON.toJSONString(args)));
        return Runner.run(input);
    }

    private static String saved(JSONObject out, String entity, String field) {
        List<String> rows = new ArrayList<>();
        JSONArray list = out.getJSONObject("saved").getJSONArray(entity);
        // A missing entity gives "[]" instead of a NullPointerException.
        for (Object r : list == null ? new JSONArray() : list) {
            rows.add(((JSONObject) r).getLong("id") + "=" + ((JSONObject) r).getIntValue(field));
        }
        Collections.sort(rows);
        return rows.toString();
    }

    @Test
    void sendsOneMessagePerBillAndChannelToTheBillsUser() throws Exception {
        JSONObject out = Runner.run(RunFiles.load("j102-bill-messages.json"));
        // Each bill gets one email and one sms, sent to the user stored on that bill.
        assertEquals(Arrays.asList("101/email/[2001]", "101/sms/[2001]", "102/email/[2002]", "102/sms/[2002]"),
                sent(out));
        assertEquals("费用单据状态提醒", out.getJSONArray("events").getJSONObject(0).getString("title"));
    }

    @Test
    void billSendersUseSharedReceiversCreatorsAndSkipBadInput() throws Exception {
        JSONObject in = RunFiles.load("j102-bill-messages.json");
        // The fixture's third argument is the bill list, and it is reused below for the other
        // sender methods.
        JSONArray bills = in.getJSONObject("call").getJSONArray("args").getJSONArray(2);
        // An unknown scene sends nothing.
        assertEquals(Collections.emptyList(),
                sent(call(RunFiles.load("j102-bill-messages.json"), "sendMessageByBillDO", "er_unknown_scene",
                        "er_dailyreimbursebill", bills, "applier")));
        // The explicit receivers 2001 and 2003 share one message for each channel of bill 101.
        assertEquals(Arrays.asList("101/email/[2001,2003]", "101/sms/[2001,2003]"),
                sent(call(RunFiles.load("j102-bill-messages.json"), "sendMessageByBillId", "er_cas_pay",
                        "er_dailyreimbursebill", Collections.singletonList(101), Arrays.asList(2001, 2003))));
        // A refused send (no receiver) is logged and swallowed.
        assertEquals(Collections.emptyList(),
                sent(call(RunFiles.load("j102-bill-messages.json"), "sendMessageByBillId", "er_cas_pay",
                        "er_dailyreimbursebill", Collections.singletonList(101), Collections.singletonList(null))));
        // The older sender adds the creator (object or id) before the user; a creator of another type skips the bill.
        bills.getJSONObject(0).put("creator", JSON.parseObject("{\"_entity\":\"bos_user\",\"id\":1001}"));
        bills.getJSONObject(1).put("creator", 1002);
        bills.getJSONObject(2).put("creator", "x");
        // The third bill still gets nothing even with applier 2005, because its creator "x" is
        // neither an object nor an id.
        bills.getJSONObject(2).put("applier", 2005);
        assertEquals(Arrays.asList("101/email/[1001,2001]", "101/sms/[1001,2001]", "102/email/[1002,2002]",
                "102/sms/[1002,2002]"),
                sent(call(in, "sendMessage", bills, "er_dailyreimbursebill", "applier", "er_cas_pay")));
    }

    @Test
    void syncLogAlertGoesToAllUsersOnTheLogChannel() throws Exception {
        // Both user ids are collected into a single yzj message that uses the sync-log template
        // scene, and the result holds one entry.
        JSONObject out = call(RunFiles.load("j102-bill-messages.json"), "sendMsgById", Arrays.asList(2001, 2002),
                "er_tripsynclog");
        assertEquals(1, out.getJSONArray("result").size());
        JSONObject msg = out.getJSONArray("events").getJSONObject(0);
        assertEquals(1, out.getJSONArray("events").size());
        assertEquals("yzj/er_tripsync_log_yzj/[2001,2002]",
                msg.getString("notifyType") + "/" + msg.getString("tplScene") + "/" + msg.getJSONArray("userIds"));
    }

    @Test
    void sendsOrderConfirmationsWhereAutoSendIsOnAndCountsThem() throws Exception {
        JSONObject out = Runner.run(RunFiles.load("j103-trip-order-confirm.json"));
        // Only bills 301 and 303 get email and yzj messages, and their noticetimes are saved as 2
        // and 5.
        assertEquals(Arrays.asList("301/email/[2001]", "301/yzj/[2001]", "303/email/[2003]", "303/yzj/[2003]"),
                sent(out));
        assertEquals("[301=2, 303=5]", saved(out, "er_vehiclebill", "noticetimes"));
        assertEquals(2, out.getJSONArray("result").size());
        // The content URL opens the bill's form by entity, its mobile form and its id.
        assertEquals(true, out.getJSONArray("events").getJSONObject(1).getString("contentUrl")
                .endsWith("/index.html?formId=er_vehiclebill&mobFormId=er_vehiclebill_mob&pkId=301&app=tra"));
    }

    @Test
    void orderConfirmationFollowsCheckSaveAndReceiver() throws Exception {
        JSONObject in = RunFiles.load("j103-trip-order-confirm.json");
        JSONArray bills = in.getJSONObject("call").getJSONArray("args").getJSONArray(0);
        // Without the check every group is sent; without save nothing is written.
        JSONObject out = call(RunFiles.load("j103-trip-order-confirm.json"), "sendTripOrderConfrimMessage", bills,
                "er_vehiclebill", false, false);
        assertEquals(6, sent(out).size());
        assertEquals("[]", saved(out, "er_vehiclebill", "noticetimes"));
        // A refused send leaves the count, but the snapshot is still written.
        bills.getJSONObject(0).remove("sourcebookedid");
        out = call(in, "sendTripOrderConfrimMessage", bills, "er_vehiclebill", true, true);
        assertEquals("[301=0, 303=5]", saved(out, "er_vehiclebill", "noticetimes"));
    }

    @Test
    void autoSendNeedsTheTextOneForTheBillsParameter() throws Exception {
        JSONObject in = RunFiles.load("j103-trip-order-confirm.json");
        // Org 200 gets phtautosend as the number 1; the test name says only the text one counts,
        // so the hotel bill under org 200 below gets false.
        in.getJSONObject("parameters").getJSONObject("200").put("phtautosend", 1);
        JSONObject bill = in.getJSONObject("call").getJSONArray("args").getJSONArray(0).getJSONObject(0);
        assertEquals(true, call(in, "autoSend", 100, bill).getBoolean("result"));
        // A null org id always gives false.
        assertEquals(false, call(in, "autoSend", null, bill).getBoolean("result"));
        bill.put("_entity", "er_hotelbill");
        assertEquals(false, call(in, "autoSend", 200, bill).getBoolean("result"));
    }

    @Test
    void parameterKeyFollowsBillTypeAndVehicleType() {
        // The key comes from the entity, and for vehicle bills also from vehicletype ("1" trip,
        // "2" daily); an entity without a key gives an empty string.
        assertEquals("phtautosend", ErMessageServiceHelper.getSysParamKey(bill("er_trainbill", null)));
        assertEquals("tripvehicleautosend", ErMessageServiceHelper.getSysParamKey(bill("er_vehiclebill", "1")));
        assertEquals("dailyvehicleautosend", ErMessageServiceHelper.getSysParamKey(bill("er_vehiclebill", "2")));
        assertEquals("mealeautosend", ErMessageServiceHelper.getSysParamKey(bill("er_mealbill", null)));
        assertEquals("", ErMessageServiceHelper.getSysParamKey(bill("er_dailyreimbursebill", "1")));
    }

    private static DynamicObject bill(String entity, String vehicleType) {
        // Built from the entity's metadata with only vehicletype set, which is enough for
        // getSysParamKey.
        DynamicObject d = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        d.set("vehicletype", vehicleType);
        return d;
    }

    @Test
    void checkingListMessagesGoToListedUsersAndRaiseTheCount() throws Exception {
        JSONObject out = Runner.run(RunFiles.load("j103-checking-exp-list.json"));
        // Each checking list reaches all of its listed users on email and yzj, and msgcount is
        // saved as 2 for list 401 and 3 for list 402.
        assertEquals(Arrays.asList("401/email/[2001,2002]", "401/yzj/[2001,2002]", "402/email/[2003]",
                "402/yzj/[2003]"), sent(out));
        assertEquals("[401=2, 402=3]", saved(out, "er_checkingbill", "msgcount"));
        // Titles are collected in a sorted set, so the check does not depend on event order.
        java.util.Set<String> titles = new java.util.TreeSet<>();
        out.getJSONArray("events").forEach(e -> titles.add(((JSONObject) e).getString("messageTitle")));
        assertEquals("[2026-01财务部酒店费用清单, 2026-02销售部用车费用清单]", titles.toString());
        // A list without users is refused and its count stays.
        JSONObject in = RunFiles.load("j103-checking-exp-list.json");
        // Emptying the user list of list 401 means it is refused and not saved, so only 402
        // remains.
        in.getJSONObject("call").getJSONArray("args").getJSONArray(0).getJSONObject(0).put("user", new JSONArray());
        assertEquals("[402=3]", saved(Runner.run(in), "er_checkingbill", "msgcount"));
    }
}
