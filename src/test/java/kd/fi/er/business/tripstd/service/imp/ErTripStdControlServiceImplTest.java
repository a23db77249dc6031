/*
 * Tests the travel-standard checks of one service object: whether a booked cabin or seat is above
 * the traveller's standard, how many subsidy days a span counts under each company's rule, and
 * whether an expense amount is above the standard times its days. Runner.run loads a case's data
 * before the service is called directly, so each direct call depends on the last case run.
 * Entities are built from JSON with Runner.toObject, and amounts and day counts are then set as
 * BigDecimal.
 */
package kd.fi.er.business.tripstd.service.imp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.runner.Runner;
import kd.fi.er.RunFiles;
import kd.fi.er.business.tripstd.model.TripReimEntryValidateItem;

class ErTripStdControlServiceImplTest {

    private final ErTripStdControlServiceImpl service = new ErTripStdControlServiceImpl();

    /**
     * Builds an entity of the type named by the JSON's "_entity" key, filled from the rest of that
     * JSON.
     */
    private static DynamicObject row(String json) {
        JSONObject o = JSON.parseObject(json);
        return Runner.toObject(o.getString("_entity"), o);
    }

    /**
     * An expense entry for item 8002 with the given attribute and a per-row standard of 200; the
     * amount and day count are set from the given strings.
     */
    private static DynamicObject expense(String attribute, String amount, String days) {
        DynamicObject entry = row("{\"_entity\": \"er_tripreimbursebill\", \"expenseitem\": {\"id\": 8002,"
                + " \"_entity\": \"er_expenseitemedit\", \"attribute\": \"" + attribute + "\"},"
                + " \"tripstandardamount\": 200}");
        entry.set("orientryamount", new BigDecimal(amount));
        entry.set("caldaycount", new BigDecimal(days));
        return entry;
    }

    @Test
    void firstClassFlightAboveABusinessAndEconomyStandardIsOver() throws Exception {
        assertEquals(Boolean.TRUE, Runner.run(RunFiles.load("j96-cabin-over-standard.json")).getBoolean("result"));
    }

    @Test
    void cabinsInsideTheTravellersStandardPass() throws Exception {
        // The run only loads the case data; the checks below call the service directly against it.
        Runner.run(RunFiles.load("j96-cabin-over-standard.json"));
        // Order P-002 is within user 1001's standard, train T-001 is within 1001's but over
        // 1002's, and an empty order number is not over.
        assertFalse(service.checkCabinIsOver("P-002", "er_planebill", 1001L, 100001L));
        assertFalse(service.checkCabinIsOver("T-001", "er_trainbill", 1001L, 100001L));
        assertTrue(service.checkCabinIsOver("T-001", "er_trainbill", 1002L, 100001L));
        assertFalse(service.checkCabinIsOver("", "er_planebill", 1001L, 100001L));
        // With a map that holds only an air standard, a null air class counts as over, and so does
        // any train class.
        Map<String, String> std = new HashMap<>();
        std.put("air", "经济舱");
        assertTrue(service.checkCabinIsOver(std, null, "air"));
        assertTrue(service.checkCabinIsOver(std, "二等座", "train"));

        // A traveller without a train standard still gets the flight checked.
        JSONObject input = RunFiles.load("j96-cabin-over-standard.json");
        input.getJSONObject("data").getJSONArray("er_tripstandard_vehicle").remove(3);
        Runner.run(input);
        assertFalse(service.checkCabinIsOver("P-002", "er_planebill", 1002L, 100001L));
    }

    @Test
    void subsidyDaysAddWhatTheCompanyRuleSays() throws Exception {
        JSONObject input = RunFiles.load("j96-cabin-over-standard.json");
        // Company rules: 100001 has subsidiesdays "1", 100002 has "2", and 100003 has none.
        input.put("parameters", JSON.parseObject("{\"100001\": {\"subsidiesdays\": \"1\"},"
                + " \"100002\": {\"subsidiesdays\": \"2\"}}"));
        Runner.run(input);
        // The span runs from 23:00 to 01:00 three dates later; it counts 4 days under rule 1, 3.5
        // under rule 2 and 3 with no rule.
        java.util.Date start = DynamicObject.toDate("2026-03-02 23:00");
        java.util.Date end = DynamicObject.toDate("2026-03-05 01:00");
        assertEquals(0, new BigDecimal("4").compareTo(service.getSubsidyDaysBetween(start, end, 100001L)));
        assertEquals(0, new BigDecimal("3.5").compareTo(service.getSubsidyDaysBetween(start, end, 100002L)));
        assertEquals(0, new BigDecimal("3").compareTo(service.getSubsidyDaysBetween(start, end, 100003L)));
        // calDaycount turns "3" into 3.5 under rule 2, matching the span above, and a null count
        // into zero.
        assertEquals(0, new BigDecimal("3.5").compareTo(service.calDaycount("3", 100002L)));
        assertEquals(BigDecimal.ZERO, service.calDaycount(null, 100001L));
    }

    @Test
    void amountAboveStandardTimesDaysIsOver() throws Exception {
        Runner.run(RunFiles.load("j95-user-trip-standard.json"));
        // The standard lookup uses area 701, currency 1 and the trip dates.
        DynamicObject trip = row("{\"_entity\": \"er_tripreimbursebill\","
                + " \"tripEntryArea\": {\"id\": 701, \"_entity\": \"er_triparea\"},"
                + " \"tripcurrency\": {\"id\": 1, \"_entity\": \"bd_currency\"},"
                + " \"startdate\": \"2026-03-02\", \"enddate\": \"2026-03-05\"}");
        // 一线城市 600 每天
        assertTrue(service.checkTripStandardAmountIsOver(trip, expense("5", "1300", "2"), 100001L, 1001L));
        assertFalse(service.checkTripStandardAmountIsOver(trip, expense("5", "1200", "2"), 100001L, 1001L));
        // With no area the check reports over even for an amount of 1.
        trip.set("tripEntryArea", null);
        assertTrue(service.checkTripStandardAmountIsOver(trip, expense("5", "1", "2"), 100001L, 1001L));

        // 明细上的标准 200 每天 × 3 天，取最高时再乘 2 人
        assertFalse(service.checkTripStandardAmountIsOver(Arrays.asList(1001L, 1002L), 100001L, "max", trip,
                expense("5", "1000", "3")));
        // Under "sum" the same 1000 counts as over.
        assertTrue(service.checkTripStandardAmountIsOver(Arrays.asList(1001L, 1002L), 100001L, "sum", trip,
                expense("5", "1000", "3")));
        DynamicObject outOfControl = expense("1", "1000", "3");
        // With useroutstdctrl set, this attribute-"1" entry is not reported as over.
        outOfControl.set("useroutstdctrl", true);
        assertFalse(service.checkTripStandardAmountIsOver(Arrays.asList(1001L), 100001L, "sum", trip, outOfControl));

        // The grouped check takes one item made from company, expense item, amount 1300 and
        // standard 200 instead of a bill entry.
        TripReimEntryValidateItem item = new TripReimEntryValidateItem(100001L,
                expense("5", "0", "0").getDynamicObject("expenseitem"), new BigDecimal("1300"), new BigDecimal("200"));
        assertTrue(service.checkTripStandardGroupedAmountIsOver(Arrays.asList(1001L, 1002L), item, "max", trip));
    }
}
