/*
 * Fills a travel reimbursement bill from an AI travel record and the imported invoices. process()
 * writes each TravelRecord into a tripentry row, reusing existing rows by position and appending
 * new ones. It then sorts each expense entry BO into new rows, replaced rows or rows already
 * linked, using the invoiceandexpense relation rows. Deletions, relation rows, new detail rows and
 * order-based detail rows are applied in one fixed sequence once the loop ends. The wait* fields
 * and the two relation maps are per-instance state that this sequence fills and later reads.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.businessutil.TripReqAndReimburseUtil;
import kd.fi.er.business.dao.factory.ErDaoFactory;
import kd.fi.er.business.dao.impl.ErDaoOrmImpl;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.util.AutoMatchOrderUtils;
import kd.fi.er.business.log.InvoiceLogUtils;
import kd.fi.er.business.servicehelper.AdminDivisionServiceHelper;
import kd.fi.er.business.servicehelper.TripReimburseServiceHelper;
import kd.fi.er.business.servicehelper.UserServiceHelper;
import kd.fi.er.business.travelmatch.buildtrip.TravelRecordMap;
import kd.fi.er.business.travelmatch.model.AITravelRecord;
import kd.fi.er.business.travelmatch.model.TravelRecord;
import kd.fi.er.business.trip.context.OrderExpenseDetailContext;
import kd.fi.er.business.trip.util.order.TripGetOrderTripIdUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErGenerateBillByAiUtil;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.TripBillTravelerUtils;
import kd.fi.er.common.constant.ErTripReimburseBillConstant;
import kd.fi.er.common.enums.TripSourceEnum;
import kd.fi.er.common.invoice.utils.InvoiceUtils2;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.bo.ExpenseEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;
import kd.fi.er.common.model.invoice.mapping.MappingResultItem;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Builds on CreateNewTripItemEntryServiceImpl for dataModel, invoiceContext, genExpenseItemEntry
 * and the get/setValueIfExist helpers. The state fields declared further down are filled during
 * one process() run, and this class never clears them.
 */
public class CreateTripAndItemEntryServiceImpl extends CreateNewTripItemEntryServiceImpl {

    private final static Log log = LogFactory.getLog(CreateTripAndItemEntryServiceImpl.class);

    public CreateTripAndItemEntryServiceImpl(InvoiceContext invoiceContext) {
        super(invoiceContext);
    }

    /**
     * Returns quietly when there is no AI travel record or it holds no records, so the bill is
     * left untouched. Otherwise it shows a success notification only after every step below has
     * run without throwing.
     */
    @Override
    public void process() {

        AITravelRecord aiTravelRecord = (AITravelRecord)invoiceContext.getAiTravelRecord();
        if (aiTravelRecord == null || aiTravelRecord.getAllTravelRecords().size() == 0) {
            return;
        }

        // Later steps move the current tripentry row to create or delete detail rows under a
        // chosen trip, so the user's selected row is saved here and restored near the end.
        int entryCurrentRowIndex = dataModel.getEntryCurrentRowIndex("tripentry");

        List<ExpenseEntryBO> expenseEntryBOs = invoiceContext.getExpenseEntryBOs();
        setTriptype(dataModel);
        TravelRecordMap travelRecordMap = aiTravelRecord.getTravelRecordMap();
        List<TravelRecord> allRecord = travelRecordMap.getAllRecord();
        if (CollectionUtils.isEmpty(allRecord)) {
            return;
        }
        // Records where every existing detail row sits before any row is added or removed.
        // invoiceImportScence and deleteNeedDeleteEntry read these positions later.
        initExistDetailEntryPks();

        // Read once, before the loop appends anything. Example: with 2 existing trips and 3
        // records, records 0 and 1 overwrite rows 0 and 1. Record 2 gets the row index returned by
        // createNewEntryRow.
        int entryRowCount = dataModel.getEntryRowCount("tripentry");
        for (int i = 0; i < allRecord.size(); i++) {
            TravelRecord travelRecord = allRecord.get(i);
            int tripIndex = 0;
            if (i < entryRowCount) {// 处理已有的行程
                tripIndex = i;
                // 构造trip
                buildTrip(dataModel, tripIndex, travelRecord, invoiceContext.getInvoiceVOs());
            } else {// 处理新增的行程
                // 创建一行新的行程
                tripIndex = dataModel.createNewEntryRow("tripentry");
                // 构造trip
                buildTrip(dataModel, tripIndex, travelRecord, invoiceContext.getInvoiceVOs());
            }

            // 删除与映射到的差旅项目相同且报销金额为0的差旅明细
            deleteExistSameTripitem(tripIndex, expenseEntryBOs);

            // 生成明细
            List<String> serialNos = travelRecord.getInvoiceSerialNos();

            // 筛选出发票属于当前行程的费用明细
            List<ExpenseEntryBO> entryBOs = expenseEntryBOs.stream().filter(m -> {
                // Collects the serial numbers of a BO's invoice items. The BO belongs to this trip
                // if any one of them is in the trip's serial list, so a BO whose items span two
                // records is examined for both.
                Set<String> set = m.getInvoiceItemEntryVOs().stream().map(x -> x.getInvoiceItemSerialNo()).collect(Collectors.toSet());
                return set.stream().anyMatch(n -> serialNos.contains(n));
            }).collect(Collectors.toList());

            for (int index = 0; index < entryBOs.size(); index++) {
                ExpenseEntryBO expenseEntryBO = entryBOs.get(index);
                if (waitGenEntryBOs.containsValue(expenseEntryBO) || (waitDeleteBOs != null && waitDeleteBOs.contains(expenseEntryBO))) {
                    continue;
                }
                // The strategy codes come from invoiceImportScence. "0" means no relation exists
                // yet, "2" means it relates to an existing detail row with a different serial set,
                // and "1" means an identical link already exists. Only "0" and "2" produce new
                // rows.
                String stragy = invoiceImportScence(expenseEntryBO);
                if ("0".equals(stragy) || "2".equals(stragy)) {// 需要新建明细行，在 doGenEntry 中批量创建
                    waitGenEntryBOs.put(tripIndex, expenseEntryBO);
                }else if ("1".equals(stragy)) {// 存在对应明细行
                    // Allocated lazily. removeWaitDeleteBOs treats null as "nothing queued".
                    if (waitDeleteBOs == null) {
                        waitDeleteBOs = Lists.newArrayListWithExpectedSize(4);
                    }
                    waitDeleteBOs.add(expenseEntryBO);
                }
            }

            //发票导入日志回写
            if (invoiceContext.getInvoiceConfig().isOutLog()) {
                // 已创建的行程
                DynamicObject tripObj = (DynamicObject) dataModel.getEntryEntity("tripentry").get(tripIndex);
                DynamicObjectCollection entryEntity = tripObj.getDynamicObjectCollection("entryentity");
                // Keeps only the detail rows of this trip whose primary key is in expenseEntryIds,
                // and writes them to the import log as JSON.
                List<DynamicObject> collect = entryEntity.stream()
                        .filter(entry -> expenseEntryIds.contains(entry.getPkValue())) // 筛选出pkValue在List中的数据
                        .collect(Collectors.toList());
                InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.INVOICE_IMPORT_INFO,
                        "", "create", SerializationUtils.toJsonString(collect));
            }
        }
        // The queued work runs in this order. First, BOs with an unchanged link are dropped from
        // the context. Next, stale detail rows and their relation rows are removed and new
        // relation rows are added. Then detail rows are batch-created per trip, order-based
        // details are rebuilt, and missing trip items are filled in.
        removeWaitDeleteBOs();
        deleteNeedDeleteEntry();
        deleteAndAddNewRelation();
        doGenEntry();
        orderMatchEntry();
        // 映射到行程项目
        fillTripItemByBillFactorMapping();
        // Restores the row saved at the start, because doGenEntry and the deletion steps changed
        // it.
        dataModel.setEntryCurrentRowIndex("tripentry", entryCurrentRowIndex);
        updateBillHead(dataModel);
        // Refreshes the views only after the head values and amounts have been written.
        updateProps();
        // 行程排序
        TripReqAndReimburseUtil.sortTripentry(dataModel.getDataEntity(true));
        invoiceContext.getView().showSuccessNotification(ResManager.loadKDString("智能报销成功。", "ER-S-168816", "fi-er-business", new Object[0]));
    }

    /**
     * 按行程批量生成待创建的费用明细行
     */
    private void doGenEntry() {
        // Each key of waitGenEntryBOs is a tripentry index, and its BOs are kept in the order they
        // were queued.
        log.info("doGenEntry开始, waitGenEntryBOs.size={}, 详细内容={}", waitGenEntryBOs.size(), waitGenEntryBOs);
        // The return statements inside this lambda end only the current trip's iteration. The next
        // trip is still processed.
        waitGenEntryBOs.asMap().forEach((tripIndex, expenseEntryBOs) -> {
            int needCreate = expenseEntryBOs.size();
            log.info("doGenEntry: tripIndex={}, 待生成明细数={}, 当前行程分录总数={}", tripIndex, needCreate, dataModel.getEntryRowCount("tripentry"));

            // Selecting the trip first makes the batch-created entryentity rows belong to that
            // trip.
            dataModel.setEntryCurrentRowIndex("tripentry", tripIndex);
            // 创建前记录全局和子集大小，用于验证 batchCreateNewEntryRow 的工作
            int beforeGlobalCount = dataModel.getEntryRowCount("entryentity");
            // These before/after counts are written to the log only, to show whether the batch
            // creation landed in the selected trip. The code never compares them.
            int beforeEntryEntitySize = dataModel.getEntryEntity("entryentity").size();
            DynamicObjectCollection beforeTripCollection = (DynamicObjectCollection) dataModel.getEntryEntity("tripentry");
            int beforeChildSize = -1;
            if (tripIndex < beforeTripCollection.size()) {
                beforeChildSize = beforeTripCollection.get(tripIndex)
                        .getDynamicObjectCollection("entryentity").size();
            }
            log.info("doGenEntry: 创建前 tripIndex={}, getEntryRowCount(DETAIL)={}, getEntryEntity(DETAIL).size={}, trip[{}].entryentity.size={}",
                    tripIndex, beforeGlobalCount, beforeEntryEntitySize, tripIndex, beforeChildSize);

            // The returned array holds the new row indexes within the selected trip's detail
            // collection. These indexes are passed on to genExpenseItemEntry.
            int[] rowIndexes = dataModel.batchCreateNewEntryRow("entryentity", needCreate);
            log.info("doGenEntry: batchCreateNewEntryRow完成, tripIndex={}, 申请数={}, 返回rowIndexes={}", tripIndex, needCreate, Arrays.toString(rowIndexes));

            // 创建后记录全局和子集大小
            int afterGlobalCount = dataModel.getEntryRowCount("entryentity");
            int afterEntryEntitySize = dataModel.getEntryEntity("entryentity").size();
            DynamicObjectCollection afterTripCollection = (DynamicObjectCollection) dataModel.getEntryEntity("tripentry");
            int afterChildSize = -1;
            if (tripIndex < afterTripCollection.size()) {
                afterChildSize = afterTripCollection.get(tripIndex)
                        .getDynamicObjectCollection("entryentity").size();
            }
            log.info("doGenEntry: 创建后 tripIndex={}, getEntryRowCount(DETAIL)={}, getEntryEntity(DETAIL).size={}, trip[{}].entryentity.size={}",
                    tripIndex, afterGlobalCount, afterEntryEntitySize, tripIndex, afterChildSize);

            Iterator<ExpenseEntryBO> it = expenseEntryBOs.iterator();
            // BO i is paired with rowIndexes[i]. The loop stops at whichever runs out first, so a
            // shorter array leaves the remaining BOs without a row.
            for (int i = 0; i < rowIndexes.length && it.hasNext(); i++) {
                ExpenseEntryBO expenseEntryBO = it.next();
                int rowIndex = rowIndexes[i];
                log.info("doGenEntry: 创建明细行, tripIndex={}, rowIndex={}, entryId={}", tripIndex, rowIndex, expenseEntryBO.getEntryId());
                // 设置行程明细
                this.genExpenseItemEntry(invoiceContext, expenseEntryBO, rowIndex, tripIndex);
            }
            // 行程未设置差旅项目时，取第一个有效的差旅项目
            Object existingTripItem = getValueIfExist("tripexpenseitem", tripIndex);
            if (existingTripItem != null) {
                return;
            }
            for (ExpenseEntryBO entryBO : expenseEntryBOs) {
                Long tripExpItemId = entryBO.getTripExpenseItemId();
                if (tripExpItemId == null || tripExpItemId == 0) {
                    continue;
                }
                setValueIfExist("tripexpenseitem", tripExpItemId, tripIndex);
                break;
            }
        });
        log.info("doGenEntry结束");
    }

    /**
     * 移除已经存在的费用发票关联关系，添加新的关联关系
     */
    private void deleteAndAddNewRelation() {
        // The relation cache is cleared only if a relation row was actually removed or added.
        boolean needClearCache = false;
        if (waitDeleteEntryPks != null) {
            // Indexes are collected in ascending order and deleted in one call, so positions found
            // in the loop are not shifted by earlier deletions.
            List<Integer> deleteIndeies = Lists.newArrayListWithExpectedSize(4);
            IDataModel model = invoiceContext.getView().getModel();
            DynamicObjectCollection invoiceandexpense = (DynamicObjectCollection) model.getEntryEntity("invoiceandexpense");
            for (int i = 0; i < invoiceandexpense.size(); i++) {
                // Drops every relation row pointing at a detail row queued for replacement by
                // invoiceImportScence (strategy "2").
                if (waitDeleteEntryPks.contains(invoiceandexpense.get(i).getLong("expenseentryid"))) {
                    deleteIndeies.add(i);
                }
            }
            if (deleteIndeies.size() > 0) {
                model.deleteEntryRows("invoiceandexpense", deleteIndeies.stream().mapToInt(i -> i).toArray());
                needClearCache = true;
            }
        }
        // Holds the invoice items of BOs with strategy "0" or "2", so each of them gets a fresh
        // relation row.
        if (CollectionUtils.isNotEmpty(waitAddNewRelationInvoiceItemEntryBOs)) {
            createExpenseMapInvoice(waitAddNewRelationInvoiceItemEntryBOs);
            needClearCache = true;
        }
        if (needClearCache) {
            InvoiceUtils2.clearCacheRelation();
        }
    }

    /**
     * @title：createExpenseMapInvoice
     * @description：创建差旅报销单内的报销单明细与发票电子项的关联关系
     * @Param：invoiceItemEntryBOs:发票电子项明细
     */
    void createExpenseMapInvoice(List<InvoiceItemEntryBO> invoiceItemEntryBOs) {
        // Ids, rows and items are paired by position. pks[i] and indexs[i] both belong to item i.
        long[] pks = DBServiceHelper.genLongIds("invoiceandexpense", invoiceItemEntryBOs.size());
        dataModel.beginInit();
        int[] indexs = dataModel.batchCreateNewEntryRow("invoiceandexpense", invoiceItemEntryBOs.size());
        for (int i = 0; i < invoiceItemEntryBOs.size(); i++) {
            InvoiceItemEntryBO invoiceItemEntryBO = invoiceItemEntryBOs.get(i);
            // Items without an expense BO are skipped, so their created row keeps no expense,
            // invoice or serial value and no assigned id.
            if (invoiceItemEntryBO.getExpenseEntryBO() == null) {
                continue;
            }
            Long expenseId = invoiceItemEntryBO.getExpenseEntryBO().getEntryId();
            Long invoiceId = invoiceItemEntryBO.getInvoiceEntryBO().getEntryId();
            String serialNo = invoiceItemEntryBO.getInvoiceItemSerialNo();
            dataModel.setValue("expenseentryid", expenseId, indexs[i]); // 报销单ID
            dataModel.setValue("invoiceentryid", invoiceId, indexs[i]); // 发票ID
            dataModel.setValue("invoiceexpserialno", serialNo, indexs[i]);
            DynamicObject entryRowEntity = dataModel.getEntryRowEntity("invoiceandexpense", indexs[i]);
            // Setting the id directly gives the relation row the id generated above.
            entryRowEntity.set("id", pks[i]);
        }
        dataModel.endInit();
    }

    private void deleteNeedDeleteEntry() {
        // Each pk maps to {tripIndex, detailIndex} as recorded by initExistDetailEntryPks just
        // before each deletion. Index 0 selects the trip and index 1 is the row deleted under it.
        if (waitDeleteEntryPks != null) {
            IDataModel model = invoiceContext.getView().getModel();
            for (Long pk : waitDeleteEntryPks) {
                initExistDetailEntryPks();
                Integer[] index = existtDetailEntryPkMap.get(pk);
                if (index == null) {
                    continue;
                }
                model.setEntryCurrentRowIndex("tripentry", index[0]);
                model.deleteEntryRow("entryentity", index[1]);
            }
        }
    }

    private void initExistDetailEntryPks() {
        // Rebuilt from scratch on every call. For example, the third detail row of trip 1 with pk
        // 900 becomes 900 → {1, 2}.
        existtDetailEntryPkMap = Maps.newHashMapWithExpectedSize(16);
        IDataModel model = invoiceContext.getView().getModel();
        DynamicObjectCollection tripentry = (DynamicObjectCollection) model.getEntryEntity("tripentry");
        for (int tripIndex = 0; tripIndex < tripentry.size(); tripIndex++) {
            DynamicObjectCollection entryentity = tripentry.get(tripIndex).getDynamicObjectCollection("entryentity");
            for (int detailIndex = 0; detailIndex < entryentity.size(); detailIndex++) {
                existtDetailEntryPkMap.put((Long) (entryentity.get(detailIndex).getPkValue()), new Integer[] {tripIndex, detailIndex});
            }
        }
    }

    private void removeWaitDeleteBOs() {
        if (waitDeleteBOs == null) {
            return;
        }
        // Removes from the context's BO list every element equal to a queued BO. Using the
        // iterator's remove avoids a ConcurrentModificationException while walking the list.
        Iterator<ExpenseEntryBO> iterator = invoiceContext.getExpenseEntryBOs().iterator();
        while (iterator.hasNext()) {
            ExpenseEntryBO next = iterator.next();
            for (ExpenseEntryBO expenseEntryBO : waitDeleteBOs) {
                if (next.equals(expenseEntryBO)) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Invoice item serial number → expense entry id, from the invoiceandexpense rows. If a serial
     * appears twice, the later row wins.
     */
    private Map<String, Long> relationMap = null;

    /**
     * Expense entry id → all serial numbers linked to it. invoiceImportScence compares these sets
     * with a BO's own serials.
     */
    private Map<Long, Set<String>> expenseIdMap = null;

    /** 当前字段引用的时候，需要判断是否为空 */
    private Map<Long, Integer[]> existtDetailEntryPkMap = null;

    /**
     * Pks of existing detail rows whose invoice set changed. Their detail rows and relation rows
     * are both removed.
     */
    private Set<Long> waitDeleteEntryPks = null;

    /**
     * Invoice items that need new invoiceandexpense rows. Null means none.
     */
    private List<InvoiceItemEntryBO> waitAddNewRelationInvoiceItemEntryBOs = null;

    /**
     * BOs whose exact link already exists (strategy "1"). They are removed from the context list
     * and no row is made for them.
     */
    private List<ExpenseEntryBO> waitDeleteBOs = null;

    /**
     * Created eagerly, unlike the other queues. Keys are tripentry indexes, and a trip may collect
     * several BOs.
     */
    private ArrayListMultimap<Integer, ExpenseEntryBO> waitGenEntryBOs = ArrayListMultimap.create();

    /**
     * 发票和明细的场景 对应关系
     * 
     * @param expenseEntryBO
     * @return
     */
    private String invoiceImportScence(ExpenseEntryBO expenseEntryBO) {
        // Serials are tested one at a time, in the set's iteration order, which is undefined. The
        // first serial that decides a case fixes the result.
        Set<String> serialNoSet = expenseEntryBO.getInvoiceItemEntryVOs().stream().map(x -> x.getInvoiceItemSerialNo())
                .collect(Collectors.toSet());
        // Both relation maps are built once, from the first BO examined, and then reused for every
        // later BO.
        if (relationMap == null || expenseIdMap == null) {
            initRelatinMap();
        }
        for (String serialNo : serialNoSet) {
            Long expenseEntryID = relationMap.get(serialNo);
            // Any serial with no relation sends the whole BO down the new-row path ("0") and
            // queues all its items for new relations.
            if (expenseEntryID == null) {
                addWaitAddNewRelationInvoiceItemEntryBos(expenseEntryBO);
                return "0";
            } else {
                // Example: relations A→100 and B→100, with detail 100 on the bill. A BO with {A,
                // B} returns "1". A BO with only {A} returns "2", and 100 is queued for deletion.
                // A serial whose id has no detail row on the bill lets the loop try the next
                // serial.
                if (existtDetailEntryPkMap != null && existtDetailEntryPkMap.containsKey(expenseEntryID)) {
                    Set<String> serialNos = expenseIdMap.get(expenseEntryID);
                    if (serialNoSet.equals(serialNos)) {
                        return "1";
                    }
                    if (waitDeleteEntryPks == null) {
                        waitDeleteEntryPks = Sets.newHashSetWithExpectedSize(4);
                    }
                    waitDeleteEntryPks.add(expenseEntryID);
                    addWaitAddNewRelationInvoiceItemEntryBos(expenseEntryBO);
                    return "2";
                }
            }
        }
        // Reached only when every serial maps to an id with no detail row on the bill. The BO then
        // gets a new row, but no relation items are queued.
        return "0";
    }

    /**
     * Lazily allocates the list and adds every invoice item of the BO, not just the serial that
     * triggered the call.
     */
    private void addWaitAddNewRelationInvoiceItemEntryBos(ExpenseEntryBO expenseEntryBO) {
        if (waitAddNewRelationInvoiceItemEntryBOs == null) {
            waitAddNewRelationInvoiceItemEntryBOs = Lists.newArrayListWithExpectedSize(4);
        }
        waitAddNewRelationInvoiceItemEntryBOs.addAll(expenseEntryBO.getInvoiceItemEntryVOs());
    }

    private Map<String, Long> initRelatinMap() {
        // A null collection is treated as empty, which leaves both maps empty. Every BO then
        // resolves to "0".
        DynamicObjectCollection collection = (DynamicObjectCollection)invoiceContext.getView().getModel().getEntryEntity("invoiceandexpense");
        int relationSize = collection == null ? 0 : collection.size();
        relationMap = Maps.newHashMapWithExpectedSize(relationSize);
        expenseIdMap = Maps.newHashMapWithExpectedSize(relationSize);
        for (int i = 0; i < relationSize; i++) {
            String invoiceexpserialno = collection.get(i).getString("invoiceexpserialno");
            long expenseentryid = collection.get(i).getLong("expenseentryid");
            relationMap.put(invoiceexpserialno, Long.valueOf(expenseentryid));
            Set<String> serialNoSets = expenseIdMap.get(Long.valueOf(expenseentryid));
            if (serialNoSets == null) {
                serialNoSets = Sets.newHashSetWithExpectedSize(4);
                expenseIdMap.put(expenseentryid, serialNoSets);
            }
            serialNoSets.add(invoiceexpserialno);

        }
        return relationMap;
    }

    private void setTriptype(IDataModel model) {
        // Only an empty trip type is filled. The default er_triptype is taken from base data
        // visible to the bill's company, and the field stays empty if none is found.
        if (model.getValue("triptype") == null) {
            QFilter qFilterCompany = BaseDataServiceHelper.getBaseDataFilter("er_triptype", ErCommonUtils.getPk(model.getValue("company")));
            QFilter qFilter = new QFilter("default", "=", "1");
            DynamicObject tripTypDym = QueryServiceHelper.queryOne("er_triptype", "id", new QFilter[] {qFilterCompany, qFilter});
            if (tripTypDym != null) {
                model.setValue("triptype", tripTypDym.getLong("id"));
            }
        }
    }

    private void updateBillHead(IDataModel model) {
        // A description the user already entered is left as is. Only an empty one is generated
        // from the bill's trip data.
        String description = (String)model.getValue("description");
        if (StringUtils.isEmpty(description)) {
            // 报销出差[补助、住宿费]的差旅费用
            String fmt = ResManager.loadKDString("报销出差%1$s的差旅费用", "EXP-P-420033", "fi-er-business", new Object[0]);
            model.setValue("description", String.format(fmt, ErGenerateBillByAiUtil.buildTripReimbrseBillDescription(model)));
        }
    }

    private void buildTrip(IDataModel model, int tripIndex, TravelRecord trip, List<InvoiceVO> invoiceVOS) {
        // A trip row with no id or id 0 gets a newly generated id. The same value is written to
        // tripentrysourceid.
        if (model.getValue("tripentry.id", tripIndex) == null || model.getValue("tripentry.id", tripIndex).equals(0L)) {
            long id = DB.genLongId("t_er_nreimbursetripentry");
            model.setValue("tripentry.id", id, tripIndex);
            model.setValue("tripentrysourceid", id, tripIndex);
        }
        String tripSource = trip.getTripSource();
        // A record without a source is marked as AI-sourced.
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(tripSource)){
            tripSource = TripSourceEnum.AI.getValue();
        }

        model.setValue("tripsource", tripSource, tripIndex);
        model.setValue("startdate", trip.getStartDate(), tripIndex);
        model.setValue("enddate", trip.getEndDate(), tripIndex);
        // 通过城市名称匹配行政区划
        String startCity = subStringCity(trip.getFromCity());
        // City names are matched to administrative divisions, and the first match sets both the
        // from and fromadm fields. No match leaves them unchanged. The same applies to the
        // destination.
        List<DynamicObject> startCityDOs = AdminDivisionServiceHelper.getCityByName(startCity);
        if (CollectionUtils.isNotEmpty(startCityDOs)) {
            DynamicObject startCityObj = startCityDOs.get(0);
            model.setValue("from", startCityObj.getPkValue(), tripIndex);
            model.setValue("fromadm", startCityObj.getPkValue(), tripIndex);
        }

        String toCity = subStringCity(trip.getToCity());
        List<DynamicObject> toCityDOs = AdminDivisionServiceHelper.getCityByName(toCity);
        if (CollectionUtils.isNotEmpty(toCityDOs)) {
            DynamicObject toCityObj = toCityDOs.get(0);
            model.setValue("to", toCityObj.getPkValue(), tripIndex);
            model.setValue("toadm", toCityObj.getPkValue(), tripIndex);
        }

        model.setValue("vehicles", trip.getVehicles(), tripIndex);

        // A null trip expense item on the record keeps the row's current value.
        if (trip.getTripexpenseitem() != null) {
            model.setValue("tripexpenseitem", trip.getTripexpenseitem(), tripIndex);
        }

        DynamicObjectCollection oldTravelers = (DynamicObjectCollection)model.getValue("travelers", tripIndex);
        // Travelers are left untouched when the record names none or the row has no travelers
        // collection.
        if (!CollectionUtils.isNotEmpty(trip.getTravelers()) || oldTravelers==null) {
            return;
        }
        // 通过姓名去转化出差人员
        QFilter travelerQFilter = TripBillTravelerUtils.getTravelerF7QFilter(
            (DynamicObject)getValueIfExist("company"),
            (DynamicObject)getValueIfExist("org"));
        List<DynamicObject> userObjs = UserServiceHelper.getUserByNames(trip.getTravelers(), travelerQFilter);
        //增加处理同名人，以发票上证件号为准，锁定一个出差人
        List<InvoiceEntryBO> invoiceEntryBOs = invoiceContext.getInvoiceEntryBOs();
        // Keeps this trip's invoice entries that carry a customer ID number. These are used to
        // pick one user among several with the same name.
        List<InvoiceEntryBO> currentTripInvoiceEntryBo = invoiceEntryBOs.stream().filter(n -> trip.getInvoiceSerialNos()
            .contains(n.getSerialNo()) && StringUtils.isNotEmpty(n.getCustomerIDNumber())).collect(Collectors.toList());

        List<DynamicObject> filterUserObjs = resolveSameNameTraveler(userObjs, currentTripInvoiceEntryBo);
        // The old travelers are replaced only if the resolved list is non-empty. Otherwise the
        // existing travelers stay.
        if (CollectionUtils.isNotEmpty(filterUserObjs)) {
            oldTravelers.clear();
            for (DynamicObject userObj : filterUserObjs) {
                DynamicObject dynamicObject = oldTravelers.addNew();
                dynamicObject.set("fbasedataid", userObj);
                dynamicObject.set("fbasedataid_id", userObj.getPkValue());
            }
            setValueIfExist("travelers", oldTravelers, tripIndex);
        }
    }


    private void deleteExistSameTripitem(int tripRowIndex, List<ExpenseEntryBO> entryBOs) {
        // With this config switch on, zero-amount rows are never removed.
        if (ErStdConfig.getBoolean("orientryamount_of_tripreimbill")) {//参数开启时不删除
           return;
        }
        log.info(String.format("【发票云】删除与映射到的差旅项目相同且报销金额为0的差旅明细, tripRowIndex: %d", tripRowIndex));
        DynamicObjectCollection tripEntry = (DynamicObjectCollection) dataModel.getEntryEntity("tripentry");
        DynamicObject tripEntryDOs = tripEntry.get(tripRowIndex);
        DynamicObjectCollection tripItemEntryDOs = tripEntryDOs.getDynamicObjectCollection("entryentity");
        int expenseItemEntryCount = tripItemEntryDOs.size();
        // The set is built from the whole BO list passed in, which at the call site is every
        // expense BO, not only this trip's.
        Set<Long> expenseItemIdSets = entryBOs.stream().map(item -> item.getExpenseItemId()).collect(Collectors.toSet());
        // Iterates backwards, so deleting a row does not shift the indexes still to be visited.
        for (int rowIndex = expenseItemEntryCount-1; rowIndex >= 0; --rowIndex) {
            BigDecimal expenseAmount = (BigDecimal)dataModel.getValue("orientryamount", rowIndex, tripRowIndex);
            String invoiceNo = (String)dataModel.getValue("invoiceno_entry", rowIndex, tripRowIndex);
            DynamicObject expenseItem = (DynamicObject) dataModel.getValue("expenseitem", rowIndex, tripRowIndex);
            String settlement = (String) dataModel.getValue("settlementtype", rowIndex, tripRowIndex);
            // A row without an expense item is compared as 0L. It matches only if some BO's
            // expense item id is 0L.
            Long expenseItemid = 0L;
            if (expenseItem != null){
                expenseItemid = (Long)expenseItem.getPkValue();
            }
            // A row is deleted only when all four conditions hold. Its amount must be null or have
            // an absolute value below 0.00000001. Its expense item must be among the BOs' items.
            // It must have no invoice number, and it must not be monthly-settled.
            if ((expenseAmount == null || expenseAmount.abs().compareTo(BigDecimal.valueOf(1e-08)) < 0)
                && expenseItemIdSets.contains(expenseItemid)
                && kd.bos.dataentity.utils.StringUtils.isBlank(invoiceNo)
                && !ErTripReimburseBillConstant.SettlementType.MonthlySettlement.getValue().equals(settlement)) {
                log.info(String.format("【发票云】删除与映射到的差旅项目相同且报销金额为0的差旅明细，分录标识(%s), new tripRowIndex: %d, rowIndex:%d ",
                    "entryentity", tripRowIndex, rowIndex));
                // Deleting a child row needs its trip to be the current tripentry row.
                dataModel.setEntryCurrentRowIndex("tripentry", tripRowIndex);
                dataModel.deleteEntryRow("entryentity", rowIndex);
            }
        }
    }

    /**
     * 处理同名人，根据证件号取最后四位去匹配处理
     * @param model
     * @param trip
     * @param invoiceVOS
     * @param userObjs
     */
    private void resolveSameNameTraveler(IDataModel model, TravelRecord trip, List<InvoiceVO> invoiceVOS, List<DynamicObject> userObjs){
        // 1、出行人匹配到多个同名用户，这时锁定此次行程，以发票上的身份证信息强匹配一个出行人。
        // 2、此次的发票上不存在证件号或者证件号与出行人对不上，则只以申请人匹配修正一个出行人。
        Map<String, List<DynamicObject>> userMap = userObjs.stream().collect(Collectors.groupingBy(m -> m.getString("name")));
        boolean existSameNameTraveler = userMap.entrySet().stream().anyMatch(m -> m.getValue().size() > 1);
        if (existSameNameTraveler) {
            // Only this trip's invoices carrying an identity number or a card number are used for
            // matching.
            invoiceVOS = invoiceVOS.stream()
                    .filter(n -> trip.getInvoiceSerialNos().contains(n.getSerialNo()) && (StringUtils.isNotEmpty(n.getCardNumber())
                            || StringUtils.isNotEmpty(n.getCustomerIdentityNum())))
                    .collect(Collectors.toList());
            Map<String, Set<String>> userIdCard = new HashMap<>(8);
            for (InvoiceVO invoiceVO : invoiceVOS) {
                // The identity number is preferred over the card number. The chosen value is keyed
                // by the invoice's passenger name.
                String customerId = invoiceVO.getCustomerIdentityNum();
                if (StringUtils.isEmpty(customerId)) {
                    customerId = invoiceVO.getCardNumber();
                }
                if (StringUtils.isNotEmpty(customerId)) {
                    Set<String> idCards = userIdCard.get(invoiceVO.getPassengerName());
                    if (idCards == null) {
                        idCards = new HashSet<>(4);
                        userIdCard.put(invoiceVO.getPassengerName(), idCards);
                    }
                    // Only the last four characters are compared. For example, "AB123456" becomes
                    // "3456", and values of four characters or fewer are kept whole.
                    if (customerId.length() > 4) {
                        customerId = customerId.substring(customerId.length() - 4);
                    }
                    idCards.add(customerId);
                }
            }
            for (Map.Entry<String, List<DynamicObject>> entry : userMap.entrySet()) {
                String userName = entry.getKey();
                List<DynamicObject> users = entry.getValue();
                if (users.size() > 1) {
                    Set idCard = userIdCard.get(userName);
                    List<DynamicObject> matchUser = null;
                    if (idCard != null) {
                        // A user is kept when the last four characters of their idcard appear
                        // among that name's invoice digits. An empty idcard is compared as is.
                        matchUser = users.stream().filter(x -> {
                            String card = x.getString("idcard");
                            if (StringUtils.isNotEmpty(card) && card.length() > 4) {
                                card = card.substring(card.length() - 4);
                            }
                            return idCard.contains(card);
                        }).collect(Collectors.toList());
                    }
                    // If any user matched, every other user with that name is removed from
                    // userObjs in place.
                    if (matchUser != null && matchUser.size() > 0) {
                        Set ids = matchUser.stream().map(m -> m.getPkValue()).collect(Collectors.toSet());
                        userObjs.removeIf(m -> userName.equals(m.getString("name")) && !ids.contains(m.getPkValue()));
                    } else {
                        // Otherwise, if the duplicated name is the applier's, only the applier's
                        // own user record is kept. If not, all same-name users stay.
                        DynamicObject applier = (DynamicObject) model.getValue("applier");
                        if (applier != null && userName.equals(applier.getString("name"))) {
                            Object applierId = ErCommonUtils.getPk(model.getValue("applier"));
                            userObjs.removeIf(m -> userName.equals(m.getString("name")) && applierId != null && !applierId.equals(m.getPkValue()));
                        }
                    }
                }
            }
        }

    }

    /*
     * 单据头映射到费用项目时，为未设置差旅项目的行程补充差旅项目
     */
    private void fillTripItemByBillFactorMapping() {
        MappingResultItem billHeadResult = invoiceContext.getMappingResultContainer().getBillHeadResult();
        // Runs only when the bill head mapped to a non-zero primary item id. The value written
        // below is the first ext item id.
        if (billHeadResult == null || billHeadResult.getFirstPrimaryItemId() == null
            || billHeadResult.getFirstPrimaryItemId() == 0L) {
            return;
        }

        DynamicObjectCollection tripEntries = dataModel.getEntryEntity("tripentry");
        if (tripEntries == null || tripEntries.isEmpty()) {
            return;
        }

        Long expenseItemId = billHeadResult.getFirstExtItemId();
        // Trips that already have a trip expense item are skipped. Only empty ones receive the
        // head's item.
        for (int i = 0; i < tripEntries.size(); i++) {
            Object existingTripItem = getValueIfExist("tripexpenseitem", i);
            if (existingTripItem != null) {
                continue;
            }
            setValueIfExist("tripexpenseitem", expenseItemId, i);
        }
    }

    private void orderMatchEntry() {
        // Nothing happens without trip rows.
        DynamicObjectCollection tripEntries = dataModel.getEntryEntity("tripentry");
        if (tripEntries == null || tripEntries.isEmpty()) {
            return;
        }
        DynamicObjectCollection orderEntry = dataModel.getEntryEntity("orderentry");
        Map<String,String> orderStationMap;
        if (orderEntry == null || orderEntry.isEmpty()){
            orderStationMap = new HashMap<>(0);
        }else {
            // Order number → order trip station, with a missing station stored as "". Rows with a
            // null order number are ignored, and for a duplicate number the first row wins.
            orderStationMap = orderEntry.stream().filter(v -> v.getString("ordernumber") != null).collect(Collectors.toMap(v -> v.getString("ordernumber"), v -> org.apache.commons.lang3.StringUtils.defaultString(v.getString("ordertripstation"), ""), (m, n) -> m));

        }
        // Published in the thread cache under this key for code that runs later in the same
        // thread. It is removed again at the end of this method.
        ThreadCache.put("orderentrystaionmap", orderStationMap);
        // Detail rows tagged with order numbers are deleted here and rebuilt below from the orders
        // themselves.
        Set<String> orderNumSet = collectOrderNumsAndCleanDetail(tripEntries);
        if (orderNumSet.isEmpty()) {
            return;
        }

        // Loads only orderformid and ordernum of the listed orders. These are enough to group the
        // orders by form and query each form's full records.
        Map<Object, DynamicObject> orders = BusinessDataServiceHelper.loadFromCache("er_allorderbill",
            "orderformid,ordernum", new QFilter[] {new QFilter("ordernum", "in", orderNumSet)});
        if (orders.isEmpty()) {
            return;
        }
        Map<String, List<DynamicObject>> orderFormIdMap = orders.values().stream()
            .collect(Collectors.groupingBy(o -> o.getString("orderformid")));

        // The result maps trip entry id → orders. Orders that resolve to no trip are dropped.
        Map<Long, List<DynamicObject>> matchedMap = matchOrdersToTripEntries(orderFormIdMap, tripEntries);
        createTravelDetailEntry(matchedMap);
        ThreadCache.remove("orderentrystaionmap");
    }

    /**
     * 收集订单编号并清理旧的明细分录
     *
     * @param tripEntries
     *            差旅分录
     * @return 订单编号集合
     */
    private Set<String> collectOrderNumsAndCleanDetail(DynamicObjectCollection tripEntries) {
        // Trips and detail rows are walked backwards, so deleting a row does not shift rows not
        // yet visited.
        Set<String> orderNumSet = new HashSet<>(16);
        int size = tripEntries.size();
        for (int entryRowIndex = size - 1; entryRowIndex >= 0; --entryRowIndex) {

            DynamicObject tripEntry = tripEntries.get(entryRowIndex);
            DynamicObjectCollection detailEntries = tripEntry.getDynamicObjectCollection("entryentity");
            if (detailEntries == null || detailEntries.isEmpty()) {
                continue;
            }

            int expenseItemEntryCount = detailEntries.size();

            for (int rowIndex = expenseItemEntryCount - 1; rowIndex >= 0; --rowIndex) {
                String ordernumsTag = (String)dataModel.getValue("ordernums_tag", rowIndex, entryRowIndex);
                if (!StringUtils.isEmpty(ordernumsTag)) {
                    // Tags are comma-separated order numbers. For example, "A1,B2" adds A1 and B2,
                    // split without trimming.
                    orderNumSet.addAll(Arrays.asList(ordernumsTag.split(",")));
                    // 删除原先关联关系的分录行
                    dataModel.setEntryCurrentRowIndex("tripentry", entryRowIndex);
                    dataModel.deleteEntryRow("entryentity", rowIndex);
                }
            }
        }
        return orderNumSet;
    }

    /**
     * 将订单按表单ID分组映射到差旅分录
     *
     * @param orderFormIdMap
     *            订单表单ID映射
     * @param tripEntries
     *            差旅分录集合
     * @return 差旅分录ID与订单的映射
     */
    private Map<Long, List<DynamicObject>> matchOrdersToTripEntries(Map<String, List<DynamicObject>> orderFormIdMap,
        DynamicObjectCollection tripEntries) {
        Map<Long, List<DynamicObject>> matchedMap = new HashMap<>(16);

        // One query per order form, through the DAO that ErDaoFactory returns for that form id.
        for (Map.Entry<String, List<DynamicObject>> entry : orderFormIdMap.entrySet()) {
            String formId = entry.getKey();
            List<DynamicObject> tmpOrders = entry.getValue();
            Set<String> tmpOrderNums =
                tmpOrders.stream().map(o -> o.getString("ordernum")).collect(Collectors.toSet());

            ErDaoOrmImpl impl = (ErDaoOrmImpl)ErDaoFactory.getInstance(formId);
            DynamicObject[] relateOrders = impl.query(new QFilter("ordernum", "in", tmpOrderNums));
            for (DynamicObject order : relateOrders) {
                // The helper picks the tripentry row for each order. Its result is converted
                // through its string form, so it must read as a long integer or Long.valueOf
                // throws NumberFormatException.
                Object orderTripId = TripGetOrderTripIdUtil.getOrderTripId(formId, order, tripEntries);
                if (orderTripId != null) {
                    Long tripEntryId = Long.valueOf(String.valueOf(orderTripId));
                    matchedMap.computeIfAbsent(tripEntryId, k -> new ArrayList<>()).add(order);
                }
            }
        }
        return matchedMap;
    }

    /**
     * 创建行程关联的差旅明细条目
     *
     * @param matchedMap
     *            匹配的差旅分录与订单映射
     */
    private void createTravelDetailEntry(Map<Long, List<DynamicObject>> matchedMap) {
        if (matchedMap.isEmpty()) {
            return;
        }
        // All matched orders are flattened into one list. It builds the shared context once and is
        // also used for meal orders.
        List<DynamicObject> notReimbursedOrderList =
            matchedMap.values().stream().flatMap(Collection::stream).collect(Collectors.toList());
        DynamicObject targetBill = dataModel.getDataEntity(true);
        DynamicObjectCollection targetTripEntrys = dataModel.getEntryEntity("tripentry");
        OrderExpenseDetailContext ctx =
            AutoMatchOrderUtils.getOrderExpenseDetailContext(targetBill, notReimbursedOrderList);
        for (Map.Entry<Long, List<DynamicObject>> entry : matchedMap.entrySet()) {
            Long entryId = entry.getKey();
            // Matches by primary key. A trip id with no row in the current collection is skipped.
            DynamicObject matchedEntry = targetTripEntrys.stream().filter(obj -> Objects.equals(entryId, ErCommonUtils.getPk(obj)))
                .findFirst().orElse(null);
            if (matchedEntry == null) {
                continue;
            }
            AutoMatchOrderUtils.initMappingOrders(targetBill, matchedEntry, entry.getValue(), ctx);
        }
        // Meal orders are handled over the whole order list after the per-trip mapping. After
        // that, the head amounts and the multi-currency flag are recalculated.
        AutoMatchOrderUtils.dealMealOrderBill(targetBill, notReimbursedOrderList, targetTripEntrys, ctx);

        TripReimburseServiceHelper.updateBillHeadAmount(targetBill);

        // 设置单据头多币种标识
        AutoMatchOrderUtils.setHeadIsCurrency(targetBill, targetTripEntrys);
    }

    private void updateProps() {
        IFormView view = invoiceContext.getView();
        // Refreshes the views for the entries and head amounts changed above.
        view.updateView("orderentry");
        view.updateView("entryentity");
        view.updateView("amount");
        view.updateView("approveamount");
        view.updateView("monthsettleamount");
        view.updateView("totaloffsetamount");
        view.updateView("iscurrency");//更新头币种是否多币种字段
        DynamicObjectCollection entryEntity = this.dataModel.getEntryEntity("tripentry");
        int size = entryEntity.size();
        for (int i = 0; i < size; i++) {
            DynamicObject entry = entryEntity.get(i);
            // For each trip, 0 is written inside beginInit/endInit and the original amount is
            // written afterwards. The second setValue is therefore a real change from 0, and logic
            // bound to a tripamount change runs for every trip with a non-zero amount, even when
            // its amount has not changed.
            BigDecimal tripAmount = entry.getBigDecimal("tripamount");
            dataModel.beginInit();
            dataModel.setValue("tripamount", 0, i);
            dataModel.endInit();
            dataModel.setValue("tripamount", tripAmount, i);
        }
    }
}
