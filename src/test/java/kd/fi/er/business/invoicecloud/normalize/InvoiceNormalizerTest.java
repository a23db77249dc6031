/*
 * Checks how the invoice normalizers turn a cloud InvoiceVO into an InvoiceEntryBO. One test runs
 * a whole run file through Runner and reads the JSON "result". The others seed the in-memory store
 * with the same file through seeded(), build headers and lines with vo() and item(), pick a
 * normalizer from InvoiceNormalizerFactory by type code, and call normalize(vo, id, entryIds,
 * context). The train test also writes a config row and clears ThreadCache and AppCache, so the
 * next normalize call reads the new setting.
 */
package kd.fi.er.business.invoicecloud.normalize;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.ThreadCache;
import kd.bos.entity.cache.AppCache;
import kd.bos.host.MemStore;
import kd.bos.runner.Runner;
import kd.fi.er.RunFiles;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.common.model.invoice.InvoiceItemVO;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;

class InvoiceNormalizerTest {

    /** Seeds the invoice types and tax codes of the run file, then gives a fresh context. */
    private static InvoiceContext seeded() throws Exception {
        // The returned JSON is dropped; only the data the run leaves in the store is used.
        Runner.run(RunFiles.load("j72-normalize-taxi.json"));
        return new InvoiceContext();
    }

    /**
     * Every header has total 300 and tax 13, and its serial number is built from the type, so
     * vo("29") gets "S-29"; the 300 no-tax amounts expected for types 19 and 21 come from this
     * total.
     */
    private static InvoiceVO vo(String type) {
        InvoiceVO vo = new InvoiceVO();
        vo.setInvoiceType(type);
        vo.setSerialNo("S-" + type);
        vo.setInvoiceDate(kd.bos.dataentity.entity.DynamicObject.toDate("2026-03-02"));
        vo.setTotalAmount(new BigDecimal("300"));
        vo.setTaxAmount(new BigDecimal("13"));
        return vo;
    }

    /**
     * Every line has detail amount 100 and tax 9, which is where the expected line totals come
     * from: 100 + 9 = 109, or 250 + 9 = 259 when an actual paid amount is set. A null rate stays
     * null rather than becoming zero.
     */
    private static InvoiceItemVO item(String name, String rate, String zeroFlag) {
        InvoiceItemVO item = new InvoiceItemVO();
        item.setGoodsName(name);
        item.setTaxRate(rate == null ? null : new BigDecimal(rate));
        item.setZeroTaxRateFlag(zeroFlag);
        item.setDetailAmount(new BigDecimal("100"));
        item.setTaxAmount(new BigDecimal("9"));
        return item;
    }

    @Test
    void taxiRunFileGivesHeaderWithItemsAndTaxClassIds() throws Exception {
        // Entry ids 800001/800002 and goods code ids 501/502 are what the seeded tax codes and
        // this run yield for the two taxi lines, in line order.
        JSONObject bo = Runner.run(RunFiles.load("j72-normalize-taxi.json")).getJSONObject("result");
        assertEquals(1008L, bo.getLongValue("invoiceTypeId"));
        assertEquals("杭州市", bo.getString("startCity"));
        assertEquals("3", bo.getString("allTaxRate"));
        assertEquals("客运服务，燃油附加", bo.getString("invoiceAllTaxCode"));
        assertEquals(new BigDecimal("53.40"), bo.getBigDecimal("invoiceNoTaxAmount"));
        // The remark starts with a space, so the check is made on the exact prefix rather than on
        // a trimmed value.
        assertTrue(bo.getString("remark_Invoice").startsWith(" 上车时间: 08:10; 下车时间: 08:40"));
        JSONArray items = bo.getJSONArray("invoiceItemEntryBOs");
        assertEquals(Arrays.asList(800001L, 800002L), Arrays.asList(items.getJSONObject(0).getLong("entryId"),
                items.getJSONObject(1).getLong("entryId")));
        assertEquals(Arrays.asList(501L, 502L), Arrays.asList(items.getJSONObject(0).getLong("goodsCodeId"),
                items.getJSONObject(1).getLong("goodsCodeId")));
        assertEquals(new BigDecimal("53.00"), items.getJSONObject(0).getBigDecimal("totalAmount"));
    }

    @Test
    void factoryMatchesExactCodesOnly() {
        // The same instance comes back for "9" and "29", so the factory returns shared normalizers
        // rather than building one per call.
        assertSame(InvoiceNormalizerFactory.getNormalizer("9"), InvoiceNormalizerFactory.getNormalizer("29"));
        assertTrue(InvoiceNormalizerFactory.getNormalizer("29") instanceof TrainTicketNormalizer);
        assertTrue(InvoiceNormalizerFactory.getNormalizer("21") instanceof CustomsPaymentNormalizer);
        // " 21" is not trimmed, so it does not reach the customs normalizer and gets the same
        // instance as null.
        assertSame(InvoiceNormalizerFactory.getNormalizer(null), InvoiceNormalizerFactory.getNormalizer(" 21"));
        // "021" is matched as text, not as a number, so it falls back to the default normalizer.
        assertSame(InvoiceNormalizerFactory.getNormalizer("021").getClass(), DefaultInvoiceNormalizer.class);
    }

    @Test
    void trainTicketTakesTimeBySwitchAndMapsSeatAndStations() throws Exception {
        InvoiceContext context = seeded();
        InvoiceVO vo = vo("29");
        // Both times are set so the config switch decides which one becomes airTime: trainTime
        // without the switch, departureTime with it.
        vo.setTrainTime("08:00");
        vo.setDepartureTime("08:05");
        vo.setSeatGrade("新空调二等");
        vo.setTrainNum("G1");
        // Each side of the trip is "city-station", and from/to keep only the station part.
        vo.setTrip("北京市-北京南站 - 上海市-上海虹桥站");
        AbstractInvoiceNormalizer train = InvoiceNormalizerFactory.getNormalizer("29");
        InvoiceEntryBO bo = train.normalize(vo, 1L, null, context);
        assertEquals("08:00", bo.getAirTime());
        assertEquals("二等座", bo.getSeatGrade());
        assertEquals("G1", bo.getFlightTrainNums());
        assertEquals("", bo.getInvoiceGoodsName());
        assertEquals("北京南站", bo.getFrom());
        assertEquals("上海虹桥站", bo.getTo());
        // An electronic ticket keeps a missing carrier date; a paper one (type 9) takes the invoice date.
        assertNull(bo.getCarrierDate());
        assertEquals(vo.getInvoiceDate(), train.normalize(vo("9"), 2L, null, context).getCarrierDate());

        // The config row turns the invoicecloudxh switch on; both caches are cleared so normalize
        // reads it instead of a cached value.
        JSONObject xh = new JSONObject();
        xh.put("key", "invoicecloud.invoicecloudxh");
        xh.put("value", "true");
        MemStore.get().table("er_stdconfig").put(9L, Runner.toObject("er_stdconfig", xh));
        ThreadCache.clear();
        AppCache.clear();
        // The same normalizer and header are reused; only the config differs from the first call,
        // so the changed airTime comes from the switch alone.
        assertEquals("08:05", train.normalize(vo, 1L, null, context).getAirTime());
    }

    @Test
    void lineRatesWinOverHeaderGroupsAndLinesGetIdsByPosition() throws Exception {
        InvoiceContext context = seeded();
        InvoiceVO vo = vo("");
        vo.setTaxType1("增值税");
        vo.setTaxRate1("9.000%");
        vo.setTaxType3("增值税");
        vo.setTaxRate3("6%");
        // With status "2", the test expects ticketChanges to be "1002".
        vo.setInvoiceStatus("2");
        // The literal text "NULL" is expected to come back as an empty passenger name.
        vo.setPassengerName("NULL");
        // The zero-rate line does not count, so the header group decides; group 3 is skipped after the gap.
        vo.setItems(Arrays.asList(item("餐饮", "0.06", "1"), item("住宿服务", null, null)));
        // Only one entry id is given for two lines, so ids are assigned by position and the second
        // line gets 0.
        InvoiceEntryBO bo = InvoiceNormalizerFactory.getNormalizer("").normalize(vo, 7L, new long[]{71L}, context);
        // "9.000%" is reduced to "9": trailing zeros and the percent sign are dropped.
        assertEquals("9", bo.getAllTaxRate());
        assertEquals("1002", bo.getTicketChanges());
        assertEquals("", bo.getPassengerName());
        assertEquals(1011L, bo.getInvoiceTypeId().longValue());
        assertEquals(Arrays.asList(71L, 0L), Arrays.asList(bo.getInvoiceItemEntryBOs().get(0).getEntryId(),
                bo.getInvoiceItemEntryBOs().get(1).getEntryId()));
        assertEquals(new BigDecimal("109"), bo.getInvoiceItemEntryBOs().get(1).getTotalAmount());

        // Here the second line's flag is "0", not the zero-rate "1", so both lines count and their
        // shared 13% wins over header group 1's 9%.
        vo.setItems(Arrays.asList(item("餐饮", "0.13", null), item("酒水", "0.13", "0")));
        assertEquals("13", InvoiceNormalizerFactory.getNormalizer("26").normalize(vo, 7L, null, context).getAllTaxRate());
    }

    @Test
    void taxPaidProofAndCustomsFixTaxAtZero() throws Exception {
        InvoiceContext context = seeded();
        InvoiceVO vo = vo("19");
        // The header remark and each proof's original number are joined with ";", giving "A;X1".
        vo.setRemark("A");
        InvoiceVO.TaxPaidProofItem proof = new InvoiceVO.TaxPaidProofItem();
        proof.setOriginalNumber("X1");
        vo.setTaxPaidProofItems(Arrays.asList(proof));
        InvoiceItemVO paid = item("个人所得税", null, null);
        paid.setActualPaidAmount(new BigDecimal("250"));
        vo.setItems(Arrays.asList(paid));
        // Type 19 forces tax to zero even though the header says 13, so the no-tax amount is the
        // full 300.
        InvoiceEntryBO bo = InvoiceNormalizerFactory.getNormalizer("19").normalize(vo, 1L, null, context);
        assertEquals(0, bo.getTaxAmount().signum());
        assertEquals(new BigDecimal("300"), bo.getInvoiceNoTaxAmount());
        assertEquals("A;X1", bo.getRemark_Invoice());
        assertEquals(new BigDecimal("259"), bo.getInvoiceItemEntryBOs().get(0).getTotalAmount());

        InvoiceEntryBO customs = InvoiceNormalizerFactory.getNormalizer("21").normalize(vo("21"), 1L, null, context);
        assertEquals(0, customs.getTaxAmount().signum());
        assertEquals(new BigDecimal("300"), customs.getInvoiceNoTaxAmount());
    }
}
