/*
 * Saves, submits and validates daily expense apply bills, and pushes an approved-status apply bill
 * into a new daily reimbursement bill, always answering with a result map keyed by "success" plus
 * a message or bill identifiers. saveBill relies on the inherited save and then runs a
 * validate-only submit on the saved id. submitBill and the private validate-only helper each open
 * a view of the same form and invoke the "submit" operation. pushToReimburse works without a view,
 * querying the bill and converting it through the conversion service.
 */
package kd.fi.er.business.ai.service;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.fi.er.business.utils.ErAIUtils;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 日常费用申请单 保存/提交/下推 服务。
 */
public class DailyApplyBillOpenApiService extends AbstractBillOpenApiService {

    /**
     * Serves as the form id for views, the entity for the status query and the source entity of
     * the push.
     */
    private static final String FORM_ID = "er_dailyapplybill";
    private static final String ENTRY_KEY = "expenseentryentity";

    @Override
    protected String getFormId() {
        return FORM_ID;
    }

    @Override
    protected String getEntryKey() {
        return ENTRY_KEY;
    }

    @Override
    protected void initEntryDefaults(IDataModel model, int row, Object costDept, Object costCompany, Object currency) {
        // Stamps the given cost department, cost company and currency onto the entry row at index
        // row, one field each.
        model.setValue("entrycostdept", costDept, row);
        model.setValue("entrycostcompany", costCompany, row);
        model.setValue("entrycurrency", currency, row);
    }

    @Override
    public Map<String, Object> saveBill(JSONObject card) {
        // A failed save is returned untouched; only a successful save with a billId gets an extra
        // "submitValidate" entry.
        Map<String, Object> result = super.saveBill(card);
        if (java.lang.Boolean.TRUE.equals(result.get("success"))) {
            Object billIdObj = result.get("billId");
            if (billIdObj != null) {
                try {
                    // billId may arrive as any object; "123" parses to 123L, while "abc" throws
                    // and the saved result is returned without submitValidate.
                    long billId = Long.parseLong(String.valueOf(billIdObj));
                    Map<String, Object> validateResult = invokeOnlyValidateSubmit(billId);
                    result.put("submitValidate", validateResult);
                } catch (NumberFormatException ignore) {
                    // billId格式异常不影响保存结果
                }
            }
        }
        return result;
    }

    @Override
    public Map<String, Object> submitBill(Long id, JSONObject card) {
        IFormView view = ErAIUtils.getView(getFormId());
        IDataModel model = ErAIUtils.getModel(view, id);

        // ignorewarn and ignoreinteraction are set so the submit runs without stopping for
        // warnings or prompts.
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("ignorewarn", "true");
        option.setVariableValue("ignoreinteraction", "true");

        // A null card or an absent or false onlyvalidate flag gives a real submit; only an
        // explicit true turns it into validation.
        if (card != null && card.getBooleanValue("onlyvalidate")) {
            option.setVariableValue("onlyvalidate", "true");
        }

        OperationResult opResult = view.invokeOperation("submit", option);
        Map<String, Object> result = new HashMap<>(8);
        if (!opResult.isSuccess()) {
            // The message falls back in order: first error or validate info, then the operation
            // message if non-empty, then the fixed text "submit failed".
            List<IOperateInfo> errorInfos = opResult.getAllErrorOrValidateInfo();
            String message;
            if (errorInfos != null && !errorInfos.isEmpty()) {
                message = errorInfos.get(0).getMessage();
            } else if (opResult.getMessage() != null && !opResult.getMessage().isEmpty()) {
                message = opResult.getMessage();
            } else {
                message = "submit failed";
            }
            result.put("success", false);
            result.put("message", message);
        } else {
            // billId and billNo are read from the view's model after the submit, so they reflect
            // the submitted bill.
            String billId = String.valueOf(ErCommonUtils.getPk(model.getDataEntity()));
            result.put("success", true);
            result.put("billId", billId);
            result.put("billNo", model.getValue("billno"));
        }
        // The view is closed on both the success and failure paths before the map is returned.
        view.close();
        return result;
    }

    /**
     * Validates a submit of the saved bill without committing it; unlike submitBill it sets
     * neither ignorewarn nor ignoreinteraction, and its map holds only success and, on failure,
     * message.
     */
    private Map<String, Object> invokeOnlyValidateSubmit(long billId) {
        IFormView view = ErAIUtils.getView(getFormId());
        ErAIUtils.getModel(view, billId);

        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("onlyvalidate", "true");

        OperationResult opResult = view.invokeOperation("submit", option);
        // The map carries only success and, on failure, message, chosen by the same fallback order
        // as submitBill.
        Map<String, Object> result = new HashMap<>(4);
        if (!opResult.isSuccess()) {
            List<IOperateInfo> errorInfos = opResult.getAllErrorOrValidateInfo();
            String message;
            if (errorInfos != null && !errorInfos.isEmpty()) {
                message = errorInfos.get(0).getMessage();
            } else if (opResult.getMessage() != null && !opResult.getMessage().isEmpty()) {
                message = opResult.getMessage();
            } else {
                message = "submit failed";
            }
            result.put("success", false);
            result.put("message", message);
        } else {
            result.put("success", true);
        }
        view.close();
        return result;
    }

    /**
     * 日常费用申请单下推日常费用报销单。
     */
    public Map<String, Object> pushToReimburse(Long applyBillId) {
        Map<String, Object> result = new HashMap<>(8);

        // 校验申请单状态
        DynamicObject bill = QueryServiceHelper.queryOne(FORM_ID,
                "id,billstatus,billno",
                new QFilter[]{new QFilter("id", "=", applyBillId)});
        // A missing bill stops early with a message that includes the requested id.
        if (bill == null) {
            result.put("success", false);
            result.put("message", "apply bill not found: " + applyBillId);
            return result;
        }
        String billStatus = bill.getString("billstatus");
        // Only the status codes "E" and "G" may push; any other value, including null, is rejected
        // with the current status in the message.
        if (!"E".equals(billStatus) && !"G".equals(billStatus)) {
            result.put("success", false);
            result.put("message", "apply bill status does not allow push, current status: " + billStatus);
            return result;
        }

        try {
            PushArgs pushArgs = new PushArgs();
            pushArgs.setSourceEntityNumber(FORM_ID);
            pushArgs.setTargetEntityNumber("er_dailyreimbursebill");
            // Auto-save persists the generated reimbursement bill in the same call, and the
            // conversion report supplies error text on failure.
            pushArgs.setAutoSave(true);
            pushArgs.setBuildConvReport(true);
            pushArgs.setSelectedRows(Collections.singletonList(new ListSelectedRow(applyBillId)));

            ConvertOperationResult convertResult = ConvertServiceHelper.pushAndSave(pushArgs);
            // A result marked successful but with no target ids is still treated as failure; the
            // message is the first bill report's text or a fixed fallback.
            if (!convertResult.isSuccess() || convertResult.getTargetBillIds().isEmpty()) {
                String errMsg = convertResult.getBillReports() != null && !convertResult.getBillReports().isEmpty()
                        ? convertResult.getBillReports().get(0).toString()
                        : "push to reimburse failed";
                result.put("success", false);
                result.put("message", errMsg);
                return result;
            }

            // Only the first target id is used, so with several generated bills the rest are not
            // reported.
            Object targetBillId = convertResult.getTargetBillIds().iterator().next();
            DynamicObject reimBill = QueryServiceHelper.queryOne("er_dailyreimbursebill",
                    "id,billno",
                    new QFilter[]{new QFilter("id", "=", targetBillId)});
            result.put("success", true);
            result.put("applyBillId", String.valueOf(applyBillId));
            result.put("applyBillNo", bill.getString("billno"));
            result.put("reimBillId", String.valueOf(targetBillId));
            // If the new bill cannot be queried back, its number is returned as an empty string
            // while success stays true.
            result.put("reimBillNo", reimBill != null ? reimBill.getString("billno") : "");
        } catch (Exception e) {
            // Any exception from the conversion or the queries is logged with the apply bill id
            // and turned into a failure carrying the exception message.
            logger.error("pushToReimburse error, applyBillId={}", applyBillId, e);
            result.put("success", false);
            result.put("message", e.getMessage());
        }
        return result;
    }
}
