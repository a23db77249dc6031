/*
 * Checks EntryCopyUtil's entry-copying helpers in two ways. The first way runs scenario files
 * through Runner and reads the call's arguments back as JSON: args[0] is the target entry after
 * the call, args[1] is the source, and records written during the run appear under "saved", keyed
 * by entity. The second way calls the helpers directly on entries that Runner.toObject builds from
 * JSON, after MemStore.reset(). The small helpers turn rows into plain lists, so a whole order of
 * ids or values can be checked with one assertion.
 */
package kd.fi.er.formplugin.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.HostDataModel;
import kd.bos.host.MemStore;
import kd.bos.runner.Runner;
import kd.fi.er.RunFiles;

class EntryCopyUtilTest {

    /**
     * Collects one field from each JSON row, in row order; a row without the field contributes
     * null, so the list always has one element per row.
     */
    private static List<Object> column(JSONArray rows, String field) {
        List<Object> out = new ArrayList<>();
        for (Object r : rows) {
            out.add(((JSONObject) r).get(field));
        }
        return out;
    }

    /** Rows of an entry "e" of a fresh object of the entity, from JSON. */
    private static DynamicObjectCollection entry(String entity, String rows) {
        // Nesting the rows under the key "e" lets Runner.toObject build them as that entity's
        // entry, and the same key reads the collection back.
        JSONObject head = new JSONObject();
        head.put("e", JSON.parseArray(rows));
        return Runner.toObject(entity, head).getDynamicObjectCollection("e");
    }

    /**
     * Primary keys of the rows in collection order; the assertions compare them with Long values
     * such as 5L.
     */
    private static List<Object> ids(DynamicObjectCollection rows) {
        List<Object> out = new ArrayList<>();
        for (DynamicObject r : rows) {
            out.add(r.getPkValue());
        }
        return out;
    }

    @Test
    void upsertUpdatesByIdAndAppendsTheRestAndCopyInsertsAtIndex() throws Exception {
        // Upsert: row 0 of the run's args is the target entry as it stands after the call.
        JSONArray target = Runner.run(RunFiles.load("j118-upsert-entry.json")).getJSONArray("args").getJSONArray(0);
        // Target rows 11 and 12 keep their places, and the source row that matched no id is
        // appended last with id 0.
        assertEquals(Arrays.asList(11, 12, 0), column(target, "id"));
        assertEquals(Arrays.asList(120, 80, 35), column(target, "expenseamount"));
        // the matched row's sub-entry is replaced by the source children in seq order
        assertEquals(Arrays.asList(212, 211), column(target.getJSONObject(0).getJSONArray("entryentity"), "id"));

        // Copy: rows 71 and 72 land at index 1, between the existing rows 11 and 12.
        target = Runner.run(RunFiles.load("j118-copy-entry-rows.json")).getJSONArray("args").getJSONArray(0);
        assertEquals(Arrays.asList(11, 71, 72, 12), column(target, "id"));
        // The copied row has no applyamount key at all, so that field is not carried over.
        assertFalse(target.getJSONObject(1).containsKey("applyamount"));
        // The copied row's sub-entry keeps its source ids 711 and 712, in order.
        assertEquals(Arrays.asList(711, 712), column(target.getJSONObject(1).getJSONArray("entryentity"), "id"));
    }

    @Test
    void coverWithAttachmentsKeepsRowsOfSameUrlAndSavesTheOthersAnew() throws Exception {
        JSONObject out = Runner.run(RunFiles.load("j118-cover-entry-attachments.json"));
        JSONArray target = out.getJSONArray("args").getJSONArray(0);
        // After covering, only rows 11 and 13 remain in the target.
        assertEquals(Arrays.asList(11, 13), column(target, "id"));
        JSONArray atts = target.getJSONObject(0).getJSONArray("attachmentfield");
        // The first attachment still refers to basedata 501, whereas the second (checked below)
        // refers to a record saved during the run.
        assertEquals(501, atts.getJSONObject(0).getJSONObject("fbasedataid").get("id"));
        JSONArray saved = out.getJSONObject("saved").getJSONArray("bd_attachment");
        // Only the two files hotel.jpg and dinner.png are saved as new bd_attachment records, in
        // this order; type is the file extension and size is in bytes.
        assertEquals(Arrays.asList("hotel.jpg", "dinner.png"), column(saved, "name"));
        assertEquals(Arrays.asList("jpg", "png"), column(saved, "type"));
        assertEquals(Arrays.asList(4096, 1024), column(saved, "size"));
        // The second attachment of row 11 is linked by fbasedataid_id to the first newly saved
        // record.
        assertEquals(saved.getJSONObject(0).get("id"), atts.getJSONObject(1).get("fbasedataid_id"));
        // the source's attachments are emptied
        for (Object r : out.getJSONArray("args").getJSONArray(1)) {
            assertTrue(((JSONObject) r).getJSONArray("attachmentfield").isEmpty());
        }
    }

    @Test
    void idMatchingRulesOfDifUpdateAndCover() {
        // Resets the in-memory store before any object is built here, so these ids do not mix with
        // data left by other tests.
        MemStore.reset();
        DynamicObjectCollection target = entry("er_a", "[{\"id\":1,\"amount\":10}]");
        // Source rows 5, 1, 5 against target row 1 at index 0: id 1 already exists, so it is
        // skipped and keeps amount 10 (not 99); id 5 is inserted once despite appearing twice; and
        // index 0 puts it first, giving 5, 1.
        EntryCopyUtil.copyDifColl2TargetColl(target,
                entry("er_b", "[{\"id\":5,\"amount\":50},{\"id\":1,\"amount\":99},{\"id\":5,\"amount\":55}]"), 0);
        assertEquals(Arrays.asList(5L, 1L), ids(target));
        assertEquals(10, target.get(1).getInt("amount"));
        // inserted values are marked changed
        DynamicObject inserted = target.get(0);
        // The change flag is checked per property, through the ordinal of amount in the row's
        // type.
        assertTrue(inserted.getDataEntityState().isBizChanged(
                inserted.getDynamicObjectType().getProperty("amount").getOrdinal()));

        target = entry("er_a", "[{\"id\":1,\"amount\":10},{\"id\":2,\"amount\":20}]");
        // With no matching id, target 1, 2 becomes 2, 5: row 1 (index 0) is gone and source row 5
        // comes last.
        EntryCopyUtil.updateColl2TargetColl(target, entry("er_b", "[{\"id\":5,\"amount\":50}]"), 0);
        assertEquals(Arrays.asList(2L, 5L), ids(target));
        target = entry("er_a", "[{\"id\":1,\"amount\":10},{\"id\":2,\"amount\":20}]");
        // With a matching id, the target row keeps its place and takes the source value, so amount
        // 10 becomes 15.
        EntryCopyUtil.updateColl2TargetColl(target, entry("er_b", "[{\"id\":1,\"amount\":15}]"), 0);
        assertEquals(Arrays.asList(1L, 2L), ids(target));
        assertEquals(15, target.get(0).getInt("amount"));

        // Row 2 has no amount, and row 3 is held by reference to check identity after covering.
        target = entry("er_a", "[{\"id\":1,\"amount\":10},{\"id\":2},{\"id\":3,\"amount\":30}]");
        DynamicObject kept = target.get(2);
        // Covering target 1, 2, 3 with source 3, 4 keeps only the ids in the source, in source
        // order: 3, 4.
        EntryCopyUtil.newCollCoverTargetColl(target, entry("er_b", "[{\"id\":3,\"amount\":33},{\"id\":4,\"amount\":40}]"));
        assertEquals(Arrays.asList(3L, 4L), ids(target));
        // The surviving row is the same object as before, updated in place to 33, not a new copy.
        assertTrue(kept == target.get(0));
        assertEquals(33, kept.getInt("amount"));
    }

    @Test
    void copyEntryToModelKeepsSourceIdButNotSeqAndSkipsNestedEntries() {
        MemStore.reset();
        // The source row carries an id, a seq of 4 and a nested sub entry; the target starts with
        // a different row, 9.
        JSONObject src = JSON.parseObject("{\"e\":[{\"id\":7,\"seq\":4,\"amount\":70,\"sub\":[{\"id\":71}]}]}");
        JSONObject tar = JSON.parseObject("{\"e\":[{\"id\":9,\"seq\":1,\"amount\":90}]}");
        HostDataModel target = new HostDataModel(Runner.toObject("er_x", tar));
        // Only the entry named "e" is copied from the source model into the target model.
        EntryCopyUtil.copyEntry2TargetEntry(new HostDataModel(Runner.toObject("er_x", src)), target,
                Collections.singleton("e"));
        DynamicObjectCollection rows = target.getEntryEntity("e");
        // Target row 9 is replaced: the entry now holds a single row with the source id 7.
        assertEquals(Arrays.asList(7L), ids(rows));
        assertEquals(70, rows.get(0).getInt("amount"));
        // seq is not copied: it reads null rather than 4 or 1.
        assertNull(rows.get(0).get("seq"));
        // The nested sub entry is not copied, so its collection is empty rather than holding row
        // 71.
        assertTrue(rows.get(0).getDynamicObjectCollection("sub").isEmpty());
    }
}
