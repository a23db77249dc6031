/*
 * Exercises the trip requisition bill service through Runner fixtures. The cases cover trip card
 * labels, traveler selection filters, the city timeline and must-input rules. They also cover
 * linkable requisitions, default expense rows, trip list merging, trip cancellation and unused
 * trip orders. Outputs are read from several places: the first view's data and controls, emitted
 * events, filtered or saved rows, or the returned result. Several tests rerun the same input after
 * changing one org parameter, to show how that parameter switches the behaviour.
 */
package kd.fi.er.business.bizinterface.common.tripreq.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.runner.Runner;
import kd.fi.er.RunFiles;

class ITripReqBillServiceTest {

    /**
     * Field values of the first form view after the run.
     */
    private static JSONObject data(JSONObject out) {
        return out.getJSONArray("views").getJSONObject(0).getJSONObject("data");
    }

    /**
     * Control states of the first form view, such as text or mustInput, keyed by control name.
     */
    private static JSONObject controls(JSONObject out) {
        return out.getJSONArray("views").getJSONObject(0).getJSONObject("controls");
    }

    /**
     * Collects one field from each row as a string. Nulls are kept, so a missing value stays
     * visible when the list is compared.
     */
    private static List<String> values(JSONArray rows, String field) {
        List<String> l = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            l.add(rows.getJSONObject(i).getString(field));
        }
        return l;
    }

    /**
     * Control keys of entry rows take the form tripentry[row].custom. Under that key, the card
     * panel holds the label text and the summary.
     */
    private static JSONObject card(JSONObject cards, int row) {
        return cards.getJSONObject("tripentry[" + row + "].custom").getJSONObject("tripcardpanelap");
    }

    @Test
    void tripCardsShowOrdinalAndSummary() throws Exception {
        JSONObject cards = controls(Runner.run(RunFiles.load("j104-trip-card-labels.json"))).getJSONObject("tripentry");
        assertEquals("第1行程", card(cards, 0).getString("text"));
        assertEquals("2026-03-01~2026-03-03，预计3天，上海-北京", card(cards, 0).getString("flexabstract"));
        // A trip with no end date still gets a summary of days and route, with nothing after the
        // tilde.
        assertEquals("2026-03-03~，预计2天，北京-天津", card(cards, 1).getString("flexabstract"));
        assertEquals("", card(cards, 2).getString("flexabstract"));
    }

    @Test
    void travelerListFollowsTheCompanyRange() throws Exception {
        JSONObject input = RunFiles.load("j104-traveler-f7.json");
        JSONObject f7 = Runner.run(input).getJSONArray("events").getJSONObject(0);
        // With the fixture's range setting, the filter covers the company and its two listed
        // departments, and the initial org is the company itself.
        assertEquals("[\"entryentity.dpt in [100001, 100011, 100012] and (enable = true)\"]", f7.getString("filters"));
        assertEquals(100001L, f7.getJSONObject("customParams").getLongValue("initOrgId"));

        // Range 0 narrows the list to a single department, which also becomes the initial org.
        input.getJSONObject("parameters").getJSONObject("100001").put("multravelersrange", 0);
        f7 = Runner.run(input).getJSONArray("events").getJSONObject(0);
        assertEquals("[\"entryentity.dpt = 100011 and (enable = true)\"]", f7.getString("filters"));
        assertEquals(100011L, f7.getJSONObject("customParams").getLongValue("initOrgId"));

        // Range 2 drops the department condition entirely and sets no initial org.
        input.getJSONObject("parameters").getJSONObject("100001").put("multravelersrange", 2);
        f7 = Runner.run(input).getJSONArray("events").getJSONObject(0);
        assertEquals("[\"enable = true\"]", f7.getString("filters"));
        assertFalse(f7.getJSONObject("customParams").containsKey("initOrgId"));
    }

    @Test
    void cityTimelineAndMustInputFollowTheTrips() throws Exception {
        JSONArray points = controls(Runner.run(RunFiles.load("j104-city-timeline.json"))).getJSONObject("ertripcitylist")
                .getJSONObject("data").getJSONArray("list");
        assertEquals(Arrays.asList("上海", "北京", "天津", ""), values(points, "name"));
        // The first city carries no day count, while the last point has an empty name but still
        // has a day count.
        assertEquals(Arrays.asList(null, "(3天)", "(3天)", "(1天)"), values(points, "daycount"));

        // 费用承担方式 2：承担部门与承担公司必录；3：只有承担部门必录
        JSONObject input = RunFiles.load("j104-trip-card-labels.json");
        // The card-label fixture is reused with a different method. The company and cost fields
        // are set so that the parameters for org 100001 apply.
        input.getJSONObject("call").put("method", "setTripEntryMustInput");
        JSONObject bill = input.getJSONObject("call").getJSONArray("args").getJSONObject(0);
        bill.put("company", JSONObject.parseObject("{\"_entity\": \"bos_org\", \"id\": 100001}"));
        bill.getJSONArray("tripentry").getJSONObject(0).put("entrycostdept", 100011);
        bill.getJSONArray("tripentry").getJSONObject(0).put("entrycostcompany", 100001);
        input.put("parameters", JSONObject.parseObject("{\"100001\": {\"expensesassumeshowtypes\": 2}}"));
        JSONObject out = Runner.run(input);
        assertEquals("2", data(out).getString("expensesassumeshowtypes"));
        assertTrue(controls(out).getJSONObject("entrycostcompany").getBooleanValue("mustInput"));
        input.put("parameters", JSONObject.parseObject("{\"100001\": {\"expensesassumeshowtypes\": 3}}"));
        out = Runner.run(input);
        assertTrue(controls(out).getJSONObject("entrycostdept").getBooleanValue("mustInput"));
        // Under type 3 no control state is written for the cost company at all, not even a false
        // mustInput.
        assertFalse(controls(out).containsKey("entrycostcompany"));
    }

    @Test
    void linkableRequisitionsLeaveOutOtherCurrenciesItemsAndLiveLinks() throws Exception {
        JSONObject input = RunFiles.load("j105-linkable-requisitions.json");
        assertEquals(Arrays.asList("TQ-42", "TQ-43", "TQ-46"), values(Runner.run(input).getJSONArray("filtered"), "billno"));

        // 可多次关联时不排除已关联报销单的申请单
        input.getJSONObject("parameters").getJSONObject("100001").put("reqbilltoreimbursecount", "1");
        assertEquals(Arrays.asList("TQ-41", "TQ-42", "TQ-43", "TQ-46"),
                values(Runner.run(input).getJSONArray("filtered"), "billno"));
    }

    @Test
    void defaultExpenseRowsTakeStandardCurrencyDaysAndTravelers() throws Exception {
        // The run's second argument is the bill after the default expense rows have been added.
        JSONObject bill = Runner.run(RunFiles.load("j105-default-expense-rows.json")).getJSONArray("args").getJSONObject(1);
        assertTrue(bill.getBooleanValue("istravelers"));
        JSONObject trip = bill.getJSONArray("tripentry").getJSONObject(1);
        assertEquals(301L, trip.getJSONObject("tripentryarea").getLongValue("id"));
        JSONArray rows = trip.getJSONArray("entryentity");
        assertEquals(Arrays.asList("201", "202"), values(rows, "expenseitem_id"));
        JSONObject lodging = rows.getJSONObject(0);
        assertEquals(2L, lodging.getLongValue("stdentrycurrency_id"));
        // The lodging row in standard currency 2 carries both an original-to-standard rate and a
        // standard rate, while the subsidy row stays in currency 1.
        assertEquals("0.14", lodging.getString("oristdexchangerate"));
        assertEquals("7.1", lodging.getString("stdexchangerate"));
        assertTrue(lodging.getBooleanValue("offset"));
        assertEquals(3, lodging.getIntValue("caldaycount"));
        JSONObject subsidy = rows.getJSONObject(1);
        assertEquals(1L, subsidy.getLongValue("stdentrycurrency_id"));
        // The subsidy row counts four days, against three for lodging, and records the two
        // travelers of the trip.
        assertEquals(4, subsidy.getIntValue("caldaycount"));
        assertEquals(2, subsidy.getIntValue("trip2travelerscount"));
    }

    @Test
    void editedTripListAndRatesAreWrittenBack() throws Exception {
        // Merging the edited list keeps two trips. The first reuses id 803 with the new start city
        // and date.
        JSONArray trips = data(Runner.run(RunFiles.load("j105-merge-trip-list.json"))).getJSONArray("tripentry");
        assertEquals(2, trips.size());
        assertEquals(803L, trips.getJSONObject(0).getLongValue("id"));
        assertEquals("上海", trips.getJSONObject(0).getJSONObject("from").getString("name"));
        assertEquals("2026-03-02 00:00:00", trips.getJSONObject(0).getString("startdate"));
        assertEquals("广州", trips.getJSONObject(1).getJSONObject("from").getString("name"));
        assertEquals("2026-03-06 00:00:00", trips.getJSONObject(1).getString("startdate"));

        JSONArray rows = data(Runner.run(RunFiles.load("j105-exchange-rate.json"))).getJSONArray("tripentry")
                .getJSONObject(1).getJSONArray("entryentity");
        // Each expense row of the second trip gets its own exchange rate written back.
        assertEquals(Arrays.asList("1", "7.1"), values(rows, "exchangerate"));
    }

    @Test
    void cancellingATripNeedsNoLiveDownstreamBill() throws Exception {
        JSONObject input = RunFiles.load("j105-trip-cancel.json");
        JSONObject saved = Runner.run(input).getJSONObject("saved").getJSONArray("er_tripreqbill_inter").getJSONObject(0);
        // Cancelled legs are marked 1, and the real start date, end date and planned days are
        // recomputed: 3 to 5 March counts as 3 days.
        assertEquals(Arrays.asList("1", "0", "1"), values(saved.getJSONArray("tripentry"), "tripcancel"));
        assertEquals("2026-03-03 00:00:00", saved.getString("rstartdate"));
        assertEquals("2026-03-05 00:00:00", saved.getString("renddate"));
        assertEquals(3, saved.getIntValue("plandays"));

        // Requisition 42 has a live downstream bill, TR-62. The change is therefore refused with a
        // business exception, and nothing is saved.
        input.getJSONObject("call").getJSONArray("args").getJSONObject(0).put("id", 42);
        JSONObject out = Runner.run(input);
        assertEquals("kd.bos.exception.KDBizException: 已存在下游单据TR-62，不能变更行程。", out.getString("error"));
        assertTrue(out.getJSONObject("saved").isEmpty());
    }

    @Test
    void unusedOrderOfASelectedRequisitionIsReported() throws Exception {
        // Only the prefix is checked, because the warning may continue after naming TA-502.
        String warning = Runner.run(RunFiles.load("j91-req-order-warning.json")).getString("result");
        assertTrue(warning.startsWith("TA-502出差申请单存在未使用的商旅订单，不能进行报销"), warning);
    }

    @Test
    void ordersUsedOnALiveReimbursementAreNotListed() throws Exception {
        JSONObject input = RunFiles.load("j91-req-order-warning.json");
        input.getJSONObject("call").put("method", "queryNotReimbursedOrdersByReq");
        // The arguments are the requisition ids, their bill numbers in the same order, and 100,
        // the key of the org parameters used by this fixture.
        input.getJSONObject("call").put("args", JSONArray.parseArray("[[501, 502], [\"TA-501\", \"TA-502\"], 100]"));
        assertEquals(Arrays.asList("H-1", "P-2"), values(Runner.run(input).getJSONArray("result"), "ordernum"));

        // 申请单可多次关联报销时不校验
        input = RunFiles.load("j91-req-order-warning.json");
        input.getJSONObject("parameters").getJSONObject("100").put("reqbilltoreimbursecount", 1);
        // When multiple linking is allowed, the check is skipped and the warning is an empty
        // string.
        assertEquals("", Runner.run(input).getString("result"));
    }
}
