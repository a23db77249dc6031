/*
 * Tests the base-data choice lookup, a form view kept in the session, and finding field keys by
 * their display caption. input() redates the daily apply bills into the past year so the usage
 * history counts them. query replaces the call arguments with a JSON array in this order: field
 * key, bill entity (with an optional ":" and business item number), page id, user id, name text,
 * number text. The view test opens a page through Runner, then calls the service directly with
 * that page id and closes it.
 */
package kd.fi.er.business.ai.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.MemStore;
import kd.bos.runner.Runner;
import kd.fi.er.RunFiles;
import kd.fi.er.business.ai.service.dto.BaseDataDTO;

class BaseDataOpenApiServiceTest {

    /** The F7 run's input with its bills dated within the past year, as the history counts them. */
    private static JSONObject input() throws Exception {
        JSONObject input = RunFiles.load("j25-f7-base-data.json");
        // days grows by 5 before each use, so the bills are dated 10, 15, 20 days ago and so on.
        int days = 5;
        for (Object bill : input.getJSONObject("data").getJSONArray("er_dailyapplybill")) {
            ((JSONObject) bill).put("bizdate", LocalDate.now().minusDays(days += 5).toString());
        }
        return input;
    }

    private static String ids(JSONArray items) {
        List<String> ids = new ArrayList<>();
        for (Object item : items) {
            ids.add(((JSONObject) item).getString("id"));
        }
        // An empty list joins to "", which the empty-result assertions rely on.
        return String.join(",", ids);
    }

    private static JSONObject query(JSONObject input, String args) throws Exception {
        // Only the arguments change; the method named in the run file stays.
        input.getJSONObject("call").put("args", JSON.parseArray(args));
        return Runner.run(input).getJSONObject("result");
    }

    @Test
    void frequentlyUsedAndAvailableChoices() throws Exception {
        JSONObject result = Runner.run(input()).getJSONObject("result");
        // 502 was chosen twice, 501 once; 503 only on a draft; 504 is disabled.
        assertEquals("502,501", ids(result.getJSONArray("frequentlyUsed")));
        // Available choices leave out those already in the frequently used list; 504 is in
        // neither.
        assertEquals("500,503", ids(result.getJSONArray("available")));
        JSONObject item = result.getJSONArray("frequentlyUsed").getJSONObject(1);
        assertEquals("出租车、地铁", item.getJSONObject("extFields").getString("description"));
        assertEquals("差旅及交通", item.getJSONObject("extFields").getString("parent"));
    }

    @Test
    void nameNumberLimitAndUnknownField() throws Exception {
        JSONObject input = input();
        // The name text is trimmed and narrows the available list to 500, while the frequently
        // used list keeps 502 and 501.
        JSONObject result = query(input, "[\"expenseitem\", \"er_dailyapplybill\", null, 1001, \" 交通 \", null]");
        assertEquals("502,501", ids(result.getJSONArray("frequentlyUsed")));
        assertEquals("500", ids(result.getJSONArray("available")));
        // An exact number wins; a part of one falls back to "like".
        result = query(input, "[\"expenseitem\", \"er_dailyapplybill\", null, 1001, null, \" FY03 \"]");
        assertEquals("", ids(result.getJSONArray("frequentlyUsed")));
        assertEquals("503", ids(result.getJSONArray("available")));
        // "FY0" matches no number exactly, so the lookup falls back to a partial match and finds
        // 500 and 503.
        result = query(input, "[\"expenseitem\", \"er_dailyapplybill\", null, 1001, null, \"FY0\"]");
        assertEquals("500,503", ids(result.getJSONArray("available")));

        // A configured limit of 1 cuts the available list to its first entry and adds a hint. The
        // frequently used list keeps both entries.
        input.getJSONObject("data").put("er_stdconfig",
                JSON.parseArray("[{\"id\": 1, \"key\": \"basedata.query.limit\", \"value\": \"1\"}]"));
        result = query(input, "[\"expenseitem\", \"er_dailyapplybill\", null, 1001, null, null]");
        assertEquals("500", ids(result.getJSONArray("available")));
        assertNotNull(result.getString("availableHint"));
        assertEquals(2, result.getJSONArray("frequentlyUsed").size());

        // An unknown field key gives two empty lists and no other keys.
        result = query(input, "[\"nosuchfield\", \"er_dailyapplybill\", null, 1001, null, null]");
        assertEquals("{\"frequentlyUsed\":[],\"available\":[]}", result.toJSONString());
    }

    @Test
    void aBusinessItemNarrowsTheExpenseItems() throws Exception {
        JSONObject input = input();
        // Business item ST71 lists 501 among its expense entries and 503 among its trip expense
        // entries.
        input.getJSONObject("data").put("er_standard_type", JSON.parseArray("[{\"id\": 71, \"number\": \"ST71\","
                + " \"entryentity\": [{\"expenseitem\": {\"_entity\": \"er_expenseitemedit\", \"id\": 501}}],"
                + " \"tripexpenseitementity\": [{\"tripexpenseitem\": {\"_entity\": \"er_expenseitemedit\", \"id\": 503}}]}]"));
        // With ":ST71" only those two items are left: 501 stays frequently used and 503 is
        // available.
        JSONObject result = query(input, "[\"expenseitem\", \"er_dailyapplybill:ST71\", null, 1001, null, null]");
        assertEquals("501", ids(result.getJSONArray("frequentlyUsed")));
        assertEquals("503", ids(result.getJSONArray("available")));
        // An unknown business item narrows nothing.
        result = query(input, "[\"expenseitem\", \"er_dailyapplybill:ST99\", null, 1001, null, null]");
        assertEquals("502,501", ids(result.getJSONArray("frequentlyUsed")));
        assertEquals("500,503", ids(result.getJSONArray("available")));
    }

    @Test
    void viewKeptInTheSessionUntilDestroyed() throws Exception {
        JSONObject input = input();
        // Opens the view through initFormView instead; the result is the page id.
        input.getJSONObject("call").put("method", "initFormView");
        input.getJSONObject("call").remove("types");
        input.getJSONObject("call").put("args", JSON.parseArray("[\"er_dailyapplybill:expense\", 1001]"));
        String pageId = Runner.run(input).getString("result");
        assertNotNull(pageId);

        BaseDataOpenApiService service = new BaseDataOpenApiService();
        // The service is called directly with the page id from the run and the same arguments as
        // the run file queries, and it finds the page in the current session.
        Map<String, Object> result = service.queryBaseData("expenseitem", null, pageId, 1001L, null, null);
        @SuppressWarnings("unchecked")
        List<BaseDataDTO> frequent = (List<BaseDataDTO>) result.get("frequentlyUsed");
        assertEquals("502", frequent.get(0).getId());
        // The page belongs to the caller: querying on it does not close it.
        assertEquals(0, MemStore.get().events().size());
        service.destroyFormView(pageId);
        assertEquals(1, MemStore.get().events().size());
        assertNull(kd.bos.mvc.SessionManager.getCurrent().getView(pageId));
    }

    @Test
    void fieldKeysByDisplayName() throws Exception {
        JSONArray result = Runner.run(RunFiles.load("j26-resolve-field-key.json")).getJSONArray("result");
        // A part of a name: every field whose caption holds it, the bill's first, then its entries'.
        assertEquals("bizdate,happendate", String.join(",", fieldKeys(result)));
        // The second match, happendate, is a date field.
        assertEquals("date", result.getJSONObject(1).getString("fieldType"));
    }

    private static List<String> fieldKeys(JSONArray fields) {
        List<String> keys = new ArrayList<>();
        for (Object f : fields) {
            keys.add(((JSONObject) f).getString("fieldKey"));
        }
        return keys;
    }

    @Test
    void exactCaptionAndNoMatch() throws Exception {
        JSONObject input = RunFiles.load("j26-resolve-field-key.json");
        // An exact caption gives a single basedata field with its base entity id.
        input.getJSONObject("call").put("args", JSON.parseArray("[\"费用项目\", \"er_dailyapplybill\"]"));
        JSONArray result = Runner.run(input).getJSONArray("result");
        assertEquals(1, result.size());
        assertEquals("er_expenseitemedit", result.getJSONObject(0).getString("baseEntityId"));

        input.getJSONObject("call").put("args", JSON.parseArray("[\"申请类型\", \"er_dailyapplybill\"]"));
        // A combo field comes back with its items, each with a caption.
        JSONObject combo = Runner.run(input).getJSONArray("result").getJSONObject(0);
        assertEquals("预算申请", combo.getJSONArray("comboItems").getJSONObject(1).getString("caption"));

        // A caption that is not on the bill, and a blank one, both give an empty list.
        input.getJSONObject("call").put("args", JSON.parseArray("[\"报销人\", \"er_dailyapplybill\"]"));
        assertEquals(0, Runner.run(input).getJSONArray("result").size());
        input.getJSONObject("call").put("args", JSON.parseArray("[\" \", \"er_dailyapplybill\"]"));
        assertEquals(0, Runner.run(input).getJSONArray("result").size());
    }
}
