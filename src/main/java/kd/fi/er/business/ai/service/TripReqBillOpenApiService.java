/*
 * Creates, updates, submits, unsubmits, voids, queries and pushes "er_tripreqbill_inter" trip
 * request bills for callers that send JSON cards and get back result maps with "success",
 * "message", "billId" and "billNo". Save and update paths open a form view from ErAIUtils and copy
 * card values into its model: head strings are set by property type, and entry arrays are filled
 * row by row. They then recompute trip days and hand the view to executeOperation, which runs the
 * operation and closes the view in a finally block. Changing the applier also fills the
 * department, company, cost fields and currency. On update, "tripentry" rows are matched to loaded
 * rows by "_delete" flags and "index" positions.
 */
package kd.fi.er.business.ai.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.er.business.businessutil.TripReqInterUtil;
import kd.fi.er.business.servicehelper.BaseCurrencyServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.ErAIUtils;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Trip request bill OpenAPI service class
 */
public class TripReqBillOpenApiService {

    private static final Log logger = LogFactory.getLog(TripReqBillOpenApiService.class);

    /**
     * Save trip request bill
     */
    public Map<String, Object> saveBill(JSONObject card) {
        // Opens an add view for a new bill. If filling fails, the catch below closes it; otherwise
        // executeOperation closes it in its finally block.
        IFormView view = ErAIUtils.getAddView("er_tripreqbill_inter");
        IDataModel model = view.getModel();
        DynamicObject bill = model.getDataEntity(true);

        try {
            JSONObject head = card.getJSONObject("head");
            // Runs before fillBillFields. When head carries a non-blank "triptype" this call does
            // nothing and the generic head loop sets the trip type instead.
            initDefaultTripType(head, model, bill);
            fillBillFields(card, model, bill);
            // Runs after all card fields are applied, so day counts come from the dates the card
            // just set.
            calcTripDays(bill);

            model.setValue("origin", Integer.valueOf(4));
        } catch (RuntimeException e) {
            view.close();
            throw e;
        }

        // Passing the card lets "onlyvalidate" in it switch to validation only, and opKey "save"
        // adds a snapshot and a submit check to the result.
        return executeOperation(view, model, "save", card);
    }

    /**
     * Submit trip request bill
     */
    public Map<String, Object> submitBill(Long id, JSONObject card) {
        // Uses the same update path as updateAndSaveBill, so card changes are applied before
        // submitting. Because opKey is not "save", no snapshot or submit check is attached.
        logger.info("submitBill, id={}", id);
        return updateAndExecute(id, card, "submit");
    }

    /**
     * Update and save trip request bill
     */
    public Map<String, Object> updateAndSaveBill(Long id, JSONObject card) {
        return updateAndExecute(id, card, "save");
    }

    /**
     * Unsubmit trip request bill
     */
    public Map<String, Object> unsubmitBill(Long id) {
        // Loads the stored bill into a view and unsubmits it without applying any card, so
        // validation-only mode cannot be requested here.
        IFormView view = ErAIUtils.getView("er_tripreqbill_inter");
        IDataModel model = ErAIUtils.getModel(view, id);
        return executeOperation(view, model, "unsubmit");
    }

    /**
     * Void trip request bill
     */
    public Map<String, Object> invalidBill(Long id) {
        // Voids the bill by running "invalidbtn" directly on the loaded entity through
        // OperationServiceHelper, with no form view to open or close.
        Map<String, Object> result = new HashMap<String, Object>(8);

        // Same three flags as executeOperation: run with rights granted, ignore warnings, and skip
        // interactive prompts.
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("ignorewarn", "true");
        option.setVariableValue("ignoreinteraction", "true");

        // A missing bill returns a failure map before any operation runs.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(id, "er_tripreqbill_inter");
        if (bill == null) {
            result.put("success", Boolean.FALSE);
            result.put("message", "bill not found: " + id);
            return result;
        }

        DynamicObject[] bills = new DynamicObject[]{bill};
        OperationResult opResult = OperationServiceHelper.executeOperate(
                "invalidbtn", "er_tripreqbill_inter", bills, option);

        // The message is the first error or validation info if there is one, then the result's own
        // message, and last the fixed text.
        if (!opResult.isSuccess()) {
            List<IOperateInfo> errorInfos = opResult.getAllErrorOrValidateInfo();
            String message;
            if (errorInfos != null && !errorInfos.isEmpty()) {
                message = errorInfos.get(0).getMessage();
            } else if (opResult.getMessage() != null && !opResult.getMessage().isEmpty()) {
                message = opResult.getMessage();
            } else {
                message = "invalidbtn failed";
            }
            result.put("success", Boolean.FALSE);
            result.put("message", message);
        } else {
            result.put("success", Boolean.TRUE);
            result.put("billId", String.valueOf(id));
            // The bill number is read from the entity loaded before the void.
            result.put("billNo", bill.getString("billno"));
        }
        return result;
    }

    /**
     * Query trip request bill process info
     */
    public Map<String, Object> queryProcessInfo(Long id) {
        return new CommonQueryService().queryProcessInfo("er_tripreqbill_inter", id);
    }

    /**
     * Query changeable trip request bills
     */
    public Map<String, Object> queryChangeableBills(long userId) {
        Map<String, Object> result = new HashMap<String, Object>(8);

        // The user qualifies as applier, or as one of the values in the "projectower" or
        // "multitravelers" multi-value fields.
        QFilter applyFilter = new QFilter("applier", "=", userId)
                .or(new QFilter("projectower.fbasedataid_id", "=", Long.valueOf(userId)))
                .or(new QFilter("multitravelers.fbasedataid_id", "=", Long.valueOf(userId)));
        // Both filters in the array must hold: the user match above plus all three status
        // conditions. Only bills whose billstatus is "E", whose isloan is false and whose
        // reimbursetime is 0 are candidates.
        QFilter statusFilter = new QFilter("isloan", "=", Boolean.FALSE)
                .and(new QFilter("billstatus", "=", "E"))
                .and(new QFilter("reimbursetime", "=", Integer.valueOf(0)));
        DynamicObjectCollection billIdRows = QueryServiceHelper.query("er_tripreqbill_inter", "id",
                new QFilter[]{applyFilter, statusFilter});
        // No matching rows gives a success with an empty data list, not a failure.
        if (billIdRows.isEmpty()) {
            result.put("success", Boolean.TRUE);
            result.put("data", new ArrayList<>());
            return result;
        }

        // Matching on multi-value fields can return the same id more than once, so distinct makes
        // sure each bill is checked only once.
        List<Long> candidateIds = billIdRows.stream()
                .map(r -> r.getLong("id"))
                .distinct()
                .collect(Collectors.toList());
        // One batch call finds the candidates that already have a change in progress. They are
        // excluded in the loop below.
        Set<Long> changeIngIds = TripReqInterUtil.existsTripReqChangeIng(
                "er_tripreqbill_inter", candidateIds);
        List<Long> passedIds = new ArrayList<>(candidateIds.size());
        // Each candidate goes through four checks in order: change in progress, a live downstream
        // reimbursement, any other downstream bill, and change rights. The first failing check
        // skips it.
        for (Long reqId : candidateIds) {
            if (changeIngIds.contains(reqId)) {
                continue;
            }
            if (hasValidDownstreamReimburse(reqId)) {
                continue;
            }
            // A non-blank message from existDownBill means some downstream bill exists, which
            // disqualifies the request.
            String downBillMsg =
                    TripReqInterUtil.existDownBill("er_tripreqbill_inter", reqId);
            if (StringUtils.isNotBlank(downBillMsg)) {
                continue;
            }
            if (!TripReqInterUtil.checkTripChangeRight(
                    "er_tripreqbill_inter", reqId)) {
                continue;
            }
            passedIds.add(reqId);
        }

        List<Map<String, Object>> dataList = new ArrayList<>();
        if (!passedIds.isEmpty()) {
            // Only id and billno are loaded, because buildBillInfo reads nothing else.
            DynamicObject[] bills = BusinessDataServiceHelper.load(
                    "er_tripreqbill_inter", "id,billno",
                    new QFilter[]{new QFilter("id", "in", passedIds)});
            for (DynamicObject bill : bills) {
                dataList.add(buildBillInfo(bill));
            }
        }

        result.put("success", Boolean.TRUE);
        result.put("data", dataList);
        return result;
    }

    /**
     * Check if downstream has valid (not voided) reimbursement bills associated
     */
    private boolean hasValidDownstreamReimburse(long reqBillId) {
        // findTargetBills maps each downstream entity name to the ids pushed from this request.
        // Only the two reimbursement entities below are inspected.
        Map<String, HashSet<Long>> targetBills =
                BFTrackerServiceHelper.findTargetBills("er_tripreqbill_inter",
                        new Long[]{reqBillId});
        if (targetBills.isEmpty()) {
            return false;
        }
        // Check regular trip reimbursement bills
        HashSet<Long> reimburseBillIds =
                targetBills.get("er_tripreimbursebill");
        // A reimbursement counts only when its billstatus is not "H". For example, targets {101
        // with status H, 102 with status A} make exists return true because of 102.
        if (reimburseBillIds != null && !reimburseBillIds.isEmpty()) {
            boolean exists = QueryServiceHelper.exists(
                    "er_tripreimbursebill",
                    new QFilter[]{
                            new QFilter("id", "in", reimburseBillIds)
                                    .and("billstatus", "!=", "H")});
            if (exists) {
                return true;
            }
        }
        // Check card reimbursement bills
        HashSet<Long> cardGridBillIds =
                targetBills.get("er_tripreimburse_cardgrid");
        // Card reimbursement bills are checked with the same status rule, and only after no
        // regular reimbursement matched.
        if (cardGridBillIds != null && !cardGridBillIds.isEmpty()) {
            boolean exists = QueryServiceHelper.exists(
                    "er_tripreimburse_cardgrid",
                    new QFilter[]{
                            new QFilter("id", "in", cardGridBillIds)
                                    .and("billstatus", "!=", "H")});
            if (exists) {
                return true;
            }
        }
        return false;
    }

    /**
     * Build bill info map from DynamicObject
     */
    private Map<String, Object> buildBillInfo(DynamicObject bill) {
        // The id is returned as a string, the same form that executeOperation uses for billId.
        Map<String, Object> info = new HashMap<String, Object>(4);
        info.put("billId", String.valueOf(bill.getLong("id")));
        info.put("billNo", bill.getString("billno"));
        return info;
    }

    /**
     * Update and execute operation
     */
    private Map<String, Object> updateAndExecute(Long id, JSONObject card, String opKey) {
        // Loads the existing bill by id into a view. From here the steps are: applier cascade,
        // head fields, trip entries, trip days, then the operation.
        IFormView view = ErAIUtils.getView("er_tripreqbill_inter");
        IDataModel model = ErAIUtils.getModel(view, id);
        DynamicObject bill = model.getDataEntity(true);

        try {
            JSONObject head = card.getJSONObject("head");
            if (head != null) {
                // The applier runs before updateHeadFields so that its derived fields (company,
                // org, costdept, currency) are set first. Explicit head values for those fields
                // then override them.
                if (head.containsKey("applier")) {
                    handleApplierChange(model, bill, head);
                }
                updateHeadFields(model, head, bill);
            }

            // Only the "tripentry" array is read on update. Other arrays in the card are ignored,
            // unlike in fillBillFields.
            JSONArray tripentry = card.getJSONArray("tripentry");
            if (tripentry != null) {
                updateEntryFields(model, tripentry, bill);
            }

            // The data entity is fetched again because rows may have been added or deleted since
            // the first fetch.
            calcTripDays(model.getDataEntity(true));
        } catch (RuntimeException e) {
            view.close();
            throw e;
        }

        return executeOperation(view, model, opKey, card);
    }

    /**
     * Initialize default trip type
     */
    private void initDefaultTripType(JSONObject head, IDataModel model, DynamicObject bill) {
        // An explicit trip type in the card wins, so no default lookup is made.
        if (head != null && StringUtils.isNotBlank(head.getString("triptype"))) {
            return;
        }
        // Depends on the new bill already having a company. Without one, no default trip type is
        // set.
        DynamicObject org = bill.getDynamicObject("company");
        if (org == null) {
            return;
        }
        // The base data visible to that company, narrowed to records that are marked default and
        // enabled.
        QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter(
                "er_triptype", ErCommonUtils.getPk(org));
        qFilter = qFilter.and(new QFilter("default", "=", Boolean.TRUE));
        qFilter = qFilter.and(new QFilter("enable", "=", Boolean.TRUE));

        DynamicObject[] defaultTripTypes = BusinessDataServiceHelper.load(
                "er_triptype",
                "id,name,number,createorg,default",
                new QFilter[]{qFilter});
        // If several default trip types match, the first loaded record is used.
        if (defaultTripTypes != null && defaultTripTypes.length > 0) {
            model.setValue("triptype", defaultTripTypes[0]);
        }
    }

    /**
     * Fill bill fields from JSON using generic field matching
     */
    private void fillBillFields(JSONObject card, IDataModel model, DynamicObject bill) {
        JSONObject head = card.getJSONObject("head");

        // Handle applier specially
        if (head != null && head.containsKey("applier")) {
            // The applier is handled before the generic loop, so later head keys can overwrite the
            // values it derives.
            handleApplierChange(model, bill, head);
        }

        Object costCenterBeforeFill = model.getValue("std_costcenter");
        // std_costcenter is logged before and after the head loop to show whether setting head
        // fields changed it.
        logger.info("fillBillFields开始, std_costcenter={}", costCenterBeforeFill);

        // Generic field matching for head
        if (head != null) {
            for (Map.Entry<String, Object> entry : head.entrySet()) {
                String key = entry.getKey();
                // These two keys are consumed by handleApplierChange and are never set directly.
                if ("applier".equals(key) || "deptId".equals(key)) {
                    continue;
                }
                Object value = entry.getValue();
                // Only string values for properties that exist on the bill are applied. For
                // example, "triptype":123 as a JSON number is skipped, while "triptype":"123" is
                // resolved.
                if (!(value instanceof String) || !bill.containsProperty(key)) {
                    continue;
                }

                // Skip costdept/costcompany if the value hasn't changed
                if ("costdept".equals(key) || "costcompany".equals(key)) {
                    Object currentValue = model.getValue(key);
                    if (currentValue instanceof DynamicObject) {
                        String currentId = String.valueOf(((DynamicObject) currentValue).getPkValue());
                        if (currentId.equals(value)) {
                            logger.info("fillBillFields跳过{}设置(值未变化), currentId={}", key, currentId);
                            continue;
                        }
                    }
                }

                setHeadField(model, key, (String) value);
            }
        }

        Object costCenterAfterFill = model.getValue("std_costcenter");
        logger.info("fillBillFields结束, std_costcenter={}", costCenterAfterFill);

        // Fill entry rows from JSONArray fields
        Object costDept = model.getValue("costdept");
        Object costCompany = model.getValue("costcompany");
        Object currency = model.getValue("currency");

        // Every top-level array whose key is a model property becomes entry rows. Row fields are
        // always checked against the "tripentry" entry type, whatever the key.
        for (Map.Entry<String, Object> entry : card.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (!(value instanceof JSONArray) || model.getProperty(key) == null) {
                continue;
            }

            DynamicObjectCollection tripEntryColl = bill.getDynamicObjectCollection("tripentry");
            DynamicObjectType entryType = tripEntryColl.getDynamicObjectType();
            fillEntryRows(model, key, (JSONArray) value, entryType, costDept, costCompany, currency);
        }
    }

    /**
     * Handle applier change: set all dependent fields
     */
    private void handleApplierChange(IDataModel model, DynamicObject bill, JSONObject head) {
        String applierValue = head.getString("applier");
        // The applier string is resolved as an id, a number, or a unique name. If none matches,
        // nothing on the bill changes.
        Long applierId = resolveApplier(applierValue);
        if (applierId == null) {
            logger.info("handleApplierChange: applier not found, value={}", applierValue);
            return;
        }

        // The range check uses the bill's org. When that is empty or 0 it falls back to the
        // current user's main department.
        Long curDeptId = ErCommonUtils.getPk(bill.getDynamicObject("org"));
        if (curDeptId == null || curDeptId == 0L) {
            curDeptId = getMainDeptId(CommonServiceHelper.getCurrentUserID());
        }
        // The applier must be selectable under that department's applier filter. Otherwise the
        // cascade is abandoned and no field is set.
        if (!isApplierInRange(applierId, curDeptId, "er_tripreqbill_inter")) {
            logger.info("handleApplierChange: applier {} not in range for user", applierId);
            return;
        }

        DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(
                applierId, "bos_user");
        if (user == null) {
            return;
        }

        Long deptId;
        // A given deptId must match one of the user's department entries, main or part-time. For
        // example, with entries 10 (main) and 20 (part-time), deptId 20 gives 20, while 30 aborts
        // the whole cascade.
        if (head.containsKey("deptId")) {
            Long reqDeptId = head.getLong("deptId");
            deptId = user.getDynamicObjectCollection("entryentity").stream()
                    .map(e -> ErCommonUtils.getPk(e.getDynamicObject("dpt")))
                    .filter(d -> Objects.equals(d, reqDeptId))
                    .findFirst().orElse(null);
            if (deptId == null) {
                logger.info("handleApplierChange: dept {} not found for applier {}", reqDeptId, applierId);
                return;
            }
        } else {
            // Without deptId, the first non-part-time department is used, or 0 when the user has
            // none.
            deptId = user.getDynamicObjectCollection("entryentity").stream()
                    .filter(e -> !e.getBoolean("ispartjob"))
                    .map(e -> ErCommonUtils.getPk(e.getDynamicObject("dpt")))
                    .findFirst().orElse(0L);
        }

        // The position comes from the first entry whose department matches, or is empty when none
        // matches.
        String position = user.getDynamicObjectCollection("entryentity").stream()
                .filter(e -> Objects.equals(
                        ErCommonUtils.getPk(e.getDynamicObject("dpt")), deptId))
                .map(e -> e.getString("position"))
                .findFirst().orElse("");

        Long companyId = CoreBaseBillServiceHelper.initCompanyByDept(deptId);

        model.setValue("applier", applierId);
        model.setValue("tel", user.getString("phone"));
        model.setValue("applierpositionstr", position);
        model.setValue("company", companyId);
        model.setValue("org", deptId);
        model.setValue("costdept", deptId);

        // Show type 3 sets the head cost company. Type 2 writes the cost department and company on
        // row 0 only, and only if a trip row exists. Any other value sets neither.
        int showType = ErCommonUtils.getExpenseAssumeShowTypes(companyId);
        Long costCompanyId = CoreBaseBillServiceHelper.getAccountOrgId(deptId);
        if (showType == 3) {
            model.setValue("costcompany", costCompanyId);
        } else if (showType == 2 && model.getEntryRowCount("tripentry") > 0) {
            model.setValue("entrycostdept", deptId, 0);
            model.setValue("entrycostcompany", costCompanyId, 0);
        }

        // Currency is derived from both the company and the cost company, so it is set after both
        // are known.
        Long currencyId = BaseCurrencyServiceHelper.getBaseCurrencyId(companyId, costCompanyId);
        model.setValue("currency", currencyId);

        logger.info("handleApplierChange: applier={}, dept={}, company={}",
                applierId, deptId, companyId);
    }

    /**
     * Resolve applier from string value (id, number, or name)
     */
    private Long resolveApplier(String value) {
        // Lookups run in this order: an existing numeric id, an exact user number, then a name.
        // For example, "1001" with no user id 1001 is next tried as a number, and a name shared by
        // two users resolves to null.
        if (StringUtils.isBlank(value)) {
            return null;
        }

        // Try as id
        try {
            long id = Long.parseLong(value);
            if (QueryServiceHelper.exists("bos_user",
                    new QFilter[]{new QFilter("id", "=", Long.valueOf(id))})) {
                return id;
            }
        } catch (NumberFormatException e) {
            // Not a number, continue
        }

        // Try as number
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", "id",
                new QFilter[]{new QFilter("number", "=", value)});
        if (user != null) {
            return user.getLong("id");
        }

        // Try as name, only accept if unique
        DynamicObjectCollection users = QueryServiceHelper.query("bos_user", "id",
                new QFilter[]{new QFilter("name", "=", value)});
        if (users != null && users.size() == 1) {
            return users.get(0).getLong("id");
        }

        return null;
    }

    /**
     * Check if applier is in range of the org
     */
    private boolean isApplierInRange(Long applierId, Long deptId, String billtype) {
        // Adds an id condition to the department's applier filter, so exists is true only when
        // this one user is selectable.
        QFilter filter = CoreBaseBillServiceHelper.getApplierSelectFilterByCurOrgId(deptId, billtype);
        filter = filter.and(new QFilter("id", "=", applierId));
        return QueryServiceHelper.exists("bos_user", new QFilter[]{filter});
    }

    /**
     * Get main dept id for user
     */
    private Long getMainDeptId(Long userId) {
        // Returns 0 when the user cannot be loaded or has no non-part-time department.
        DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(
                userId, "bos_user");
        if (user == null) {
            return 0L;
        }
        return user.getDynamicObjectCollection("entryentity").stream()
                .filter(e -> !e.getBoolean("ispartjob"))
                .map(e -> ErCommonUtils.getPk(e.getDynamicObject("dpt")))
                .findFirst().orElse(0L);
    }

    /**
     * Set head field value, handling basedata fields
     */
    private void setHeadField(IDataModel model, String key, String value) {
        // Text, combo and boolean properties take the raw string, and base data is resolved to a
        // record. Other property types, such as dates or amounts, are ignored at head level. Row
        // -1 marks a head field.
        IDataEntityProperty property = model.getProperty(key);
        if (property instanceof TextProp || property instanceof ComboProp
                || property instanceof BooleanProp) {
            model.setValue(key, value);
        } else if (property instanceof BasedataProp) {
            setBasedataValue(model, key, value, (BasedataProp) property, -1);
        }
    }

    /**
     * Fill entry rows from JSONArray
     */
    private void fillEntryRows(IDataModel model, String entryKey, JSONArray entryArray,
                               DynamicObjectType entryType, Object costDept, Object costCompany, Object currency) {
        // Each array element becomes one row, and element 0 reuses an existing first row. Trip
        // defaults are applied before the row's JSON, so explicit row values override them.
        for (int i = 0; i < entryArray.size(); i++) {
            int row = createEntryRow(model, entryKey, i);

            if ("tripentry".equals(entryKey)) {
                initTripEntryDefaults(model, row, costDept, costCompany, currency);
            }

            JSONObject rowJson = entryArray.getJSONObject(i);
            fillEntryRowFields(model, rowJson, entryType, row);
        }
    }

    /**
     * Create entry row, reusing the existing first row for index 0
     */
    private int createEntryRow(IDataModel model, String entryKey, int index) {
        // Row 0 is reused only for index 0 when a row already exists. Any other case appends a row
        // and returns its index.
        if (model.getEntryRowCount(entryKey) > 0 && index == 0) {
            return 0;
        }
        return model.createNewEntryRow(entryKey);
    }

    /**
     * Initialize default values for trip entry row
     */
    private void initTripEntryDefaults(IDataModel model, int row, Object costDept,
                                       Object costCompany, Object currency) {
        // Travelers defaults to a single-element array holding the current applier, so
        // handleApplierChange must run before rows are created for it to take effect.
        model.setValue("entrycostdept", costDept, row);
        model.setValue("entrycostcompany", costCompany, row);
        model.setValue("tripcurrency", currency, row);
        Long[] applierIds = new Long[]{ErCommonUtils.getPk(model.getValue("applier"))};
        model.setValue("travelers", applierIds, row);
    }

    /**
     * Fill entry row fields from JSONObject, only filling String fields
     */
    private void fillEntryRowFields(IDataModel model, JSONObject rowJson,
                                    DynamicObjectType entryType, int row) {
        // Only string values are applied. "id", "index" and "seq" are skipped because
        // updateEntryFields uses them to address rows, and keys the entry type lacks are dropped.
        for (Map.Entry<String, Object> field : rowJson.entrySet()) {
            String key = field.getKey();
            Object value = field.getValue();
            if (!(value instanceof String)) {
                continue;
            }
            if (entryType.getProperty(key) == null
                    || "id".equals(key) || "index".equals(key) || "seq".equals(key)) {
                continue;
            }

            String strValue = (String) value;

            IDataEntityProperty property = model.getProperty(key);
            if (property instanceof TextProp || property instanceof ComboProp
                    || property instanceof BooleanProp) {
                model.setValue(key, strValue, row);
            } else if (property instanceof BasedataProp) {
                setBasedataValue(model, key, strValue, (BasedataProp) property, row);
            } else if (property instanceof DateTimeProp) {
                // Date strings are parsed with the "yyyy-MM-dd" pattern before being set.
                Date date = TripCommonUtil.strToDate(strValue, "yyyy-MM-dd");
                model.setValue(key, date, row);
            }
        }
    }

    /**
     * Set basedata value - cities for from/to, otherwise resolve by id, number/name or fuzzy match
     */
    private void setBasedataValue(IDataModel model, String key, String value,
                                  BasedataProp property, int row) {
        // "from" and "to" are resolved as cities through ErAIUtils.getCity. When no city matches,
        // the field is left as it was.
        if ("from".equals(key) || "to".equals(key)) {
            DynamicObject city = ErAIUtils.getCity(value);
            if (city != null) {
                model.setValue(key, city, row);
            }
            return;
        }

        String baseEntityId = property.getBaseEntityId();
        DynamicObject matched = resolveBasedata(baseEntityId, value);
        if (matched != null) {
            // A non-negative row targets an entry row, and -1 targets the head.
            if (row >= 0) {
                model.setValue(key, matched, row);
            } else {
                model.setValue(key, matched);
            }
        }
    }

    /**
     * Resolve basedata by trying id, then number/name, then fuzzy number/name.
     */
    private DynamicObject resolveBasedata(String baseEntityId, String value) {
        // Try as id first
        try {
            // Resolution stops at the first stage that finds a record. For example, "1001" is
            // tried as id 1001, then as a number or name equal to "1001", then as a like match on
            // "%1001%" that must return exactly one record.
            long idValue = Long.parseLong(value);
            DynamicObject[] load = BusinessDataServiceHelper.load(baseEntityId, "id",
                    new QFilter[]{new QFilter("id", "=", Long.valueOf(idValue))});
            if (load != null && load.length > 0) {
                return load[0];
            }
        } catch (NumberFormatException e) {
            // Continue
        }

        // Exact match: number or name
        QFilter exactFilter = new QFilter("number", "=", value)
                .or(new QFilter("name", "=", value));
        // The exact stage accepts the first of several matches. The fuzzy stage below rejects
        // anything but a single match.
        DynamicObject[] exact = BusinessDataServiceHelper.load(baseEntityId, "id",
                new QFilter[]{exactFilter});
        if (exact != null && exact.length > 0) {
            return exact[0];
        }

        // Fuzzy match: like, only accept if exactly one result
        QFilter fuzzyFilter = new QFilter("number", "like", "%" + value + "%")
                .or(new QFilter("name", "like", "%" + value + "%"));
        DynamicObject[] fuzzy = BusinessDataServiceHelper.load(baseEntityId, "id",
                new QFilter[]{fuzzyFilter});
        if (fuzzy != null && fuzzy.length == 1) {
            return fuzzy[0];
        }

        return null;
    }

    /**
     * Update head fields, skipping id, applier, deptId
     */
    private void updateHeadFields(IDataModel model, JSONObject head, DynamicObject bill) {
        // Unlike fillBillFields, "id" is also skipped here, and costdept and costcompany are set
        // even when their value is unchanged.
        for (Map.Entry<String, Object> entry : head.entrySet()) {
            String key = entry.getKey();
            if ("id".equals(key)
                    || "applier".equals(key) || "deptId".equals(key)) {
                continue;
            }
            Object value = entry.getValue();
            if (value instanceof String && bill.containsProperty(key)) {
                setHeadField(model, key, (String) value);
            }
        }
    }

    /**
     * Update trip entry fields, handling add/modify/delete
     */
    private void updateEntryFields(IDataModel model, JSONArray tripentry, DynamicObject bill) {
        DynamicObjectCollection entryColl = bill.getDynamicObjectCollection("tripentry");
        DynamicObjectType entryType = entryColl.getDynamicObjectType();
        // Row indexes in the card refer to the rows as they were before any deletion, so the count
        // is taken now.
        int existingRows = entryColl.size();

        Object costDept = model.getValue("costdept");
        Object costCompany = model.getValue("costcompany");
        Object currency = model.getValue("currency");

        // Collect delete indexes
        List<Integer> deleteIndexes = new ArrayList<Integer>();
        // An element without "index" addresses the row at its own array position.
        for (int i = 0; i < tripentry.size(); i++) {
            JSONObject rowJson = tripentry.getJSONObject(i);
            if (rowJson.getBooleanValue("_delete")) {
                int idx = rowJson.containsKey("index")
                        ? rowJson.getIntValue("index") : i;
                // Indexes at or past the original row count point at no stored row and are
                // ignored.
                if (idx < existingRows) {
                    deleteIndexes.add(idx);
                }
            }
        }

        // Delete rows (batch, single call)
        if (!deleteIndexes.isEmpty()) {
            int[] deleteArray = deleteIndexes.stream().mapToInt(Integer::intValue).toArray();
            // All deletions go in one call using original indexes, so earlier deletions do not
            // shift later ones.
            model.deleteEntryRows("tripentry", deleteArray);

            // Update seq after deletion
            DynamicObjectCollection updatedColl = model.getDataEntity(true)
                    .getDynamicObjectCollection("tripentry");
            for (int i = 0; i < updatedColl.size(); i++) {
                updatedColl.get(i).set("seq", i + 1);
            }
        }

        // Build index mapping: original index -> new index after deletion
        Map<Integer, Integer> indexMapping = buildIndexMapping(existingRows, deleteIndexes);
        int newRowCount = model.getEntryRowCount("tripentry");

        // Process additions and modifications
        for (int i = 0; i < tripentry.size(); i++) {
            JSONObject rowJson = tripentry.getJSONObject(i);

            if (rowJson.getBooleanValue("_delete")) {
                continue;
            }

            // With 2 stored rows, an element at position 1 without "index" modifies row 1. To
            // append, an element needs an index past the original rows.
            int originalIdx = rowJson.containsKey("index") ? rowJson.getIntValue("index") : i;

            int targetRow;
            if (indexMapping.containsKey(originalIdx)) {
                // Modify existing row using mapped index
                targetRow = indexMapping.get(originalIdx);
            } else {
                // Add new row
                targetRow = newRowCount;
            }

            // New rows get trip defaults taken from the head values as they were after
            // updateHeadFields ran.
            if (targetRow >= model.getEntryRowCount("tripentry")) {
                createEntryRow(model, "tripentry", targetRow);
                initTripEntryDefaults(model, targetRow, costDept, costCompany, currency);
                // The count is refreshed so the next added element appends after this row instead
                // of overwriting it.
                newRowCount = model.getEntryRowCount("tripentry");
            }

            fillEntryRowFields(model, rowJson, entryType, targetRow);
        }
    }

    /**
     * Build index mapping from original index to new index after deletion
     */
    private Map<Integer, Integer> buildIndexMapping(int originalRowCount, List<Integer> deletedIndexes) {
        // Surviving original rows keep their relative order. Each maps to the next free position,
        // starting at 0.
        Set<Integer> deletedSet = new HashSet<Integer>(deletedIndexes);
        Map<Integer, Integer> mapping = new HashMap<Integer, Integer>(originalRowCount);
        int newIdx = 0;
        for (int i = 0; i < originalRowCount; i++) {
            if (!deletedSet.contains(i)) {
                mapping.put(i, newIdx++);
            }
        }
        return mapping;
    }

    /**
     * Calculate trip days for all entry rows
     */
    private void calcTripDays(DynamicObject bill) {
        // Days are computed for each row that has both dates. Rows missing either date keep their
        // existing tripday.
        DynamicObjectCollection tripEntry = bill.getDynamicObjectCollection("tripentry");
        for (DynamicObject entry : tripEntry) {
            Date startDate = entry.getDate("startDate");
            Date endDate = entry.getDate("endDate");
            if (startDate != null && endDate != null) {
                Long tripDays = CommonServiceHelper.calcDays(startDate, endDate);
                entry.set("tripday", tripDays);
            }
        }
    }

    /**
     * Push trip request bill to change bill
     */
    public Map<String, Object> pushChangeBill(Long sourceBillId) {
        // Source and target are the same entity, so this pushes the request to a change bill of
        // its own type.
        return OpenApiBotpPushHelper.checkAndPush(
                "er_tripreqbill_inter",
                "er_tripreqbill_inter",
                sourceBillId);
    }

    /**
     * Push trip request bill to daily loan bill
     */
    public Map<String, Object> pushLoanBill(Long sourceBillId) {
        return OpenApiBotpPushHelper.checkAndPush(
                "er_tripreqbill_inter",
                "er_dailyloanbill",
                sourceBillId);
    }

    /**
     * 查询适合自动生成差旅报销单的行程申请单，并尝试自动生成差旅报销单
     */
    public Map<String, Object> queryAndAutoReimburse() {
        return TripReqAutoReimburseHelper.queryAndAutoReimburse();
    }

    /**
     * 为指定的行程申请单生成差旅报销单
     */
    public Map<String, Object> pushReimburse(java.util.List<Long> reqBillIds) {
        return TripReqAutoReimburseHelper.pushReimburse(reqBillIds);
    }

    /**
     * Execute operation and return result
     */
    private Map<String, Object> executeOperation(IFormView view, IDataModel model, String opKey) {
        // Without a card, validation-only mode and card-driven options are off.
        return executeOperation(view, model, opKey, null);
    }

    /**
     * Execute operation and return result, with optional validate-only mode
     *
     * @param card JSON data; when present and contains "onlyvalidate":true, only runs validation without executing
     */
    private Map<String, Object> executeOperation(IFormView view, IDataModel model, String opKey,
                                                 JSONObject card) {
        Map<String, Object> result = new HashMap<String, Object>(8);
        OperateOption option = OperateOption.create();
        // Rights are granted and warnings and interactive prompts are skipped, so the operation
        // runs without user input.
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("ignorewarn", "true");
        option.setVariableValue("ignoreinteraction", "true");

        if (card != null && card.getBooleanValue("onlyvalidate")) {
            option.setVariableValue("onlyvalidate", "true");
        }

        // The finally block closes the view whether the operation succeeds, fails, or throws, so
        // the view must not be used after this method.
        try {
            OperationResult opResult = view.invokeOperation(opKey, option);

            if (!opResult.isSuccess()) {
                List<IOperateInfo> errorInfos = opResult.getAllErrorOrValidateInfo();
                String message;
                // The message is the first error or validation info, then the result message, then
                // "<opKey> failed".
                if (errorInfos != null && !errorInfos.isEmpty()) {
                    message = errorInfos.get(0).getMessage();
                } else if (opResult.getMessage() != null && !opResult.getMessage().isEmpty()) {
                    message = opResult.getMessage();
                } else {
                    message = opKey + " failed";
                }
                result.put("success", Boolean.FALSE);
                result.put("message", message);
            } else {
                // The id is read from the model after the operation, so a new bill reports the key
                // it was given on save.
                String billId = String.valueOf(ErCommonUtils.getPk(model.getDataEntity()));
                result.put("success", Boolean.TRUE);
                result.put("billId", billId);
                result.put("billNo", model.getValue("billNo"));

                // For save operation, attach snapshot and submit validation result
                if ("save".equals(opKey)) {
                    BillSnapshotHelper.appendSnapshot(result, billId, "er_tripreqbill_inter");

                    // Validate submit-ability without actually submitting
                    OperateOption validateOption = OperateOption.create();
                    validateOption.setVariableValue("ishasright", "true");
                    validateOption.setVariableValue("onlyvalidate", "true");
                    OperationResult validateOpResult = view.invokeOperation("submit", validateOption);
                    Map<String, Object> validateResult = new HashMap<String, Object>(4);
                    if (!validateOpResult.isSuccess()) {
                        List<IOperateInfo> validateErrors = validateOpResult.getAllErrorOrValidateInfo();
                        String validateMsg;
                        if (validateErrors != null && !validateErrors.isEmpty()) {
                            validateMsg = validateErrors.get(0).getMessage();
                        } else if (validateOpResult.getMessage() != null && !validateOpResult.getMessage().isEmpty()) {
                            validateMsg = validateOpResult.getMessage();
                        } else {
                            validateMsg = "submit failed";
                        }
                        validateResult.put("success", Boolean.FALSE);
                        validateResult.put("message", validateMsg);
                    } else {
                        validateResult.put("success", Boolean.TRUE);
                    }
                    result.put("submitValidate", validateResult);
                }
            }
        } finally {
            view.close();
        }
        return result;
    }
}
