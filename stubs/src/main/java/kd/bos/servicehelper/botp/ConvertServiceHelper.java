/*
 * Stand-in for the host platform: the conversion service (BOTP). A push builds one target bill
 * (not saved) per selected source bill of the store, each on its own cached page, and holds the
 * source bills; it fails, with a report message, when a selected source bill is not stored. No
 * conversion rules are applied here.
 * A push with save (pushAndSave) builds each target bill by the rule the run's input declares,
 * "convert": {source: {target: {targetField: sourceField}}} (a source entry is copied row by row,
 * with its sub-entries), saves it through the save operation (numbering it when the rule gives no
 * billno) and records the link as a "botp_billtracker" row; with no rule declared it fails.
 */
package kd.bos.servicehelper.botp;

import java.util.UUID;

import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.host.MemStore;

public class ConvertServiceHelper {

    public static ConvertOperationResult push(PushArgs args) {
        ConvertOperationResult result = new ConvertOperationResult();
        result.setSourceEntityNumber(args.getSourceEntityNumber());
        result.setTargetEntityNumber(args.getTargetEntityNumber());
        for (ListSelectedRow row : args.getSelectedRows()) {
            Object pk = row.getPrimaryKeyValue();
            if (MemStore.get().find(args.getSourceEntityNumber(), pk) == null) {
                result.getMessages().add("源单不存在: " + pk);
            } else {
                result.getDataMutexSrcBillIds().add(String.valueOf(pk));
                result.getCachePageIds().add(UUID.randomUUID().toString().replace("-", ""));
            }
        }
        result.setSuccess(result.getMessages().isEmpty() && !result.getCachePageIds().isEmpty());
        if (!result.isSuccess()) {
            result.getCachePageIds().clear();
            result.getDataMutexSrcBillIds().clear();
            if (result.getMessages().isEmpty()) {
                result.getMessages().add("没有选择源单");
            }
        }
        return result;
    }

    public static ConvertOperationResult pushAndSave(PushArgs args) {
        ConvertOperationResult result = new ConvertOperationResult();
        String source = args.getSourceEntityNumber();
        String target = args.getTargetEntityNumber();
        result.setSourceEntityNumber(source);
        result.setTargetEntityNumber(target);
        com.alibaba.fastjson.JSONObject rules = MemStore.get().input().getJSONObject("convert");
        com.alibaba.fastjson.JSONObject rule = rules == null || rules.getJSONObject(source) == null ? null
                : rules.getJSONObject(source).getJSONObject(target);
        if (rule == null) {
            result.getMessages().add("没有从 " + source + " 到 " + target + " 的可用转换规则");
            return result;
        }
        for (ListSelectedRow row : args.getSelectedRows()) {
            Object pk = row.getPrimaryKeyValue();
            kd.bos.dataentity.entity.DynamicObject src = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(pk, source);
            if (src == null) {
                result.getMessages().add("源单不存在: " + pk);
                result.getBillReports().add(new kd.bos.entity.botp.runtime.SourceBillReport(pk, null, false, "源单不存在"));
                continue;
            }
            kd.bos.dataentity.entity.DynamicObject bill = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject(target);
            for (String field : rule.keySet()) {
                String from = rule.getString(field);
                Object value = from.contains(".") ? kd.bos.host.Paths.first(src, from) : src.get(from);
                if (value instanceof kd.bos.dataentity.entity.DynamicObjectCollection) {
                    copyRows((kd.bos.dataentity.entity.DynamicObjectCollection) value, bill.getDynamicObjectCollection(field));
                } else {
                    bill.set(field, value);
                }
            }
            if (bill.getString("billno") == null || bill.getString("billno").isEmpty()) {
                bill.set("billno", kd.bos.servicehelper.coderule.CodeRuleServiceHelper.getNumber(target, bill, null));
            }
            kd.bos.servicehelper.operation.OperationServiceHelper.executeOperate("save", target,
                    new kd.bos.dataentity.entity.DynamicObject[]{bill}, kd.bos.dataentity.OperateOption.create());
            kd.bos.dataentity.entity.DynamicObject link =
                    kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject(BFTrackerServiceHelper.TRACKER);
            link.set("sentity", source);
            link.set("sbillid", MemStore.normalize(pk));
            link.set("tentity", target);
            link.set("tbillid", bill.getPkValue());
            MemStore.get().save(link);
            result.getTargetBillIds().add(bill.getPkValue());
            result.getBillReports().add(new kd.bos.entity.botp.runtime.SourceBillReport(pk, src.getString("billno"), true, ""));
        }
        result.setSuccess(result.getMessages().isEmpty() && !result.getTargetBillIds().isEmpty());
        return result;
    }

    /** Copies entry rows (but not their ids) into the target's entry, sub-entries the same way. */
    private static void copyRows(kd.bos.dataentity.entity.DynamicObjectCollection from,
            kd.bos.dataentity.entity.DynamicObjectCollection to) {
        for (kd.bos.dataentity.entity.DynamicObject r : from) {
            kd.bos.dataentity.entity.DynamicObject row = to.addNew();
            for (java.util.Map.Entry<String, Object> e : r.values().entrySet()) {
                if (e.getValue() instanceof kd.bos.dataentity.entity.DynamicObjectCollection) {
                    copyRows((kd.bos.dataentity.entity.DynamicObjectCollection) e.getValue(),
                            row.getDynamicObjectCollection(e.getKey()));
                } else if (!"id".equals(e.getKey())) {
                    row.set(e.getKey(), e.getValue());
                }
            }
        }
    }
}
