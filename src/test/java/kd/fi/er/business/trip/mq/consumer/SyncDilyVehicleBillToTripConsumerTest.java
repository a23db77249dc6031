/*
 * Runs the consumer that pushes a daily vehicle bill to the trip suppliers. Runner passes the
 * message in args index 0 and answers each supplier's request from the "serve" map by path. Events
 * record both the requests and the message's final action, such as ack or discard. pushedTo turns
 * each request into "SUPPLIER:billNo" and puts these in a sorted set, so the check ignores push
 * order.
 */
package kd.fi.er.business.trip.mq.consumer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.runner.Runner;
import kd.fi.er.RunFiles;

class SyncDilyVehicleBillToTripConsumerTest {

    /** The suppliers the bill was pushed to, from the requests their hosts got (/supplier/er_dailyvehiclebill). */
    private static Set<String> pushedTo(JSONObject out) {
        Set<String> servers = new TreeSet<>();
        for (Object e : out.getJSONArray("events")) {
            JSONObject event = (JSONObject) e;
            // Ack and discard events are skipped; only requests are counted.
            if ("request".equals(event.getString("kind"))) {
                // Splitting "/abc/er_dailyvehiclebill" on "/" gives "", "abc" and so on, so index
                // 1 is the supplier segment, upper-cased to "ABC".
                servers.add(event.getString("path").split("/")[1].toUpperCase() + ":"
                        + JSON.parseObject(event.getString("body")).getString("billNo"));
            }
        }
        return servers;
    }

    private static JSONObject message(JSONObject input) {
        return input.getJSONObject("call").getJSONArray("args").getJSONObject(0);
    }

    private static Set<String> set(String... servers) {
        return new TreeSet<>(Arrays.asList(servers));
    }

    @Test
    void auditedBillIsPushedToEachEnabledSupplierThatTakesIt() throws Exception {
        // The run file's audited bill VR-001 reaches both suppliers.
        assertEquals(set("DIDI:VR-001", "GAODE:VR-001"), pushedTo(Runner.run(RunFiles.load("j02-vehicle-bill-to-trip.json"))));
    }

    @Test
    void submitNeedsTheWhitelistUnlessTheParameterIsOn() throws Exception {
        JSONObject input = RunFiles.load("j02-vehicle-bill-to-trip.json");
        // On submit the push still happens because the run file's whitelist row allows it.
        message(input).put("operationType", "submit");
        assertEquals(set("DIDI:VR-001", "GAODE:VR-001"), pushedTo(Runner.run(input)));

        // Type "2" on the whitelist row stops the push on submit.
        input.getJSONObject("data").getJSONArray("er_noapprovalwhitelist").getJSONObject(0).put("type", "2");
        assertEquals(set(), pushedTo(Runner.run(input)));

        // Turning the parameter on under "100001" pushes on submit again, whatever the whitelist
        // says.
        input.getJSONObject("parameters").getJSONObject("100001").put("syncvehiclebilltotrip", "1");
        assertEquals(set("DIDI:VR-001", "GAODE:VR-001"), pushedTo(Runner.run(input)));
    }

    @Test
    void messagesAndBillsThatAreNotSynced() throws Exception {
        JSONObject input = RunFiles.load("j02-vehicle-bill-to-trip.json");
        message(input).remove("billId");
        // Without a bill id the message is discarded and no request is made, so only one event is
        // left.
        JSONArray events = Runner.run(input).getJSONArray("events");
        assertEquals(1, events.size());
        assertEquals("discard", events.getJSONObject(0).getString("action"));

        input = RunFiles.load("j02-vehicle-bill-to-trip.json");
        // Sync status "3" sends nothing.
        message(input).put("syncStatus", "3");
        assertEquals(set(), pushedTo(Runner.run(input)));

        // The multi-company supplier has no account for the second bill's company.
        input = RunFiles.load("j02-vehicle-bill-to-trip.json");
        message(input).put("billId", 1900000000002L);
        assertEquals(set("DIDI:VR-002"), pushedTo(Runner.run(input)));
    }

    @Test
    void aRejectedPushDoesNotStopTheOtherSuppliers() throws Exception {
        JSONObject input = RunFiles.load("j02-vehicle-bill-to-trip.json");
        // One supplier rejects the push and the other's path is removed, so no answer is served
        // for it.
        input.getJSONObject("serve").put("/didi/er_dailyvehiclebill", "{\"success\": false, \"message\": \"无此员工\"}");
        input.getJSONObject("serve").remove("/gaode/er_dailyvehiclebill");
        JSONObject out = Runner.run(input);
        // The call still ends normally, with no error.
        assertEquals("(void)", out.getString("result"));
        assertEquals(set("DIDI:VR-001", "GAODE:VR-001"), pushedTo(out));
    }

    @Test
    void aHandledMessageIsAcknowledged() throws Exception {
        JSONArray events = Runner.run(RunFiles.load("j02-vehicle-bill-to-trip.json")).getJSONArray("events");
        // The last event shows the message is acknowledged after the pushes.
        assertEquals("ack", events.getJSONObject(events.size() - 1).getString("action"));

        JSONObject input = RunFiles.load("j02-vehicle-bill-to-trip.json");
        // A bill id other than the run file's also ends with ack, not discard.
        message(input).put("billId", 1900000000099L);
        events = Runner.run(input).getJSONArray("events");
        assertEquals("ack", events.getJSONObject(events.size() - 1).getString("action"));
    }
}
