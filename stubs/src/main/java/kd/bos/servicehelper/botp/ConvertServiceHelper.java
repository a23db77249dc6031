/*
 * Stand-in for the host platform: the conversion service (BOTP). A push builds one target bill
 * (not saved) per selected source bill of the store, each on its own cached page, and holds the
 * source bills; it fails, with a report message, when a selected source bill is not stored. No
 * conversion rules are applied here.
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
}
