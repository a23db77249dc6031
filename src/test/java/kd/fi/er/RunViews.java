package kd.fi.er;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.HostFormView;
import kd.bos.runner.Runner;

/** A form view over the first argument of a run file's call, with the host as the start leaves it for the run's data. */
public final class RunViews {
    private RunViews() {
    }

    public static HostFormView prepare(JSONObject input) throws Exception {
        JSONObject bill = input.getJSONObject("call").getJSONArray("args").getJSONObject(0);
        JSONObject seed = new JSONObject();
        seed.put("class", "kd.fi.er.business.utils.ErEntityTypeUtils");
        seed.put("method", "isCheckingpayBill");
        seed.put("args", JSONArray.parseArray("[\"\"]"));
        input.put("call", seed);
        Runner.run(input);
        return new HostFormView(Runner.toObject(bill.getString("_entity"), bill));
    }
}
