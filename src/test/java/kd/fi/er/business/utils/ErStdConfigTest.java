/*
 * Tests ErStdConfig reads of er_stdconfig rows from the j120 fixture. A missing key is remembered
 * at two levels: the thread cache and a region of the app cache. The test writes a row straight
 * into MemStore after a miss. It then clears ThreadCache and AppCache one at a time to show that
 * the row is seen only once both levels forget the miss.
 */
package kd.fi.er.business.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.ThreadCache;
import kd.bos.entity.cache.AppCache;
import kd.bos.host.MemStore;
import kd.bos.runner.Runner;
import kd.fi.er.RunFiles;

class ErStdConfigTest {

    @Test
    void readsTypedSettingFromStdConfigTable() throws Exception {
        // The fixture's own call returns a typed setting, which is read as 80.
        JSONObject out = Runner.run(RunFiles.load("j120-std-config.json"));
        assertEquals(80, out.getIntValue("result"));
    }

    @Test
    void absentKeyIsRememberedInThreadAndRegion() throws Exception {
        JSONObject input = RunFiles.load("j120-std-config.json");
        input.getJSONObject("call").put("method", "get");
        // get on a key with no row returns null and records the absence at both cache levels.
        input.getJSONObject("call").put("args", Arrays.asList("er.new.switch"));
        assertNull(Runner.run(input).get("result"));

        JSONObject row = new JSONObject();
        row.put("id", 9);
        row.put("key", "er.new.switch");
        row.put("value", "7");
        // The row is added only after the miss, so the next two reads still answer null.
        MemStore.get().table("er_stdconfig").put(9L, Runner.toObject("er_stdconfig", row));
        // Second read in the same thread: the thread entry says "absent".
        assertNull(ErStdConfig.get("er.new.switch"));
        // A new thread cache still stops at the region's NULL marker.
        ThreadCache.clear();
        assertNull(ErStdConfig.get("er.new.switch"));
        ThreadCache.clear();
        AppCache.clear();
        assertEquals("7", ErStdConfig.get("er.new.switch"));
        // A blank value counts as absent.
        assertNull(ErStdConfig.get("intranet"));
    }

    @Test
    void typedGettersApplyTheirOwnRulesAndDefaults() throws Exception {
        Runner.run(RunFiles.load("j120-std-config.json"));
        // getIntValue takes its fallback as the second argument; here the result is 50.
        assertEquals(50, ErStdConfig.getIntValue("invoicecloud.sync.batchsize", 50));
        // isValueTrue knows only 0 and 1; getBoolean parses true in any case.
        assertFalse(ErStdConfig.isValueTrue("invoice.autosubmit", false));
        assertTrue(ErStdConfig.getBoolean("invoice.autosubmit"));
        // The configured list keeps its order: er, ssc, ap.
        assertEquals(Arrays.asList("er", "ssc", "ap"), ErStdConfig.getBillLockAppId());
        assertTrue(ErStdConfig.isProduct());
    }
}
