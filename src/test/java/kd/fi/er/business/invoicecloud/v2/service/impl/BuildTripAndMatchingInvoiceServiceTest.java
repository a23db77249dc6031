/*
 * Runs the trip-building and invoice-matching service over one JSON run file whose call.new
 * context holds a form view, invoice entries and an optional AI travel record. Each test edits
 * that context or the er_stdconfig data, runs it, and reads the resulting trips from the context's
 * aiTravelRecord.travelRecordMap.allRecord. The edits cover existing trip rows, a prepared travel
 * record map, change orders and an invoice's business type. Failures come back as exception text
 * in error and prompts as events, so a stop for confirmation is checked as an error while the
 * record left behind is still inspected.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.runner.Runner;
import kd.fi.er.RunFiles;

class BuildTripAndMatchingInvoiceServiceTest {

    /**
     * The first object the call constructs (call.new[0]) is the service context; edits made
     * through it change the input that later Runner.run calls see.
     */
    private static JSONObject context(JSONObject input) {
        return input.getJSONObject("call").getJSONArray("new").getJSONObject(0);
    }

    /** The trips the call left on the context's AI travel record. */
    private static JSONArray trips(JSONObject out) {
        return out.getJSONArray("new").getJSONObject(0).getJSONObject("aiTravelRecord")
                .getJSONObject("travelRecordMap").getJSONArray("allRecord");
    }

    /**
     * Builds one form trip row, id 8001, from 杭州市 to the given city, with plain day strings. The
     * arguments are spliced into the JSON text unescaped, so they must not contain a quote.
     */
    private static JSONObject existingTrip(String start, String end, String to) {
        return JSON.parseObject("{\"id\": 8001, \"startdate\": \"" + start + "\", \"enddate\": \"" + end + "\","
                + "\"from\": {\"_entity\": \"bd_admindivision\", \"id\": 1, \"name\": \"杭州市\"},"
                + "\"to\": {\"_entity\": \"bd_admindivision\", \"id\": 2, \"name\": \"" + to + "\"}}");
    }

    @Test
    void buildsTheRoundTripAndMatchesAttachmentsAndInvoices() throws Exception {
        JSONObject out = Runner.run(RunFiles.load("j74-trip-map-and-matching.json"));
        assertNull(out.getString("error"));
        JSONArray trips = trips(out);
        assertEquals(1, trips.size());
        JSONObject trip = trips.getJSONObject(0);
        assertEquals("杭州", trip.getString("fromCity"));
        assertEquals("上海", trip.getString("toCity"));
        // The ticket without a passenger joins the first trip; the taxi invoice is matched to it.
        assertEquals(Arrays.asList("T1", "T2", "H1", "T3", "X1"), trip.getJSONArray("invoiceSerialNos").toJavaList(String.class));
        assertEquals(1, trip.getJSONArray("hotelBills").size());
        assertEquals("it-1", trip.getJSONArray("vehicleItineratys").getJSONObject(0).getString("id"));
        // The outcome is reported as an event, and the first one must be at tip level.
        assertEquals("tip", out.getJSONArray("events").getJSONObject(0).getString("level"));
    }

    @Test
    void onlyChangedTripsStopTheFirstBuildForConfirmation() throws Exception {
        JSONObject input = RunFiles.load("j74-trip-map-and-matching.json");
        JSONObject view = context(input).getJSONObject("view");
        view.put("tripentry", new JSONArray(Arrays.asList(existingTrip("2026-03-02", "2026-03-03", "南京市"))));
        // This form trip ends 03-03 in 南京市, while the built trip is 杭州 to 上海 ending 03-04, so the
        // run throws AITripConfirmException and reports it as error text.
        JSONObject out = Runner.run(input);
        assertEquals("kd.fi.er.common.exception.invoice.AITripConfirmException: aiTripRecords needConfirm",
                out.getString("error"));
        // The map is kept on the record, but nothing was matched yet.
        assertEquals(1, trips(out).size());
        assertEquals(0, trips(out).getJSONObject(0).getJSONArray("hotelBills").size());

        // The same trip on the form (cities and days) needs no confirmation.
        view.put("tripentry", new JSONArray(Arrays.asList(existingTrip("2026-03-02", "2026-03-04", "上海市"))));
        assertNull(Runner.run(input).getString("error"));

        // Without NeedTripCompare a changed trip is taken as is.
        view.put("tripentry", new JSONArray(Arrays.asList(existingTrip("2026-03-02", "2026-03-03", "南京市"))));
        // The first er_stdconfig row of the run file holds the NeedTripCompare switch, so this
        // index matters; "false" turns the comparison off.
        input.getJSONObject("data").getJSONArray("er_stdconfig").getJSONObject(0).put("value", "false");
        // One hotel bill on the trip shows that matching ran after the build instead of stopping.
        assertEquals(1, trips(Runner.run(input)).getJSONObject(0).getJSONArray("hotelBills").size());
    }

    @Test
    void aMapAlreadyOnTheRecordIsReusedWithoutAPrompt() throws Exception {
        JSONObject input = RunFiles.load("j74-trip-map-and-matching.json");
        JSONObject ctx = context(input);
        ctx.getJSONObject("view").put("tripentry",
                new JSONArray(Arrays.asList(existingTrip("2026-03-02", "2026-03-03", "南京市"))));
        // A travelRecordMap with one srcExtra trip is put on the record before the run. Its origin
        // 苏州 differs from the 杭州 the invoices produce, so fromCity 苏州 shows the map was reused
        // rather than rebuilt, and no prompt arises despite the differing form trip.
        ctx.put("aiTravelRecord", JSON.parseObject("{\"travelRecordMap\": {\"srcExtra\": [{\"seq\": 0,"
                + "\"startDateStr\": \"2026-03-03 00:00:00\", \"endDateStr\": \"2026-03-05 00:00:00\","
                + "\"from\": {\"name\": \"苏州\"}, \"to\": {\"name\": \"上海\"}, \"invoiceSerialNos\": []}]}}"));
        JSONObject out = Runner.run(input);
        assertNull(out.getString("error"));
        JSONArray trips = trips(out);
        assertEquals(1, trips.size());
        assertEquals("苏州", trips.getJSONObject(0).getString("fromCity"));
        // Only the matched invoice is added: travel tickets are left to the trip build, which did not run.
        assertEquals(Arrays.asList("X1", "H1"), trips.getJSONObject(0).getJSONArray("invoiceSerialNos").toJavaList(String.class));
    }

    @Test
    void changeOrdersReplaceTheOriginalAndOddInvoicesAreSetAside() throws Exception {
        JSONObject input = RunFiles.load("j74-trip-map-and-matching.json");
        JSONObject ctx = context(input);
        JSONArray orders = new JSONArray();
        // Two change orders (operationtype 6) share parent P-1 and traveler 2002: type O goes to
        // 北京 at 09:00 and type G goes to 天津 at 15:00.
        for (String[] o : new String[][]{{"O", "北京", "09:00"}, {"G", "天津", "15:00"}}) {
            orders.add(JSON.parseObject("{\"ordernumber\": \"" + o[0] + "-1\", \"parentordernum\": \"P-1\","
                    + "\"operationtype\": \"6\", \"oordertype\": \"" + o[0] + "\", \"fromplace\": \"上海市\","
                    + "\"toplace\": \"" + o[1] + "\", \"begintime\": \"2026-03-10 " + o[2] + ":00\","
                    + "\"endtime\": \"2026-03-10 18:00:00\","
                    + "\"travelerid\": {\"_entity\": \"bos_user\", \"id\": 2002, \"name\": \"李四\"}}"));
        }
        ctx.getJSONObject("view").put("orderentry", orders);
        // A ticket of another business type is not turned into a trip ticket.
        ctx.getJSONArray("invoiceEntryBOs").getJSONObject(0).put("businessType", "2");
        JSONArray trips = trips(Runner.run(input));
        // The hotel stay, the change order (the original is dropped) and the return ticket.
        assertEquals(Arrays.asList("上海", "天津", "杭州"), Arrays.asList(trips.getJSONObject(0).getString("toCity"),
                trips.getJSONObject(1).getString("toCity"), trips.getJSONObject(2).getString("toCity")));
        // The change-order trip takes its traveler from the order's travelerid name and its
        // vehicles value from the order.
        assertEquals("李四", trips.getJSONObject(1).getJSONArray("travelers").getString(0));
        assertEquals("2", trips.getJSONObject(1).getString("vehicles"));
        // containsAll rather than an exact list, because the first trip may hold more serial
        // numbers than T1 and T3.
        assertTrue(trips.getJSONObject(0).getJSONArray("invoiceSerialNos").containsAll(Arrays.asList("T1", "T3")));
    }
}
