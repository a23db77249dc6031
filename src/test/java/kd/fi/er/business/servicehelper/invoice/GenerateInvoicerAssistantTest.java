/*
 * Reads the invoice settings of a supplier and organization, both through Runner on
 * j120-invoice-setting.json and by direct calls. Each service item comes back as one flat map. A
 * second test shows that a result read earlier is kept in the thread cache until
 * ThreadCache.clear().
 */
package kd.fi.er.business.servicehelper.invoice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.ThreadCache;
import kd.bos.host.MemStore;
import kd.bos.runner.Runner;
import kd.fi.er.RunFiles;

class GenerateInvoicerAssistantTest {

    @Test
    void flattensTheEnabledSettingOfTheSupplier() throws Exception {
        // Every row is for ctrip, with one row per service item in the order air, stay, taxi.
        JSONArray rows = Runner.run(RunFiles.load("j120-invoice-setting.json")).getJSONArray("result");
        List<String> items = new ArrayList<>();
        for (Object r : rows) {
            JSONObject row = (JSONObject) r;
            assertEquals("ctrip", row.getString("server"));
            items.add(row.getString("serviceitem") + "=" + row.getString("deductrate"));
        }
        assertEquals(Arrays.asList("air=0.09", "stay=0.06", "taxi=0.035"), items);
    }

    @Test
    void settingIsKeptPerSupplierForOneAction() throws Exception {
        Runner.run(RunFiles.load("j120-invoice-setting.json"));
        // Disabling stored setting 32, which the empty ctrip result after the cache clear shows to
        // be ctrip's, does not change what is returned yet.
        MemStore.get().find("er_invoicesetting", 32L).set("enable", "0");
        assertEquals(3, GenerateInvoicerAssistant.getInvoiceSetting("ctrip", 100000L).size());
        List<Map<String, String>> didi = GenerateInvoicerAssistant.getInvoiceSetting("didi", 100000L);
        assertEquals("0.03", didi.get(0).get("deductrate"));
        // A supplier with no setting gives an empty list.
        assertTrue(GenerateInvoicerAssistant.getInvoiceSetting("meituan", 100000L).isEmpty());
        // The next action reads the store again.
        ThreadCache.clear();
        assertTrue(GenerateInvoicerAssistant.getInvoiceSetting("ctrip", 100000L).isEmpty());
    }
}
