package kd.fi.er.business.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.FileStore;
import kd.bos.runner.Runner;
import kd.fi.er.RunFiles;

class AttachmentUtilsTest {

    private static final byte[] PNG = "\u0089PNG\r\n\u001a\n\u0000\u0000\u0000\rIHDR itinerary".getBytes(StandardCharsets.ISO_8859_1);

    private static JSONObject load(String name) throws Exception {
        return RunFiles.load(name);
    }

    private static JSONArray saved(JSONObject out) {
        JSONArray rows = out.getJSONObject("saved").getJSONArray("bos_attachment");
        return rows == null ? new JSONArray() : rows;
    }

    @Test
    void putsOrderItineraryIntoAttachmentPanel() throws Exception {
        JSONObject out = Runner.run(load("j90-attachment-panel.json"));
        String path = out.getJSONObject("result").getString("filePath");
        assertTrue(path.startsWith("/em/er_tripreimbursebill/31/") && path.endsWith("/FL-7002.png"), path);
        assertArrayEquals(PNG, FileStore.get(path));
        JSONObject row = saved(out).getJSONObject(0);
        assertEquals("FL-7002", row.getString("uid"));
        assertEquals("FL-7002.png", row.getString("name"));
        assertEquals("png", row.getString("type"));
        assertEquals(PNG.length, row.getIntValue("size"));
        assertEquals(path, row.getString("url"));
    }

    @Test
    void panelUploadSkipsKnownOrderAndReportsMissingImage() throws Exception {
        JSONObject input = load("j90-attachment-panel.json");
        JSONObject order = input.getJSONObject("call").getJSONArray("args").getJSONObject(2);
        order.put("ordernum", "FL-7001");
        JSONObject out = Runner.run(input);
        assertEquals("", out.getJSONObject("result").getString("message"));
        assertEquals(0, saved(out).size());

        order.put("ordernum", "FL-7002");
        input.getJSONObject("serve").clear();
        out = Runner.run(input);
        assertTrue(out.getJSONObject("result").getString("message").contains("no stream"));
        assertEquals(0, saved(out).size());
    }

    @Test
    void uploadWithoutViewSkipsDuplicatesAndStopsOnMissingFile() throws Exception {
        JSONObject input = load("j90-upload-without-view.json");
        JSONObject out = Runner.run(input);
        JSONObject result = out.getJSONObject("result");
        assertEquals(2, result.getIntValue("boundCount"));
        assertEquals(1, result.getIntValue("skippedDuplicateCount"));
        assertTrue(result.getBooleanValue("complete"));
        assertEquals("hotel.pdf", saved(out).getJSONObject(0).getString("name"));
        assertEquals("train.ofd", saved(out).getJSONObject(1).getString("name"));

        // the same address counts as a duplicate whatever the name
        JSONObject existing = input.getJSONObject("data").getJSONArray("bos_attachment").getJSONObject(0);
        existing.put("name", "other.pdf");
        existing.put("url", "/t1/a1/attachments/f3/train.ofd");
        assertEquals("hotel.pdf,taxi.pdf", names(Runner.run(input)));

        input.getJSONObject("call").getJSONArray("args").getJSONArray(2).add("/t1/a1/attachments/f9/missing.pdf");
        out = Runner.run(input);
        result = out.getJSONObject("result");
        assertEquals(0, saved(out).size());
        assertFalse(result.getBooleanValue("complete"));
        assertEquals("missing.pdf", result.getJSONArray("failures").getJSONObject(0).getString("fileName"));
    }

    private static String names(JSONObject out) {
        StringBuilder sb = new StringBuilder();
        for (Object row : saved(out)) {
            sb.append(sb.length() == 0 ? "" : ",").append(((JSONObject) row).getString("name"));
        }
        return sb.toString();
    }

    @Test
    void downloadAndUploadToErpKeepsDownloadedFilesOnly() throws Exception {
        JSONObject input = load("j90-download-to-erp.json");
        input.getJSONObject("serve").put("/inv/train.ofd", "");
        input.getJSONObject("call").getJSONArray("args").getJSONArray(0).add("{{serve}}/inv/lost.pdf");
        JSONArray paths = Runner.run(input).getJSONArray("result");
        assertEquals(1, paths.size());
        assertTrue(paths.getString(0).startsWith("/t1/a1/attachments/") && paths.getString(0).endsWith("/hotel.pdf"));
        assertEquals("hotel invoice", new String(FileStore.get(paths.getString(0)), StandardCharsets.UTF_8));
    }

    @Test
    void invoiceAttachmentMapFollowsSwitchAndFileType() throws Exception {
        JSONObject input = load("j90-invoice-attachment.json");
        JSONObject map = Runner.run(input).getJSONObject("result");
        assertEquals("火车票行程单.ofd", map.getString("name"));
        assertEquals("ATT-9001", map.getString("uid"));
        assertEquals(8, map.getIntValue("size"));

        JSONObject vo = input.getJSONObject("call").getJSONArray("args").getJSONObject(0);
        vo.put("attachmentType", "");
        assertEquals("火车票行程单.pdf", Runner.run(input).getJSONObject("result").getString("name"));

        vo.put("originalFileName", "ticket");
        assertTrue(Runner.run(input).getString("error").contains("KDBizException"));

        input.getJSONObject("data").getJSONArray("er_stdconfig").getJSONObject(0).put("value", "false");
        assertNull(Runner.run(input).get("result"));
    }
}
