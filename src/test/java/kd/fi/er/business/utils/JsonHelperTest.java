/*
 * Exercises JsonHelper through fixtures run by Runner and through direct static calls. One fixture
 * builds a typed node tree from a sample, others compare data against a filter and assemble a
 * request body. JSON is flattened into maps keyed by paths such as "a.b.[0].c", filtered by
 * comparing leaf values with an operator, and rebuilt from such maps. Further cases fill a result
 * map from mapping records built as DynamicObjects and check the helpers that rewrite the array
 * indexes inside path keys.
 */
package kd.fi.er.business.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.runner.Runner;
import kd.fi.er.RunFiles;

class JsonHelperTest {

    /** A mapping plugin named by "class.method" in mapdesign. */
    public static class Handler {
        public Object upper(Row row, String field) {
            return row.getString(field).toUpperCase();
        }
    }

    /**
     * Children are matched by their full path id; a missing id fails the test with that id in the
     * message.
     */
    private static JSONObject child(JSONObject node, String id) {
        for (Object c : node.getJSONArray("children")) {
            if (id.equals(((JSONObject) c).getString("id"))) {
                return (JSONObject) c;
            }
        }
        throw new AssertionError("no node " + id);
    }

    /**
     * Arguments alternate key and value. The LinkedHashMap keeps insertion order, so the helpers
     * see the keys in the order written. An odd count throws ArrayIndexOutOfBoundsException.
     */
    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    @Test
    void buildsTreeComparesAndAssemblesThroughTheStart() throws Exception {
        JSONObject root = JSON.parseObject(Runner.run(RunFiles.load("j119-json-tree.json")).getString("result"));
        // An array element's node id ends in ".[0]", and its data is flagged isArray.
        JSONObject items = child(root, "items.[0]");
        assertEquals(Boolean.TRUE, items.getJSONObject("data").getBoolean("isArray"));
        // Leaf types are inferred from the sample values: amt becomes decimal, deptid becomes
        // long, and an array of strings gives string.
        assertEquals("decimal", child(items, "items.[0].amt").getJSONObject("data").getString("type"));
        assertEquals("long", child(child(root, "applier"), "applier.deptid").getJSONObject("data").getString("type"));
        assertEquals("string", child(root, "tags.[0]").getJSONObject("data").getString("type"));

        JSONObject kept = Runner.run(RunFiles.load("j119-json-compare.json")).getJSONObject("result");
        // Only these three flattened keys survive the compare fixture.
        assertEquals(new TreeSet<>(Arrays.asList("head.billno", "rows.[0].amt", "rows.[0].expense")),
                new TreeSet<>(kept.keySet()));

        JSONObject body = Runner.run(RunFiles.load("j119-json-param.json")).getJSONObject("result");
        assertEquals("E001", body.getJSONObject("head").getJSONObject("applier").getString("number"));
        assertEquals("taxi", body.getJSONArray("items").getJSONObject(0).getString("expense"));
        // The assembled body has no "other" key at all, rather than an empty one.
        assertFalse(body.containsKey("other"));
    }

    @Test
    void sampleMustBeAnObjectOfKnownTypes() {
        // The sample must be a JSON object, so a top-level array is rejected. An integer beyond
        // the long range raises IllegalArgumentException instead.
        assertThrows(KDBizException.class, () -> JsonHelper.initJSON("[1,2]"));
        assertThrows(IllegalArgumentException.class,
                () -> JsonHelper.initJSON("{\"seq\": 123456789012345678901234}"));
    }

    @Test
    void conditionsRemoveOnlyLevelsPassingEveryFilterKey() {
        // There are three rows: taxi/5, hotel/20 and flight/30.
        Map<String, Object> old = map("rows.[0].expense", "taxi", "rows.[0].amt", 5, "rows.[1].expense", "hotel",
                "rows.[1].amt", 20, "rows.[2].expense", "flight", "rows.[2].amt", 30);
        // A row is removed only if every filter key passes. Row 1 passes both (hotel is listed and
        // 20 is listed), so only it goes. Row 0 fails on amt 5, and row 2 fails on flight. The
        // kept keys keep their indexes 0 and 2.
        Map<String, Object> left = JsonHelper.compareTwoMaps(old,
                map("rows.[0].amt", "20,30", "rows.[0].expense", "hotel,taxi"), "in");
        assertEquals(new TreeSet<>(Arrays.asList("rows.[0].amt", "rows.[0].expense", "rows.[2].amt",
                "rows.[2].expense")), new TreeSet<>(left.keySet()));
        // a filter key that no old key passes keeps every level
        assertEquals(4, JsonHelper.compareTwoMaps(left, map("rows.[0].amt", 5, "rows.[0].expense", "x"), "=").size());

        // a filter without arrays decides for the whole text
        String bill = "{\"head\":{\"amount\":100},\"rows\":[{\"amt\":5}]}";
        // The filter has no array, so 100 > 50 removes the whole text, while 100 > 150 keeps all
        // of it.
        assertTrue(JsonHelper.compareTwoJson(bill, "{\"head\":{\"amount\":50}}", ">").isEmpty());
        assertEquals(JSON.parseObject(bill), JsonHelper.compareTwoJson(bill, "{\"head\":{\"amount\":150}}", ">"));

        // only leaf values are compared, not the arrays kept whole under their bare keys
        String rows = "{\"rows\":[{\"amt\":300},{\"amt\":120}]}";
        // Row 0 (300) passes the filter and is removed. Its slot stays as null, so row 1 keeps
        // index 1.
        JSONObject left120 = JSON.parseObject("{\"rows\":[null,{\"amt\":120}]}");
        assertEquals(left120, JsonHelper.compareTwoJson(rows, "{\"rows\":[{\"amt\":200}]}", ">"));
        assertEquals(left120, JsonHelper.compareTwoJson(rows, "{\"rows\":[{\"amt\":300}]}", "="));
        // rows of an array below the top level stay removed, as at the top level
        assertEquals(JSON.parseObject("{\"bill\":{\"rows\":[null,{\"amt\":120}]}}"), JsonHelper.compareTwoJson(
                "{\"bill\":{\"rows\":[{\"amt\":300},{\"amt\":120}]}}", "{\"bill\":{\"rows\":[{\"amt\":200}]}}", ">"));
        // a null value is compared, and one row's two scalar elements are removed once
        assertEquals(JSON.parseObject("{\"rows\":[null,{\"amt\":5}]}"),
                JsonHelper.compareTwoJson("{\"rows\":[{\"amt\":null},{\"amt\":5}]}", "{\"rows\":[{\"amt\":5}]}", "!="));
        // Both "x" and "y" pass != "q", yet row 0 leaves a single null and not two.
        assertEquals(JSON.parseObject("{\"rows\":[null,{\"t\":[\"q\"]}]}"), JsonHelper.compareTwoJson(
                "{\"rows\":[{\"t\":[\"x\",\"y\"]},{\"t\":[\"q\"]}]}", "{\"rows\":[{\"t\":[\"q\"]}]}", "!="));
    }

    @Test
    void flattensWithoutEmptyRowsAndRebuildsByPath() {
        Map<String, Object> flat = new LinkedHashMap<>();
        // The null, {} and [] elements produce no keys, so the two real rows are renumbered 0 and
        // 1. The array's own key "a.b" is added after its elements.
        JsonHelper.convertJsonToMap(JSON.parseObject("{\"a\":{\"b\":[null,{},{\"c\":1},[],{\"c\":2}]}}"), "", flat);
        assertEquals(Arrays.asList("a.b.[0].c", "a.b.[1].c", "a.b"), Arrays.asList(flat.keySet().toArray()));
        // Rebuilding the flat map gives back the array without the empty elements.
        assertEquals(JSON.parseObject("{\"a\":{\"b\":[{\"c\":1},{\"c\":2}]}}"), JsonHelper.convertMapToJson(flat));

        // Only index 1 is given, so index 0 is filled with null.
        assertEquals(JSON.parseObject("{\"r\":[null,{\"c\":3}]}"), JsonHelper.convertMapToJson(map("r.[1].c", 3)));
        // The string "[\"x\"]" is parsed into an array, and "data.note", which has no index, lands
        // in row 0.
        JSONObject assembled = JsonHelper.newConvertMapToJson(map("data.[0].id", 1, "data.[0].tags", "[\"x\"]",
                "data.[1].id", 2, "data.note", "n"));
        JSONArray data = assembled.getJSONArray("data");
        assertEquals(2, data.size());
        assertEquals("x", data.getJSONObject(0).getJSONArray("tags").getString(0));
        assertEquals("n", data.getJSONObject(0).getString("note"));
        // a row after an index gap keeps its fields together
        data = JsonHelper.newConvertMapToJson(map("d.[0].id", 1, "d.[2].id", 3, "d.[2].name", "c")).getJSONArray("d");
        assertEquals("c", data.getJSONObject(2).getString("name"));
        assertEquals(3, data.getJSONObject(2).getIntValue("id"));
    }

    @Test
    void mappingTakesValueFromRowConstantDesignOrPlugin() {
        DynamicObject src = Runner.toObject("bill", JSONObject.parseObject("{\"billno\":\"bx-7\"}"));
        // The row is taken from a one-object DataSet that exposes only the billno field.
        Row row = new DataSet(Collections.singletonList(src), Collections.singletonList("billno")).next();
        Map<String, Object> ret = new HashMap<>();
        // The columns are the result key, mapstatus, maptype, mapdesign, mapsourcefield and
        // mapsourcefieldext. Type 1 reads the row field, 2 takes the source text as a constant, 3
        // takes mapdesign and 4 calls a plugin. Status "0" is skipped.
        String[][] mappings = {
                {"fromRow", "1", "1", "", "billno", ""},
                {"constant", "1", "2", "", "CNY", ""},
                {"design", "1", "3", "fixed", "", ""},
                {"plugin", "1", "4", JsonHelper.class.getName() + "Test$Handler.upper", "billno", ""},
                {"ext", "1", "2", "", "base", "ext"},
                {"off", "0", "2", "", "x", ""}};
        for (String[] m : mappings) {
            DynamicObject mapping = new DynamicObject();
            mapping.set("mapstatus", m[1]);
            mapping.set("maptype", m[2]);
            mapping.set("mapdesign", m[3]);
            mapping.set("mapsourcefield", m[4]);
            mapping.set("mapsourcefieldext", m[5]);
            // maptypeext "2" is set only when an ext source is given, and the ext value "ext" then
            // wins over "base".
            if (!m[5].isEmpty()) {
                mapping.set("maptypeext", "2");
            }
            JsonHelper.dealList(m[0], ret, mapping, row);
        }
        assertEquals("bx-7", ret.get("fromRow"));
        assertEquals("CNY", ret.get("constant"));
        assertEquals("fixed", ret.get("design"));
        assertEquals("BX-7", ret.get("plugin"));
        assertEquals("ext", ret.get("ext"));
        assertFalse(ret.containsKey("off"));

        DynamicObject missing = new DynamicObject();
        missing.set("mapstatus", "1");
        missing.set("maptype", "4");
        missing.set("mapdesign", "kd.fi.er.NoSuchHandler.convert");
        // A mapdesign class that cannot be found is reported as KDBizException.
        assertThrows(KDBizException.class, () -> JsonHelper.dealList("x", ret, missing, row));
    }

    @Test
    void pathKeysMoveToTheNextRow() {
        // The first index, [0], is kept and every later index is set to 0.
        assertEquals("a.b.[0].[0].c.[0].d", JsonHelper.getZeroKey("a.b.[0].[1].c.[2].d"));
        Map<String, Object> keys = map("a.b.[1].[0].c.[0].d", 1);
        // The candidate key is looked up in the given map. The same lookup on an empty map returns
        // "".
        assertEquals("a.b.[1].[0].c.[0].d", JsonHelper.getAddKey("a.b.[0].[2].c.[2].d", keys, "c"));
        assertEquals("", JsonHelper.getAddKey("a.b.[0].[2].c.[2].d", map(), "c"));
        // The index before "c" moves from 0 to 1, and every index after it goes back to 0.
        assertEquals("a.b.[1].c.[0].d",
                JsonHelper.getNextAvailableKey("a.b.[0].c.[2].d", map("a.b.[1].c.[0].d", 1), "c"));
        // The result is built from the prefix "a.b", the index [2] of the second key and the field
        // c of the third.
        assertEquals("a.b.[2].c", JsonHelper.getJkey("a.b", "a.b.[2].x", "a.b.[0].c"));
    }
}
