/*
 * Stand-in for the host platform: the push operation's display helpers. The conversion report and
 * the list of several target bills are recorded as events ("convertReport", "convertTargets").
 */
package kd.bos.form.operate.botp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.host.MemStore;

/**
 * Records push results as MemStore events: the conversion report's entity numbers, success flag
 * and messages, or the several target bills' cached page ids.
 */
public class Push {

    public static boolean isMobileView(IFormView view) {
        return view instanceof IMobileView;
    }

    public static void showReport(IFormView view, PushArgs args, ConvertOperationResult result) {
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("source", args.getSourceEntityNumber());
        e.put("target", args.getTargetEntityNumber());
        e.put("success", result.isSuccess());
        e.put("messages", new ArrayList<>(result.getMessages()));
        e.put("from", view.getEntityId());
        MemStore.get().record("convertReport", e);
    }

    public static void showMultiTargetBills(IFormView view, PushArgs args, ConvertOperationResult result,
            boolean showReport) {
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("target", args.getTargetEntityNumber());
        e.put("pages", new ArrayList<>(result.getCachePageIds()));
        e.put("from", view.getEntityId());
        MemStore.get().record("convertTargets", e);
    }
}
