/*
 * Checks the travel and fee standard queries, each answered as text built from the fixture's data.
 * The helper call rewrites the method and arguments of the one fixture, so different service
 * methods run against the same data. The helper global also edits company parameters and
 * configuration. Assertions compare the composed Chinese sentences whole or by substring, so
 * wording and punctuation of the output are part of what is tested.
 */
package kd.fi.er.business.ai.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.runner.Runner;
import kd.fi.er.RunFiles;

class StandardOpenApiServiceTest {

    /**
     * Replaces method and args in place and returns the same object. The varargs become the
     * argument list, so passing no extra arguments sends an empty list.
     */
    private static JSONObject call(JSONObject input, String method, Object... args) {
        input.getJSONObject("call").put("method", method);
        input.getJSONObject("call").put("args", new JSONArray(java.util.Arrays.asList(args)));
        return input;
    }

    @Test
    void tripStandardOfTheUser() throws Exception {
        // Runs the fixture's own call unchanged. The result holds one text per transport kind and
        // one for accommodation.
        JSONObject result = Runner.run(RunFiles.load("j44-trip-standard.json")).getJSONObject("result");
        // The own company's air standard wins over the group's newer one.
        assertEquals("机票标准：商务舱、 经济舱。", result.getString("airStandard"));
        assertEquals("火车票标准：一等座。", result.getString("trainStandard"));
        assertEquals("轮船标准：未设置。", result.getString("shipStandard"));
        // Narrowed to the area of the city, with the high-season amount.
        assertEquals("住宿补助标准：1.出差地域：一线城市  标准类型：住宿费  币种：人民币  标准（人天）：600  旺季标准（人天）：800。。",
                result.getString("accommodationStandard"));
    }

    /**
     * Runs the global query for one city, with the high-season flag of parameter set 100001
     * switched off. That is why no high-season text may appear in the global results.
     */
    private static JSONObject global(boolean levelFilter) throws Exception {
        JSONObject input = call(RunFiles.load("j44-trip-standard.json"), "queryTripStandardGlobal", "广州");
        input.getJSONObject("parameters").getJSONObject("100001").put("enablehighseasontripstandard", false);
        if (levelFilter) {
            // put replaces the whole er_stdconfig list in the data, leaving only this filter row.
            input.getJSONObject("data").put("er_stdconfig", JSONArray.parseArray(
                    "[{\"id\": 1, \"key\": \"tripstand.query.filter\", \"value\": \"reimburselevel\"}]"));
        }
        return Runner.run(input).getJSONObject("result");
    }

    @Test
    void globalStandardsOfTheCompany() throws Exception {
        JSONObject result = global(false);
        String acc = result.getString("accommodationStandard");
        // No area holds the city: every standard is shown; per key the own company's wins; disabled ones are not shown.
        assertTrue(acc.contains("出差地域：一线城市  标准类型：住宿（住宿费）  币种：人民币  标准（人天）：600。"));
        assertTrue(acc.contains("出差地域：其他城市  标准类型：市内交通（市内交通费）  币种：人民币  （实报实销）。"));
        // Checks that the amounts 700 and 999 and the high-season label are all absent from the
        // accommodation text.
        assertFalse(acc.contains("700") || acc.contains("999") || acc.contains("旺季"));
        assertTrue(result.getString("vehicleStandard").contains("交通工具：火车  座位等级：二等座。"));

        // Filtered by the user's reimbursement level.
        result = global(true);
        // With the level filter, the city transport standard drops out and the vehicle text
        // shrinks to one numbered line.
        assertFalse(result.getString("accommodationStandard").contains("市内交通"));
        assertEquals("1.业务事项：国内差旅  交通工具：飞机  座位等级：商务舱、经济舱。", result.getString("vehicleStandard"));
    }

    @Test
    void feeStandardsAndMissingCompany() throws Exception {
        // queryMyFeeStandard is sent with an empty argument list.
        JSONArray fees = Runner.run(call(RunFiles.load("j44-trip-standard.json"), "queryMyFeeStandard"))
                .getJSONArray("result");
        // Only the user's own row and the user's department's standard; not another department's or a disabled one.
        assertEquals(2, fees.size());
        assertEquals("业务招待", fees.getJSONObject(0).getString("standardTypeName"));
        // Amounts are written with two decimals, and the optional other-standard text sits in its
        // own field.
        assertEquals("每月不超过800.00人民币", fees.getJSONObject(0).getString("standardDesc"));
        assertEquals("重要客户接待：不超过2000.00", fees.getJSONObject(0).getString("otherStandardDesc"));
        assertEquals("每季度不超过200.00人民币", fees.getJSONObject(1).getString("standardDesc"));

        JSONObject input = call(RunFiles.load("j44-trip-standard.json"), "queryTripStandard", "成都");
        // An org with no company in the data ends in an "error" string that names the org id.
        input.getJSONObject("context").put("orgId", 555);
        assertEquals("java.lang.IllegalStateException: 您所在组织“555”未查询到其所在的公司，请设置公司。",
                Runner.run(input).getString("error"));
    }
}
