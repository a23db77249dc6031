/*
 * Pushes one source bill into a target bill type through the conversion service, then saves the
 * target again through a form view so form plugins run. checkAndPush first confirms that the
 * source id exists. pushAndSave runs the push with auto-save, reopens the new bill, marks it as
 * push-changed, fires afterBindData and saves it. It reports success with billId and billNo, or
 * failure with a message, and turns every exception into a failure map.
 */
package kd.fi.er.business.ai.service;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.fi.er.business.utils.ErAIUtils;

/**
 * 开放API BOTP 下推辅助类。
 * 封装"校验源单 -> 下推保存 -> 重新加载回写"三步流程。
 */
public class OpenApiBotpPushHelper {

    private static final Log logger = LogFactory.getLog(OpenApiBotpPushHelper.class);

    /**
     * Only static methods are offered, so no instance is ever created.
     */
    private OpenApiBotpPushHelper() {
    }

    /**
     * 校验源单并下推保存目标单据。
     *
     * @param sourceEntityNumber 源单实体编码
     * @param targetEntityNumber 目标单实体编码
     * @param sourceBillId       源单ID
     * @return 结果Map：success、billId、billNo，失败时为 success、message
     */
    public static Map<String, Object> checkAndPush(String sourceEntityNumber,
                                                   String targetEntityNumber,
                                                   Long sourceBillId) {
        // Only the id field is read, because the query serves purely as an existence check.
        DynamicObject sourceBill = QueryServiceHelper.queryOne(sourceEntityNumber, "id",
                new QFilter[]{new QFilter("id", QCP.equals, sourceBillId)});
        if (sourceBill == null) {
            // A missing source bill yields a failure map without attempting the push.
            return failResult("Source bill(" + sourceEntityNumber + ") not found, please check the billId");
        }
        return pushAndSave(sourceEntityNumber, targetEntityNumber, sourceBillId);
    }

    /**
     * 下推保存并重新加载回写。
     *
     * @param sourceEntityNumber 源单实体编码
     * @param targetEntityNumber 目标单实体编码
     * @param sourceBillId       源单ID
     * @return 结果Map：success、billId、billNo，失败时为 success、message
     */
    public static Map<String, Object> pushAndSave(String sourceEntityNumber,
                                                  String targetEntityNumber,
                                                  Long sourceBillId) {
        IFormView view = null;
        try {
            // 下推保存
            Object targetBillId = doPush(sourceEntityNumber, targetEntityNumber, sourceBillId);

            // 重新加载并回写下推字段
            view = reloadAndSaveAsPush(targetEntityNumber, Long.valueOf(targetBillId.toString()));
            // String.valueOf turns a missing bill number into the text "null" rather than failing.
            String billNo = String.valueOf(view.getModel().getValue("billno"));

            Map<String, Object> result = new HashMap<>(4);
            result.put("success", true);
            result.put("billId", String.valueOf(targetBillId));
            result.put("billNo", billNo);
            return result;
        } catch (Exception e) {
            logger.error("Failed to push {} to {}, sourceBillId={}", sourceEntityNumber, targetEntityNumber,
                    sourceBillId, e);
            // The message is null when the exception carries none; the stack trace goes only to
            // the log.
            return failResult(e.getMessage());
        } finally {
            if (view != null) {
                // The view is closed only when reloading returned it; on success billno has
                // already been read from it.
                view.close();
            }
        }
    }

    /**
     * 执行下推并自动保存，返回目标单据ID。
     */
    private static Object doPush(String sourceEntityNumber, String targetEntityNumber,
                                                    Long sourceBillId) {
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber(sourceEntityNumber);
        pushArgs.setTargetEntityNumber(targetEntityNumber);
        // With auto-save on, the conversion service itself saves the target, so the later form
        // save is a second save of an existing bill.
        pushArgs.setAutoSave(true);
        pushArgs.setBuildConvReport(true);
        pushArgs.setSelectedRows(Collections.singletonList(new ListSelectedRow(sourceBillId)));

        ConvertOperationResult convertResult = ConvertServiceHelper.pushAndSave(pushArgs);
        if (convertResult.isSuccess() && !convertResult.getTargetBillIds().isEmpty()) {
            // Only the first target id is used, even if the push produced several.
            return convertResult.getTargetBillIds().iterator().next();
        }

        // 下推失败时优先取 BOTP 报告，否则取结果消息作为异常信息。
        String errMsg;
        // The first bill report's text is preferred as the error; otherwise the message names the
        // source, the target, the id and the result message.
        if (convertResult.getBillReports() != null && !convertResult.getBillReports().isEmpty()) {
            errMsg = convertResult.getBillReports().get(0).toString();
        } else {
            errMsg = "Failed to push " + sourceEntityNumber + " to " + targetEntityNumber
                    + ", sourceBillId=" + sourceBillId + ", message=" + convertResult.getMessage();
        }
        throw new RuntimeException(errMsg);
    }

    /**
     * 重新加载目标单据并回写下推字段后保存。
     */
    private static IFormView reloadAndSaveAsPush(String targetEntityNumber,
                                                                Long targetBillId) {
        IFormView view = ErAIUtils.getView(targetEntityNumber);
        try {
            IDataModel model = ErAIUtils.getModel(view, targetBillId);
            // The push-changed flag is set before afterBindData fires, so handlers of that event
            // already see it.
            model.getDataEntity().getDataEntityState().setPushChanged(true);
            // 触发插件的 afterBindData 事件
            FormViewPluginProxy pluginProxy = (FormViewPluginProxy) view.getService(FormViewPluginProxy.class);
            pluginProxy.fireAfterBindData(new EventObject(view));

            OperateOption option = OperateOption.create();
            // The save runs with ishasright, ignorewarn and ignoreinteraction all set to "true".
            option.setVariableValue("ishasright", "true");
            option.setVariableValue("ignorewarn", "true");
            option.setVariableValue("ignoreinteraction", "true");
            OperationResult saveResult = view.invokeOperation("save", option);
            if (!saveResult.isSuccess()) {
                String errMsg;
                // The error text falls back from the first error or validation message, to the result
                // message, to the fixed text "Save failed".
                List<IOperateInfo> errorInfos = saveResult.getAllErrorOrValidateInfo();
                if (errorInfos != null && !errorInfos.isEmpty()) {
                    errMsg = errorInfos.get(0).getMessage();
                } else if (saveResult.getMessage() != null && !saveResult.getMessage().isEmpty()) {
                    errMsg = saveResult.getMessage();
                } else {
                    errMsg = "Save failed";
                }
                throw new RuntimeException(errMsg);
            }
        } catch (RuntimeException e) {
            // The caller gets no view to close when loading or saving fails.
            view.close();
            throw e;
        }
        return view;
    }

    /**
     * 构建失败结果Map。
     */
    public static Map<String, Object> failResult(String message) {
        // A capacity of 4 holds the two entries without resizing.
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", false);
        result.put("message", message);
        return result;
    }
}
