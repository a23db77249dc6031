/*
 * Distributes invoice tax amounts across the expense detail rows of a reimbursement bill and
 * writes tax rate and tax amount back through the data model. refreshTaxAmountShare first checks
 * the bill total against its invoices, the tax-share configuration and the rates on the selected
 * invoice entries. It then maps each selected invoice entry to its expense rows with
 * nonAutoMapItemMapingInfo and shares each invoice's tax through computeTaxAmountShare into one
 * accumulating map. setTax finally copies that map into the rows. getExpenseEntryByInvoiceEntryId
 * separately merges automatic and manual mappings to list the expense rows linked to one invoice
 * entry.
 */
package kd.fi.er.business.utils;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.validate.DefaultInvoiceValidateService;
import kd.fi.er.business.invoicecloud.validate.InvoiceValidateService;
import kd.fi.er.business.invoicecloud.validate.model.InvoiceValidateResult;
import kd.fi.er.common.invoice.model.mapping.InvoiceBillMappingType;
import kd.fi.er.common.model.invoice.ItemInvoiceRelationEnum;
import kd.fi.er.formplugin.util.OffsetUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.curator.shaded.com.google.common.base.Objects;

public class InvoiceUtils {

    private static final Log log = LogFactory.getLog(InvoiceUtils.class);

    /**
     * Returns an empty string both on success and whenever it decides to write nothing, and a
     * localized message only when a check blocks the share, so callers can tell only "message or
     * no message". The id lists hold primary keys of invoice entries and expense rows.
     */
    @Deprecated
    public static String refreshTaxAmountShare(final IDataModel model, long costCompanyId, final List<Long> invoiceEntryIds, final List<Long> selectedItemIds, BillEntityType type){
        log.info("选中的发票信息分录ids:"+invoiceEntryIds+", 选中的费用明细分录ids:"+selectedItemIds);
        DynamicObject bill = (DynamicObject) model.getDataEntity(true);
        InvoiceBillMappingType billType = ErEntityTypeUtils.getInvoiceMappingType(bill);
        // A bill with no invoice mapping type is left unchanged.
        if (billType == null) {
            return "";
        }
        InvoiceValidateService validateService = new DefaultInvoiceValidateService();
        InvoiceValidateResult valResult = validateService.checkTotalAmount(bill, billType);
        // Any item returned by checkTotalAmount blocks the share; its messages are only logged,
        // and the caller gets one fixed message.
        List<String> result = valResult.getItems().stream().map(r -> r.getMessage()).collect(Collectors.toList());
        if (!result.isEmpty()) {
            log.info("超额报销检查:"+result);
            return ResManager.loadKDString("整单报销合计金额超出发票总额。", "InvoiceUtils_5", "fi-er-business");
        }

        String shareType = ErStdConfig.taxShareType();

        // Share types "2" and "3" let the selected rows total differ from the selected invoices
        // total; any other type needs equality by compareTo, so 100.00 against 100 passes but 99
        // against 100 fails.
        boolean shareTax4ItemTatalAmountLessThaninvoice = StringUtils.equals(shareType, "3") || StringUtils.equals(shareType, "2") ;

        //勾选的发票信息金额合计
        BigDecimal selectedInvoiceTotalAmount = getInvoiceValue(bill, invoiceEntryIds.stream().collect(Collectors.toSet()),Sets.newHashSet("totalamount")).get("totalamount");
        if (selectedInvoiceTotalAmount == null) selectedInvoiceTotalAmount = BigDecimal.ZERO;

        //已勾选的金额合计
        BigDecimal selectedItemTotalAmount = getItemValue(bill, selectedItemIds.stream().collect(Collectors.toSet()), type,Sets.newHashSet(type.getAmountKey())).get(type.getAmountKey());
        if (selectedItemTotalAmount == null) selectedItemTotalAmount = BigDecimal.ZERO;
        if (!shareTax4ItemTatalAmountLessThaninvoice && selectedItemTotalAmount.compareTo(selectedInvoiceTotalAmount) != 0){
            log.info("税额分摊规则检查 selectedItemTotalAmount:"+selectedItemTotalAmount +", selectedInvoiceTotalAmount:"+selectedInvoiceTotalAmount +", shareType:"+shareType);
            return ResManager.loadKDString("税额分摊规则检查不通过。", "InvoiceUtils_12", "fi-er-business");
        }

        DynamicObjectCollection invoiceItemColl = bill.getDynamicObjectCollection("invoiceentry");

        //已选的发票信息分录上的所有税率
        Set<String> rateSet = invoiceItemColl.stream().filter(item-> invoiceEntryIds.contains(item.getPkValue()))
                .map(item -> item.getString("alltaxrate")).collect(Collectors.toSet());

        log.info("发票信息税率rateSet: "+rateSet);
        boolean taxError = false;
        //一对一或一对多，且开启了多税率分摊配置时，允许多税率
        ItemInvoiceRelationEnum itemInvoiceRelationEnum = OffsetUtils.getItemInvoiceRelation(null, model, new HashSet<>(invoiceEntryIds));
        boolean isOneFor = itemInvoiceRelationEnum == ItemInvoiceRelationEnum.IsOneForOne || itemInvoiceRelationEnum == ItemInvoiceRelationEnum.IsOneForN;
        // Several rates are accepted only when the relation is one-to-one or one-to-many and the
        // multitax distribution flag is on.
        isOneFor = isOneFor && ErStdConfig.getBoolean("invoicecloud.multitax.distribution");

        //发票信息税率必须一样
        if (rateSet.size() > 1 && !isOneFor){
            log.info("发票信息存在多税率，不计算税额税额。");
            taxError = true;
        }

        //发票信息税率
        String tax = rateSet.iterator().next();
        boolean existBlacnk = rateSet.stream().anyMatch(m-> StringUtils.isBlank(m));
        // A blank rate, a comma-separated rate outside the one-for case, or a rate failing the
        // pattern all mark a rate error.
        if (existBlacnk || (StringUtils.contains(tax, ",") && !isOneFor)|| !matches("[\\d|,]+", tax)){
            log.info("税率格式错误。");
            taxError = true;
        }

        //是否导入不可抵扣发票的税额
        boolean isImportNonDeductionTaxAmount = KingdeeInvoiceCloudConfig.isNonOffsetImportTaxAmount(costCompanyId);
        // A rate error stops the share; only when non-deductible tax import is on for the company
        // is a message returned, otherwise nothing is written and "" comes back.
        if (taxError){
            if (isImportNonDeductionTaxAmount){
                return ResManager.loadKDString("已勾选的发票信息存在多税率或税率异常（为空或格式错误），关联后无法计算税率、税额。", "InvoiceUtils_14", "fi-er-business");
            }
            return "";
        }
        // In the multi-rate one-for case the tax amount is still shared but the rate is left as it
        // is, unless it is forced to "0" just below.
        boolean isOneForScene = (rateSet.size() > 1 || StringUtils.contains(tax, ",")) && isOneFor;

        log.info("costCompanyId:" + costCompanyId + "   是否导入不可抵扣发票的税额 isImportNonDeductionTaxAmount: " + isImportNonDeductionTaxAmount);
        boolean updateTaxrate = false;
        // Without non-deductible tax import and outside one-to-one, a selection whose invoice
        // items are not all offset gets rate "0" written to its rows.
        if (!isImportNonDeductionTaxAmount && itemInvoiceRelationEnum != ItemInvoiceRelationEnum.IsOneForOne) {
            boolean isAllOffset = InvoiceOffsetUtils.isInvoiceItemAllOffset(bill.getDynamicObjectCollection("invoiceitementry"), invoiceEntryIds);
            log.info("isAllOffset:"+isAllOffset);
            if (!isAllOffset) {
                tax = "0";
                updateTaxrate = true;
            }
        }

        //发票信息关联关系<发票信息分录, [费用明细分录]>
        Map<Long, Set<Long>> allInvoiceItemMap = nonAutoMapItemMapingInfo(bill);

        Map<Long, Set<Long>> invoiceItemMap = Maps.newHashMapWithExpectedSize(allInvoiceItemMap.size());
        //只保留选中的发票信息
        for (Map.Entry<Long, Set<Long>> entry : allInvoiceItemMap.entrySet()) {
            Set<Long> value = entry.getValue();
            // Id 0 is dropped from every mapped set, selected or not, and the sets are changed in
            // place.
            value.remove(0L);//去除0
            Long key = entry.getKey();
            if (invoiceEntryIds.contains(key)) {//选中的发票信息
                invoiceItemMap.put(key, value);
            }
        }


        // Shared accumulator across invoices: a row linked to several selected invoices ends up
        // with the sum of its shares.
        Map<Long, BigDecimal> itemIdAndTaxAmount = Maps.newHashMap();
        for (Map.Entry<Long, Set<Long>> entry : invoiceItemMap.entrySet()) {
            //分摊税额
            computeTaxAmountShare(bill, itemIdAndTaxAmount, entry.getKey(), entry.getValue(), selectedInvoiceTotalAmount, type, costCompanyId);
        }

        log.info("关联税率 tax:"+tax);
        //写入税率、税额
        if (type == BillEntityType.TripReimburse) {
            DynamicObjectCollection tripColl = bill.getDynamicObjectCollection("tripentry");
            // Each trip row is made current before its child rows are written, and the original
            // current row is restored afterwards so the form's selection is unchanged.
            int currParentIndex = model.getEntryCurrentRowIndex("tripentry");
            for (int parentIndex = 0; parentIndex < tripColl.size(); parentIndex++) {
                model.setEntryCurrentRowIndex("tripentry", parentIndex);
                setTax(tripColl.get(parentIndex), type, model, !isOneForScene || updateTaxrate, tax, itemIdAndTaxAmount, parentIndex);
            }
            model.setEntryCurrentRowIndex("tripentry", currParentIndex);
        }else{
            // Other bill types keep expense rows at the top level, so parent index 0 is passed.
            setTax(bill, type, model, !isOneForScene || updateTaxrate, tax, itemIdAndTaxAmount, 0);
        }

        return "";
    }

    /**
     * Delegates with the company's primary key; a null company returns "" without any checks.
     */
    @Deprecated
    public static String refreshTaxAmountShare(final IDataModel model, DynamicObject costCompany, final List<Long> invoiceEntryIds, final List<Long> selectedItemIds, BillEntityType type) {
        if (costCompany != null) {
            return refreshTaxAmountShare(model, ErCommonUtils.getPk(costCompany.getPkValue()).longValue(), invoiceEntryIds, selectedItemIds, type);
        }
        return "";
    }

    /**
     * 设置 税率、税额
     * @param bill
     * @param type
     * @param model
     * @param updateTaxRate  是否更新税率
     * @param tax       发票信息上的税率
     * @param itemIdAndTaxAmount
     * @param parentIndex
     */
    private static void setTax(DynamicObject bill, BillEntityType type, IDataModel model, boolean updateTaxRate,String tax,
                               Map<Long, BigDecimal> itemIdAndTaxAmount, int parentIndex) {
        // Rows absent from the map or with a zero amount are skipped, so their existing rate and
        // tax stay as they were; itemIndex is the row's position within its own collection.
        DynamicObjectCollection items = bill.getDynamicObjectCollection(type.getItemKey());
        for (int itemIndex = 0; itemIndex < items.size(); itemIndex++){
            DynamicObject item = items.get(itemIndex);
            Long id = (Long) item.getPkValue();
            BigDecimal taxAmount = itemIdAndTaxAmount.get(id);
            BigDecimal amount = item.getBigDecimal(type.getAmountKey());
            log.info(id+"  金额amount:"+amount+"  税额taxAmount:"+taxAmount);
            if (taxAmount != null && BigDecimal.ZERO.compareTo(amount) != 0) {
                if (updateTaxRate) {
                    model.setValue("taxrate", new BigDecimal(tax), itemIndex, parentIndex);
                }
                model.setValue("taxamount", taxAmount, itemIndex, parentIndex);
                log.info("parentIndex: "+parentIndex+", itemIndex : "+itemIndex +", taxrate"+tax + ", taxamount"+taxAmount );
            }
        }

    }

    /**
     *
     * @param bill
     * @param itemIdAndTaxAmount
     * @param invoiceId             发票ID
     * @param itemIdSets			费用明细分录id集合
     * @param selectedInvoiceTotalAmount
     * @param type
     * @param costCompanyId
     */
    private static void computeTaxAmountShare(DynamicObject bill,Map<Long, BigDecimal> itemIdAndTaxAmount, Long invoiceId, Set<Long> itemIdSets,BigDecimal selectedInvoiceTotalAmount, BillEntityType type, long costCompanyId) {
        Set<Long> ids = Sets.newHashSet(invoiceId);
        Set<String> keys = Sets.newHashSet("taxamount_invoice");
        //分摊类型
        String shareType = ErStdConfig.taxShareType();
        log.info("分摊类型shareType: "+shareType);
        // Type "2" scales the invoice tax by the rows' share of the selected invoice total; "2"
        // and "3" overwrite existing row taxes; other types share only when every linked row still
        // has zero tax.
        boolean shouldComputeShareTax = StringUtils.equals(shareType, "2");
        boolean shouldClearOldTaxData = StringUtils.equals(shareType, "3") || StringUtils.equals(shareType, "2");
        //获得发票信息分录上的税额
        Map<String, BigDecimal> invoiceInfo = getInvoiceValue(bill, ids, keys);
        BigDecimal invoiceTaxAmout = invoiceInfo.get("taxamount_invoice");
        //是否导入不可抵扣发票的税额
        boolean isImportNonDeductionTaxAmout = KingdeeInvoiceCloudConfig.isNonOffsetImportTaxAmount(costCompanyId);
        // Without non-deductible import, the tax to share becomes the sum of invoiceitemtaxamout
        // over this invoice's offset items, replacing the entry-level tax; no such items gives
        // zero.
        if(!isImportNonDeductionTaxAmout){
            DynamicObjectCollection invoiceItems = bill.getDynamicObjectCollection("invoiceitementry");
            invoiceTaxAmout = InvoiceOffsetUtils.getOffsetInvoiceItem(invoiceItems, invoiceId).map(v-> v.getBigDecimal("invoiceitemtaxamout")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        }
        Map<Long, DynamicObject> allItemAmountMap = getAllItem(bill, type, itemIdSets);
        // allMatch is true on an empty map, which is why emptiness is checked separately below.
        boolean write = allItemAmountMap.values().stream().allMatch(item -> BigDecimal.ZERO.compareTo(item.getBigDecimal("taxamount")) == 0);
        //分摊类型为2或3，或明细税额均为0时才分摊
        if (shouldClearOldTaxData || (!allItemAmountMap.isEmpty() && write)) {
            //获得分摊总金额
            BigDecimal amountTotal = allItemAmountMap.values().stream().map(item -> item.getBigDecimal(type.getAmountKey())).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            // A zero rows total would make the per-row division fail, so nothing is shared.
            if (amountTotal == null || amountTotal.compareTo(BigDecimal.ZERO) == 0) {
                return;
            }
            //按分摊类型计算税额
            if (shouldComputeShareTax) {
                //计算税额 = 发票税额 * 合计金额 / 选中的发票金额总额
                invoiceTaxAmout = invoiceTaxAmout.multiply(amountTotal)
                        .divide(selectedInvoiceTotalAmount, 8, BigDecimal.ROUND_HALF_UP);
            }
            int size = allItemAmountMap.size();
            BigDecimal amountTemp = BigDecimal.ZERO;
            //最终分摊完的结果
            Map<Long, BigDecimal> allItemTaxAmountMap = Maps.newHashMapWithExpectedSize(size);
            for (Map.Entry<Long, DynamicObject> entry : allItemAmountMap.entrySet()) {
                DynamicObject item = entry.getValue();
                BigDecimal oldTaxAmount = item.getBigDecimal("taxamount");
                BigDecimal amount = item.getBigDecimal(type.getAmountKey());
                log.info(entry.getKey()+"报销金额amount:"+amount+" 分摊前税额oldTaxAmount:"+oldTaxAmount);
                // Under other share types a row with null or non-zero tax stops the whole
                // invoice's share.
                if (!shouldClearOldTaxData && (oldTaxAmount == null || BigDecimal.ZERO.compareTo(oldTaxAmount) != 0)) {
                    log.info(entry.getKey()+"关联后的单据税额不为空不分摊,且分摊方式不为2或3   不分摊");
                    return;
                }

                DynamicObject currency = item.getDynamicObject("entrycurrency");
                //分摊精度
                int amtprecision = 4;
                if (currency != null){
                    amtprecision = currency.getInt("amtprecision");
                }
                //计算出来的明细税额 = 费用明细合计税额 * 费用明细金额 / 合计金额
                BigDecimal taxAmount = invoiceTaxAmout.multiply(amount)
                        .divide(amountTotal, amtprecision, BigDecimal.ROUND_HALF_UP);
                log.info(entry.getKey()+"报销金额amount:"+amount+" 分摊后税额taxAmount:"+taxAmount);
                // A share larger than its row amount in absolute value abandons this invoice
                // before any of its shares are merged.
                if (taxAmount.abs().compareTo(amount.abs()) > 0) {
                    log.info(entry.getKey()+"amount:" + amount + "< taxAmount:" + taxAmount + "不分摊");
                    return;
                }
                // size counts down so the last row visited, in the map's iteration order, takes
                // the remainder and the shares add up exactly to the invoice tax.
                if (size == 1) {
                    //最后一行
                    taxAmount = invoiceTaxAmout.subtract(amountTemp);
                    allItemTaxAmountMap.put(entry.getKey(), taxAmount);
                    log.info("一行明细 allItemTaxAmountMap key:"+entry.getKey()+" value:"+taxAmount);
                } else {
                    amountTemp = amountTemp.add(taxAmount);
                    allItemTaxAmountMap.put(entry.getKey(), taxAmount);
                    size--;
                    log.info("多行明细 allItemTaxAmountMap key:"+entry.getKey()+" value:"+taxAmount);
                }
            }
            log.info("allItemTaxAmountMap:"+allItemTaxAmountMap);
            // Merged only after every row passed its checks, so an invoice contributes all of its
            // shares or none.
            allItemTaxAmountMap.forEach((key, value)-> {
                BigDecimal taxAmount = itemIdAndTaxAmount.get(key);
                if (taxAmount == null) taxAmount = BigDecimal.ZERO;
                taxAmount = taxAmount.add(value);
                itemIdAndTaxAmount.put(key, taxAmount);
                log.info("itemIdAndTaxAmount key:"+key+" taxAmount:"+taxAmount);
            });
        }
    }

    /**
     * 获得所有费用明细分录 Map
     * @param bill
     * @param type
     * @param itemIdSet
     * @return
     */
    private static Map<Long, DynamicObject> getAllItem(DynamicObject bill, BillEntityType type, Set<Long> itemIdSet){
        Map<Long, DynamicObject> allItem = Maps.newHashMap();

        if (type == BillEntityType.TripReimburse) {
            DynamicObjectCollection tripColl = bill.getDynamicObjectCollection("tripentry");
            for (DynamicObject tripItem : tripColl) {
                DynamicObjectCollection items = tripItem.getDynamicObjectCollection(type.getItemKey());
                if (!items.isEmpty()) {
                    allItem.putAll(items.stream().filter(item-> itemIdSet.contains(item.getPkValue())).collect(Collectors.toMap(item-> (Long)item.getPkValue(), item->item)));
                }
            }

        } else {
            allItem = bill.getDynamicObjectCollection(type.getItemKey()).stream().filter(item-> itemIdSet.contains(item.getPkValue())).collect(Collectors.toMap(item-> (Long)item.getPkValue(), item->item));
        }
        // Removes id 0 even if it was in itemIdSet.
        allItem.remove(0L);

        return allItem;
    }

    /**
     * 根据发票信息分录id获取报销单上关联的所有费用明细
     * @param dataEntity
     * @param invoiceEntryId
     * @return
     */
    public static Set<Long> getExpenseEntryByInvoiceEntryId(DynamicObject dataEntity, Long invoiceEntryId) {
        Map<Long, Set<Long>> invoiceItemMap = new HashMap<>();
        Map<Long, Set<Long>> invoiceAndItemMap = new HashMap<>();
        if (dataEntity.containsProperty("automapinvoice")){
            invoiceItemMap = InvoiceUtils.autoMapItemMappingInfo(dataEntity);
            invoiceAndItemMap =  InvoiceUtils.nonAutoMapItemMapingInfo(dataEntity);
        } else {
            invoiceAndItemMap =  InvoiceUtils.nonAutoMapItemMapingInfo(dataEntity);
        }

        Set<Long> invoiceEntryIds = Sets.newHashSet();
        if (invoiceItemMap.get(invoiceEntryId) != null) {
            invoiceEntryIds.addAll(invoiceItemMap.get(invoiceEntryId));
        }
        if (invoiceAndItemMap.get(invoiceEntryId) != null) {
            invoiceEntryIds.addAll(invoiceAndItemMap.get(invoiceEntryId));
        }

        return invoiceEntryIds.stream().filter(item -> !Objects.equal(item, 0L)).collect(Collectors.toSet());
    }
}
