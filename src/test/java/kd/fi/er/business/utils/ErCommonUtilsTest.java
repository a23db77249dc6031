/*
 * Tests ErCommonUtils parameter reads, the resend counter and money formatting. Runner executes a
 * JSON run file and leaves its input in MemStore. The parameter tests run the fixture first and
 * then call ErCommonUtils directly on the same thread. Some of them then edit the stored input
 * after a read, which separates getters that reuse a per-thread copy from getters that reread the
 * store. The money test needs no fixture.
 */
package kd.fi.er.business.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.MemStore;
import kd.bos.runner.Runner;
import kd.fi.er.RunFiles;

class ErCommonUtilsTest {

    /**
     * Returns the live parameter object stored under the given key, so a put on it changes what
     * later reads of the store see.
     */
    private static JSONObject params(String key) {
        return MemStore.get().input().getJSONObject("parameters").getJSONObject(key);
    }

    @Test
    void readsExpenseParameterWhateverTheNameCase() throws Exception {
        JSONObject out = Runner.run(RunFiles.load("j121-em-parameter.json"));
        assertEquals("1", out.getString("result"));
    }

    @Test
    void companyParametersAreLoadedOncePerThread() throws Exception {
        Runner.run(RunFiles.load("j121-em-parameter.json"));
        // Company 100001 starts with "1" in the fixture. After the edit, getEMParameter still
        // answers "1", even when asked with a differently cased name, while getEMParameterUpdate
        // rereads and answers "3".
        params("10MYBGBYHXDU/100001").put("costorgusemode", "3");
        assertEquals("1", ErCommonUtils.getEMParameter(100001L, "costOrgUseMode"));
        assertEquals("3", ErCommonUtils.getEMParameterUpdate(100001L, "costorgusemode"));
        // A null company id gives null rather than an exception.
        assertNull(ErCommonUtils.getEMParameter((Long) null, "costorgusemode"));
        Map<Long, Object> expected = new HashMap<>();
        expected.put(100001L, "3");
        expected.put(100002L, "2");
        // The list overload returns a map from company id to value, and it already sees the edited
        // "3" for 100001.
        assertEquals(expected, ErCommonUtils.getEMParameter(Arrays.asList(100001L, 100002L), "costorgusemode"));
    }

    @Test
    void savingOneParameterKeepsTheOthersAndIsReadBackInTheSameThread() throws Exception {
        Runner.run(RunFiles.load("j121-em-parameter.json"));
        // This read fills the thread copy first. The assertions then show that the save reaches
        // both that copy and the store, and that the company's other parameters keep their fixture
        // values.
        ErCommonUtils.getEMParameter(100001L, "tripdateselectrange");
        ErCommonUtils.saveEMParameter(100001L, "tripdateselectrange", "2");
        assertEquals("2", ErCommonUtils.getEMParameter(100001L, "tripdateselectrange"));
        assertEquals("2", ErCommonUtils.getEMParameterUpdate(100001L, "tripdateselectrange"));
        assertEquals("1", ErCommonUtils.getEMParameterUpdate(100001L, "costorgusemode"));
        assertEquals("2", ErCommonUtils.getEMParameterUpdate(100001L, "costcenterselectrange"));
    }

    @Test
    void resendCountAlternatesUntilRemoved() throws Exception {
        Runner.run(RunFiles.load("j121-em-parameter.json"));
        // Successive reads of one key alternate 0, 1, 0. Removing the key makes the next read
        // start again at 0.
        assertEquals(0, ErCommonUtils.getResendCountFromAppCache("mail-1"));
        assertEquals(1, ErCommonUtils.getResendCountFromAppCache("mail-1"));
        assertEquals(0, ErCommonUtils.getResendCountFromAppCache("mail-1"));
        ErCommonUtils.removeKeyFromAppCache("mail-1");
        assertEquals(0, ErCommonUtils.getResendCountFromAppCache("mail-1"));
    }

    @Test
    void moneyIsRoundedHalfEvenAndBandedByUnit() {
        // Half-even rounding at two places: 1234567.895 goes up to .90 because 9 is odd, while
        // 2.345 stays at 2.34 because 4 is even.
        assertEquals("1,234,567.90", ErCommonUtils.getFormattedMoneyString(new BigDecimal("1234567.895"), 2));
        assertEquals("2.34", ErCommonUtils.getFormattedMoneyString(new BigDecimal("2.345"), 2));
        // 999 stays in 元. 5000 is shown as 0.50 万元, which is divided by 10,000, and 2500000 as
        // 2.50 百万元, which is divided by 1,000,000.
        assertArrayEquals(new String[]{"999.00", "元"},
                ErCommonUtils.getFormattedMoneyStringWithUnit(new BigDecimal("999"), 2));
        assertArrayEquals(new String[]{"0.50", "万元"},
                ErCommonUtils.getFormattedMoneyStringWithUnit(new BigDecimal("5000"), 2));
        assertArrayEquals(new String[]{"2.50", "百万元"},
                ErCommonUtils.getFormattedMoneyStringWithUnit(new BigDecimal("2500000"), 2));
    }
}
