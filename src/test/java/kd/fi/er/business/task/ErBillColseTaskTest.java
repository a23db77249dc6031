/*
 * Runs the bill close task through Runner on j01-bill-close.json. Bills are closed when their
 * modify time falls before a cutoff moved back by the company's billclosedelaydays. The closed
 * helper gathers the bill numbers of every saved entity and checks that each saved row has
 * billstatus "I".
 */
package kd.fi.er.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.runner.Runner;
import kd.fi.er.RunFiles;

class ErBillColseTaskTest {

    private static Set<String> closed(JSONObject out) {
        // A TreeSet sorts and merges the numbers, so the comparison ignores the order of entities
        // and rows.
        Set<String> billnos = new TreeSet<>();
        for (Object rows : out.getJSONObject("saved").values()) {
            for (Object row : (JSONArray) rows) {
                assertEquals("I", ((JSONObject) row).getString("billstatus"));
                billnos.add(((JSONObject) row).getString("billno"));
            }
        }
        return billnos;
    }

    @Test
    void closesPaidBillsWithVoucherModifiedBeforeCutoff() throws Exception {
        JSONObject out = Runner.run(RunFiles.load("j01-bill-close.json"));
        assertEquals(new TreeSet<>(java.util.Arrays.asList("DR-22", "RP-41", "TR-11", "TR-12")), closed(out));
    }

    @Test
    void delayDaysMoveTheCutoff() throws Exception {
        // A timestamp three days before now, in the format the fixture uses for modifytime.
        String threeDaysAgo = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                .format(new Date(System.currentTimeMillis() - 3L * 24 * 3600 * 1000));
        JSONObject input = RunFiles.load("j01-bill-close.json");
        JSONObject data = input.getJSONObject("data");
        // Emptying the other bill lists leaves the repayments as the only candidates.
        data.put("er_tripreimbursebill", new JSONArray());
        data.put("er_dailyreimbursebill", new JSONArray());
        data.put("er_publicreimbursebill", new JSONArray());
        JSONArray repayments = data.getJSONArray("er_repaymentbill");
        repayments.getJSONObject(0).put("modifytime", threeDaysAgo);
        // With the fixture's delay, a bill modified three days ago is still too recent to close.
        assertEquals(new TreeSet<>(), closed(Runner.run(input)));

        // With zero delay days the cutoff is the current time, so RP-41 closes.
        input.getJSONObject("parameters").getJSONObject("100000").put("billclosedelaydays", 0);
        assertEquals(new TreeSet<>(java.util.Arrays.asList("RP-41")), closed(Runner.run(input)));
    }
}
