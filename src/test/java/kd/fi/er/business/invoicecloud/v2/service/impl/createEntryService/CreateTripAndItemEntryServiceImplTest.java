/*
 * Checks the service that writes trip rows, their expense detail rows and the invoice-to-expense
 * relation rows onto a travel reimbursement bill from the AI travel record in its context. Each
 * test loads the same run file, edits the context's view, expense entries, travel record,
 * configuration or order data, and reads the first view's data after Runner.run. The helpers turn
 * detail rows into id lists and relation rows into "serial->expense id" strings, so each assertion
 * pins both content and row order. Later runs inside a test reuse the edited input and inherit
 * every earlier edit.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService;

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

class CreateTripAndItemEntryServiceImplTest {

    private static JSONObject context(JSONObject input) {
        return input.getJSONObject("call").getJSONArray("new").getJSONObject(0);
    }

    /**
     * Reads the bill as written into the first view of the output, not the context that was passed
     * in.
     */
    private static JSONObject bill(JSONObject out) {
        return out.getJSONArray("views").getJSONObject(0).getJSONObject("data");
    }

    /** Ids of a trip's detail rows, in row order. */
    private static List<Long> detailIds(JSONObject trip) {
        List<Long> ids = new ArrayList<>();
        for (Object row : trip.getJSONArray("entryentity")) {
            // getLong keeps a missing id as null, so a row without an id shows up in the list
            // instead of as 0.
            ids.add(((JSONObject) row).getLong("id"));
        }
        return ids;
    }

    /** serial number -> expense entry id of the relation rows. */
    private static List<String> relations(JSONObject bill) {
        List<String> out = new ArrayList<>();
        for (Object row : bill.getJSONArray("invoiceandexpense")) {
            // A row without expenseentryid prints as "serial->null", which keeps an unlinked
            // relation visible in the comparison.
            out.add(((JSONObject) row).getString("invoiceexpserialno") + "->" + ((JSONObject) row).getLong("expenseentryid"));
        }
        return out;
    }

    @Test
    void fillsTripsDetailsAndRelationsFromTheTravelRecord() throws Exception {
        JSONObject out = Runner.run(RunFiles.load("j75-trip-and-expense-rows.json"));
        assertNull(out.getString("error"));
        JSONObject bill = bill(out);
        JSONArray trips = bill.getJSONArray("tripentry");
        assertEquals(2, trips.size());
        JSONObject first = trips.getJSONObject(0);
        assertEquals("2026-03-04 18:00:00", first.getString("enddate"));
        assertEquals("1", first.getString("tripsource"));
        // The zero row of a mapped item is dropped; the row already linked to H1 stays as it is.
        assertEquals(Arrays.asList(9002L, 7001L), detailIds(first));
        // The new detail row for expense 7001 joins the numbers of its invoices with a comma, 0001
        // then 0002, and carries 146 as its original amount.
        assertEquals("0001,0002", first.getJSONArray("entryentity").getJSONObject(1).getString("invoiceno_entry"));
        assertEquals(146, first.getJSONArray("entryentity").getJSONObject(1).getIntValue("orientryamount"));
        // Of the two users named 张三, the one whose id card ends as on the ticket.
        assertEquals(2001L, first.getJSONArray("travelers").getJSONObject(0).getLong("fbasedataid_id"));
        JSONObject second = trips.getJSONObject(1);
        assertEquals("北京市", second.getJSONObject("to").getString("name"));
        assertEquals(Arrays.asList(7003L), detailIds(second));
        // The bill head's mapped trip item fills the trip that has none.
        assertEquals(401L, second.getJSONObject("tripexpenseitem").getLong("id"));
        // Relations follow detail order: the kept H1 row first, then the two tickets of 7001, then
        // P1 of the second trip.
        assertEquals(Arrays.asList("H1->9002", "T1->7001", "T2->7001", "P1->7003"), relations(bill));
        assertEquals("报销出差[住宿费、交通费]的差旅费用", bill.getString("description"));
        assertEquals(501L, bill.getJSONObject("triptype").getLong("id"));
        assertEquals("success", out.getJSONArray("events").getJSONObject(0).getString("level"));
    }

    @Test
    void aChangedInvoiceSetReplacesTheLinkedRowAndItsRelations() throws Exception {
        JSONObject input = RunFiles.load("j75-trip-and-expense-rows.json");
        JSONObject ctx = context(input);
        JSONObject trip = ctx.getJSONObject("view").getJSONArray("tripentry").getJSONObject(0);
        // Removing the first detail row (the zero row 9001) leaves 9002 first, so this run checks
        // the replacement without a zero-row drop before it.
        trip.getJSONArray("entryentity").remove(0);
        // Row 9002 is linked to H1 and H2; the expense now holds H1 alone.
        ctx.getJSONObject("view").getJSONArray("invoiceandexpense").add(JSON.parseObject(
                "{\"id\": 9902, \"expenseentryid\": 9002, \"invoiceentryid\": 6006, \"invoiceexpserialno\": \"H2\"}"));
        // Giving the second expense entry id 7002 makes it a new expense whose invoice set, H1
        // alone, no longer equals the H1 and H2 of row 9002. Row 9002 is therefore replaced by
        // 7002, and its two relation rows by one.
        ctx.getJSONArray("expenseEntryBOs").getJSONObject(1).put("entryId", 7002);
        JSONObject bill = bill(Runner.run(input));
        assertEquals(Arrays.asList(7001L, 7002L), detailIds(bill.getJSONArray("tripentry").getJSONObject(0)));
        assertEquals(Arrays.asList("T1->7001", "T2->7001", "H1->7002", "P1->7003"), relations(bill));
    }

    @Test
    void aZeroRowDroppedFirstDoesNotShiftTheReplacedRow() throws Exception {
        JSONObject input = RunFiles.load("j75-trip-and-expense-rows.json");
        JSONObject ctx = context(input);
        // As above, but the zero row 9001 is still there and is dropped before 9002 is replaced.
        ctx.getJSONObject("view").getJSONArray("invoiceandexpense").add(JSON.parseObject(
                "{\"id\": 9902, \"expenseentryid\": 9002, \"invoiceentryid\": 6006, \"invoiceexpserialno\": \"H2\"}"));
        ctx.getJSONArray("expenseEntryBOs").getJSONObject(1).put("entryId", 7002);
        JSONObject bill = bill(Runner.run(input));
        // The outcome must equal the previous test's, which shows that dropping 9001 first does
        // not shift the position at which 9002 is replaced.
        assertEquals(Arrays.asList(7001L, 7002L), detailIds(bill.getJSONArray("tripentry").getJSONObject(0)));
        assertEquals(Arrays.asList("T1->7001", "T2->7001", "H1->7002", "P1->7003"), relations(bill));
    }

    @Test
    void anExpenseWhoseInvoicesSpanTwoTripsIsHandledOnce() throws Exception {
        JSONObject input = RunFiles.load("j75-trip-and-expense-rows.json");
        // srcExtra[1] is the second trip of the record; its serial list is edited in place, so the
        // later remove and add act on the list the input holds.
        JSONArray serialNos = context(input).getJSONObject("aiTravelRecord").getJSONObject("travelRecordMap")
                .getJSONArray("srcExtra").getJSONObject(1).getJSONArray("invoiceSerialNos");
        // A new expense (T1, T2) also in the second trip gets one detail row, in the first trip.
        serialNos.add("T2");
        JSONObject bill = bill(Runner.run(input));
        // The second trip keeps only 7003: expense 7001 is placed in the first trip that lists one
        // of its invoices and is not repeated in the second.
        assertEquals(Arrays.asList(7003L), detailIds(bill.getJSONArray("tripentry").getJSONObject(1)));
        assertEquals(Arrays.asList("H1->9002", "T1->7001", "T2->7001", "P1->7003"), relations(bill));
        // An already linked expense (H1) in both trips is kept once.
        serialNos.remove("T2");
        serialNos.add("H1");
        JSONObject out = Runner.run(input);
        assertNull(out.getString("error"));
        // 9002 appears once, in the first trip, and the run ends without an error.
        assertEquals(Arrays.asList(9002L, 7001L), detailIds(bill(out).getJSONArray("tripentry").getJSONObject(0)));
    }

    @Test
    void zeroRowsStayWhenConfiguredAndNothingHappensWithoutTrips() throws Exception {
        JSONObject input = RunFiles.load("j75-trip-and-expense-rows.json");
        // Replacing er_stdconfig with a single orientryamount_of_tripreimbill=true entry keeps
        // zero-amount rows, so 9001 stays in front of 9002 and 7001.
        input.getJSONObject("data").put("er_stdconfig", JSON.parseArray(
                "[{\"id\": 1, \"key\": \"orientryamount_of_tripreimbill\", \"value\": \"true\"}]"));
        JSONObject bill = bill(Runner.run(input));
        assertEquals(Arrays.asList(9001L, 9002L, 7001L), detailIds(bill.getJSONArray("tripentry").getJSONObject(0)));

        // Without an aiTravelRecord the service does nothing: no events, the single form trip is
        // left, and no description is written.
        context(input).remove("aiTravelRecord");
        JSONObject out = Runner.run(input);
        assertTrue(out.getJSONArray("events").isEmpty());
        assertEquals(1, bill(out).getJSONArray("tripentry").size());
        assertNull(bill(out).getString("description"));
    }

    @Test
    void detailsTaggedWithOrdersAreRebuiltFromTheOrders() throws Exception {
        JSONObject input = RunFiles.load("j75-trip-and-expense-rows.json");
        // The parameters entry keyed by org 100000 turns on ordertripreimburse for that org.
        input.put("parameters", JSON.parseObject("{\"100000\": {\"ordertripreimburse\": 1}}"));
        JSONObject data = input.getJSONObject("data");
        // er_allorderbill maps order PL-1 to the er_planebill form, whose record for PL-1 carries
        // operationtype 2 and the amount 900.00.
        data.put("er_allorderbill", JSON.parseArray("[{\"id\": 61, \"orderformid\": \"er_planebill\", \"ordernum\": \"PL-1\"}]"));
        data.put("er_planebill", JSON.parseArray("[{\"id\": 70001, \"ordernum\": \"PL-1\", \"operationtype\": \"2\","
                + "\"takeofftime\": \"2026-03-03 10:00:00\", \"totalamount\": 900.00, \"ticketstatus\": \"USED\"}]"));
        // The trip item gets operationtype 2, like the plane order, and is enabled for org 100000,
        // so the rebuilt row takes it as its expense item (id 401).
        data.getJSONArray("er_tripexpenseitem").getJSONObject(0).fluentPut("operationtype", "2")
                .fluentPut("useorg", 100000).fluentPut("enable", "1");
        // Row 9003 tagged PL-1 is added to the first trip. The run replaces it, so the count is 3:
        // 9002, 7001 and the row rebuilt from the order.
        context(input).getJSONObject("view").getJSONArray("tripentry").getJSONObject(0).getJSONArray("entryentity")
                .add(JSON.parseObject("{\"id\": 9003, \"orientryamount\": 900.00, \"ordernums_tag\": \"PL-1\"}"));
        JSONObject bill = bill(Runner.run(input));
        JSONArray details = bill.getJSONArray("tripentry").getJSONObject(0).getJSONArray("entryentity");
        // The tagged row is replaced by a row built from its order, with the order's trip item.
        assertEquals(3, details.size());
        JSONObject byOrder = details.getJSONObject(2);
        assertEquals("PL-1", byOrder.getString("ordernums_tag"));
        assertEquals(401L, byOrder.getJSONObject("expenseitem").getLong("id"));
        assertEquals(900, byOrder.getIntValue("entryamount"));
        // The bill's order entry links back to the rebuilt row through entryentityid, and
        // monthsettleamount carries the order amount 900.
        assertEquals(byOrder.getLong("id"), bill.getJSONArray("orderentry").getJSONObject(0).getLong("entryentityid"));
        assertEquals(900, bill.getIntValue("monthsettleamount"));
    }
}
