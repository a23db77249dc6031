/*
 * Runs two JSON fixtures through Runner and reads the call's string result, where null means the
 * check passed and a message means it failed. The first test edits the payment type of the
 * cas_paybill data and removes botp_billtracker rows. The second rewrites the loan numbers on the
 * bill's clearloanentry rows and the second call argument, then checks when more than one source
 * bill is seen.
 */
package kd.fi.er.business.pub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.runner.Runner;
import kd.fi.er.RunFiles;

class WriteoffPaybillCheckUtilTest {

    /**
     * Format template with one %s slot, filled with the source bill number.
     */
    private static final String NO_PAYBILL = "预付单/借款单%s下游没有付款单或者付款单的付款类型没有参与应付结算";
    private static final String MANY = "不能同时冲销多张借款/预付单";

    private static String check(JSONObject input) throws Exception {
        return Runner.run(input).getString("result");
    }

    @Test
    void everyLinkedPaybillMustTakePartInSettlement() throws Exception {
        assertEquals(String.format(NO_PAYBILL, "JK-41"), check(RunFiles.load("j117-paybill-check.json")));

        JSONObject input = RunFiles.load("j117-paybill-check.json");
        JSONArray paybills = input.getJSONObject("data").getJSONArray("cas_paybill");
        paybills.getJSONObject(1).getJSONObject("paymenttype").put("id", 61);
        // Only the payment type id of paybill 1 changed between the runs, so in the fixture that
        // type decides the failure.
        assertNull(check(input));

        // A paybill whose payment type is missing fails; links to other bills do not count.
        paybills.getJSONObject(1).remove("paymenttype");
        assertEquals(String.format(NO_PAYBILL, "JK-41"), check(input));
        // fluentRemove returns the array itself, so this chain drops tracker row 1 and then row 0;
        // removing the higher index first keeps row 0 in place.
        input.getJSONObject("data").getJSONArray("botp_billtracker").fluentRemove(1).fluentRemove(0);
        assertEquals(String.format(NO_PAYBILL, "JK-41"), check(input));
    }

    @Test
    void atMostOneSourceBillIsWrittenOff() throws Exception {
        assertNull(check(RunFiles.load("j117-single-writeoff.json")));
        // Each case gives the entry loan numbers, the second argument and the expected result. A
        // blank entry number next to JK-42 passes, because blank entries do not count. Two entry
        // numbers fail even with a blank argument, and any mix naming both JK-41 and JK-42 fails.
        String[][] cases = {
            {"[\"JK-41\",\"JK-42\"]", "[\"JK-41\"]", MANY},
            {"[\"JK-41\"]", "[\"JK-42\"]", MANY},
            {"[\"JK-41\"]", "[\"JK-41\",\"JK-42\"]", MANY},
            {"[\"\"]", "[\"JK-42\"]", null},
            {"[\"JK-41\",\"JK-42\"]", "[\"\"]", MANY},
        };
        for (String[] c : cases) {
            JSONObject input = RunFiles.load("j117-single-writeoff.json");
            JSONArray args = input.getJSONObject("call").getJSONArray("args");
            JSONArray rows = new JSONArray();
            for (Object no : JSON.parseArray(c[0])) {
                rows.add(new JSONObject().fluentPut("loanbillnov1", no));
            }
            args.getJSONObject(0).put("clearloanentry", rows);
            args.set(1, JSON.parseArray(c[1]));
            assertEquals(c[2], check(input), c[0] + " + " + c[1]);
        }
    }
}
