/*
 * Prepares the classification of reimbursement invoices into a business item (bizitem), returning
 * either a confirmed item, a list of options for the user to choose from, or a failure map with a
 * retryable flag. The request's org fields are filled in first, then up to three lookups run in
 * parallel on ThreadService: invoice mapping items, the bizitem base data and the user's habit
 * memory. The caller waits on a shared latch for a configurable time, and the collected results go
 * to resolveAndBuildResult. That method decides between confirming an item and building ranked
 * options.
 */
package kd.fi.er.business.ai.service.classify;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.ai.service.BaseDataOpenApiService;
import kd.fi.er.business.ai.service.HistoryReimburseBizitemService;
import kd.fi.er.business.ai.service.InvoiceOpenApiService;
import kd.fi.er.business.ai.service.dto.BaseDataDTO;
import kd.fi.er.business.ai.service.dto.BizItemDTO;
import kd.fi.er.business.ai.service.dto.InvoiceMappingItemQueryModel;
import kd.fi.er.business.ai.service.dto.InvoiceMappingItemResultDTO;
import kd.fi.er.business.ai.service.dto.MappingItemResult;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.ErStdConfig;

public class ClassifyPrepareService implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final Log logger = LogFactory.getLog(ClassifyPrepareService.class);

    /**
     * Used when the configuration key below has no value; it is the number of seconds doFlassify
     * waits for all lookups before giving up.
     */
    private static final int DEFAULT_QUERY_TIMEOUT_SECONDS = 20;
    private static final String QUERY_TIMEOUT_CONFIG_KEY = "classify.prepare.timeout";

    /**
     * The three collaborators are final and are set by either constructor, so every lookup in one
     * instance goes to the same service objects.
     */
    private final InvoiceOpenApiService invoiceOpenApiService;
    private final HistoryReimburseBizitemService habitService;
    private final BaseDataOpenApiService baseDataService;

    /**
     * Builds its own service instances; the other constructor lets callers supply them instead,
     * for example to replace them in tests.
     */
    public ClassifyPrepareService() {
        this.invoiceOpenApiService = new InvoiceOpenApiService();
        this.habitService = new HistoryReimburseBizitemService();
        this.baseDataService = new BaseDataOpenApiService();
    }

    public ClassifyPrepareService(InvoiceOpenApiService invoiceService,
                                  HistoryReimburseBizitemService habitService,
                                  BaseDataOpenApiService baseDataService) {
        this.invoiceOpenApiService = invoiceService;
        this.habitService = habitService;
        this.baseDataService = baseDataService;
    }

    public Map<String, Object> prepare(ClassifyPrepareRequest request) {
        return doClassify(request);
    }

    /**
     * The request is mutated by fillOrgInfoIfAbsent before any task starts, so the worker threads
     * read the filled org ids. The RequestContext is captured here on the calling thread and
     * handed to each task.
     */
    private Map<String, Object> doClassify(ClassifyPrepareRequest request) {
        RequestContext requestContext = RequestContext.get();
        fillOrgInfoIfAbsent(request);

        // Results and errors cross threads through these references; the habit lookup has no error
        // slot because its failure is only logged and treated as absent data.
        AtomicReference<MappingItemResult> mappingRef = new AtomicReference<MappingItemResult>();
        AtomicReference<List<BaseDataDTO>> basedataRef = new AtomicReference<List<BaseDataDTO>>();
        AtomicReference<Map<String, Object>> habitRef = new AtomicReference<Map<String, Object>>();
        AtomicReference<Exception> mappingError = new AtomicReference<Exception>();
        AtomicReference<Exception> basedataError = new AtomicReference<Exception>();

        // One count per lookup. When there are no serial numbers the mapping task is never started
        // and its count is released at once, so the await below waits only for the other two.
        CountDownLatch latch = new CountDownLatch(3);

        if (request.getSerialNos() != null && !request.getSerialNos().isEmpty()) {
            ThreadService.execute(() -> {
                try {
                    mappingRef.set(queryMappingItems(request));
                } catch (Exception e) {
                    mappingError.set(e);
                } finally {
                    latch.countDown();
                }
            }, TaskType.ER_REPORT_QUERY, requestContext);
        } else {
            latch.countDown();
        }

        ThreadService.execute(() -> {
            try {
                basedataRef.set(queryBizitemBasedata(request));
            } catch (Exception e) {
                basedataError.set(e);
            } finally {
                latch.countDown();
            }
        }, TaskType.ER_REPORT_QUERY, requestContext);

        ThreadService.execute(() -> {
            try {
                habitRef.set(queryHabitMemory(request.getUserId()));
            } catch (Exception e) {
                // Habit memory is optional: on failure habitRef stays null and options are built
                // without habit ranking.
                logger.warn("habitMemory查询失败，降级处理", e);
            } finally {
                latch.countDown();
            }
        }, TaskType.ER_REPORT_QUERY, requestContext);

        try {
            // On timeout the running tasks are not cancelled; their later results are simply
            // ignored because this method has already returned.
            int timeoutSeconds = ErStdConfig.getIntValue(QUERY_TIMEOUT_CONFIG_KEY, DEFAULT_QUERY_TIMEOUT_SECONDS);
            boolean completed = latch.await(timeoutSeconds, TimeUnit.SECONDS);
            if (!completed) {
                logger.error("分类聚合查询超时({}秒)，未完成的任务数: {}", timeoutSeconds, latch.getCount());
                return buildFailedResult("QUERY_TIMEOUT",
                    ResManager.loadKDString("查询超时，请稍后重试。", "ClassifyPrepare_Timeout", "fi-er-business"),
                    true);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers further up can still see that this thread was
            // interrupted.
            Thread.currentThread().interrupt();
            return buildFailedResult("QUERY_INTERRUPTED",
                ResManager.loadKDString("查询被中断，请稍后重试。", "ClassifyPrepare_Interrupted", "fi-er-business"),
                true);
        }

        // Mapping and bizitem base data failures abort with a retryable FAILED result, while a
        // failed habit lookup never does.
        if (mappingError.get() != null && request.getSerialNos() != null && !request.getSerialNos().isEmpty()) {
            logger.error("mappingItems查询失败", mappingError.get());
            return buildFailedResult("MAPPING_QUERY_FAILED",
                ResManager.loadKDString("发票映射查询失败，请稍后重试。", "ClassifyPrepare_MappingFailed", "fi-er-business"),
                true);
        }
        if (basedataError.get() != null) {
            logger.error("basedata_query查询失败", basedataError.get());
            return buildFailedResult("BASEDATA_QUERY_FAILED",
                ResManager.loadKDString("业务事项查询失败，请稍后重试。", "ClassifyPrepare_BasedataFailed", "fi-er-business"),
                true);
        }

        MappingItemResult mappingResult = mappingRef.get();
        // A null base data result is replaced by an empty list so the matching and option builders
        // can iterate without null checks.
        List<BaseDataDTO> bizitemList = basedataRef.get() != null ? basedataRef.get() : Collections.<BaseDataDTO>emptyList();
        Map<String, Object> habitResult = habitRef.get();

        // Flattens the bizitems of every invoice into one list; duplicates are kept here and
        // removed in resolveAndBuildResult.
        List<BizItemDTO> mappingBizItems = extractBizItemsFromMapping(mappingResult);
        List<BaseDataDTO> intentMatches = matchExpenseHint(request.getExpenseHint(), bizitemList);

        return resolveAndBuildResult(request, mappingBizItems, intentMatches, habitResult, bizitemList);
    }

    /**
     * Decision order: exactly one distinct mapped item is confirmed only when the hint matches
     * that same single item; no mapped item with exactly one hint match is confirmed from base
     * data; every other case yields options. For example mapped ids 7, 7, 9 become 7, 9, so two
     * items lead to options; mapped 7 with a single hint match of id "7" is confirmed.
     */
    private Map<String, Object> resolveAndBuildResult(ClassifyPrepareRequest request,
                                                      List<BizItemDTO> mappingBizItems,
                                                      List<BaseDataDTO> intentMatches,
                                                      Map<String, Object> habitResult,
                                                      List<BaseDataDTO> allBizitems) {
        List<BizItemDTO> uniqueMapping = deduplicateBizItems(mappingBizItems);

        if (uniqueMapping.size() == 1) {
            BizItemDTO mappingItem = uniqueMapping.get(0);
            // Without a hint match, even a single mapped item is not confirmed automatically; the
            // user is asked to confirm it as the only option.
            if (intentMatches.isEmpty()) {
                List<Map<String, Object>> options = buildOptions(uniqueMapping, intentMatches, habitResult, allBizitems);
                return buildNeedConfirmResult(request, options);
            }
            // Compares as strings because BizItemDTO carries a Long id and BaseDataDTO a String
            // id; a null mapped id becomes "null" and never matches.
            boolean intentMatchesSame = intentMatches.size() == 1
                && String.valueOf(mappingItem.getBizItemId()).equals(intentMatches.get(0).getId());
            if (intentMatchesSame) {
                return buildConfirmedResult(mappingItem, request.getSerialNos());
            }
            List<Map<String, Object>> options = buildOptions(uniqueMapping, intentMatches, habitResult, allBizitems);
            return buildNeedConfirmResult(request, options);
        }

        if (uniqueMapping.isEmpty() && intentMatches.size() == 1) {
            BaseDataDTO intentItem = intentMatches.get(0);
            BizItemDTO dto = new BizItemDTO();
            // The base data id must be a numeric string here, or Long.valueOf throws. The default
            // daily reimbursement bill type is added so buildConfirmedResult reports it.
            dto.setBizItemId(Long.valueOf(intentItem.getId()));
            dto.setBizItemNumber(intentItem.getNumber());
            dto.setBizItemName(intentItem.getName());
            dto.getBillTypes().add("er_dailyreimbursebill");
            return buildConfirmedResult(dto, request.getSerialNos());
        }

        List<Map<String, Object>> options = buildOptions(uniqueMapping, intentMatches, habitResult, allBizitems);
        // When neither mapping, hint nor habit produced anything, every available bizitem is
        // offered, with habit items first.
        if (options.isEmpty()) {
            options = buildFallbackOptions(allBizitems, habitResult);
        }
        // Only reached when the base data list is empty as well; this failure is not marked
        // retryable.
        if (options.isEmpty()) {
            return buildFailedResult("NO_CANDIDATES",
                ResManager.loadKDString("未找到匹配的业务事项，请手动选择。", "ClassifyPrepare_NoCandidates", "fi-er-business"),
                false);
        }
        return buildNeedConfirmResult(request, options);
    }

    /**
     * Blank org ids are sent as null; a non-numeric id makes parseLong throw, which the calling
     * task records as a mapping error.
     */
    private MappingItemResult queryMappingItems(ClassifyPrepareRequest request) {
        InvoiceMappingItemQueryModel query = new InvoiceMappingItemQueryModel();
        query.setApplierId(parseLong(request.getApplierId()));
        query.setDeptId(parseLong(request.getDeptId()));
        query.setCompanyId(parseLong(request.getCompanyId()));
        query.setCostDeptId(parseLong(request.getCostDeptId()));
        query.setCostCompanyId(parseLong(request.getCostCompanyId()));
        query.setSerialNos(request.getSerialNos());
        return invoiceOpenApiService.queryMappingItems(query);
    }

    /**
     * Collects the frequently used items first and then the available ones, in their returned
     * order, keeping only entries that are BaseDataDTO instances. Any missing or non-list key
     * simply adds nothing; an item present in both lists appears twice.
     */
    private List<BaseDataDTO> queryBizitemBasedata(ClassifyPrepareRequest request) {
        Map<String, Object> data = baseDataService.queryBaseData(
            "bizitem", "er_dailyreimbursebill", null, parseLong(request.getUserId()), null, null);
        List<BaseDataDTO> result = new ArrayList<BaseDataDTO>();
        Object frequent = data.get("frequentlyUsed");
        if (frequent instanceof List) {
            for (Object o : (List<?>) frequent) {
                if (o instanceof BaseDataDTO) {
                    result.add((BaseDataDTO) o);
                }
            }
        }
        Object available = data.get("available");
        if (available instanceof List) {
            for (Object o : (List<?>) available) {
                if (o instanceof BaseDataDTO) {
                    result.add((BaseDataDTO) o);
                }
            }
        }
        return result;
    }

    /**
     * A blank user id skips the service call and yields an empty map, which buildOptions treats as
     * having no habit combinations.
     */
    private Map<String, Object> queryHabitMemory(String userId) {
        if (userId == null || userId.trim().isEmpty()) {
            return Collections.<String, Object>emptyMap();
        }
        return habitService.queryUserHabitMemory(parseLong(userId).longValue());
    }

    @SuppressWarnings("unchecked")
    private List<BizItemDTO> extractBizItemsFromMapping(MappingItemResult mappingResult) {
        List<BizItemDTO> allBizItems = new ArrayList<BizItemDTO>();
        if (mappingResult == null || mappingResult.getResultList() == null) {
            return allBizItems;
        }
        for (InvoiceMappingItemResultDTO dto : mappingResult.getResultList()) {
            if (dto.getBizItems() != null) {
                allBizItems.addAll(dto.getBizItems());
            }
        }
        return allBizItems;
    }

    /**
     * Matches when the item name contains the trimmed hint, the hint contains the name, or the
     * number equals the hint ignoring case. For hint "taxi fare" an item named "taxi" matches
     * through the second rule. An item with a null or empty name can match only through its
     * number.
     */
    private List<BaseDataDTO> matchExpenseHint(String expenseHint, List<BaseDataDTO> bizitemList) {
        if (expenseHint == null || expenseHint.trim().isEmpty() || bizitemList == null) {
            return Collections.<BaseDataDTO>emptyList();
        }
        final String hint = expenseHint.trim();
        List<BaseDataDTO> matches = new ArrayList<BaseDataDTO>();
        for (BaseDataDTO item : bizitemList) {
            String name = item.getName() != null ? item.getName() : "";
            String number = item.getNumber() != null ? item.getNumber() : "";
            if (name.contains(hint) || (!name.isEmpty() && hint.contains(name)) || number.equalsIgnoreCase(hint)) {
                matches.add(item);
            }
        }
        return matches;
    }

    /**
     * Keeps the first item seen for each id in the original order and drops items whose id is
     * null.
     */
    private List<BizItemDTO> deduplicateBizItems(List<BizItemDTO> items) {
        Map<Long, BizItemDTO> map = new LinkedHashMap<Long, BizItemDTO>();
        for (BizItemDTO item : items) {
            if (item.getBizItemId() != null && !map.containsKey(item.getBizItemId())) {
                map.put(item.getBizItemId(), item);
            }
        }
        return new ArrayList<BizItemDTO>(map.values());
    }

    /**
     * Options are keyed by bizitem id in insertion order: hint matches first as recommended, then
     * mapped items not already present as not recommended, then habit items. A later source never
     * replaces an earlier entry with the same id.
     */
    private List<Map<String, Object>> buildOptions(List<BizItemDTO> mappingItems,
                                                   List<BaseDataDTO> intentMatches,
                                                   Map<String, Object> habitResult,
                                                   List<BaseDataDTO> allBizitems) {
        Map<String, Map<String, Object>> optionMap = new LinkedHashMap<String, Map<String, Object>>();

        for (BaseDataDTO item : intentMatches) {
            String id = item.getId();
            if (!optionMap.containsKey(id)) {
                Map<String, Object> opt = new LinkedHashMap<String, Object>();
                opt.put("label", item.getName() != null ? item.getName() : "");
                opt.put("recommended", true);
                Map<String, Object> bizitem = new LinkedHashMap<String, Object>();
                bizitem.put("id", id);
                bizitem.put("number", item.getNumber() != null ? item.getNumber() : "");
                bizitem.put("name", item.getName() != null ? item.getName() : "");
                opt.put("bizitem", bizitem);
                optionMap.put(id, opt);
            }
        }
        for (BizItemDTO dto : mappingItems) {
            String id = String.valueOf(dto.getBizItemId());
            if (!optionMap.containsKey(id)) {
                Map<String, Object> opt = new LinkedHashMap<String, Object>();
                opt.put("label", dto.getBizItemName() != null ? dto.getBizItemName() : "");
                opt.put("recommended", false);
                Map<String, Object> bizitem = new LinkedHashMap<String, Object>();
                bizitem.put("id", id);
                bizitem.put("number", dto.getBizItemNumber() != null ? dto.getBizItemNumber() : "");
                bizitem.put("name", dto.getBizItemName() != null ? dto.getBizItemName() : "");
                opt.put("bizitem", bizitem);
                optionMap.put(id, opt);
            }
        }

        // Habit data is matched by bizitem number, so base data is indexed by number; when two
        // items share a number the later one wins.
        if (habitResult != null) {
            Map<String, BaseDataDTO> numberToBaseData = new LinkedHashMap<String, BaseDataDTO>();
            if (allBizitems != null) {
                for (BaseDataDTO bd : allBizitems) {
                    if (bd.getNumber() != null && !bd.getNumber().isEmpty()) {
                        numberToBaseData.put(bd.getNumber(), bd);
                    }
                }
            }

            // Numbers of options already built, so a habit combination can promote an existing
            // option instead of adding a duplicate.
            Set<String> existingNumbers = new HashSet<String>();
            for (Map<String, Object> opt : optionMap.values()) {
                Map<?, ?> biz = (Map<?, ?>) opt.get("bizitem");
                if (biz != null && biz.get("number") != null) {
                    existingNumbers.add(String.valueOf(biz.get("number")));
                }
            }

            // Combinations are read from the nested user_habit_memory map if present, otherwise
            // from the top level of the habit result.
            Object userHabit = habitResult.get("user_habit_memory");
            Object combinations = null;
            if (userHabit instanceof Map) {
                combinations = ((Map<?, ?>) userHabit).get("frequent_combinations");
            }
            if (combinations == null) {
                combinations = habitResult.get("frequent_combinations");
            }
            if (combinations instanceof List) {
                for (Object combo : (List<?>) combinations) {
                    if (!(combo instanceof Map)) continue;
                    Map<?, ?> comboMap = (Map<?, ?>) combo;
                    // String.valueOf turns a missing key into the text "null", which is why that
                    // text is treated as absent and the alternative key biz_item_number is tried.
                    String bizitemNumber = String.valueOf(comboMap.get("bizitem_number"));
                    if (bizitemNumber == null || bizitemNumber.isEmpty() || "null".equals(bizitemNumber)) {
                        bizitemNumber = String.valueOf(comboMap.get("biz_item_number"));
                    }
                    if (bizitemNumber == null || bizitemNumber.isEmpty() || "null".equals(bizitemNumber)) {
                        continue;
                    }

                    // Promotes the first matching option that is not yet recommended and adds
                    // nothing new. For example a mapped option with number "A01" starts with
                    // recommended false and becomes true here.
                    if (existingNumbers.contains(bizitemNumber)) {
                        for (Map<String, Object> opt : optionMap.values()) {
                            Map<?, ?> biz = (Map<?, ?>) opt.get("bizitem");
                            if (biz != null && bizitemNumber.equals(biz.get("number"))
                                && !Boolean.TRUE.equals(opt.get("recommended"))) {
                                opt.put("recommended", true);
                                break;
                            }
                        }
                        continue;
                    }

                    // A habit number not found in the base data, or found without an id, is
                    // skipped, so only items the user can currently choose are offered.
                    BaseDataDTO baseData = numberToBaseData.get(bizitemNumber);
                    if (baseData == null || baseData.getId() == null) {
                        continue;
                    }
                    String id = baseData.getId();
                    if (!optionMap.containsKey(id)) {
                        Map<String, Object> opt = new LinkedHashMap<String, Object>();
                        opt.put("label", baseData.getName() != null ? baseData.getName() : "");
                        opt.put("recommended", true);
                        opt.put("source", "habit");
                        Map<String, Object> bizitem = new LinkedHashMap<String, Object>();
                        bizitem.put("id", id);
                        bizitem.put("number", baseData.getNumber() != null ? baseData.getNumber() : "");
                        bizitem.put("name", baseData.getName() != null ? baseData.getName() : "");
                        opt.put("bizitem", bizitem);
                        optionMap.put(id, opt);
                        // Recording the number stops a later combination with the same number from
                        // being handled as new; it would take the promote branch instead.
                        existingNumbers.add(bizitemNumber);
                    }
                }
            }
        }

        // optionIndex is a one-based string set after ordering, so three options get "1", "2" and
        // "3".
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>(optionMap.values());
        for (int i = 0; i < result.size(); i++) {
            result.get(i).put("optionIndex", String.valueOf(i + 1));
        }
        return result;
    }

    /**
     * Used only when buildOptions returned nothing. Habit numbers here come only from the
     * top-level frequent_combinations key, read by bizitem_number. Items whose number is in that
     * set come first as recommended, then all the others, each group in base data order.
     */
    private List<Map<String, Object>> buildFallbackOptions(List<BaseDataDTO> allBizitems,
                                                           Map<String, Object> habitResult) {
        if (allBizitems == null || allBizitems.isEmpty()) {
            return Collections.<Map<String, Object>>emptyList();
        }
        Set<String> habitNumbers = new HashSet<String>();
        if (habitResult != null) {
            Object combinations = habitResult.get("frequent_combinations");
            if (combinations instanceof List) {
                for (Object combo : (List<?>) combinations) {
                    if (combo instanceof Map) {
                        String num = String.valueOf(((Map<?, ?>) combo).get("bizitem_number"));
                        if (num != null && !num.isEmpty() && !"null".equals(num)) {
                            habitNumbers.add(num);
                        }
                    }
                }
            }
        }
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        for (BaseDataDTO item : allBizitems) {
            // An item with a null number matches only if the habit set contains null, which it
            // cannot, since "null" text and empty values are filtered out above.
            if (habitNumbers.contains(item.getNumber())) {
                Map<String, Object> opt = new LinkedHashMap<String, Object>();
                opt.put("label", item.getName() != null ? item.getName() : "");
                opt.put("recommended", true);
                Map<String, Object> bizitem = new LinkedHashMap<String, Object>();
                bizitem.put("id", item.getId());
                bizitem.put("number", item.getNumber() != null ? item.getNumber() : "");
                bizitem.put("name", item.getName() != null ? item.getName() : "");
                opt.put("bizitem", bizitem);
                result.add(opt);
            }
        }
        for (BaseDataDTO item : allBizitems) {
            if (!habitNumbers.contains(item.getNumber())) {
                Map<String, Object> opt = new LinkedHashMap<String, Object>();
                opt.put("label", item.getName() != null ? item.getName() : "");
                opt.put("recommended", false);
                Map<String, Object> bizitem = new LinkedHashMap<String, Object>();
                bizitem.put("id", item.getId());
                bizitem.put("number", item.getNumber() != null ? item.getNumber() : "");
                bizitem.put("name", item.getName() != null ? item.getName() : "");
                opt.put("bizitem", bizitem);
                result.add(opt);
            }
        }
        for (int i = 0; i < result.size(); i++) {
            result.get(i).put("optionIndex", String.valueOf(i + 1));
        }
        return result;
    }

    /**
     * The bill type is the first one the DTO's billTypes yields when iterated, or the daily
     * reimbursement bill when it has none. The serial numbers are passed through unchanged so the
     * caller knows which invoices the item applies to.
     */
    private Map<String, Object> buildConfirmedResult(BizItemDTO bizItem, List<String> serialNos) {
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        result.put("status", "BIZITEM_CONFIRMED");
        Map<String, Object> bizitem = new LinkedHashMap<String, Object>();
        bizitem.put("id", String.valueOf(bizItem.getBizItemId()));
        bizitem.put("number", bizItem.getBizItemNumber());
        bizitem.put("name", bizItem.getBizItemName());
        result.put("bizitem", bizitem);
        String billType = bizItem.getBillTypes().isEmpty() ? "er_dailyreimbursebill"
            : bizItem.getBillTypes().iterator().next();
        result.put("billType", billType);
        result.put("serialNos", serialNos);
        return result;
    }

    /**
     * Options are returned in the order and with the indices produced by buildOptions or
     * buildFallbackOptions.
     */
    private Map<String, Object> buildNeedConfirmResult(ClassifyPrepareRequest request,
                                                       List<Map<String, Object>> options) {
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        result.put("status", "NEED_BIZITEM_CONFIRM");
        result.put("question", ResManager.loadKDString("请选择这些发票的业务事项归属：", "ClassifyPrepare_ConfirmQuestion", "fi-er-business"));
        result.put("options", options);
        result.put("serialNos", request.getSerialNos());
        return result;
    }

    /**
     * retryable tells the caller whether repeating the same request may succeed: true for
     * timeouts, interruptions and lookup failures, and false when there are no candidates.
     */
    private Map<String, Object> buildFailedResult(String errorCode, String message, boolean retryable) {
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        result.put("status", "FAILED");
        result.put("errorCode", errorCode);
        result.put("message", message);
        result.put("retryable", retryable);
        return result;
    }

    /**
     * Returns null for null or blank input and throws NumberFormatException for text that is not a
     * valid long after trimming.
     */
    private Long parseLong(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        return Long.valueOf(value.trim());
    }

    /**
     * Mutates the request in place. A blank, zero or negative applier id is replaced by the
     * current user's id. The remaining org fields are derived only when at least one is blank, and
     * only blank ones are overwritten.
     */
    private void fillOrgInfoIfAbsent(ClassifyPrepareRequest request) {
        Long applierId = parseLong(request.getApplierId());
        if (applierId == null || applierId <= 0L) {
            applierId = Long.valueOf(RequestContext.get().getUserId());
            request.setApplierId(String.valueOf(applierId));
        }

        boolean needFill = isBlank(request.getDeptId())
            || isBlank(request.getCostDeptId())
            || isBlank(request.getCompanyId())
            || isBlank(request.getCostCompanyId());

        if (!needFill) {
            return;
        }

        // The org of a newly created bill for the applier serves as the department; with no org
        // every blank field stays blank and the lookups run with nulls.
        Map<String, Object> billMap = CoreBaseBillServiceHelper.createNewData(applierId);
        DynamicObject deptObj = (DynamicObject) billMap.get("org");
        if (deptObj == null) {
            logger.info("classifyPrepare 组织信息兜底补全: 未推导到用户主部门, applierId={}", applierId);
            return;
        }

        // The same department fills both the department and the cost department.
        Long deptId = (Long) deptObj.getPkValue();

        if (isBlank(request.getDeptId())) {
            request.setDeptId(String.valueOf(deptId));
        }
        if (isBlank(request.getCostDeptId())) {
            request.setCostDeptId(String.valueOf(deptId));
        }
        if (isBlank(request.getCompanyId())) {
            // A null or zero company id is treated as not found and leaves the field blank; the
            // cost company below follows the same rule.
            Long companyId = CoreBaseBillServiceHelper.initCompanyByDept(deptId);
            if (companyId != null && companyId.longValue() != 0L) {
                request.setCompanyId(String.valueOf(companyId));
            }
        }
        if (isBlank(request.getCostCompanyId())) {
            Long costCompanyId = CoreBaseBillServiceHelper.getAccountOrgId(deptId);
            if (costCompanyId != null && costCompanyId.longValue() != 0L) {
                request.setCostCompanyId(String.valueOf(costCompanyId));
            }
        }

        logger.info("classifyPrepare 组织信息兜底补全完成, applierId={}, deptId={}, costDeptId={}, companyId={}, costCompanyId={}",
            request.getApplierId(), request.getDeptId(), request.getCostDeptId(),
            request.getCompanyId(), request.getCostCompanyId());
    }

    /**
     * Whitespace-only values count as blank, matching how parseLong treats them.
     */
    private boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
