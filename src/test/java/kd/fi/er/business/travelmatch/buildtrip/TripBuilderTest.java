/*
 * Builds trip records per passenger through Runner on j74-build-trips.json, with
 * generateReturnTrip switched in the second argument. The brief helper shows traveller, cities,
 * times and invoice numbers, and run checks that every record has tripSource "2". The last test
 * calls checkTravelRecordsDiff directly to show how new and existing record lists combine.
 */
package kd.fi.er.business.travelmatch.buildtrip;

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
import kd.fi.er.business.travelmatch.model.TravelRecord;

class TripBuilderTest {

    private static String brief(JSONObject r) {
        return r.getJSONArray("travelers").getString(0) + " " + r.getString("fromCity") + "->" + r.getString("toCity")
                + " " + r.getString("startDateStr") + "~" + r.getString("endDateStr") + " " + r.getJSONArray("invoiceSerialNos");
    }

    private static List<String> run(boolean returnTrip) throws Exception {
        JSONObject input = RunFiles.load("j74-build-trips.json");
        // The flag lives in the options object at argument index 1.
        input.getJSONObject("call").getJSONArray("args").getJSONObject(1).put("generateReturnTrip", returnTrip);
        JSONArray records = Runner.run(input).getJSONArray("result");
        List<String> out = new ArrayList<>();
        for (int i = 0; i < records.size(); i++) {
            assertEquals("2", records.getJSONObject(i).getString("tripSource"));
            out.add(brief(records.getJSONObject(i)));
        }
        return out;
    }

    @Test
    void buildsPerPassengerRecordsWithReturnTrip() throws Exception {
        // 李四's two tickets share one record; 张三's outbound record lasts until the return
        // departure, and the return is a record of its own.
        assertEquals(Arrays.asList(
                "李四 北京->深圳 2026-03-03 09:00:00~2026-03-03 15:40:00 [\"TX-201\",\"TX-202\"]",
                "张三 北京->上海 2026-03-02 08:00:00~2026-03-05 18:00:00 [\"TX-101\"]",
                "张三 上海->北京 2026-03-05 18:00:00~2026-03-05 20:15:00 [\"TX-102\"]"), run(true));
    }

    @Test
    void withoutReturnTripTheLastDayFoldsIntoThePreviousRecord() throws Exception {
        // Without a return trip, TX-102 folds into the outbound record and its end time stays at
        // the return departure.
        assertEquals("张三 北京->上海 2026-03-02 08:00:00~2026-03-05 18:00:00 [\"TX-101\",\"TX-102\"]", run(false).get(1));
    }

    @Test
    void diffPairsRecordsByPosition() {
        TravelRecord a = new TravelRecord();
        TravelRecord b = new TravelRecord();
        TravelRecord manual = new TravelRecord();
        // The two new records replace the one existing record.
        TravelRecordMap map = TripBuilder.checkTravelRecordsDiff(Arrays.asList(a, b), Collections.singletonList(manual));
        assertEquals(Arrays.asList(a, b), map.getAllRecord());
        // No new records: the existing ones stay as they are.
        assertEquals(Collections.singletonList(manual),
                TripBuilder.checkTravelRecordsDiff(new ArrayList<>(), Collections.singletonList(manual)).getAllRecord());
        // The cast picks the List overload; with both lists null the result is null.
        assertNull(TripBuilder.checkTravelRecordsDiff((List<TravelRecord>) null, null));
    }
}
