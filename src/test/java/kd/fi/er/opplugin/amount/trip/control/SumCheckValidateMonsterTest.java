/*
 * Checks SumCheckValidateMonster's checks on summed standard days and amounts. Each case runs the
 * j96-sum-check.json scenario with parameters set for company 100001, then loads trip
 * reimbursement bill 9001. It feeds every expense row of one trip to a monster as a single group,
 * calls checkSum, and compares the error, warning and index lists it reports.
 */
package kd.fi.er.opplugin.amount.trip.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.runner.Runner;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.RunFiles;

class SumCheckValidateMonsterTest {

    /** Runs the seed file with these parameters for company 100001, then checks one trip's rows as one group. */
    private static SumCheckValidateMonster check(String params, int trip, JSONObject input) throws Exception {
        // The parameters replace those of company 100001 in the loaded input, which changes that
        // input; hence each call of the two-argument form loads the file afresh.
        input.getJSONObject("parameters").put("100001", JSON.parseObject(params));
        Runner.run(input);
        // The bill is read from the store only after the run, and trip selects the tripentry row
        // by index: 0 is reported as 行程1, 1 as 行程2.
        DynamicObject tripEntry = BusinessDataServiceHelper.loadSingle(9001L, "er_tripreimbursebill")
                .getDynamicObjectCollection("tripentry").get(trip);
        SumCheckValidateMonster monster = new SumCheckValidateMonster(tripEntry);
        DynamicObjectCollection rows = tripEntry.getDynamicObjectCollection("entryentity");
        // Every row is appended with the same name and number, so all rows of the trip fall into
        // one group.
        for (int i = 0; i < rows.size(); i++) {
            monster.append("张三", "8001", i);
        }
        // checkSum has to run after all rows are appended and before any message list is read.
        monster.checkSum();
        return monster;
    }

    private static SumCheckValidateMonster check(String params, int trip) throws Exception {
        return check(params, trip, RunFiles.load("j96-sum-check.json"));
    }

    @Test
    void repeatedRowsClaimingMoreDaysThanTheSubsidyDaysAreReported() throws Exception {
        // With subsidiesdays "1", trip 0's repeated rows add up to 5 standard days, which is more
        // than the 4 actual days, so exactly one error is returned.
        assertEquals(Collections.singletonList("行程1的第[1, 2]行维度重复，张三的标准天数累计5天，超过了实际标准天数4天。"),
                check("{\"subsidiesdays\": \"1\"}", 0).getErrorMsg());
        // With caldaycountchange on, the same rows give a null error list rather than an empty
        // one.
        assertNull(check("{\"subsidiesdays\": \"1\", \"caldaycountchange\": true}", 0).getErrorMsg());
    }

    @Test
    void rowsWithTheFullDaysAreCheckedOnTheirSummedAmountByControlLevel() throws Exception {
        // Level "1" turns the summed 550 over the 450 standard into an error, marks rows 0 and 1
        // as over standard, and lists pk 922 among the skipped ones.
        SumCheckValidateMonster strict = check("{\"subsidiesdays\": \"1\", \"tripstandardcontrollevel\": \"1\"}", 1);
        assertEquals(Collections.singletonList("张三的出差补贴汇总金额（550）超过差旅标准总额（450）。"), strict.getErrorMsg());
        assertEquals(Arrays.asList(0, 1), strict.getOverStdIndexs());
        assertEquals(Collections.singletonList(922L), strict.getSkipOverPks());

        // Level "2" gives an empty, non-null error list; level "3" reports a single warning
        // instead.
        SumCheckValidateMonster desc = check("{\"subsidiesdays\": \"1\", \"tripstandardcontrollevel\": \"2\"}", 1);
        assertEquals(Collections.emptyList(), desc.getErrorMsg());
        SumCheckValidateMonster tip = check("{\"subsidiesdays\": \"1\", \"tripstandardcontrollevel\": \"3\"}", 1);
        assertEquals(1, tip.getWarningMsg().size());
    }

    @Test
    void continuousTripsUseTheTripDaysAndHolidaysAreTakenOff() throws Exception {
        // With tripdatecontrol on, trip 2's actual days come out as 2 against 6 claimed days.
        assertEquals(Collections.singletonList("行程2的第[1, 2]行维度重复，张三的标准天数累计6天，超过了实际标准天数2天。"),
                check("{\"subsidiesdays\": \"1\", \"tripdatecontrol\": true}", 1).getErrorMsg());

        JSONObject input = RunFiles.load("j96-sum-check.json");
        // A holiday strategy "2" in er_stdconfig and a work calendar with three typed dates are
        // added to the seed data before the run.
        input.getJSONObject("data").put("er_stdconfig",
                JSON.parseArray("[{\"id\": 1, \"key\": \"subsidholidaystrategy\", \"value\": \"2\"}]"));
        input.getJSONObject("data").put("bd_workcalendar", JSON.parseArray("[{\"id\": 1, \"org\": 100001,"
                + " \"entryentity\": [{\"date\": \"2026-03-03\", \"datetype\": \"3\"}, {\"date\": \"2026-03-05\", \"datetype\": \"2\"},"
                + " {\"date\": \"2026-03-04\", \"datetype\": \"1\"}]}]"));
        // With subsidiesdays "2" and this calendar, trip 1's actual days drop to 2, down from the
        // 4 in the first test.
        assertEquals(Collections.singletonList("行程1的第[1, 2]行维度重复，张三的标准天数累计5天，超过了实际标准天数2天。"),
                check("{\"subsidiesdays\": \"2\"}", 0, input).getErrorMsg());
    }
}
