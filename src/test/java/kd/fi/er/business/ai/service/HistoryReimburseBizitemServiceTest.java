/*
 * Tests the user habit memory built from past reimbursement bills. Before each run, the fixture
 * bills' dates are rewritten relative to the current day, so the one-year window gives the same
 * answer on any day. numbers lists the standard-type numbers in result order. The second test
 * reuses one edited input for three calls: first with more types added, then the JSON-string
 * variant, then the user check.
 */
package kd.fi.er.business.ai.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.runner.Runner;
import kd.fi.er.RunFiles;

class HistoryReimburseBizitemServiceTest {

    private static String daysAgo(int days) {
        // 24L keeps the arithmetic in long: 370 days is 31,968,000,000 ms, which would overflow an
        // int product.
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - days * 24L * 3600 * 1000));
    }

    /** The run file with its bills dated relative to today: DR-64 more than a year back, the others a month back. */
    private static JSONObject input() throws Exception {
        JSONObject input = RunFiles.load("j24-habit-memory.json");
        JSONObject data = input.getJSONObject("data");
        for (String bill : new String[]{"er_dailyreimbursebill", "er_tripreimbursebill"}) {
            for (Object row : data.getJSONArray(bill)) {
                JSONObject r = (JSONObject) row;
                // DR-64 is set 370 days back, beyond a year, and every other daily or trip bill 30
                // days back, inside it.
                r.put("bizdate", "DR-64".equals(r.getString("billno")) ? daysAgo(370) : daysAgo(30));
            }
        }
        return input;
    }

    private static List<String> numbers(JSONArray combinations) {
        List<String> out = new ArrayList<>();
        for (Object c : combinations) {
            out.add(((JSONObject) c).getString("biz_item_number"));
        }
        return out;
    }

    @Test
    void standardTypesOfItemsClaimedInThePastYear() throws Exception {
        JSONObject memory = Runner.run(input()).getJSONObject("result").getJSONObject("user_habit_memory");
        assertEquals("2001", memory.getString("submitter_id"));
        // Daily and trip bills of the user in status E/F/G/I; drafts, other users, old bills and
        // disabled types are left out; a type linked to two claimed items appears once.
        assertEquals(java.util.Arrays.asList("ST01", "ST02", "ST03"), numbers(memory.getJSONArray("frequent_combinations")));
    }

    @Test
    void atMostTwentyTypesAndUnknownUsers() throws Exception {
        JSONObject input = input();
        JSONArray types = input.getJSONObject("data").getJSONArray("er_standard_type");
        // Adds 25 enabled types in status C, each linked to item 503. Together with the three
        // types already found, that exceeds 20, and the list is capped at exactly 20.
        for (int i = 0; i < 25; i++) {
            types.add(JSON.parseObject("{\"id\": " + (7100 + i) + ", \"number\": \"X" + i + "\", \"status\": \"C\", \"enable\": \"1\","
                    + " \"entryentity\": [{\"expenseitem\": {\"_entity\": \"er_expenseitemedit\", \"id\": 503}}]}"));
        }
        assertEquals(20, Runner.run(input).getJSONObject("result").getJSONObject("user_habit_memory")
                .getJSONArray("frequent_combinations").size());

        input.getJSONObject("call").put("method", "queryUserHabitMemoryAsJson");
        input.getJSONObject("call").put("args", JSON.parseArray("[9999]"));
        // An unknown user still gets an object with its id as a string and an empty combination
        // list.
        assertEquals("{\"user_habit_memory\":{\"submitter_id\":\"9999\",\"frequent_combinations\":[]}}",
                Runner.run(input).getString("result"));

        input.getJSONObject("call").put("method", "isValidUser");
        // isValidUser still has args [9999] from the previous call and returns false; user 2001
        // returns true.
        assertEquals(false, Runner.run(input).getBoolean("result"));
        input.getJSONObject("call").put("args", JSON.parseArray("[2001]"));
        assertEquals(true, Runner.run(input).getBoolean("result"));
    }
}
