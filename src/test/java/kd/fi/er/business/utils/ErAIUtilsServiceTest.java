/*
 * Tests the ErAIUtils calls to platform AI and outside services: prompt calls used for
 * translation, OCR classification of uploaded files, the trip-day forecast and landmark geocoding.
 * Stubbed replies sit in the run file's services section, keyed by service path. Calls to those
 * services show up as events, which lets the tests count retries. The landmark test instead starts
 * a local HTTP server and puts its address into the config.
 */
package kd.fi.er.business.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import kd.bos.runner.Runner;
import kd.fi.er.RunFiles;

/** Platform AI services: prompts, OCR classification, weather and landmarks. */
class ErAIUtilsServiceTest {

    /**
     * Same in-place rewrite of the call section as in the other test classes.
     */
    private static JSONObject call(JSONObject input, String method, Object... args) {
        JSONObject call = input.getJSONObject("call");
        call.put("method", method);
        call.remove("types");
        call.put("args", new JSONArray(java.util.Arrays.asList(args)));
        return input;
    }

    @Test
    void textIsTranslatedThroughTheConfiguredPrompt() throws Exception {
        // The third prompt parameter carries the target language, English, and the model's
        // translation is returned as the result.
        JSONObject out = Runner.run(RunFiles.load("j53-translate-prompt.json"));
        assertEquals("Your trip request was approved.", out.getString("result"));
        assertEquals("English", out.getJSONArray("events").getJSONObject(0).getJSONArray("params").getJSONObject(2)
                .getString("language"));
    }

    @Test
    void promptCallsAreTriedThreeTimesAndFailedTranslationsKeepTheText() throws Exception {
        JSONObject input = RunFiles.load("j53-translate-prompt.json");
        JSONObject services = input.getJSONObject("services");
        // A reply with status false is tried three times, each call taking the session id as its
        // first parameter, and the failed reply is returned.
        services.put("ai/gai/GaiPromptService/syncCallUseHistoryMsg", JSONObject.parseObject("{\"status\": false}"));
        call(input, "syncCallUseHistoryMsgGaiPromptService", "sess-1", 5302, "识别", new JSONObject());
        JSONObject out = Runner.run(input);
        assertEquals(false, out.getJSONObject("result").getBoolean("status"));
        assertEquals(3, out.getJSONArray("events").size());
        assertEquals("sess-1", out.getJSONArray("events").getJSONObject(0).getJSONArray("params").getString(0));

        // A successful reply needs only one call.
        services.put("ai/gai/GaiPromptService/syncCall", JSONObject.parseObject("{\"status\": true, \"data\": \"ok\"}"));
        call(input, "syncCallGaiPromptService", 5302, "识别", new JSONObject());
        out = Runner.run(input);
        assertEquals("ok", out.getJSONObject("result").getString("data"));
        assertEquals(1, out.getJSONArray("events").size());

        // A reply with an error code makes multiLanguageAgent return its input text unchanged.
        services.put("ai/gai/GaiPromptService/syncCall", JSONObject.parseObject("{\"errCode\": \"1\"}"));
        call(input, "multiLanguageAgent", "您好");
        assertEquals("您好", Runner.run(input).getString("result"));
    }

    @Test
    void uploadedFilesAreClassified() throws Exception {
        // Each file in the result has a type and a file name; the second file, taxi.png, is a taxi
        // receipt.
        JSONObject result = Runner.run(RunFiles.load("j54-ocr-classify.json")).getJSONObject("result");
        assertEquals(true, result.getBoolean("success"));
        JSONArray rows = result.getJSONArray("data");
        assertEquals("taxi_receipt", rows.getJSONObject(1).getString("type"));
        assertEquals("taxi.png", rows.getJSONObject(1).getString("fileName"));
    }

    @Test
    void classificationFailsOnAServiceErrorOrFilesStillPending() throws Exception {
        JSONObject input = RunFiles.load("j54-ocr-classify.json");
        JSONObject services = input.getJSONObject("services");
        // An error code on task creation ends the call after a single service call, with the
        // service's description copied into errorMsg.
        services.put("ai/cvp/OcrClassifierService/createClassifyFilesTask",
                "{\"errorCode\":1,\"description\":\"分类器不存在\"}");
        JSONObject out = Runner.run(input);
        assertEquals(false, out.getJSONObject("result").getBoolean("success"));
        assertEquals("分类器不存在", out.getJSONObject("result").getString("errorMsg"));
        assertEquals(1, out.getJSONArray("events").size());

        // The task is created, but the second file is still processing. With ocrClassifierTimes
        // set to 1 in the config, the result is a failure with no data.
        services.put("ai/cvp/OcrClassifierService/createClassifyFilesTask", "{\"errorCode\":0,\"data\":\"task-54\"}");
        services.getJSONObject("ai/cvp/OcrClassifierService/queryClassifyResult").getJSONObject("data")
                .getJSONObject("claData").getJSONArray("claFileInfos").getJSONObject(1).put("status", "processing");
        input.getJSONObject("data").getJSONArray("er_stdconfig")
                .add(JSONObject.parseObject("{\"id\": 2, \"key\": \"ocrClassifierTimes\", \"value\": \"1\"}"));
        out = Runner.run(input);
        assertEquals(false, out.getJSONObject("result").getBoolean("success"));
        assertNull(out.getJSONObject("result").get("data"));
    }

    @Test
    void forecastOfTheTripDay() throws Exception {
        // The trip day's forecast gives the main text, a type and a temperature pair, high before
        // low: [9,3].
        JSONObject result = Runner.run(RunFiles.load("j55-weather.json")).getJSONObject("result");
        assertEquals("小雨", result.getString("main"));
        assertEquals("rainy", result.getString("type"));
        assertEquals("[9,3]", result.getJSONArray("temperature").toJSONString());
    }

    @Test
    void weatherFallbacksAndLandmarkLookup() throws Exception {
        JSONObject input = RunFiles.load("j55-weather.json");
        // Another date gives cloudy. Setting the fourth argument to true then gives the sunny
        // result with [19,13].
        input.getJSONObject("call").getJSONArray("args").set(0, "2026-04-01");
        assertEquals("cloudy", Runner.run(input).getJSONObject("result").getString("type"));
        input.getJSONObject("call").getJSONArray("args").set(3, true);
        JSONObject fallback = Runner.run(input).getJSONObject("result");
        assertEquals("sunny", fallback.getString("type"));
        assertEquals("[19,13]", fallback.getJSONArray("temperature").toJSONString());

        Map<String, String> places = new HashMap<>();
        // The local server answers only the address and city pair 外滩|上海 with a location, and any
        // other pair gets status 1. Port 0 lets the system pick a free port.
        places.put("外滩|上海", "{\"status\":0,\"result\":{\"location\":{\"lng\":121.49,\"lat\":31.24}}}");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/geocoding/v3/", exchange -> {
            Map<String, String> query = new HashMap<>();
            // Query values are URL-decoded as UTF-8, so the Chinese address and city match the map
            // keys.
            for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", "UTF-8"));
            }
            String body = places.getOrDefault(query.get("address") + "|" + query.get("city"), "{\"status\":1}");
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        try {
            // Drops the serve section and puts the local server's address into the first config
            // row.
            input.remove("serve");
            input.getJSONObject("data").getJSONArray("er_stdconfig").getJSONObject(0)
                    .put("value", "http://127.0.0.1:" + server.getAddress().getPort());
            call(input, "getLandmarkLocation", "外滩", "上海");
            // The Shanghai lookup returns lat 31.24, while the Beijing lookup gets status 1 and
            // returns null.
            assertEquals("31.24", Runner.run(input).getJSONObject("result").getBigDecimal("lat").toPlainString());
            call(input, "getLandmarkLocation", "外滩", "北京");
            assertNull(Runner.run(input).get("result"));
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            server.stop(0);
        }
    }
}
