/*
 * Runs the saving of synced supplier orders through Runner and checks the "saved" rows per entity
 * and the "events" for messages sent. Both helpers sort their strings, so the assertions do not
 * depend on write or send order. The second test changes the message-type and auto-send parameters
 * and the supplier field in call.fields, including leaving that field out.
 */
package kd.fi.er.business.trip.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.runner.Runner;
import kd.fi.er.RunFiles;

class OrderExistDataModelTest {

    /** "entity:id" of the saved rows, or "field=value" when a field is given, sorted. */
    private static List<String> saved(JSONObject out, String entity, String field) {
        List<String> rows = new ArrayList<>();
        JSONArray list = out.getJSONObject("saved").getJSONArray(entity);
        // An entity with no saved rows gives an empty list instead of failing.
        for (Object r : list == null ? new JSONArray() : list) {
            JSONObject row = (JSONObject) r;
            // Rows are named by ordernum, and a field that is not set prints as "null", as in
            // V-42=null.
            rows.add(row.getString("ordernum") + (field == null ? "" : "=" + row.get(field)));
        }
        Collections.sort(rows);
        return rows;
    }

    /** "scene/bill" of every message sent, sorted. */
    private static List<String> messages(JSONObject out) {
        List<String> msgs = new ArrayList<>();
        for (Object o : out.getJSONArray("events")) {
            JSONObject e = (JSONObject) o;
            msgs.add(e.getString("tplScene") + "/" + e.getLong("bizDataId"));
        }
        Collections.sort(msgs);
        return msgs;
    }

    @Test
    void savesTheSuppliersOrdersLinksVehicleBillsAndNotifies() throws Exception {
        JSONObject out = Runner.run(RunFiles.load("j94-save-synced-orders.json"));
        assertNull(out.get("error"));
        assertEquals(Arrays.asList("P-31", "V-41"), saved(out, "er_allorderbill", null));
        // V-41 is linked to the order row 912; V-42 gets no link.
        assertEquals(Arrays.asList("V-41=912", "V-42=null"), saved(out, "er_vehiclebill", "allorderbase_id"));
        assertEquals(Arrays.asList("P-31=IT-31"), saved(out, "er_planecheckingbill", "itinerarynum"));
        // Only the order new to er_allorderbill gets the change message; V-41 still has the initial amount.
        assertEquals(Arrays.asList("trip_order_change/742", "trip_order_notice_confrim_plane/731",
                "trip_order_notice_confrim_vehicle/742"), messages(out));
        JSONArray reims = out.getJSONObject("saved").getJSONArray("er_tripreimburse_cardgrid");
        assertEquals(1, reims.size());
        // Exactly one card-grid reimbursement is written, and its first order row carries the
        // amount 55.
        assertEquals(55, reims.getJSONObject(0).getJSONArray("orderentry").getJSONObject(0).getIntValue("ordertotalamount"));
    }

    @Test
    void messageSettingAndSupplierChangeWhatIsSentAndSaved() throws Exception {
        JSONObject input = RunFiles.load("j94-save-synced-orders.json");
        // With both parameters changed, the change message goes to 741 instead of 742 and the
        // plane notice is no longer sent.
        input.getJSONObject("parameters").getJSONObject("100000").put("tripmsgtype", "update");
        input.getJSONObject("parameters").getJSONObject("100").put("phtautosend", "0");
        assertEquals(Arrays.asList("trip_order_change/741", "trip_order_notice_confrim_vehicle/742"),
                messages(Runner.run(input)));

        // ZHONGXING keeps no checking details.
        input = RunFiles.load("j94-save-synced-orders.json");
        input.getJSONObject("call").getJSONObject("fields").put("server", "ZHONGXING");
        JSONObject out = Runner.run(input);
        // P-31 is still saved, but V-41 is not written to er_allorderbill under this supplier.
        assertEquals(Arrays.asList("P-31"), saved(out, "er_allorderbill", null));
        assertEquals(Collections.emptyList(), saved(out, "er_planecheckingbill", null));

        // The same input is reused with the supplier field removed.
        input.getJSONObject("call").getJSONObject("fields").remove("server");
        out = Runner.run(input);
        assertEquals("kd.fi.er.business.trip.exception.TripException: 未指定商旅服务商，无法读取已存在的订单数据。",
                out.getString("error"));
        // The exception comes before any write, so nothing is saved.
        assertEquals(0, out.getJSONObject("saved").size());
    }
}
