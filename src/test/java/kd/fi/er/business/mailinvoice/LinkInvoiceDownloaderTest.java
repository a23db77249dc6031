package kd.fi.er.business.mailinvoice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.sun.net.httpserver.HttpServer;

import kd.bos.runner.Runner;
import kd.fi.er.RunFiles;

/**
 * The downloader refuses loopback and private targets by host name and by resolved address, with
 * no setting to relax it, so on this machine (loopback only) no link can be fetched: the tests
 * check that the refusal holds before any request is sent, and the content rules on their own.
 */
class LinkInvoiceDownloaderTest {

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    @Test
    void linksOfTheMailOnLoopbackAreRefused() throws Exception {
        JSONObject out = Runner.run(RunFiles.load("j87-mail-links.json"));
        assertEquals(0, out.getJSONArray("result").size());
    }

    @Test
    void internalTargetsAreRefusedBeforeAnyRequest() throws Exception {
        AtomicInteger hits = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            byte[] pdf = bytes("%PDF-1.4 invoice");
            exchange.sendResponseHeaders(200, pdf.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(pdf);
            }
        });
        server.start();
        try {
            int port = server.getAddress().getPort();
            JSONObject input = RunFiles.load("j87-mail-links.json");
            input.remove("serve");
            // by name, by literal address, and names the host check lets through but that resolve to loopback
            for (String host : new String[] {"localhost", "127.0.0.1", "127.1", "[::ffff:127.0.0.1]"}) {
                String base = "http://" + host + ":" + port;
                JSONObject run = JSON.parseObject(input.toJSONString().replace("{{serve}}", base), Feature.OrderedField);
                assertEquals(0, Runner.run(run).getJSONArray("result").size(), host);
                assertTrue(new NuonuoLinkAdapter().resolveDownloads(base + "/nuonuo/s/abc?paramList=a%3Db").isEmpty(), host);
            }
            assertEquals(0, hits.get());
        } finally {
            server.stop(0);
        }

        NuonuoLinkAdapter nuonuo = new NuonuoLinkAdapter();
        assertTrue(nuonuo.canHandle("https://NNFP.example.com/s/1"));
        assertTrue(nuonuo.canHandle("https://share.example.com/go?to=of1.cn"));
        assertFalse(nuonuo.canHandle("https://dl.example.com/inv/1.pdf"));
        assertFalse(nuonuo.canHandle(null));
        assertTrue(nuonuo.resolveDownloads(" ").isEmpty());
    }

    @Test
    void fileSignatureDecidesTypeAndExtension() {
        assertEquals("pdf", LinkInvoiceDownloader.detectInvoiceExt(bytes("%PDF-1.7")));
        assertNull(LinkInvoiceDownloader.detectInvoiceExt(bytes("%PDF")));
        assertEquals("ofd", LinkInvoiceDownloader.detectInvoiceExt(bytes("PK\u0003\u0004ofd")));
        assertEquals("png", LinkInvoiceDownloader.detectInvoiceExt(bytes("\u0089PNG")));
        assertEquals("jpg", LinkInvoiceDownloader.detectInvoiceExt(bytes("\u00ff\u00d8\u00ff\u00e0")));
        assertEquals("xml", LinkInvoiceDownloader.detectInvoiceExt(bytes("\u00ef\u00bb\u00bf \r\n<?XML version")));
        assertNull(LinkInvoiceDownloader.detectInvoiceExt(bytes("<html><body>login</body></html>")));

        assertEquals("A.PDF", LinkInvoiceDownloader.ensureExtension(" A.PDF ", "pdf"));
        assertEquals("inv.ofd", LinkInvoiceDownloader.ensureExtension("inv.pdf", "ofd"));
        assertEquals(".x.pdf", LinkInvoiceDownloader.ensureExtension(".x", "pdf"));
        assertTrue(LinkInvoiceDownloader.ensureExtension("", "xml").matches("invoice_\\d+\\.xml"));
    }
}
