package kd.fi.er.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.runner.Runner;

class ErBillColseTaskTest {

    static JSONObject runFile(String name) throws Exception {
        try (InputStream in = ErBillColseTaskTest.class.getResourceAsStream("/runs/" + name)) {
            byte[] bytes = new byte[in.available()];
            int n = 0;
            while (n < bytes.length) {
                n += in.read(bytes, n, bytes.length - n);
            }
            return JSON.parseObject(new String(bytes, StandardCharsets.UTF_8));
        }
    }

    private static Set<String> closed(JSONObject out) {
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
        JSONObject out = Runner.run(runFile("j01-bill-close.json"));
        assertEquals(new TreeSet<>(java.util.Arrays.asList("DR-22", "RP-41", "TR-11", "TR-12")), closed(out));
    }

    @Test
    void delayDaysMoveTheCutoff() throws Exception {
        String threeDaysAgo = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                .format(new Date(System.currentTimeMillis() - 3L * 24 * 3600 * 1000));
        JSONObject input = runFile("j01-bill-close.json");
        JSONObject data = input.getJSONObject("data");
        data.put("er_tripreimbursebill", new JSONArray());
        data.put("er_dailyreimbursebill", new JSONArray());
        data.put("er_publicreimbursebill", new JSONArray());
        JSONArray repayments = data.getJSONArray("er_repaymentbill");
        repayments.getJSONObject(0).put("modifytime", threeDaysAgo);
        assertEquals(new TreeSet<>(), closed(Runner.run(input)));

        input.getJSONObject("parameters").getJSONObject("100000").put("billclosedelaydays", 0);
        assertEquals(new TreeSet<>(java.util.Arrays.asList("RP-41")), closed(Runner.run(input)));
    }
}
