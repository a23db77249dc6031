/*
 * Validates and configures the step-by-step trip reimbursement form. checkStep maps a step number
 * to per-step checks, and the numbering differs between mobile (three steps) and other views (four
 * steps). Each check returns a Tuple of a pass flag and a message. Most checks run the
 * checkmustinput operation over the whole bill and keep only the prompts for the current step's
 * fields. The remaining methods pack and unpack the AI auto-fill and step-filling switches in the
 * enablestep bit field.
 */
package kd.fi.er.business.businessutil;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.service.operation.OperationServiceImpl;
import kd.fi.er.business.utils.ErAIUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;

import org.apache.commons.lang3.StringUtils;

public class TripreimburseByStepUtil {
    /**
     * 校验分步式页签数据校验
     *
     * @param view          表单
     * @param enableInvoice 是否开启票据夹
     * @param step          分步式的步骤号
     * @return 校验是否通过及提示信息
     */
    public static Tuple<Boolean, String> checkStep(IFormView view, boolean enableInvoice, int step) {
        IDataModel model = view.getModel();
        Tuple<Boolean, String> result = new Tuple<>(true, null);
        // Mobile merges the itinerary and amount checks into step 2 and moves the account checks
        // to step 3. Unlisted step numbers pass with a null message.
        if (view instanceof IMobileView) {
            switch (step) {
                case 1:
                    result = checkStepOne(model);
                    break;
                case 2:
                    // 移动端第二步同时校验行程信息和行程金额
                    result = checkStepThree(view);
                    // Trip amounts are checked only once the itinerary fields have passed.
                    if (result.item1 != null && result.item1) {
                        result = checkTripamount(model);
                    }
                    break;
                case 3:
                    result = checkStepFour(model);
                    break;
            }
        } else {
            switch (step) {
                case 1:
                    result = checkStepOne(model);
                    break;
                case 2:
                    result = checkStepTwo(model);
                    break;
                case 3:
                    result = checkStepThree(view);
                    break;
                case 4:
                    result = checkStepFour(model);
                    break;
            }
        }
        return result;
    }

    /**
     * Fails on the first leg whose tripamount is null or zero, unless one of its expense rows has
     * settlementtype 2 or its invoice amount is reported as zero. The message numbers legs from 1,
     * so index 0 is reported as leg 1. With validate.cancel.amountlargezero on, zero legs never
     * fail and the result is TRUE.
     */
    private static Tuple<Boolean, String> checkTripamount(IDataModel model) {
        DynamicObjectCollection tripEntrys = model.getEntryEntity("tripentry");
        for (int index = 0; index < tripEntrys.size(); index++) {
            DynamicObject trip = (DynamicObject) tripEntrys.get(index);
            BigDecimal tripAmount = trip.getBigDecimal("tripamount");
            boolean isMonthSettlement = trip.getDynamicObjectCollection("entryentity").stream()
                    .anyMatch(m -> "2".equals(m.getString("settlementtype")));
            if (!isMonthSettlement && (tripAmount == null || tripAmount.compareTo(BigDecimal.ZERO) == 0)
                    && !TripReimburseSubmitValidateUtil.isInvoiceAmoutZero(model.getDataEntity(true), tripEntrys, index)) {
                String tripInfo = String.format(ResManager.loadKDString("第%s段行程金额为0，请修改或删除后再提交。", "TripReimburseSubmitValidator_12", "fi-er-opplugin", new Object[0]), index + 1);
                if (!ErStdConfig.getBoolean("validate.cancel.amountlargezero")) {
                    // 未开启该配置时，返回金额为0的行程段
                    return new Tuple<>(Boolean.FALSE, tripInfo);
                }
            }
        }
        return new Tuple<>(Boolean.TRUE, "");
    }

    /**
     * Requires the header fields listed below. When the company's needtripreq parameter is 1, it
     * also requires at least one writeoffapply row.
     */
    private static Tuple<Boolean, String> checkStepOne(IDataModel model) {
        List<String> fields = Arrays.asList("company", "triptype", "applier", "bizitem", "costcompany", "costdept",
                "bizdate");
        Set set = new HashSet(16);
        set.addAll(fields);
        Tuple<Boolean, String> checkMustInput = checkMustInputFields(model, set);
        if (!checkMustInput.item1) {
            return checkMustInput;
        }

        String need = (String) ErCommonUtils.getEMParameter(ErCommonUtils.getPk(model.getValue("company")), "needtripreq");
        if ("1".equals(need)) {
            int size = model.getEntryRowCount("writeoffapply");
            if (size == 0) {
                String message = ResManager.loadKDString("请选择出差申请单。", "", "fi-er-formplugin", new Object[0]);
                return new Tuple<>(false, message);
            }
        }
        return new Tuple<>(true, null);
    }

    /**
     * Step two has no checks on non-mobile views and always passes.
     */
    private static Tuple<Boolean, String> checkStepTwo(IDataModel model) {
        return new Tuple<>(true, null);
    }

    /**
     * Gathers every field name of tripentry rows and of their nested entryentity rows, so a
     * missing value in any trip or expense field fails this step. On mobile, fromadm and toadm are
     * excluded. Elsewhere, a DomesticCitiesToChoose value of 1 (the default) excludes from and to,
     * and any other value excludes fromadm and toadm.
     */
    private static Tuple<Boolean, String> checkStepThree(IFormView view) {
        IDataModel model = view.getModel();
        IDataEntityProperty tripProperty = model.getDataEntityType().getProperties().get("tripentry");
        // Assumes tripentry is an entry property whose rows contain an entryentity entry;
        // otherwise the casts throw.
        DynamicObjectType tripItemType = (DynamicObjectType) ((EntryProp) tripProperty).getDynamicCollectionItemPropertyType();
        Set<String> properties = tripItemType.getProperties().stream().map(m -> m.getName()).collect(Collectors.toSet());
        Set<String> entryentityProperties = ((EntryProp) tripItemType.getProperty("entryentity")).getDynamicCollectionItemPropertyType().getProperties().stream().map(m -> m.getName()).collect(Collectors.toSet());
        properties.addAll(entryentityProperties);
        if (view instanceof IMobileView) {
            properties.removeIf(m -> Arrays.asList("fromadm", "toadm").contains(m));
        } else {
            int domesticCitiesToChoose = ErStdConfig.getIntValue("DomesticCitiesToChoose", 1);
            String fromField = domesticCitiesToChoose == 1 ? "from" : "fromadm";
            String toField = domesticCitiesToChoose == 1 ? "to" : "toadm";
            properties.removeIf(m -> fromField.equals(m) || toField.equals(m));
        }
        Tuple<Boolean, String> checkMustInput = checkMustInputFields(model, properties);
        if (!checkMustInput.item1) {
            return checkMustInput;
        }
        return new Tuple<>(true, null);
    }

    /**
     * Step four checks only the fields of accountentry rows.
     */
    private static Tuple<Boolean, String> checkStepFour(IDataModel model) {
        IDataEntityProperty tripProperty = model.getDataEntityType().getProperties().get("accountentry");
        DynamicObjectType tripItemType = (DynamicObjectType) ((EntryProp) tripProperty).getDynamicCollectionItemPropertyType();
        Set<String> properties = tripItemType.getProperties().stream().map(m -> m.getName()).collect(Collectors.toSet());
        Tuple<Boolean, String> checkMustInput = checkMustInputFields(model, properties);
        if (!checkMustInput.item1) {
            return checkMustInput;
        }
        return new Tuple<>(true, null);
    }

    /**
     * Runs checkmustinput locally on the full bill, then removes in place every prompt whose field
     * is outside fields, so one run serves any step. The remaining full messages are joined by
     * newlines. A null result or no remaining prompts means the step passes.
     */
    private static Tuple<Boolean, String> checkMustInputFields(IDataModel model, Set<String> fields) {
        OperationServiceImpl operationService = new OperationServiceImpl();
        OperationResult operationResult = operationService.localInvokeOperation("checkmustinput", new DynamicObject[]{(DynamicObject) model.getDataEntity(true)}, OperateOption.create());
        String errorMsg = "";
        if (operationResult != null && operationResult.getPromptField() != null) {
            operationResult.getPromptField().removeIf(m -> !fields.contains(m.getF()));
            errorMsg = (String) operationResult.getPromptField().stream().map(info -> {
                return info.getFullMsg();
            }).collect(Collectors.joining("\n"));
        }
        if (StringUtils.isNotEmpty(errorMsg)) {
            return new Tuple<>(Boolean.FALSE, errorMsg);
        }
        return new Tuple<>(true, null);
    }

    /**
     * 获取分步智能参数
     *
     * @param dataEntity 单据
     * @return 是否AI填单为第一个参数boolean,是否分步填写为第二个参数。
     */
    public static Object[] getStepAndAutoTupleResult(DynamicObject dataEntity) {
        // Bills that are not card-grid trip reimbursement bills report both switches off.
        if (!ErEntityTypeUtils.isCardGridTripReimburseBill(dataEntity.getDynamicObjectType().getName())) {
            return new Object[]{false, false};
        }
        int typeInt = dataEntity.getInt("enablestep");
        // -1 is read as both AI fill and step filling on.
        if (typeInt == -1) {
            return new Object[]{true, true};
        }
        // Bit 1 is step filling and bit 2 is AI fill, and the returned array is ordered auto then
        // step. For example, 3 gives {true, true} and 2 gives {true, false}.
        boolean isStep = (typeInt & 1) == 1 ? true : false;
        boolean isAuto = (typeInt & 2) == 2 ? true : false;
        return new Object[]{isAuto, isStep};
    }

    /**
     * Inverse of the decoding: step adds 1 and auto adds 2, so step on with auto off gives 1. A
     * null switch gives -1.
     */
    public static int getStepAndAutoIntResult(Boolean isStep, Boolean isAuto) {
        if (isStep == null || isAuto == null) {
            return -1;
        }
        int stepAndAuto = 0;
        if (isStep) {
            stepAndAuto |= 1;
        }
        if (isAuto) {
            stepAndAuto |= 2;
        }
        return stepAndAuto;
    }

    public static int getStepAndAutoIntResult(IFormView view) {
        IDataModel model = view.getModel();
        DynamicObject dataEntity = (DynamicObject) model.getDataEntity();
        // Bills that are not card-grid trip reimbursement bills return 0, meaning both switches
        // off.
        if (!ErEntityTypeUtils.isCardGridTripReimburseBill(dataEntity.getDynamicObjectType().getName())) {
            return 0;
        }
        FormShowParameter showParameter = view.getFormShowParameter();
        Map<String, Object> customParams = showParameter.getCustomParams();
        // An enablestep custom parameter passed at form open overrides everything else. Otherwise
        // auto follows the AI license and step follows the stepformfilling config.
        if (customParams.containsKey("enablestep")) {
            return (Integer) showParameter.getCustomParam("enablestep");
        }
        LicenseCheckResult checkResult = ErAIUtils.hasErAILicense();
        Boolean isAuto = checkResult.getHasLicense();
        Boolean isStep = ErStdConfig.getBoolean("stepformfilling");
        return getStepAndAutoIntResult(isStep, isAuto);
    }
}
