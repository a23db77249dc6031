/*
 * Fills a bill's invoice header rows and invoice item rows on the data model from the business
 * objects held by the invoice context. process merges the existing header rows with the incoming
 * header objects and sorts them by upload sequence, bill create time, invoice date and invoice
 * number. It inserts each new header at its sorted position, renumbers seq, and then batch-creates
 * one item row per item object in list order. Each header and item fill is wrapped by optional
 * before and after extension services. Any failure in those services is rethrown as
 * KDBizException, which stops the rest of the import.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService;

import com.google.common.collect.Lists;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.invoicecloud.provider.param.AfterDataModelProxy;
import kd.fi.er.business.invoicecloud.provider.param.DataModelProxy;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceContextProxy;
import kd.fi.er.business.invoicecloud.provider.service.IAfterCreateInvoiceInfoService;
import kd.fi.er.business.invoicecloud.provider.service.IBeforeCreateInvoiceInfoService;
import kd.fi.er.business.invoicecloud.provider.service.factory.InvoiceServiceFactory;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.servicehelper.UserServiceHelper;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.business.utils.TripBillTravelerUtils;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

/**
 * 发票导入：构建发票信息分录及发票明细分录
 *
 */
public class CreateInvoiceEntryServiceImpl extends CreateInvoiceServiceI {
    private static final Log log = LogFactory.getLog(CreateInvoiceEntryServiceImpl.class);
    /**
     * Lazily built set of the lower-cased names declared on InvoiceItemEntryBO, shared by all
     * instances. It is volatile so a fully built set is published to other threads. Concurrent
     * first calls may each build it, but every build has the same contents.
     */
    private static volatile Set<String> invoiceItemBOFieldNames;
    /**
     * Users matched by passenger name, used to set isemployee. prepareUserInfo replaces this list
     * only when both company and org are set. Otherwise it keeps its last value, which starts
     * empty, so no row is flagged.
     */
    private List<DynamicObject> userDOs = new ArrayList<>(2);

    /**
     * Takes the model from the context's view, so this constructor requires a non-null view or it
     * throws NullPointerException.
     */
    public CreateInvoiceEntryServiceImpl(InvoiceContext invoiceContext) {
        this(invoiceContext, invoiceContext.getView().getModel());
    }

    @SdkDeprecated
    public CreateInvoiceEntryServiceImpl(InvoiceContext invoiceContext, IDataModel dataModel) {
        super(invoiceContext);
        this.dataModel = dataModel;
    }

    @Deprecated
    public CreateInvoiceEntryServiceImpl(InvoiceContext invoiceContext, IDataModel dataModel, boolean useBatchSaveCopy) {
        super(invoiceContext);
        this.dataModel = dataModel;
    }

    /**
     * Header rows must be created and renumbered before the item rows. Item rows are appended in
     * the order of the item list and are not sorted.
     */
    public void process() {
        List<InvoiceEntryBO> invoiceEntryBOs = invoiceContext.getInvoiceEntryBOs();

        // With no header objects, nothing is created at all, including item rows.
        if (invoiceEntryBOs.size() <= 0) {
            log.info("未导入任何发票");
            return;
        }

        initRelation();

        DynamicObjectCollection invoiceCollection = dataModel.getEntryEntity("invoiceentry");
        // The merged list holds both existing DynamicObject rows and new InvoiceEntryBO objects.
        // The position of each new object in this list decides where its row is inserted.
        List<Object> sortList = this.sortInvoiceEntity(invoiceCollection, invoiceEntryBOs);
        this.createEntryRowForBos(invoiceCollection, invoiceEntryBOs, sortList);
        // The collection is fetched again after the inserts, so seq follows the final row order as
        // 1..n.
        this.resetInvoiceEntitySeq(dataModel.getEntryEntity("invoiceentry"));

        List<InvoiceItemEntryBO> invoiceItemEntryBOs = invoiceContext.getInvoiceItemEntryBOs();
        int size = invoiceItemEntryBOs.size();
        // The returned array pairs with the item list by position: rowIndexes[i] is the row for
        // item i.
        int[] rowIndexes = dataModel.batchCreateNewEntryRow("invoiceitementry", size);

        for (int i = 0; i < size; i++) {
            this.createInvoiceItem(invoiceItemEntryBOs.get(i), rowIndexes[i]);
        }

    }

    /**
     * Queries users by the non-blank passenger names, limited by the traveler filter built from
     * the bill's company and org. The values are cast to DynamicObject, so both fields must hold
     * base-data objects.
     */
    private void prepareUserInfo(List<InvoiceEntryBO> invoiceEntryBOs) {
        Object company = dataModel.getValue("company");
        Object dept = dataModel.getValue("org");
        if (null != company && null != dept) {
            QFilter travelerQFilter = TripBillTravelerUtils.getTravelerF7QFilter((DynamicObject) company, (DynamicObject) dept);
            List<String> names = invoiceEntryBOs.stream().map(InvoiceEntryBO::getPassengerName)
                    .filter(StringUtils::isNotBlank).collect(Collectors.toList());
            this.userDOs = UserServiceHelper.getUserByNames(names, travelerQFilter);
        }

    }

    @Override
    protected void createInvoiceHeadEntry(InvoiceEntryBO invoiceEntryBO, int rowIndex) {
        super.createInvoiceHeadEntry(invoiceEntryBO, rowIndex);
        DynamicObject dataEntity = dataModel.getDataEntity(true);
        DynamicObject invoiceEntryDO = dataEntity.getDynamicObjectCollection("invoiceentry").get(rowIndex);

        invoiceEntryDO.set("id", invoiceEntryBO.getEntryId());

        setValueIfExist("invoicefrom", invoiceEntryBO.getInvoiceFrom(), rowIndex);
        setValueIfExist("invoicecurrency", invoiceEntryBO.getInvoiceCurrencyId(), rowIndex);
        IDataEntityProperty invoiceTypeProp = dataModel.getProperty("invoicetype");
        // When invoicetype is a combo field it gets the type code and invoicetypeid gets the id.
        // Otherwise invoicetype itself receives the id.
        if (invoiceTypeProp instanceof ComboProp) {
            setValueIfExist("invoicetype", invoiceEntryBO.getInvoiceType(), rowIndex);
            setValueIfExist("invoicetypeid", invoiceEntryBO.getInvoiceTypeId(), rowIndex);
        } else {
            setValueIfExist("invoicetype", invoiceEntryBO.getInvoiceTypeId(), rowIndex);
        }
        setValueIfExist("invoicecode", invoiceEntryBO.getInvoiceCode(), rowIndex);
        setValueIfExist("invoiceno", invoiceEntryBO.getInvoiceNo(), rowIndex);
        setValueIfExist("invoicedate", invoiceEntryBO.getInvoiceDate(), rowIndex);
        setValueIfExist("carrierdate", invoiceEntryBO.getCarrierDate(), rowIndex);
        setValueIfExist("totalamount", invoiceEntryBO.getTotalAmount(), rowIndex);

        setValueIfExist("passengername", invoiceEntryBO.getPassengerName(), rowIndex);
        setValueIfExist("specialtypemark", invoiceEntryBO.getSpecialTypeMark(), rowIndex);

        // The tax block is written only when non-deductible tax import is on or the invoice is an
        // offset invoice. Otherwise these fields stay at whatever the row already holds.
        if (isImportNonDeductionTaxAmount || invoiceEntryBO.getIsOffset()) {
            setValueIfExist("alltaxrate", invoiceEntryBO.getAllTaxRate(), rowIndex);
            // The rate is stored as a percentage, for example 0.13 becomes 13.00.
            setValueIfExist("taxrate_invoice", invoiceEntryBO.getTaxRate().multiply(BigDecimal.valueOf(100L)), rowIndex);
            setValueIfExist("taxamount_invoice", invoiceEntryBO.getTaxAmount(), rowIndex);
            setValueIfExist("effectivetaxamount", invoiceEntryBO.getEffectiveTaxAmount(), rowIndex);
            setValueIfExist("offset_invoice", invoiceEntryBO.getIsOffset(), rowIndex);
            setValueIfExist("offsetamount", invoiceEntryBO.getOffsetAmount(), rowIndex);
            setValueIfExist("inoutamount", invoiceEntryBO.getInOutAmount(), rowIndex);
        }
        setValueIfExist("invoicenotaxamount", invoiceEntryBO.getInvoiceNoTaxAmount(), rowIndex);
        setValueIfExist("invwithholdingtaxrate", invoiceEntryBO.getInvWithholdingTaxRate(), rowIndex);
        setValueIfExist("invwithholdingtax", invoiceEntryBO.getInvWithholdingTaxAmount(), rowIndex);
        setValueIfExist("invcurwithholdingtax", invoiceEntryBO.getInvCurWithholdingTaxAmount(), rowIndex);

        // 抵扣结果说明，超长截取
        setValueIfExist("validatemessage", InvoiceUtils.getLimitedValidateMessage(invoiceEntryBO.getValidateMessage()), rowIndex);
        setValueIfExist("buyerorgname", invoiceEntryBO.getBuyerOrgName(), rowIndex);
        setValueIfExist("makeoutcompname", invoiceEntryBO.getMakeOutCompanyName(), rowIndex);
        setValueIfExist("count", 1, rowIndex);

        // abbreviate keeps at most 1024 characters, ellipsis included, and leaves null as null.
        setValueIfExist("remark_invoice", StringUtils.abbreviate(invoiceEntryBO.getRemark_Invoice(), 1024), rowIndex);
        setValueIfExist("frominvoicecloud", invoiceEntryBO.getIsFromInvoiceCloud(), rowIndex);
        setValueIfExist("serialno", invoiceEntryBO.getSerialNo(), rowIndex);
        setValueIfExist("invoiceairportconstfee", invoiceEntryBO.getAirportConstructionFee(), rowIndex);
        // The flag is stored as the text "1" or "0", not as a boolean.
        setValueIfExist("ismapexpense", invoiceEntryBO.isMapExpenseItem() ? "1" : "0", rowIndex);

        setValueIfExist("invoicefromcity", InvoiceUtils.getLimitedArea(invoiceEntryBO.getFrom()), rowIndex);
        setValueIfExist("invoicetocity", InvoiceUtils.getLimitedArea(invoiceEntryBO.getTo()), rowIndex);

        // 校验结果
        setValueIfExist("ie_validatest", invoiceEntryBO.getCheckStatus(), rowIndex);


        setValueIfExist("istartcity", invoiceEntryBO.getStartCity(), rowIndex);
        setValueIfExist("idestcity", invoiceEntryBO.getDestCity(), rowIndex);
        setValueIfExist("istartprovince", invoiceEntryBO.getStartProvince(), rowIndex);
        setValueIfExist("idestprovince", invoiceEntryBO.getDestProvince(), rowIndex);
        setValueIfExist("seatgrade", invoiceEntryBO.getSeatGrade(), rowIndex);
        setValueIfExist("transportnote", invoiceEntryBO.getTransportNote(), rowIndex);
        setValueIfExist("invoiceischange", invoiceEntryBO.getInvoiceIsChange(), rowIndex);


        setValueIfExist("buyertaxno", invoiceEntryBO.getBuyerTaxNo(), rowIndex);

        setValueIfExist("salertaxno_h", invoiceEntryBO.getSalerTaxNo(), rowIndex);

        // 退改信息
        setValueIfExist("ticketchanges", invoiceEntryBO.getTicketChanges(), rowIndex);
        setValueIfExist("sequencenum", invoiceEntryBO.getSequenceNum(), rowIndex);
        // The sequence detail text is written only for rows whose sequence number is exactly "1".
        if (StringUtils.equals(invoiceEntryBO.getSequenceNum(), "1")) {
            setValueIfExist("sequencenuminfo", InvoiceUtils.getLimitedValidateMessage(invoiceEntryBO.getSequenceNumInfo()), rowIndex);
        }
        setValueIfExist("flighttrainnums", invoiceEntryBO.getFlightTrainNums(), rowIndex);
        setValueIfExist("issupplement", invoiceEntryBO.isSupplement() ? "1" : "0", rowIndex);
        setValueIfExist("billcreatetime", invoiceEntryBO.getBillCreateTime(), rowIndex);
        setValueIfExist("passverifybuyername", invoiceEntryBO.getPassVerifyBuyerName(), rowIndex);
        setValueIfExist("passverifybuyertaxno", invoiceEntryBO.getPassVerifyBuyerTaxNo(), rowIndex);
        setValueIfExist("personalinvoice", invoiceEntryBO.getPersonalInvoice(), rowIndex);

        setValueIfExist("invoicegoodsname", InvoiceUtils.getLimitedValidateMessage(invoiceEntryBO.getInvoiceGoodsName()), rowIndex);
        setValueIfExist("invoicealltaxcode", InvoiceUtils.getLimitedValidateMessage(invoiceEntryBO.getInvoiceAllTaxCode()), rowIndex);

        // 证件号脱敏，只保留最后4位，前面补“****”
        String customerId = invoiceEntryBO.getCustomerIDNumber();
        // For example, 110101199001011234 becomes ****1234. An id shorter than four characters,
        // such as A12, clamps startIndex to 0 and becomes ****A12. A blank id writes an empty
        // string.
        StringBuilder sbCustomerId = new StringBuilder();
        if (StringUtils.isNotBlank(customerId)) {
            int startIndex = customerId.length() - 4;
            if (startIndex < 0) {
                startIndex = 0;
            }
            customerId = customerId.substring(startIndex);
            sbCustomerId.append("****");
            sbCustomerId.append(customerId);
        }
        setValueIfExist("customeridnumber", sbCustomerId.toString(), rowIndex);

        setValueIfExist("airconstfee", invoiceEntryBO.getAirConstFee(), rowIndex); //民航发展基金
        setValueIfExist("othertotaltaxamount", invoiceEntryBO.getOtherTotalTaxAmount(), rowIndex);
        setValueIfExist("insurancepremium", invoiceEntryBO.getInsurancePremium(), rowIndex); //保险费
        setValueIfExist("isred", invoiceEntryBO.getRed(), rowIndex); //是否红字发票
        setValueIfExist("region", invoiceEntryBO.getRegion(), rowIndex); //地区

        setValueIfExist("isxbrl", invoiceEntryBO.isXbrl(), rowIndex);// XBRL发票
        setValueIfExist("uploadSeq", invoiceEntryBO.getUploadSeq(), rowIndex);// 上传顺序
        setValueIfExist("invoicestartdate", invoiceEntryBO.getStartDate(), rowIndex);// 有效起始日期
        setValueIfExist("invoiceenddate", invoiceEntryBO.getEndDate(), rowIndex);// 有效终止日期
        setValueIfExist("invoicecity", invoiceEntryBO.getCity(), rowIndex);
        setValueIfExist("invoiceairtime", invoiceEntryBO.getAirTime(), rowIndex);// 航班时间
        setValueIfExist("invoicefuelsurcharge", invoiceEntryBO.getFuelSurcharge(), rowIndex);// 燃油附加费
        setValueIfExist("invoicebuyeraddressphone", invoiceEntryBO.getBuyerAddressPhone(), rowIndex);// 购方地址电话
        setValueIfExist("endorsement", invoiceEntryBO.getEndorsement(), rowIndex);// 背书
        setValueIfExist("blockchain", invoiceEntryBO.getBlockChain(), rowIndex);// 区块链
        //联动生成费用明细
        setValueIfExist("islinkagedetail", invoiceEntryBO.isLinkageDetail(), rowIndex);
        setValueIfExist("billingpoolid", invoiceEntryBO.getBillingPoolId(), rowIndex);// 票池ID
        setValueIfExist("expirypaydate", invoiceEntryBO.getDueDate(), rowIndex);// 到期日期

        //国家
        setValueIfExist("country", invoiceEntryBO.getCountryId(), rowIndex);
        setValueIfExist("countrystr", invoiceEntryBO.getCountry(), rowIndex);

        setValueIfExist("taxDetails", invoiceEntryBO.getTaxDetails(), rowIndex);
        setValueIfExist("ismutilreimburse", invoiceEntryBO.getMutiReimburse(), rowIndex);
        setValueIfExist("oribalanceamount", invoiceEntryBO.getOriBalanceAmount(), rowIndex);
        setValueIfExist("poolreimburseamount", invoiceEntryBO.getPoolReimburseAmount(), rowIndex);
        // 票池发票
        if (invoiceEntryBO.getBillingPoolId() != null && invoiceEntryBO.getBillingPoolId() != 0) {
            setValueIfExist("ispool", true, rowIndex);
        }
        setValueIfExist("poolattachment", invoiceEntryBO.getPoolAttachment(), rowIndex);

        // 抬头规格型号
        setValueIfExist("specmodel_h", invoiceEntryBO.getSpecModel_h(), rowIndex);

        // 抬头单位
        setValueIfExist("unit_h", invoiceEntryBO.getUnit_h(), rowIndex);

        // 抬头数量
        setValueIfExist("num_h", invoiceEntryBO.getNum_h(), rowIndex);

        // 抬头单价
        setValueIfExist("unitprice_h", invoiceEntryBO.getUnitPrice_h(), rowIndex);

        // 发票项目是否单一
        setValueIfExist("invoiceitemequal", invoiceEntryBO.isInvoiceItemEqual(), rowIndex);
        setValueIfExist("taxPeriod", invoiceEntryBO.getTaxPeriod(), rowIndex);
        setValueIfExist("invoicetripstation", invoiceEntryBO.getInvoiceTripStation(), rowIndex);

        // 乘车人姓名对应的员工中，有一个身份证号与脱敏证件号首尾匹配即标记为员工
        if (!this.userDOs.isEmpty()){
            // This uses the raw customer id number, not the masked text built above. Splitting on
            // runs of * turns 1101****1234 into [1101, 1234]. An idcard starting with 1101 and
            // ending with 1234 then matches. For ****1234 the first part is empty, so only the
            // suffix counts. Any one match sets the flag, and it is never reset to "0".
            this.userDOs.forEach(u -> {
                String idCard = u.getString("idcard");
                String customerNum = invoiceEntryBO.getCustomerIDNumber();
                if (StringUtils.isNotBlank(idCard) && StringUtils.isNotBlank(customerNum)) {
                    String[] maskCard = customerNum.split("\\*+");
                    if (idCard.startsWith(maskCard[0]) && idCard.endsWith(maskCard[maskCard.length - 1])) {
                        setValueIfExist("isemployee", "1", rowIndex);
                    }
                }
            });
        }

        // Runs last, so a custom value aimed at a property already set above replaces it. The
        // exception is a key that matches a declared InvoiceEntryBO field name.
        setInvoiceEntryCustomFields(invoiceEntryBO, rowIndex);
    }

    @Override
    protected void createInvoiceItemEntry(InvoiceItemEntryBO invoiceItemEntryBO, int rowIndex) {
        super.createInvoiceItemEntry(invoiceItemEntryBO, rowIndex);
        DynamicObject dataEntity = dataModel.getDataEntity(true);
        DynamicObject invoiceItemEntryDO = dataEntity.getDynamicObjectCollection("invoiceitementry").get(rowIndex);

        invoiceItemEntryDO.set("id", invoiceItemEntryBO.getEntryId());

        Long itemEntryId = invoiceItemEntryBO.getExpenseEntryId();
        Long invoiceHeadId = invoiceItemEntryBO.getInvoiceEntryId();
        // These two ids link the item row to its expense entry and to its invoice header entry.
        this.setItemEntryValue(invoiceItemEntryDO, "itementryid", itemEntryId, rowIndex);
        this.setItemEntryValue(invoiceItemEntryDO, "invoiceheadentryid", invoiceHeadId, rowIndex);

        Long invoiceTypeId = invoiceItemEntryBO.getInvoiceType_item();
        // A null type id leaves invoicetype_item unset.
        if (invoiceTypeId != null) {
            this.setItemEntryValue(invoiceItemEntryDO, "invoicetype_item", BusinessDataServiceHelper.loadSingleFromCache(invoiceTypeId, "er_invoicetype"), rowIndex);
        }
        this.setItemEntryValue(invoiceItemEntryDO, "invoiceno_item", invoiceItemEntryBO.getInvoiceNo_item(), rowIndex);
        this.setItemEntryValue(invoiceItemEntryDO, "invoicedate_item", invoiceItemEntryBO.getInvoiceDate_item(), rowIndex);

        Long invoiceCurrencyId = invoiceItemEntryBO.getInvoiceCurrency_item();
        // A null currency id leaves invoicecurrency_item unset.
        if (invoiceCurrencyId != null) {
            this.setItemEntryValue(invoiceItemEntryDO, "invoicecurrency_item", BusinessDataServiceHelper.loadSingleFromCache(invoiceCurrencyId, "bd_currency"), rowIndex);
        }

        this.setItemEntryValue(invoiceItemEntryDO, "totalamount_item", invoiceItemEntryBO.getTotalAmount_item(), rowIndex);

        // 单价
        this.setItemEntryValue(invoiceItemEntryDO, "unitprice", invoiceItemEntryBO.getUnitPrice(), rowIndex);

        // 税率
        this.setItemEntryValue(invoiceItemEntryDO, "invoicetaxrate_item", invoiceItemEntryBO.getInvoiceTaxRate_item(), rowIndex);

        // 所属发票明细税率
        this.setItemEntryValue(invoiceItemEntryDO, "invoiceitemtaxrate", invoiceItemEntryBO.getInvoiceItemTaxRate(), rowIndex);

        // 单位
        this.setItemEntryValue(invoiceItemEntryDO, "unit", invoiceItemEntryBO.getUnit(), rowIndex);

        // 不含税金额
        this.setItemEntryValue(invoiceItemEntryDO, "excludeamount", invoiceItemEntryBO.getExcludeAmount(), rowIndex);

        // 规格型号
        this.setItemEntryValue(invoiceItemEntryDO, "specmodel", invoiceItemEntryBO.getSpecModel(), rowIndex);

        // 税额
        this.setItemEntryValue(invoiceItemEntryDO, "invoicetaxamount_item", invoiceItemEntryBO.getInvoiceTaxAmount_item(), rowIndex);
        // 所属发票明细税额
        this.setItemEntryValue(invoiceItemEntryDO, "invoiceitemtaxamout", invoiceItemEntryBO.getInvoiceItemTaxAmout(), rowIndex);

        // 商品编码
        this.setItemEntryValue(invoiceItemEntryDO, "goodscode", StringUtils.defaultIfBlank(invoiceItemEntryBO.getGoodsCode(), String.valueOf(invoiceItemEntryBO.getInvoiceType_item())), rowIndex);

        // 数量
        this.setItemEntryValue(invoiceItemEntryDO, "num", invoiceItemEntryBO.getNum(), rowIndex);

        // 商品名称
        this.setItemEntryValue(invoiceItemEntryDO, "goodsname", invoiceItemEntryBO.getGoodsName(), rowIndex);

        // 所属发票明细抵扣标识
        this.setItemEntryValue(invoiceItemEntryDO, "invoiceitemoffset", invoiceItemEntryBO.getInvoiceItemOffset(), rowIndex);

        // 销方税号
        this.setItemEntryValue(invoiceItemEntryDO, "salertaxno", invoiceItemEntryBO.getSalerTaxNo(), rowIndex);

        // 所属增值税发票抵扣标识
        this.setItemEntryValue(invoiceItemEntryDO, "invoicecloudoffset", invoiceItemEntryBO.getInvoiceCloudOffset(), rowIndex);

        // 所属增值税发票明细序号
        this.setItemEntryValue(invoiceItemEntryDO, "invoiceitemserialno", invoiceItemEntryBO.getInvoiceItemSerialNo(), rowIndex);

        // 税款所属期
        this.setItemEntryValue(invoiceItemEntryDO, "itemtaxperiod", invoiceItemEntryBO.getTaxPeriod(), rowIndex);

        // 税种
        this.setItemEntryValue(invoiceItemEntryDO, "itemtaxtype", invoiceItemEntryBO.getTaxType(), rowIndex);

        //报销日期
        this.setItemEntryValue(invoiceItemEntryDO, "reimdate", invoiceItemEntryBO.getReimDate(), rowIndex);

        // 自定义字段
        this.setInvoiceItemCustomFields(invoiceItemEntryBO, rowIndex, invoiceItemEntryDO);
    }

    /**
     * 按配置决定通过数据模型赋值，或直接写入发票明细分录对象
     */
    private void setItemEntryValue(DynamicObject itemEntryDO, String name, Object value, int rowIndex) {
        // When the configuration flag is on, the value is set through the data model at rowIndex.
        // Otherwise it is written onto the given row object by the three-argument overload.
        if (this.invoiceContext.getInvoiceConfig().isItemEntryUseDataModel()) {
            this.setValueIfExist(name, value, rowIndex);
        } else {
            this.setItemEntryValue(itemEntryDO, name, value);
        }
    }

    /**
     * 将已有发票分录与待导入发票合并，按上传顺序、创建时间、发票日期、发票号排序
     */
    public List<Object> sortInvoiceEntity(DynamicObjectCollection invoiceColl, List<InvoiceEntryBO> invoiceEntryBOs) {
        // List.sort is stable, so rows tied on all four keys keep their input order, with existing
        // rows ahead of new objects. For example, an existing row with uploadSeq 2 and a new
        // object with uploadSeq 1 sort as new, then existing. The casts require uploadSeq to be a
        // Long and the two dates to be Date on existing rows, or a ClassCastException is thrown.
        List<Object> sortList = Lists.newArrayListWithExpectedSize(invoiceColl.size() + invoiceEntryBOs.size());
        sortList.addAll(invoiceColl);
        sortList.addAll(invoiceEntryBOs);
        sortList.sort((Object a, Object b) -> {
            Long uSeq = (Long) this.getFieldData(a, "uploadSeq");
            Long vSeq = (Long) this.getFieldData(b, "uploadSeq");
            int cmpResult = compare(uSeq, vSeq);
            if (cmpResult != 0) {
                return cmpResult;
            }
            Date uCreateTime = (Date) this.getFieldData(a, "billcreatetime");
            Date vCreateTime = (Date) this.getFieldData(b, "billcreatetime");
            cmpResult = compare(uCreateTime, vCreateTime);
            if (cmpResult != 0) {
                return cmpResult;
            }

            Date uInvoiceDate = (Date) this.getFieldData(a, "invoicedate");
            Date vInvoiceDate = (Date) this.getFieldData(b, "invoicedate");
            cmpResult = compare(uInvoiceDate, vInvoiceDate);
            if (cmpResult != 0) {
                return cmpResult;
            }

            // Invoice numbers compare as text, so "100" sorts before "99".
            String uInvoiceNo = this.getInvoiceNo(a);
            String vInvoiceNo = this.getInvoiceNo(b);
            return compare(uInvoiceNo, vInvoiceNo);
        });
        return sortList;
    }

    // 空值排在最后
    private int compare(Comparable a, Comparable b) {
        if (null != a && null != b) {
            return a.compareTo(b);
        } else if (null == a && null != b) {
            return 1;
        } else if (null != a && null == b) {
            return -1;
        } else {
            return 0;
        }
    }

    /**
     * prepareUserInfo runs here, before any row is filled, so the header fill can see the matched
     * users even when this protected method is called on its own. Only the creation of rows is
     * wrapped in beginInit and endInit. Field values are set afterwards, outside that bracket.
     */
    protected void createEntryRowForBos(DynamicObjectCollection invoiceColl, List<InvoiceEntryBO> invoiceEntryBOs, List<Object> sortList) {
        // 预先加载乘车人姓名对应的员工
        this.prepareUserInfo(invoiceEntryBOs);

        // With no existing rows, all rows are created in one batch. The objects are then assigned
        // to the returned indexes in sorted order, with i advancing only on objects.
        if (invoiceColl.isEmpty()) {

            dataModel.beginInit();
            int[] invoiceHeadRowIndexs = dataModel.batchCreateNewEntryRow("invoiceentry", invoiceEntryBOs.size());

            dataModel.endInit();
            int i = 0;
            for (int index = 0; index < sortList.size(); index++) {
                Object entry = sortList.get(index);
                if (entry instanceof InvoiceEntryBO) {
                    this.createInvoiceHead((InvoiceEntryBO) entry, invoiceHeadRowIndexs[i++]);
                }
            }
        } else {
            // Each new object is inserted at its index in the merged list. By the time index is
            // reached, every earlier position has been filled. For example, existing rows [A, B]
            // and sort order [A, X, B] insert X at 1. Existing rows are never moved.
            for (int index = 0; index < sortList.size(); index++) {
                Object entry = sortList.get(index);
                if (entry instanceof InvoiceEntryBO) {
                    dataModel.beginInit();

                    int insertIndex = dataModel.insertEntryRow("invoiceentry", index);

                    dataModel.endInit();

                    this.createInvoiceHead((InvoiceEntryBO) entry, insertIndex);
                }
            }
        }

        // The view can be absent when the service runs against a model passed in directly, so the
        // refresh is skipped then.
        if (this.invoiceContext.getView() != null) {
            this.invoiceContext.getView().updateView("invoiceentry");
        }
    }

    /**
     * Writes seq as a 1-based position, for example the third row gets 3.
     */
    protected void resetInvoiceEntitySeq(DynamicObjectCollection invoiceColl) {
        for (int index = 0; index < invoiceColl.size(); index++) {
            invoiceColl.get(index).set("seq", index + 1);
        }

    }

    /**
     * Existing rows are read by property name. Objects are read through a getter for the three
     * sort keys only. Any other name or type returns null, which the comparator sorts last.
     */
    private Object getFieldData(Object dateSource, String fieldName) {
        Object data = null;
        if (dateSource instanceof DynamicObject) {
            data = ((DynamicObject) dateSource).get(fieldName);
        }
        if (dateSource instanceof InvoiceEntryBO) {
            switch (fieldName) {
                case "billcreatetime":
                    data = ((InvoiceEntryBO) dateSource).getBillCreateTime();
                    break;
                case "invoicedate":
                    data = ((InvoiceEntryBO) dateSource).getInvoiceDate();
                    break;
                case "uploadSeq":
                    data = ((InvoiceEntryBO) dateSource).getUploadSeq();
                    break;
                default:
                    break;
            }
        }

        return data;
    }

    /**
     * Returns null for anything that is neither a row nor a header object, which the comparator
     * places last.
     */
    private String getInvoiceNo(Object dateSource) {
        if (dateSource instanceof DynamicObject) {
            return ((DynamicObject) dateSource).getString("invoiceno");
        } else if (dateSource instanceof InvoiceEntryBO) {
            return ((InvoiceEntryBO) dateSource).getInvoiceNo();
        } else {
            return null;
        }
    }


    /**
     * The fixed order is before hook, fill, after hook. An exception from the before hook means
     * the row is never filled.
     */
    private final void createInvoiceHead(InvoiceEntryBO invoiceEntryBO, int rowIndex) {
        this.executeBeforeCreateInvoiceHead(invoiceEntryBO, rowIndex);
        this.createInvoiceHeadEntry(invoiceEntryBO, rowIndex);
        this.executeAfterCreateInvoiceHead(invoiceEntryBO, rowIndex);
    }

    protected final void createInvoiceItem(InvoiceItemEntryBO invoiceItemEntryBO, int rowIndex) {
        this.executeBeforeCreateInvoiceItem(invoiceItemEntryBO, rowIndex);
        this.createInvoiceItemEntry(invoiceItemEntryBO, rowIndex);
        this.executeAfterCreateInvoiceItem(invoiceItemEntryBO, rowIndex);
    }

    /**
     * The extension service is looked up on every call, and a missing service skips the hook. The
     * context and model are passed wrapped in proxies. Any exception, including one raised while
     * logging, is logged and rethrown as KDBizException with code "0" and its message.
     */
    private final void executeBeforeCreateInvoiceHead(InvoiceEntryBO invoiceEntryBO, int rowIndex) {
        try {
            IBeforeCreateInvoiceInfoService beforeService = InvoiceServiceFactory.getSingletonService(IBeforeCreateInvoiceInfoService.class);
            if (beforeService == null) {
                return;
            }
            logEntry(invoiceEntryBO, rowIndex, ResManager.loadKDString("【导入发票】发票信息生成前置服务前", "EM-D-787545", "fi-er-business"));
            beforeService.beforeCreateInvoiceEntry(new InvoiceContextProxy(this.invoiceContext), new DataModelProxy(this.dataModel), invoiceEntryBO, rowIndex);
            logEntry(invoiceEntryBO, rowIndex, ResManager.loadKDString("【导入发票】发票信息生成前置服务后", "EM-D-765826", "fi-er-business"));
        } catch (Exception e) {
            log.error("【发票导入】调用第三方发票信息生成前置服务异常:", e);
            throw new KDBizException(e, new ErrorCode("0", e.getMessage()));
        }
    }

    /**
     * The after hook gets an AfterDataModelProxy instead of a DataModelProxy. Otherwise it follows
     * the same lookup, skip and rethrow rules as the before hook.
     */
    private final void executeAfterCreateInvoiceHead(InvoiceEntryBO invoiceEntryBO, int rowIndex) {
        try {
            IAfterCreateInvoiceInfoService afterService = InvoiceServiceFactory.getSingletonService(IAfterCreateInvoiceInfoService.class);
            if (afterService == null) {
                return;
            }
            logEntry(invoiceEntryBO, rowIndex, ResManager.loadKDString("【导入发票】发票信息生成后置服务前", "EM-D-845828", "fi-er-business"));
            afterService.afterCreateInvoiceEntry(new InvoiceContextProxy(this.invoiceContext), new AfterDataModelProxy(this.dataModel), invoiceEntryBO, rowIndex);
            logEntry(invoiceEntryBO, rowIndex, ResManager.loadKDString("【导入发票】发票信息生成后置服务后", "EM-D-137144", "fi-er-business"));
        } catch (Exception e) {
            log.error("【发票导入】调用第三方发票信息生成前置服务异常:", e);
            throw new KDBizException(e, new ErrorCode("0", e.getMessage()));
        }
    }

    /**
     * Same lookup, skip-when-absent and rethrow rules as the header before hook, applied to an
     * item row.
     */
    private final void executeBeforeCreateInvoiceItem(InvoiceItemEntryBO invoiceItemEntryBO, int rowIndex) {
        try {
            IBeforeCreateInvoiceInfoService beforeService = InvoiceServiceFactory.getSingletonService(IBeforeCreateInvoiceInfoService.class);
            if (beforeService == null) {
                return;
            }
            logEntry(invoiceItemEntryBO, rowIndex, ResManager.loadKDString("【导入发票】发票明细生成前置服务前", "EM-D-185136", "fi-er-business"));
            beforeService.beforeCreateInvoiceItemEntry(new InvoiceContextProxy(this.invoiceContext), new DataModelProxy(this.dataModel), invoiceItemEntryBO, rowIndex);
            logEntry(invoiceItemEntryBO, rowIndex, ResManager.loadKDString("【导入发票】发票明细生成前置服务后", "EM-D-755570", "fi-er-business"));
        } catch (Exception e) {
            log.error("【发票导入】调用第三方发票明细生成前置服务异常:", e);
            throw new KDBizException(e, new ErrorCode("0", e.getMessage()));
        }
    }

    /**
     * Same rules as the header after hook, applied to an item row and using AfterDataModelProxy.
     */
    private final void executeAfterCreateInvoiceItem(InvoiceItemEntryBO invoiceItemEntryBO, int rowIndex) {
        try {
            IAfterCreateInvoiceInfoService afterService = InvoiceServiceFactory.getSingletonService(IAfterCreateInvoiceInfoService.class);
            if (afterService == null) {
                return;
            }
            logEntry(invoiceItemEntryBO, rowIndex, ResManager.loadKDString("【导入发票】发票明细生成后置服务前", "EM-D-107364", "fi-er-business"));
            afterService.afterCreateInvoiceItemEntry(new InvoiceContextProxy(this.invoiceContext), new AfterDataModelProxy(this.dataModel), invoiceItemEntryBO, rowIndex);
            logEntry(invoiceItemEntryBO, rowIndex, ResManager.loadKDString("【导入发票】发票明细生成后置服务后", "EM-D-686176", "fi-er-business"));

        } catch (Exception e) {
            log.error("【发票导入】调用第三方发票明细生成后置服务异常:", e);
            throw new KDBizException(e, new ErrorCode("0", e.getMessage()));
        }
    }

    /**
     * A key is applied only if it differs, ignoring case, from every field declared on
     * InvoiceEntryBO itself. It must also name a property of the invoiceentry type exactly. Unlike
     * the item version, the field names are read by reflection on every call.
     */
    private void setInvoiceEntryCustomFields(InvoiceEntryBO invoiceEntryBO, int rowIndex) {
        Map<String, Object> customFields = invoiceEntryBO.getCustomFields();
        if (customFields.isEmpty()) {
            return;
        }

        Field[] fields = InvoiceEntryBO.class.getDeclaredFields();
        List<String> fieldNameList = Arrays.stream(fields).map(field -> field.getName().toLowerCase()).collect(Collectors.toList());

        DynamicObjectCollection entryEntity = this.dataModel.getEntryEntity("invoiceentry");
        DataEntityPropertyCollection properties = entryEntity.getDynamicObjectType().getProperties();

        Iterator<Map.Entry<String, Object>> iterator = customFields.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> next = iterator.next();
            String fieldName = next.getKey();
            Object value = next.getValue();
            if (!fieldNameList.contains(fieldName.toLowerCase()) && null != properties.get(fieldName)) {
                this.dataModel.setValue(fieldName, value, rowIndex);
            }
        }
    }

    /**
     * Keys are filtered case-insensitively against the cached InvoiceItemEntryBO field names. No
     * check is made here that the property exists before the value is routed through
     * setItemEntryValue.
     */
    private void setInvoiceItemCustomFields(InvoiceItemEntryBO invoiceItemEntryBO, int rowIndex, DynamicObject itemEntryDO) {
        Map<String, Object> customFields = invoiceItemEntryBO.getCustomFields();
        if (customFields.isEmpty()) {
            return;
        }

        if (invoiceItemBOFieldNames == null) {
            Field[] fields = InvoiceItemEntryBO.class.getDeclaredFields();
            Set<String> fieldNames = new HashSet<>(fields.length);
            for (Field field : fields) {
                fieldNames.add(field.getName().toLowerCase());
            }
            invoiceItemBOFieldNames = fieldNames;
        }

        for (Map.Entry<String, Object> entry : customFields.entrySet()) {
            String fieldName = entry.getKey();
            if (!invoiceItemBOFieldNames.contains(fieldName.toLowerCase())) {
                this.setItemEntryValue(itemEntryDO, fieldName, entry.getValue(), rowIndex);
            }
        }
    }


}
