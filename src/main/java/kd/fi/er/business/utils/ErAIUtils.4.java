package kd.fi.er.business.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import org.apache.commons.lang3.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.er.business.ai.common.WeatherEnum;
import kd.fi.er.business.common.MapEnum;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.provider.param.req.RecognitionCheckReqParam;
import kd.fi.er.business.invoicecloud.provider.service.InvoiceSwitchService;

public class ErAIUtils {
    private static final Log logger = LogFactory.getLog(ErAIUtils.class);

    public static void queryHistoryDetail(JSONObject params, IFormView view, Long chatUserId) {
        String sessionId = params.getString("id");
        Map<String, Object> data = new HashMap<>(1);
        if (!StringUtils.isBlank(sessionId)) {
            DynamicObject chatBill = BusinessDataServiceHelper.loadSingle("er_chat_history",
                    new QFilter[] {new QFilter("number", "=", sessionId), new QFilter("chatuser", "=", chatUserId)});
            updateChatJsonObject(chatBill, data, params);
            AppCache.get("er").put("ErAI" + sessionId, view.getPageId(), 10 * 60 * 60);
        } else {
            data.put("status", "fail");
        }
        Object o = data.remove("tipsCard");
        setErgptData("queryHistoryDetail", data, view);
        if (o != null && StringUtils.isNotBlank(o.toString())) {
            String param = "approveType";
            sendTripLoginInfoMsg(view.getPageId(), param);
        }
    }

    public static Map executeOperate(String entityId, Object bill, String operateKey, boolean ishasright,
                                     OperateOption option) {
        Map<String, Object> resultMap = new HashMap<>(4);
        option.setVariableValue("ishasright", String.valueOf(ishasright));
        OperationResult result = null;
        if (bill instanceof Long) {
            result = OperationServiceHelper.executeOperate(operateKey, entityId, new Object[] {bill}, option);
        } else if (bill instanceof DynamicObject) {
            result = OperationServiceHelper.executeOperate(operateKey, entityId, new DynamicObject[] {(DynamicObject) bill}, option);
        } else if (bill instanceof Long[]) {
            Long[] billIds = (Long[]) bill;
            result = OperationServiceHelper.executeOperate(operateKey, entityId, billIds, option);
        }

        if (result != null && !result.isSuccess()) {
            StringBuilder builder = new StringBuilder();
            List<IOperateInfo> allErrorOrValidateInfo = result.getAllErrorOrValidateInfo();
            for (IOperateInfo iOperateInfo : allErrorOrValidateInfo) {
                String message = iOperateInfo.getMessage();
                builder.append(message).append("\n");
            }
            if (builder.length() > 0) {
                resultMap.put("errorMsg", builder.toString());
            } else {
                resultMap.put("errorMsg", result.getMessage());
            }
        }
        resultMap.put("success", result != null && result.isSuccess());
        if (result != null) {
            resultMap.put("billId", ErCommonUtils.join(result.getSuccessPkIds(), ","));
        }
        return resultMap;
    }

    /*
     * 查询发票云
     */
    public static Map<Tuple<String, String>, Map<String, Object>> fetchInvoiceDataByFile(Set<Tuple<String, String>> urls, String entityId,Long costCompanyID) {
        Map<Tuple<String, String>, Map<String, Object>> result = Maps.newHashMapWithExpectedSize(urls.size());
        try {
            for (Tuple<String, String> url : urls) {
                String fileName = url.item1;
                String filePath = url.item2;
                RecognitionCheckReqParam reqParam = new RecognitionCheckReqParam();
                String fileType = TripInvoiceUtils.getFileType(fileName);
                reqParam.setFileDownUrl(filePath);
                reqParam.setFileType(fileType);
                reqParam.setOrgId(costCompanyID);
                reqParam.setVerifyFlag("1");
                reqParam.setBillType(entityId);
                InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(costCompanyID);
                if (config == null) {
                    throw new KDBizException(ResManager.loadKDString("当前费用承担公司未启用发票云，请先启用。", "InvoiceService_0", "fi-er-business",new Object[0]));
                }

                String taxRegnum = config.getTaxRegnum();
                String companyName = config.getFirmname();

                List<String> taxNoList = Arrays.stream(taxRegnum.split("=")).collect(Collectors.toList());
                List<String> companyNameList = Arrays.stream(companyName.split("=")).collect(Collectors.toList());

                int companyInfoCount = taxNoList.size() < companyNameList.size() ? taxNoList.size() : companyNameList.size();

                List<Map<String, Object>> companyInfos = Lists.newArrayListWithExpectedSize(companyInfoCount);
                for (int i = 0; i < companyInfoCount; i++) {
                    Map<String, Object> companyInfo = new HashMap<>(2);
                    companyInfo.put("taxNo", taxNoList.get(i));
                    companyInfo.put("name", companyNameList.get(i));
                    companyInfos.add(companyInfo);
                }
                Map<String, Object> param = new HashMap<>(6);
                param.put("fileDownUrl", filePath);
                param.put("fileType", fileType);
                param.put("invoiceOrgId", costCompanyID);
                param.put("verifyFlag", "1");
                param.put("billType", entityId);
                param.put("companyInfo", companyInfos);
                Map<String, Object> response = InvoiceSwitchService.getInstanceService().recognitionCheckInvoice(null, param);
                logger.info(String.format("fetchXhInvoiceData failed, url: %s, reason: %s", url, response == null ? "" : response.get("msg")));
                result.put(url, response);
            }
        } catch (KDBizException e){
            throw e;
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
        return result;
    }

    public static void deleteHistory(JSONObject params, IFormView view) {

        String sessionId = params.getString("id");
        if (!StringUtils.isBlank(sessionId)) {
            try (TXHandle txHandle = TX.required()) {
                try {
                    int res = DeleteServiceHelper.delete("er_chat_history",
                            new QFilter[] {new QFilter("number", "=", sessionId)});
                    logger.info("----deleteHistory----" + res);
                } catch (Exception ex) {
                    txHandle.markRollback();
                    throw new RuntimeException(ex);
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static DynamicObject getAiConfigData(String number, String entityId, Map<String, Object> params) {
        DynamicObject aiConfigData = BusinessDataServiceHelper.loadSingle(entityId, "id,number,name",
                new QFilter[] {new QFilter("number", "=", number)});
        return aiConfigData;
    }

    public static List<Map<String, Object>> getSkillListMap(Long id, List<Map<String, Object>> skillListMap,
                                                            Map<String, Object> params) {
        Map<Long, String> skillTypeMap = null;
        // 首先查询出所有的技能
        DynamicObject[] skillList = BusinessDataServiceHelper.load("gai_skill",
                "skillid,skilltype,assistant,order",
                new QFilter[] {new QFilter("assistant", "=", id)}, "order");
        if (skillList != null && skillList.length > 0) {
            skillTypeMap = new HashMap<>(1);
            for (int i = 0; i < skillList.length; i++) {
                skillTypeMap.put(skillList[i].getLong("skillid"), skillList[i].getString("skilltype"));
            }
        }

        if (skillTypeMap != null && skillTypeMap.size() > 0) {
            // 从技能集合里面获取
            String entity = "";
            String selectProperties = "";
            String entryName = "";
            String question = "";
            for (Map.Entry<Long, String> entry : skillTypeMap.entrySet()) {
                if ("AGENT".equals(entry.getValue())) {
                    entity = "gai_agent";
                    selectProperties = "id,name,number,gai_agent_start.question";
                    entryName = "gai_agent_start";
                    question = "question";
                } else if ("PROCESS".equals(entry.getValue())) {
                    entity = "gai_process";
                    selectProperties = "id,name,number,entryentity_suggestedask.question";
                    entryName = "entryentity_suggestedask";
                    question = "question";
                }
                if (!StringUtils.isBlank(entity)) {
                    DynamicObject[] skillAgentList = BusinessDataServiceHelper.load(entity,
                            selectProperties,
                            new QFilter[] {new QFilter("id", "=", entry.getKey())});
                    if (skillAgentList != null && skillAgentList.length > 0) {
                        for (int i = 0; i < skillAgentList.length; i++) {
                            DynamicObject skillAgent = skillAgentList[i];
                            DynamicObjectCollection gai_agent_start = skillAgent.getDynamicObjectCollection(entryName);
                            if (gai_agent_start == null || gai_agent_start.isEmpty()) {
                                continue;
                            }
                            Map<String, Object> skillAgentMap = new HashMap<>();
                            skillAgentMap.put("skillId", (Long) skillAgentList[i].getPkValue());
                            skillAgentMap.put("skillType", skillTypeMap.get((Long) skillAgentList[i].getPkValue()));
                            skillAgentMap.put("message", ((DynamicObject) gai_agent_start.get(0)).getString(question));
                            skillListMap.add(skillAgentMap);
                        }
                        if (skillListMap.size() >= 4) {
                            return skillListMap;
                        }
                    }
                }
            }
            return skillListMap;
        } else {
            return skillListMap;
        }
    }

    public static void question(Map<String, Object> params, IFormView view) {
        List<Map<String, Object>> skillListMap = Lists.newArrayList();
        Map<String, Object> data = new HashMap<>(2);

        String number = ErStdConfig.get("ai.h5.assistant");
        if (!StringUtils.isBlank(number)) {
            DynamicObject aiConfigData = getAiConfigData(number, "gai_gpt_assistant_config", null);
            // 获取到配置信息
            if (aiConfigData != null) {
                skillListMap = getSkillListMap((Long) aiConfigData.getPkValue(), skillListMap, null);
            }
        }
        data.put("data", skillListMap);
        data.put("status", "success");
        setErgptData("question", data, view);
    }

    public static JSONObject buildReimburseBillInfo(String entityId, Long id) {
        DynamicObject bill =
                BusinessDataServiceHelper.loadSingle(id, MetadataServiceHelper.getDataEntityType(entityId));
        JSONObject jsonObject = new JSONObject();
        DynamicObject currency = bill.getDynamicObject("currency");
        buildJsonObj(currency, bill, jsonObject,
                Arrays.asList("bizitem.number", "description", "currency.sign", "reimburseamount", "payamount",
                        "billno", "treattype_bill", "cityarea_bill.name", "treatnum_bill", "escortnum_bill",
                        "meettype_bill", "meetgrade_bill", "daysnum_bill"));
        jsonObject.put("expenseentryentity", buildEntryData(bill, "expenseentryentity",
                Arrays.asList("expenseitem.name", "happendate", "currexpenseamount", "treatway", "meetitem")));
        jsonObject.put("accountentry", buildEntryData(bill, "accountentry",
                Arrays.asList("payerbank.name", "payeraccountname", "payeraccount")));

        RequestContext.get().getAccountId();

        String url = String.format("#/form/%s_mob?pkId=%s", entityId, id);
        jsonObject.put("url", url);
        return jsonObject;
    }

    public static String getReimburseBillFormName(String entityId, Long id) {
        DynamicObjectType type = MetadataServiceHelper.getDataEntityType(entityId);
        DynamicObject bill =
                QueryServiceHelper.queryOne(entityId, "bizitem, company", new QFilter[] {new QFilter("id", "=", id)});

        String filterStr = "enable = ? and group.number = ? and bizitem = ? ";
        QFilter filter = QFilter.of(filterStr,
                new Object[] {"1", type.getName(), ErCommonUtils.getPk(bill.get("bizitem"))});

        Map<Object, DynamicObject> queryBaseDataFromCache = BaseDataServiceHelper.queryBaseDataFromCache(
                "er_bill_setting", ErCommonUtils.getPk(bill.get("company")), filter, "formtitle");

        String formName = null;
        if (queryBaseDataFromCache.size() > 0) {
            formName = queryBaseDataFromCache.entrySet().iterator().next().getValue().getString("formtitle");
        }

        return StringUtils.isBlank(formName)
                ? (type.getDisplayName() == null ? "" : type.getDisplayName().getLocaleValue())
                : formName;
    }

    private static JSONArray buildEntryData(DynamicObject bill, String entryKey, List<String> fileds) {
        DynamicObject currency = bill.getDynamicObject("currency");
        DynamicObjectCollection collection = bill.getDynamicObjectCollection(entryKey);
        JSONArray jsonArray = new JSONArray(collection.size());
        for (DynamicObject d : collection) {
            JSONObject jsonObject = new JSONObject();
            jsonArray.add(jsonObject);
            buildJsonObj(currency, d, jsonObject, fileds);
        }
        return jsonArray;
    }

    private static void buildJsonObj(DynamicObject currency, DynamicObject data, JSONObject jsonObject,
                                     List<String> fields) {
        for (String field : fields) {
            if (field.contains(".")) {
                String[] split = field.split("\\.");
                Object obj = data.get(split[0]);
                if (obj instanceof DynamicObject) {
                    obj = ((DynamicObject) obj).get(split[1]);
                    jsonObject.put(field, obj);
                }
            } else {
                Object val = data.get(field);
                if (val instanceof BigDecimal) {
                    val = AmountFormatsUtil.formatMoneyByUser(Long.valueOf(RequestContext.get().getCurrUserId()),
                            currency, (BigDecimal) val);
                }
                jsonObject.put(field, val.toString());
            }
        }
    }

    public static DynamicObject getGaiPromptObject(String number) {
        DynamicObject result = BusinessDataServiceHelper.loadSingle("gai_prompt",
                new QFilter[] {new QFilter("number", "=", number)});
        return result;
    }

    public static Map<String, Object> invokePromptAgentService(String input, Long promptId,
                                                               Map<String, String> variableMap) {
        Map<String, Object> outPut = new HashMap<>();
        try {
            Object[] promptparams = new Object[] {promptId, input, variableMap};
            outPut = (Map<String, Object>) DispatchServiceHelper.invokeBizService("ai", "gai", "GaiPromptService",
                    "syncCall", promptparams);
        } catch (Exception e) {
            logger.info("kd.fi.er.business.utils.ErAIUtils:{}", e);
        }
        return outPut;
    }

    public static JSONObject buildWeatherJsonObject(String date, String districtId, String datatype, boolean isAbroad,
                                             Map<String, Object> params) {
        JSONObject returnData = new JSONObject();
        int high = 19, low = 13;
        String type = "sunny";
        String main = ResManager.loadKDString("晴","EM-P-736617","fi-er-business",new Object[0]);
        JSONObject weather = MapEnum.BAIDU.weatherReq(districtId, datatype, isAbroad);
        if (weather != null && "0".equals(weather.getString("status"))) { // 状态
            JSONObject result = weather.getJSONObject("result");
            if (result != null) {
                JSONArray forecasts = result.getJSONArray("forecasts");// 预测时间列表
                if (forecasts != null && forecasts.size() > 0) {
                    boolean ismatch = false;
                    for (int i = 0; i < forecasts.size(); i++) {
                        if (!StringUtils.isBlank(date) && date.equals(forecasts.getJSONObject(i).getString("date"))) {
                            main = (forecasts.getJSONObject(i).getString("text_day") == null) ? main
                                    : (StringUtils.isBlank(forecasts.getJSONObject(i).getString("text_day"))
                                            ? main
                                            : forecasts.getJSONObject(i).getString("text_day"));// 白天气象描述
                            high = forecasts.getJSONObject(i).getIntValue("high");// 最高温度,
                            low = forecasts.getJSONObject(i).getIntValue("low");// 最低温度,
                            // 定义天空类型
                            type = WeatherEnum.getTypeByMain(main);
                            ismatch = true;
                            break;
                        }
                    }
                    if(!ismatch) {
                        main = (forecasts.getJSONObject(0).getString("text_day") == null) ? main
                                : (StringUtils.isBlank(forecasts.getJSONObject(0).getString("text_day"))
                                ? main
                                : forecasts.getJSONObject(0).getString("text_day"));// 白天气象描述
                        high = forecasts.getJSONObject(0).getIntValue("high");// 最高温度,
                        low = forecasts.getJSONObject(0).getIntValue("low");// 最低温度,
                        // 定义天空类型
                        type = WeatherEnum.getTypeByMain(main);
                    }
                    logger.info("kd.fi.er.business.utils.ErAIUtils ismatch:{},{}", ismatch, date);
                }
            }
        }
        returnData.put("temperature", new int[] {high, low});// 温度
        returnData.put("type", type);// 天空
        returnData.put("main", main);// 描述
        returnData.put("date", date);// 时间
        return returnData;
    }

    public static String buildTripInfo(DynamicObject entry){

        // 获取trip实例字段
        Date startDate = entry.getDate("startDate");
        Date endDate = entry.getDate("endDate");

        String from = entry.getDynamicObject("from") == null ? "" : entry.getDynamicObject("from").getLocaleString("name").getLocaleValue();
        String to = entry.getDynamicObject("to") == null ? "" : entry.getDynamicObject("to").getLocaleString("name").getLocaleValue();
        // 格式化日期为yyyy-MM-dd格式
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String startDateStr = dateFormat.format(startDate);
        String endDateStr = dateFormat.format(endDate);

        Map<String, String> tripInfo = new HashMap<String, String>(6);
        tripInfo.put("startDate", startDateStr);
        tripInfo.put("endDate", endDateStr);
        tripInfo.put("from", from);
        tripInfo.put("to", to);

        // 将tripInfo序列化为JSON字符串
        String tripInfoStr = JSON.toJSONString(tripInfo);

        return tripInfoStr;
    }

}
