/*
 * Finds the current user's trip requisitions in status E or G with business type 1, then either
 * returns a single bill id, sends a checkbox card listing several bills to the assistant, or
 * reports that no bill is available. invokeAction resolves the user's department and company,
 * reads two company parameters, and queries the bills. It calls checkReqBillEmpty twice to stop
 * early: once on the raw query, and once after the optional push filtering. Every outcome travels
 * back in the returned string map under "result", with "billids", "uniqueApplyBillNo" or
 * "errorMsg" alongside it. The multi-bill card is built by getJsonObject and sent through
 * ErAIUtils.
 */
package kd.fi.er.business.ai.cosmic.action.tripreq;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.cache.AppCache;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.AutoCreateTripReimUtils;
import kd.fi.er.business.utils.ErAIUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang3.StringUtils;

public class CosmicQueryInterAuditedReqBillAction implements IGPTAction {
    /**
     * Log entries are recorded under CosmicQueryAvailableReqBillAction's name rather than this
     * class's.
     */
    private static final Log logger = LogFactory.getLog(CosmicQueryAvailableReqBillAction.class);

    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> params) {
        // "result" starts at "0", so each early return below reports failure unless a later step
        // overwrites it.
        Map<String, String> returnParams = new HashMap<>(16);
        // 0 失败，1返回单据id，2多个走卡片,3不需要拉单据
        returnParams.put("result", "0");
        //entityId
        String entityId = StringUtils.isEmpty(params.get("entityId")) ? "er_tripreqbill" : params.get("entityId");
        // Only er_tripreqbill or an entity that ErEntityTypeUtils reports as an inter trip
        // requisition is accepted; any other id returns "0" with no errorMsg.
        if (!"er_tripreqbill".equals(entityId)
                && !ErEntityTypeUtils.isTripReqBillInter(entityId)) {
            logger.error("非法entityId: {}", entityId);
            return returnParams;
        }
        //查询当前用户
        long currUserId = RequestContext.get().getCurrUserId();
        //查询出差申请单，需要制单人的部门
        Map<String, Object> userMap = CommonServiceHelper.getUserMap(currUserId, null, false);
        // A missing user map, department or company each ends the call with result "0" and only a
        // log entry.
        if (userMap.isEmpty()) {
            logger.error("获取用户信息失败 userMap为空");
            return returnParams;
        }
        DynamicObject dept = (DynamicObject) userMap.get("org");
        if (dept == null) {
            logger.error("获取用户信息失败  dept为空");
            return returnParams;
        }
        Long deptId = ErCommonUtils.getPk(dept);
        Long companyId = CoreBaseBillServiceHelper.initCompanyByDept(deptId);
        // A company id of 0 is treated the same as null, meaning no company could be derived from
        // the department.
        if (companyId == null || companyId == 0) {
            logger.error("获取用户信息失败  companyId为空");
            return returnParams;
        }
        //查询系统参数，出差申请必填
        boolean mustTripReq = "1".equals(ErCommonUtils.getEMParameter(companyId, "needtripreq"));
        //查询系统参数，可报销次数
        int reqbilltoreimbursecount = SystemParamterUtil.getloancheckparam(companyId, "reqbilltoreimbursecount");
        //查询出差申请单
        QFilter qFilter = new QFilter("billstatus", "in", new String[]{"E", "G"});
        qFilter.and(new QFilter("applier", "=", currUserId));
        qFilter.and(new QFilter("biztype", "=", "1"));
        DynamicObjectCollection query = QueryServiceHelper.query(entityId, "id,billno", new QFilter[]{qFilter});
        // First emptiness check on everything the query found: if nothing matched, the call ends
        // with either a failure message or result "3", depending on the needtripreq parameter.
        boolean checkResult = checkReqBillEmpty(entityId, query.stream().map(m -> m.getLong("id")).collect(Collectors.toSet()), mustTripReq, returnParams);
        if (!checkResult) {
            return returnParams;
        }
        // Inter requisitions map to the card grid entity, all others to er_tripreimbursebill; that
        // entity's main table id is what the push filtering below works against.
        String targeEntityId = ErEntityTypeUtils.isTripReqBillInter(entityId) ? "er_tripreimburse_cardgrid" : "er_tripreimbursebill";
        // If an id appears more than once, the merge function keeps the first bill number seen.
        Map<Long, String> idMap = query.stream().collect(Collectors.toMap(v -> v.getLong("id"), v -> v.getString("billno"), (v1, v2) -> v1));
        TableDefine tableDefine = EntityMetadataCache.loadMainTableDefine(targeEntityId);
        Long tableId = tableDefine.getTableId();
        Set<Long> ids = new HashSet<>(idMap.size());
        // Only a count parameter of 0 triggers filtering through filterHavePush; any other value
        // keeps every queried bill as a candidate.
        if (reqbilltoreimbursecount == 0) {
            Set<Long> billIds = AutoCreateTripReimUtils.filterHavePush(idMap.keySet(), tableId, new HashMap<>(), false, entityId);
            if (billIds.isEmpty()) {
                logger.info("可报销次数为1，审核通过的申请单为1，过滤掉已报销的申请单后为空");
            }
            // The same empty-set rules are applied again, because the filtering can remove every
            // bill even though the query found some.
            checkResult = checkReqBillEmpty(entityId, billIds, mustTripReq, returnParams);
            if (!checkResult) {
                return returnParams;
            }
            ids.addAll(billIds);
        } else {
            ids.addAll(idMap.keySet());
        }
        // With exactly one id, billids holds a one-element JSON array such as [{"id":"123"}] and
        // result becomes "1".
        if (ids.size() == 1) {
            //一个单据，返回单据id，不需要走卡片
            JSONArray array = new JSONArray();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", ids.iterator().next().toString());
            array.add(jsonObject);
            returnParams.put("billids", array.toJSONString());
            returnParams.put("result", "1");
            // ids.toArray()[0] is the same single element the iterator returned above, so billno
            // and id refer to the same bill.
            returnParams.put("uniqueApplyBillNo", idMap.get(ids.toArray()[0]));
        } else {
            //多个单据 走卡片
            returnParams.put("result", "2");
            JSONObject message = new JSONObject();
            String sessionId = params.get("sessionid");
            message.put("title", ResManager.loadKDString("您有多个待报销出差申请单，请选择需要报销的行程", "CosmicQueryAvailableReqBillAction_02", "fi-er-business"));
            JSONObject checkbox = getJsonObject(entityId, ids);
            message.put("checkbox", checkbox);
            JSONObject confirm = new JSONObject();
            confirm.put("text", ResManager.loadKDString("确认", "CosmicQueryAvailableReqBillAction_03", "fi-er-business"));
            message.put("confirm", confirm);
            // The assistant identify type is read from the "er" app cache under "ErAI" plus the
            // session id; the card is sent first and then an "end" message.
            String identifytype = (String) AppCache.get("er").get("ErAI" + sessionId, String.class);
            ErAIUtils.sendMsgToErAssistant(identifytype, "checkboxCard", message, new JSONObject());
            ErAIUtils.sendMsgToErAssistant(identifytype, "end", "", new JSONObject(0));
        }
        return returnParams;
    }

    private static JSONObject getJsonObject(String entityId, Set<Long> billids) {
        JSONObject checkbox = new JSONObject();
        JSONArray option = new JSONArray();
        // Only the header fields and trip entry fields needed for the card text are loaded.
        DynamicObject[] bills = BusinessDataServiceHelper.load(entityId, "id,description,billno,rstartdate,renddate,tripentry.from,tripentry.to,tripentry.startdate,tripentry.enddate",
                new QFilter[]{new QFilter("id", "in", billids)});
        // When no bill loads, the checkbox object is returned without any "option" key.
        if (bills == null || bills.length == 0) {
            logger.info("查询可报销出差申请单，根据id未查询到申请单");
            return checkbox;
        }
        for (DynamicObject bill : bills) {
            JSONObject req = new JSONObject();
            req.put("id", bill.get("id").toString());
            DynamicObjectCollection tripEntries = bill.getDynamicObjectCollection("tripentry");
            // A bill with no trip entries gets no option, so the card can list fewer bills than
            // ids holds.
            if (tripEntries == null || tripEntries.isEmpty()) {
                logger.info("查询可报销出差申请单，申请单id：{}，无行程分录跳过", bill.get("id"));
                continue;
            }
            ArrayList<String> cityList = new ArrayList<>(tripEntries.size() * 2);
            String lastCity = "";
            // Each leg's origin is added only when it differs from the previous leg's destination.
            // Legs A→B, B→C give A->B->C, while A→B, D→E give A->B->D->E.
            for (DynamicObject tripEntry : tripEntries) {
                String from = ErCommonUtils.getDynObjLocalName(tripEntry.getDynamicObject("from"));
                if (!lastCity.equals(from)) {
                    cityList.add(from);
                }
                String to = ErCommonUtils.getDynObjLocalName(tripEntry.getDynamicObject("to"));
                lastCity = to;
                cityList.add(to);
            }
            //time
            String startDate = TripCommonUtil.DateToShortStr(bill.getDate("rstartdate"));
            String endDate = TripCommonUtil.DateToShortStr(bill.getDate("renddate"));
            long days = 0;
            if (StringUtils.isNotEmpty(startDate) && StringUtils.isNotEmpty(endDate)) {
                // ChronoUnit.DAYS.between excludes the end day, so one is added to count it: a trip
                // ending two days after it starts shows 3 and a same-day trip shows 1. If either
                // date string is empty, days stays 0.
                days = ChronoUnit.DAYS.between(LocalDate.parse(startDate, DateTimeFormatter.ISO_LOCAL_DATE), LocalDate.parse(endDate, DateTimeFormatter.ISO_LOCAL_DATE)) + 1;
            }
            JSONArray content = new JSONArray();
            JSONObject city = new JSONObject();
            city.put("name", ResManager.loadKDString("城市", "CosmicQueryAvailableReqBillAction_06", "fi-er-business"));
            city.put("value", ErCommonUtils.join(cityList, "->"));
            content.add(city);
            JSONObject time = new JSONObject();
            time.put("name", ResManager.loadKDString("时间", "CosmicQueryAvailableReqBillAction_07", "fi-er-business"));
            time.put("value", startDate + "->" + endDate + " " + String.format(ResManager.loadKDString("（%1$s天）", "CosmicQueryAvailableReqBillAction_04", "fi-er-business"), days));
            content.add(time);
            JSONObject reason = new JSONObject();
            reason.put("name", ResManager.loadKDString("事由", "CosmicQueryAvailableReqBillAction_08", "fi-er-business"));
            reason.put("value", bill.getString("description"));
            content.add(reason);
            req.put("content", content);
            // Form metadata is read again for every bill; a null form name falls back to the
            // localized default label.
            String id = MetadataDao.getIdByNumber(entityId, MetaCategory.Form);
            //读取表单元数据
            FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(id, MetaCategory.Form);
            LocaleString name = formMeta.getName();
            req.put("formName", name == null ? ResManager.loadKDString("出差申请单", "TripCommonUtil_2", "fi-er-business") : name.getLocaleValue());
            req.put("formNo", bill.getString("billno"));
            // The link opens the mobile form, named entityId plus "_mob", on this bill's primary
            // key.
            String reqUrl = String.format("#/form/%s?pkId=%s", entityId + "_mob", ErCommonUtils.getPk(bill));
            req.put("formUrl", reqUrl);
            option.add(req);
        }
        checkbox.put("option", option);
        return checkbox;
    }

    /**
     * Returns true only when ids is non-empty; otherwise it writes the outcome into outParam and
     * returns false, so the caller just returns that map.
     */
    private boolean checkReqBillEmpty(String entityId, Set ids, boolean mustTripReq, Map<String, String> outParam) {
        // 0 失败，1返回单据id，2多个走卡片,3不需要拉单据
        if (ids.isEmpty() && mustTripReq) {
            // "result" is left unchanged here, so the caller reports "0" alongside this message.
            outParam.put("errorMsg", ResManager.loadKDString("您没有可报销的出差申请单。", "CosmicQueryAvailableReqBillAction_01", "fi-er-business"));
            return false;
        }
        // When a requisition is not mandatory, an empty set is not a failure: result "3" tells the
        // caller no bill needs to be pulled, and the message invites the user to send invoices
        // directly.
        if (ids.isEmpty() && !mustTripReq) {
            outParam.put("result", "3");
            outParam.put("errorMsg", ResManager.loadKDString("好的，您可发送差旅费相关的发票及附件给我报销。", "", "fi-er-business"));
            return false;
        }
        return true;
    }
}
