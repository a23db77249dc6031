/*
 * Runs the trip-standard service against the j95 fixture through Runner and checks four answers:
 * the highest accommodation amount with the allowed air cabins, the reimbursement level per user
 * and company, the highest cabin per vehicle type, and the detail list when an included-employee
 * standard is present. Each test loads the fixture and may patch its data or parameters. It then
 * runs the fixture, and either reads the run's result or builds a new ErTripStdServiceImp and
 * calls it directly.
 */
package kd.fi.er.business.tripstd.service.imp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.runner.Runner;
import kd.fi.er.RunFiles;
import kd.fi.er.business.tripstd.model.TripStandardDetail;

class ErTripStdServiceImpTest {

    @Test
    void highestAccommodationAmountOverTheCitiesAndTheAllowedAirCabins() throws Exception {
        JSONObject result = Runner.run(RunFiles.load("j95-user-trip-standard.json")).getJSONObject("result");
        // compareTo is used rather than equals so that a result of 600.00 still matches 600.
        assertEquals(0, new BigDecimal("600").compareTo(result.getBigDecimal("amount")));
        // The allowed cabins are compared as the list's text form, so both the names and their
        // order must match.
        assertEquals("[商务舱, 经济舱]", result.getString("planeType"));
    }

    @Test
    void levelComesFromTheAuditedSettingOfTheUsersCompanyElseTheDefaultLevel() throws Exception {
        JSONObject input = RunFiles.load("j95-user-trip-standard.json");
        // With the first reimburse setting marked audited, user 1002 in company 100001 is expected
        // to get level 301, while the other two calls both expect the same other id.
        input.getJSONObject("data").getJSONArray("er_reimbursesetting").getJSONObject(0).put("auditstatus", "A");
        // The run's output is not used; the direct service calls below come after it and depend on
        // the patched data it was given.
        Runner.run(input);
        ErTripStdServiceImp service = new ErTripStdServiceImp();
        assertEquals(301L, service.getReimburseLevelByUserId(1002L, 100001L).getPkValue());
        assertEquals(587648782179519488L, service.getReimburseLevelByUserId(1001L, 100001L).getPkValue());
        assertEquals(587648782179519488L, service.queryReimburseLevel(1002L, 100000L).getPkValue());
    }

    @Test
    void ownCompanyVehicleStandardRanksFirstUnlessStandardsFollowTheDepartment() throws Exception {
        JSONObject input = RunFiles.load("j95-user-trip-standard.json");
        Runner.run(input);
        assertEquals("商务舱", new ErTripStdServiceImp().getHighestLevelCabinByVehicleType(1001L, 100001L, "air"));

        // Setting tripstdorgtype to "1" for org 100001 changes the expected highest air cabin, and
        // a vehicle type with no standard yields an empty string, not null.
        input.put("parameters", JSON.parseObject("{\"100001\": {\"tripstdorgtype\": \"1\"}}"));
        Runner.run(input);
        assertEquals("头等舱", new ErTripStdServiceImp().getHighestLevelCabinByVehicleType(1001L, 100001L, "air"));
        assertEquals("", new ErTripStdServiceImp().getHighestLevelCabinByVehicleType(1001L, 100001L, "ship"));
    }

    @Test
    void anIncludedStandardWinsOverTheLevelStandardForTheSameAreaAndType() throws Exception {
        JSONObject input = RunFiles.load("j95-user-trip-standard.json");
        JSONObject data = input.getJSONObject("data");
        // Ties user 1002 to accommodation standard 603 through an include-employee record.
        data.put("er_include_employee", JSON.parseArray("[{\"id\": 1, \"sourcebilltype\": \"er_tripstand_accmodation\","
                + " \"tripstandard\": {\"id\": 603, \"_entity\": \"er_tripstand_accmodation\"},"
                + " \"entryentity\": [{\"user\": {\"id\": 1002, \"_entity\": \"bos_user\"}}]}]"));
        // Standard 603 gives area 701 with type 8002 an amount of 550, which the assertion expects
        // in place of the level standard for that area.
        data.getJSONArray("er_tripstand_accmodation").add(JSON.parseObject("{\"id\": 603, \"enable\": true,"
                + " \"entryentity\": [{\"currency\": {\"id\": 1, \"_entity\": \"bd_currency\"},"
                + " \"tripstandardtype\": {\"id\": 8002, \"_entity\": \"er_expenseitemedit\"},"
                + " \"triparea\": {\"id\": 701, \"_entity\": \"er_triparea\"}, \"standardamount\": 550}]}"));
        Runner.run(input);
        // A TreeMap keyed by area makes the check independent of the list's order; if two details
        // shared an area, the later one would overwrite the earlier.
        Map<String, Integer> byArea = new TreeMap<>();
        for (TripStandardDetail d : new ErTripStdServiceImp().getTripStandardDetailList(1002L, 100001L)) {
            byArea.put(d.getTripArea(), d.getStandardamount().intValue());
        }
        Map<String, Integer> expected = new TreeMap<>();
        expected.put("701", 550);
        expected.put("702", 300);
        assertEquals(expected, byArea);
    }
}
