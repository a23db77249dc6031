/*
 * Wraps calls to the platform's AI services and a few expense lookups as static helpers.
 * queryClassifyResult sends file ids to an OCR classification task. It then polls that task every
 * two seconds until every file reports a final status or the attempt limit runs out, merging
 * per-image file info into the recognition rows. The prompt helpers call a generative prompt
 * service up to three times and return the first result whose status is true. Personal preferences
 * are written under a distributed lock and read back by user, and workbench turns a cached page
 * configuration into display variables and a module list.
 */
package kd.fi.er.business.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;

import org.apache.commons.collections.CollectionUtils;

public class ErAIUtils {
    private static final Log logger = LogFactory.getLog(ErAIUtils.class);

    /**************************** OCR分类识别 start *************************************/
    public static Map<String, Object> queryClassifyResult(JSONArray files) {
        // The classifier number comes from configuration, while the business object and bill id
        // are always sent as empty strings.
        String classifierNumber = ErStdConfig.get("classifierNumber");
        String businessObject = "";
        String billId = "";
        // Each element must be a JSON object, and its ffileid value becomes one entry of the list
        // in the same order; a missing key yields a null entry.
        List<String> urls = files.stream()
                .map(m -> ((JSONObject) m).getString("ffileid"))
                .collect(Collectors.toList());

        // success stays false and errorMsg keeps the localized default unless a later step
        // replaces them; both keys are always put in the returned map.
        boolean success = false;
        String data = null;
        String errorMsg = ResManager.loadKDString("调用视觉服务分类文件失败。", "EXP-P-136425", "fi-er-business");
        Map<String, Object> result = new HashMap<>(4);
        try {
            String resultStr =
                    (String) DispatchServiceHelper.invokeBizService("ai", "cvp", "OcrClassifierService",
                            "createClassifyFilesTask", new Object[]{classifierNumber, businessObject, billId, urls});
            logger.info("调用OcrClassifierService.createClassifyFilesTask，入参classifierNumber：{}， urls: {}, 返回：{}",
                    classifierNumber, urls, resultStr);

            JSONObject resultJson = JSONObject.parseObject(resultStr);
            // errorCode 0 means the task was created and data holds the handle used for polling;
            // any other code replaces the default message with the service's description.
            if (resultJson != null && resultJson.getInteger("errorCode") == 0) {
                data = resultJson.getString("data");
            } else if (resultJson != null && resultJson.getInteger("errorCode") != 0) {
                errorMsg = resultJson.getString("description");
            }
        } catch (Exception e) {
            // A failed call or parse is only logged, so data stays null and the early return below
            // reports failure.
            logger.error(e.getMessage(), e);
        }

        // Without a task handle no polling happens, and the result holds only success false and
        // errorMsg.
        if (data == null) {
            result.put("success", success);
            result.put("errorMsg", errorMsg);
            return result;
        }

        int retryTimes = 0;
        // The attempt limit defaults to 20, and each attempt ends with a two-second pause, so
        // polling is capped at about 20 × 2 s = 40 s.
        int limitTimes = ErStdConfig.getIntValue("ocrClassifierTimes", 20);
        while (retryTimes < limitTimes) {
            retryTimes++;
            try {
                Map<String, Object> resultMap = (Map<String, Object>) DispatchServiceHelper.invokeBizService("ai",
                        "cvp", "OcrClassifierService", "queryClassifyResult", new Object[]{data});
                logger.info("调用OcrClassifierService.queryClassifyResult，入参data：{}，返回：{}", data, JSONObject.toJSONString(resultMap));

                // The returned map is converted to a JSONObject through a JSON string round trip
                // so nested keys can be read.
                JSONObject resultJson = JSONObject.parseObject(JSONObject.toJSONString(resultMap));
                if (resultJson != null && resultJson.getInteger("errorCode") == 0) {
                    JSONArray claFileInfos = resultJson.getJSONObject("data").getJSONObject("claData").getJSONArray("claFileInfos");
                    // Looks for any file whose status is neither success nor error, meaning it is
                    // still being processed.
                    Optional optional = claFileInfos.stream()
                            .filter(m -> !Arrays.asList("success", "error").contains(((JSONObject) m).getString("status")))
                            .findAny();
                    // If such a file exists, the counter is left alone and polling continues.
                    // Otherwise the counter jumps to the limit so the loop ends after this pass,
                    // and success becomes true. An empty claFileInfos array counts as finished.
                    // Example: with limit 20, if the third pass finds every file done, retryTimes
                    // becomes 20 and the loop exits.
                    retryTimes = optional.isPresent() ? retryTimes : limitTimes;
                    success = !optional.isPresent();
                } else if (resultJson != null && resultJson.getInteger("errorCode") != 0) {
                    // An error response only updates errorMsg; success keeps its previous value
                    // and the next attempt still runs.
                    errorMsg = resultJson.getString("description");
                }

                // 解析OCR结果
                if (success) {
                    JSONObject claData = resultJson.getJSONObject("data").getJSONObject("claData");
                    JSONArray claFileInfos = claData.getJSONArray("claFileInfos");
                    JSONArray claRecoginzeDatas = claData.getJSONArray("claRecoginzeDatas");
                    // data is added only when both arrays are non-empty, so a successful result
                    // can lack the data key.
                    if (CollectionUtils.isNotEmpty(claFileInfos) && CollectionUtils.isNotEmpty(claRecoginzeDatas)) {
                        // Keyed by imageId; if two file infos share an imageId, the later one
                        // wins.
                        Map<String, JSONObject> claFileInfosMap = new HashMap<>(claRecoginzeDatas.size());
                        claFileInfos.forEach(m -> {
                            JSONObject claFileInfo = (JSONObject) m;
                            claFileInfosMap.put(claFileInfo.getString("imageId"), claFileInfo);
                        });

                        // The output keeps the order of the recognition rows, and rows with no
                        // matching file info are added unchanged.
                        JSONArray jsonArray = new JSONArray(claRecoginzeDatas.size());
                        for (int i = 0; i < claRecoginzeDatas.size(); i++) {
                            JSONObject claRecoginzeData = claRecoginzeDatas.getJSONObject(i);
                            JSONObject claFile = claFileInfosMap.get(claRecoginzeData.getString("imageId"));
                            // putAll copies every file-info field onto the recognition row,
                            // overwriting any field with the same name.
                            if (claFile != null) {
                                // 合并同一图片的文件信息
                                claRecoginzeData.putAll(claFile);
                            }
                            jsonArray.add(claRecoginzeData);
                        }
                        result.put("data", jsonArray);
                    }
                }

                Thread.currentThread();
                // The pause runs on every pass, including the one that found all files finished;
                // an interruption lands in the catch block and the loop goes on.
                Thread.sleep(2000);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }
        // success reflects the last completed check. If the limit is reached with files still
        // pending, success is false and errorMsg is the default or the last service description.
        result.put("success", success);
        result.put("errorMsg", errorMsg);
        return result;
    }
    /**************************** OCR分类识别 end *************************************/

    /**************************** gai方案服务 start *************************************/
    public static Map<String, Object> syncCallGaiPromptService(Long promptId, String input, Map<String, String> variableMap) {
        // The stateless variant passes no session id, so the parameters are promptId, input and
        // variables.
        return syncCallGaiPromptService("syncCall", null, promptId, input, variableMap);
    }

    public static Map<String, Object> syncCallUseHistoryMsgGaiPromptService(String sessionId, Long promptId, String input, Map<String, String> variableMap) {
        // The session variant passes sessionId so the service is called with its history-message
        // method.
        return syncCallGaiPromptService("syncCallUseHistoryMsg", sessionId, promptId, input, variableMap);
    }

    private static Map<String, Object> syncCallGaiPromptService(String method, String sessionId, Long promptId, String input, Map<String, String> variableMap) {
        Object[] promptParams = null;
        // The parameter array shape depends on sessionId: a non-empty id goes first, while an
        // empty or null id gives the three-element form.
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(sessionId)) {
            promptParams = new Object[]{sessionId, promptId, input, variableMap};
        } else {
            promptParams = new Object[]{promptId, input, variableMap};
        }

        int maxRetries = 3;
        boolean success = false;
        // This fallback map holds only status false and is returned when no attempt succeeds.
        Map<String, Object> map = new HashMap<>(2);
        map.put("status", success);
        // At most three attempts are made; a successful attempt leaves the loop through the
        // return.
        for (int retryCount = 0; retryCount < maxRetries && !success; retryCount++) {
            try {
                Map<String, Object> apiResult =
                        (Map<String, Object>) DispatchServiceHelper.invokeBizService("ai", "gai",
                                "GaiPromptService", method, promptParams);
                // A missing status counts as false. Any exception from the call or the Boolean
                // cast is logged with its attempt number, and the next attempt runs.
                success = (Boolean) apiResult.getOrDefault("status", false);
                if (success) {
                    return apiResult;
                }
            } catch (Exception e) {
                logger.error("retry {}:", retryCount + 1, e);
            }
        }
        return map;
    }
    /**************************** gai方案服务 end *************************************/

    /**************************** 用户习惯 start *************************************/
    public static void savePersonalPreferences(Long userId, String preferences) {
        // 判断用户偏好是否符合要求
        if (preferences != null && preferences.length() > 500) {
            // Values over 500 characters are logged and dropped without saving; null passes this
            // check and is saved as is.
            logger.warn("用户偏好：{}数据长度不符合要求", preferences);
            return;
        }

        String entityId = "er_personal_preferences";
        // The lock name is built from the entity id and the current request user, not the userId
        // argument, and try-with-resources releases it.
        try (DLock dLock = DLock.create("er_" + entityId + RequestContext.get().getCurrUserId())) {
            // Waits up to 10000 ms; on timeout nothing is saved and only an error is logged.
            if (dLock.tryLock(10000)) {
                DynamicObject dyn =
                        BusinessDataServiceHelper.loadSingle(entityId, new QFilter[] {new QFilter("user", "=", userId)});
                // A first save creates a record with a new long id, status C and enable 1, with
                // userId as both creator and user.
                if (dyn == null) {
                    MainEntityType personalPreferences = EntityMetadataCache.getDataEntityType(entityId);
                    dyn = new DynamicObject(personalPreferences, ORM.create().genLongId(personalPreferences));
                    dyn.set("preferences", preferences);
                    dyn.set("status", "C");
                    dyn.set("creator", userId);
                    dyn.set("user", userId);
                    dyn.set("enable", "1");

                    // org and company come from the defaults the core bill helper builds for the
                    // current request user; getPk reduces each one to its primary key.
                    Map<String, Object> userMap = CoreBaseBillServiceHelper.createNewData(RequestContext.get().getCurrUserId());
                    dyn.set("org", ErCommonUtils.getPk(userMap.get("org")));
                    dyn.set("company", ErCommonUtils.getPk(userMap.get("company")));
                } else {
                    // 只取更新最新的用户偏好
                    dyn.set("preferences", preferences);
                }

                // New and updated records both go through the standard save operation, and its
                // result is not checked.
                OperationServiceHelper.executeOperate("save", entityId, new DynamicObject[] {dyn},
                                                      OperateOption.create());
            } else {
                logger.error("save: {}获取锁超时", entityId);
            }
        }
    }

    public static String queryPersonalPreferences(Long userId) {
        DynamicObject dyn = QueryServiceHelper.queryOne("er_personal_preferences",
                "preferences", new QFilter[]{new QFilter("user", "=", userId)});
        // With no record the method returns an empty string, so callers cannot tell a missing
        // record from an empty preference.
        return dyn == null ? "" : dyn.getString("preferences");
    }

    /**************************** 用户习惯 end *************************************/

    /**************************** 工作台首页信息 start *************************************/
    public static Map<String, Object> workbench(Long userId) {
        // Each setting has a default used when no configuration record is found: hasmybill false,
        // showcolor false, maxmenusize 8 and hasmore true.
        boolean hasmybill = false;
        DynamicObject pageConfigObject =
                BusinessDataServiceHelper.loadSingleFromCache("er_workbench_config", new QFilter[] {new QFilter("number", "=", getWorkBenchConfigNumber())});
        if (pageConfigObject != null && pageConfigObject.getBoolean("hasmybill")) {
            hasmybill = true;
        }

        boolean showcolor = false;
        if ((pageConfigObject != null) && pageConfigObject.getBoolean("showcolor")) {
            showcolor = true;
        }

        int maxmenusize = 8;
        // A zero or negative maxmenus keeps the default of 8.
        if (pageConfigObject != null && pageConfigObject.getInt("maxmenus") > 0) {
            maxmenusize = pageConfigObject.getInt("maxmenus");
        }

        boolean hasmore = true;
        if ((pageConfigObject != null) && pageConfigObject.getBoolean("hasmore") == false) {
            hasmore = false;
        }

        // Flags are passed as the strings true or false, and maxmenus 12 becomes "12".
        Map<String, String> variableMap = new HashMap<>();
        if (showcolor) {
            variableMap.put("showcolor", "true");
        } else {
            variableMap.put("showcolor", "false");
        }
        if (hasmore) {
            variableMap.put("hasmore", "true");
        } else {
            variableMap.put("hasmore", "false");
        }
        variableMap.put("maxmenusize", String.valueOf(maxmenusize));

        if (hasmybill) {
            return workbench(userId, Arrays.asList("overdue", "quickiniate", "trip", "todo", "todoCard", "query"),
                    variableMap);
        } else {
            return workbench(userId, Arrays.asList("overdue", "quickiniate", "trip", "todo", "query"), variableMap);
        }
    }
    /**************************** 工作台首页信息 end *************************************/
}
