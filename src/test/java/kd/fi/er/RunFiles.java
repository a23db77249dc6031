/*
 * Loads a named JSON run file from the test classpath under /runs/. It reads all the bytes,
 * decodes them as UTF-8 and parses them with field order kept.
 */
package kd.fi.er;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

/** Reads a run file kept among the test resources (runs/). */
public final class RunFiles {
    private RunFiles() {
    }

    public static JSONObject load(String name) throws Exception {
        // getResourceAsStream returns null for a missing file, so in.read then throws
        // NullPointerException. Try-with-resources closes the stream when the file exists.
        try (InputStream in = RunFiles.class.getResourceAsStream("/runs/" + name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            // read returns -1 at end of stream, which ends the loop.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            // OrderedField keeps object keys in file order instead of hash order.
            return JSON.parseObject(new String(out.toByteArray(), StandardCharsets.UTF_8), Feature.OrderedField);
        }
    }
}
