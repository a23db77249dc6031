package kd.fi.er.business.ai.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.runner.Runner;
import kd.fi.er.RunFiles;

class DeptOpenApiServiceTest {

    private static List<String> ids(JSONArray depts) {
        List<String> out = new ArrayList<>();
        for (Object d : depts) {
            out.add(((JSONObject) d).getString("id"));
        }
        return out;
    }

    private static JSONArray withScope(String scope, String keyword) throws Exception {
        JSONObject input = RunFiles.load("j27-org-by-name.json");
        input.getJSONObject("parameters").getJSONObject("200").put("costdeptscope", scope);
        input.getJSONObject("call").getJSONArray("args").set(0, keyword);
        return Runner.run(input).getJSONArray("result");
    }

    @Test
    void orgsOfTheApplierCompanyWithAncestors() throws Exception {
        JSONArray result = Runner.run(RunFiles.load("j27-org-by-name.json")).getJSONArray("result");
        // Scope 2: the main position's company (华东) and its subordinates; 华南 is left out.
        assertEquals(Arrays.asList("300", "310"), ids(result));
        JSONObject group = result.getJSONObject(1);
        assertEquals(false, group.getBoolean("hasChildren"));
        assertEquals(Arrays.asList("300", "200", "100000"), ids(group.getJSONArray("ancestors")));
        assertEquals(true, result.getJSONObject(0).getBoolean("hasChildren"));
    }

    @Test
    void otherScopesAndNoMatch() throws Exception {
        // Scope 6: only the departments the user holds, part-time ones too.
        assertEquals(Arrays.asList("300", "410"), ids(withScope("6", "销售")));
        // Scope 10: the company and one level below, kept only with an org pattern other than 1/2.
        assertEquals(new JSONArray(), withScope("10", "销售"));
        // Unknown scope: every enabled match in view 01.
        assertEquals(Arrays.asList("300", "310", "410"), ids(withScope("99", "销售")));
        assertNull(withScope("2", "采购"));
    }
}
