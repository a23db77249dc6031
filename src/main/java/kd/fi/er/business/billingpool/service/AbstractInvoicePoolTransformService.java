/*
 * Turns invoice records into bill-pool generate models for one collector, whose person, company
 * and department come from the InvoiceCollectorBo given at construction. transformInvoiceVOs first
 * asks buildInvoiceContext for a single shared InvoiceContext, whose DBCache holds users,
 * organisations, suppliers, units and invoice types looked up by name. It then runs the
 * pre-handle, copy and offset services on that context. Each resulting InvoiceEntryBO is split
 * into head, seller/purchaser, travel, amount, expense-line and other models, and subclasses may
 * override any generate method. The constructor resolves the invoice-type map and the pool and
 * bill type ids once per instance.
 */
package kd.fi.er.business.billingpool.service;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.model.InvoiceTypeModel;
import kd.fi.er.business.invoicecloud.util.InvoiceTypeUtils;
import kd.fi.er.business.invoicecloud.v2.DBCache;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.InvoiceTypeGroup;
import kd.fi.er.business.invoicecloud.v2.OrgGroup;
import kd.fi.er.business.invoicecloud.v2.UnitGroup;
import kd.fi.er.business.invoicecloud.v2.UserGroup;
import kd.fi.er.business.invoicecloud.v2.service.impl.InvoiceVo2BoService.CopyInvoiceVOToInvoiceEntryBOServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.OffsetAmountInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.preHandleInvoiceService.PreHandleInvoiceServiceImpl;
import kd.fi.er.business.servicehelper.BaseCurrencyServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.UserServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.InvoiceOffsetUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.invoice.model.InvoiceCollectorBo;
import kd.fi.er.common.model.invoice.InvoiceConfig;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;
import kd.fi.er.common.model.invoice.pool.PoolAmountModel;
import kd.fi.er.common.model.invoice.pool.PoolExpenseModel;
import kd.fi.er.common.model.invoice.pool.PoolGenerateModel;
import kd.fi.er.common.model.invoice.pool.PoolHeadModel;
import kd.fi.er.common.model.invoice.pool.PoolOtherModel;
import kd.fi.er.common.model.invoice.pool.PoolSellerPurchaserModel;
import kd.fi.er.common.model.invoice.pool.PoolTravelModel;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public abstract class AbstractInvoicePoolTransformService {

    /**
     * Used only by formatDateStr to record a string it could not parse.
     */
    private static final Log log = LogFactory.getLog(AbstractInvoicePoolTransformService.class);

    /**
     * One formatter per instance, shared by every date parse that runs through formatDateStr.
     */
    private final SimpleDateFormat formatter_yyMMdd = new SimpleDateFormat("yyyy-MM-dd");

    protected final InvoiceCollectorBo collectorBo;

    /**
     * Invoice type models keyed by their number; generateHeadModel reads an entry's invoice type
     * here to get the type id.
     */
    protected final Map<String, InvoiceTypeModel> invoiceMap;

    /**
     * Primary key of the enabled pool type with number "01", or 0L when none is found; copied into
     * every head model.
     */
    protected final Long poolTypeId;

    /**
     * Primary key of the enabled er_billingpool_BT_GENERIC bill type, or 0L when none is found;
     * copied into every head model.
     */
    protected final Long billTypeId;

    protected AbstractInvoicePoolTransformService(InvoiceCollectorBo collectorBo) {
        this.collectorBo = collectorBo;
        List<InvoiceTypeModel> allInvoiceTypeModels = InvoiceTypeUtils.loadInvoiceModels();
        // The merge function keeps the first model loaded when two share a number, so a duplicate
        // number never throws here.
        invoiceMap = allInvoiceTypeModels.stream().collect(Collectors.toMap(InvoiceTypeModel::getNumber, a -> a, (a, b) -> a));
        QFilter poolTypeFilter = new QFilter("number", "=", "01");
        poolTypeFilter.and("enable", "=", "1");
        DynamicObject billPoolType = BusinessDataServiceHelper.loadSingleFromCache(
                "er_bd_billingpool_type",
                new QFilter[]{poolTypeFilter}
        );
        // A missing or disabled pool type does not fail construction; it leaves 0L, which every
        // later head model then carries.
        poolTypeId = billPoolType != null ? (Long) billPoolType.getPkValue() : 0L;

        QFilter billTypeFilter = new QFilter("number", "=", "er_billingpool_BT_GENERIC");
        billTypeFilter.and("enable", "=", "1");
        DynamicObject billType = BusinessDataServiceHelper.loadSingleFromCache(
                "bos_billtype",
                new QFilter[]{billTypeFilter}
        );
        billTypeId = billType != null ? (Long) billType.getPkValue() : 0L;
    }

    /**
     * 发票数据执行公共流程转换成票据池模型
     */
    protected List<PoolGenerateModel> transformInvoiceVOs(List<InvoiceVO> invoiceVOs) {
        // Null or empty input returns a fresh empty list, so no context is built and nothing is
        // queried.
        if (CollectionUtils.isEmpty(invoiceVOs)) {
            return new ArrayList<>(0);
        }
        Map<Long, InvoiceContext> companyId_InvoiceContext = buildInvoiceContext(invoiceVOs);
        List<PoolGenerateModel> poolModels = new ArrayList<>(invoiceVOs.size());
        // buildInvoiceContext returns one entry keyed by the collect company, so this loop
        // normally runs once over all invoices.
        for (Map.Entry<Long, InvoiceContext> invoiceContextEntry : companyId_InvoiceContext.entrySet()) {
            InvoiceContext invoiceContext = invoiceContextEntry.getValue();
            // The three services run in this order on the shared context, and the entry BOs read
            // afterwards come from that context. The generate methods below only see what these
            // steps have left there, including the offset fields that the amount and expense
            // models copy.
            new PreHandleInvoiceServiceImpl(invoiceContext).process();
            new CopyInvoiceVOToInvoiceEntryBOServiceImpl(invoiceContext, "er_billingpool").process();
            // 执行抵销逻辑
            new OffsetAmountInvoiceServiceImpl(invoiceContext).process();
            List<InvoiceEntryBO> invoiceEntryBOs = invoiceContext.getInvoiceEntryBOs();
            // Each entry BO yields exactly one PoolGenerateModel, in the order the context returns
            // them.
            for (InvoiceEntryBO next : invoiceEntryBOs) {
                PoolGenerateModel poolModel = new PoolGenerateModel();
                PoolHeadModel poolHeadModel = generateHeadModel(next, invoiceContext);
                PoolSellerPurchaserModel purchaserModel = generatePoolSellerPurchaserModel(next, invoiceContext);
                PoolTravelModel travelModel = generatePoolTravelModel(next, invoiceContext);
                PoolAmountModel amountModel = generatePoolAmountModel(next, invoiceContext);
                List<PoolExpenseModel> poolExpenseModels = generatePoolExpenseModel(next, invoiceContext);
                PoolOtherModel otherModel = generatePoolOtherModel(next, invoiceContext);
                poolModel.setPoolHeadModel(poolHeadModel);
                poolModel.setPoolSellerPurchaserModel(purchaserModel);
                poolModel.setPoolTravelModel(travelModel);
                poolModel.setPoolAmountModel(amountModel);
                poolModel.setPoolExpenseModels(poolExpenseModels);
                poolModel.setPoolOtherModel(otherModel);
                poolModels.add(poolModel);
            }
        }
        return poolModels;
    }


    /**
     * 构建票据池模型-表头信息
     */
    protected PoolHeadModel generateHeadModel(final InvoiceEntryBO invoiceEntryBO,
                                              final InvoiceContext invoiceContext) {
        // 初始化公共字段数据
        DBCache dbCache = invoiceContext.getDbCache();
        // The user group was built from users whose names match the invoices' passenger names; it
        // is the only source for extra project owners.
        UserGroup userGroup = dbCache.getUserGroup();

        // 提交人ID
        Long applierId = this.collectorBo.getCollectorId();

        // 归集人所属单位
        Long companyId = this.collectorBo.getCollectorCompanyId();

        // The collector's department drives the cost company and is also set as both cost
        // department and org of the head.
        Long deptId = this.collectorBo.getCollectorDeptId();

        // 根据部门取核算组织
        Long headCostCompanyId = CoreBaseBillServiceHelper.getAccountOrgId(deptId);

        // 本位币
        Long baseCurrencyId = BaseCurrencyServiceHelper.getBaseCurrencyId(companyId, headCostCompanyId);

        // Project owners: at most one user found under the passenger name is added first, and the
        // applier is always appended last. So the list holds one or two ids, and it still holds
        // the applier when the name has no users.
        List<Long> projectwer = new ArrayList<>(2);
        String passengerName = invoiceEntryBO.getPassengerName();
        String customerId = invoiceEntryBO.getCustomerIDNumber();
        // Users are grouped by name, so a passenger name with no users yields null and skips the
        // lookup.
        List<DynamicObject> userObjList = userGroup.getName_userList().get(passengerName);
        if (CollectionUtils.isNotEmpty(userObjList)) {
            Optional<DynamicObject> idCardOp = userObjList.stream()
                    .filter(user -> this.compareIdCard(user.getString("idcard"), customerId))
                    .findFirst();
            idCardOp.ifPresent(userObj -> projectwer.add((Long) userObj.getPkValue()));
        }
        projectwer.add(applierId);

        PoolHeadModel headModel = new PoolHeadModel();
        // The collector fills both the applier and the gather fields.
        headModel.setApplierId(applierId);//提交人
        headModel.setGatherId(applierId);
        headModel.setCompanyId(companyId);
        headModel.setCostDeptId(deptId);
        headModel.setCostCompanyId(headCostCompanyId);
        // The validating org is the same accounting org derived from the collector's department.
        headModel.setValidateOrgId(headCostCompanyId);
        headModel.setOrgId(deptId);
        // The entry's invoice type number is resolved to a type id through the map built in the
        // constructor.
        headModel.setInvoiceTypeId(this.invoiceMap.get(invoiceEntryBO.getInvoiceType()).getId());
        headModel.setBillPoolTypeId(this.poolTypeId);
        headModel.setBillTypeId(this.billTypeId);
        headModel.setProjectower(projectwer);

        headModel.setCountryId(invoiceEntryBO.getCountryId());//发票国家地区
        headModel.setCountryStr(invoiceEntryBO.getCountry());//发票地区
        headModel.setSpecialTypeMark(invoiceEntryBO.getSpecialTypeMark());//用于特殊类型发票标识
        headModel.setPersonalInvoice(invoiceEntryBO.getPersonalInvoice());//是不是个人发票
        headModel.setInvoiceDate(invoiceEntryBO.getInvoiceDate());
        // The due date arrives as a string; an empty or unparseable value leaves the expiry date
        // null.
        headModel.setExpiryPayDate(this.formatDateStr(invoiceEntryBO.getDueDate()));//截止支付日期
        headModel.setInvoiceNo(invoiceEntryBO.getInvoiceNo());
        headModel.setInvoiceCode(invoiceEntryBO.getInvoiceCode());
        headModel.setProjectTypeId(null);//项目类型id
        headModel.setInvoiceCurrencyId(invoiceEntryBO.getInvoiceCurrencyId()); // 发票币种
        headModel.setCurrencyId(baseCurrencyId); // 本位币

        //是否红票
        String isRed = invoiceEntryBO.getRed();
        // The red flag is stored as given and also decides the invoice status further down.
        headModel.setIsRed(isRed);
        headModel.setOffset_invoice(invoiceEntryBO.getIsOffset());
        // Both offset flags on the head copy the entry's single isOffset value.
        headModel.setOffsetExpense(invoiceEntryBO.getIsOffset());//本次红冲是否抵销报销单
        headModel.setMutilReimburse(false);//是否多次应用票据
        headModel.setOriUsedAmount(BigDecimal.ZERO);//已使用金额
        // A new pool record starts with nothing used, so the balance equals the total including
        // tax; for example, a total of 113.00 gives a balance of 113.00 and a used amount of 0.
        headModel.setOriBalanceAmount(invoiceEntryBO.getTotalAmount());//票据余额，取价税合计
        headModel.setRelBillType("");//关联单据类型
        headModel.setRelBill("");//关联单据
        headModel.setSerialNo(invoiceEntryBO.getSerialNo());
        headModel.setInvoiceFrom(ItemFrom.InvoiceCloud.getValue());
        headModel.setBillCreateTime(invoiceEntryBO.getBillCreateTime());//开票时间
        headModel.setExpenseSync(false);//设置为未同步报销系统(费用接口)
        // A red invoice ("1") takes precedence over any ticket-change code. Otherwise "2", "3" and
        // "4" map to rescheduled, ticketSale and ticketRefund, and any other value, including
        // null, maps to normal. For example, red "0" with ticket change "3" gives ticketSale.
        if ("1".equals(isRed)) {
            headModel.setInvoiceStatus("redInvoice");
        } else {
            String ticketChanges = invoiceEntryBO.getTicketChanges();
            if ("2".equals(ticketChanges)) {
                headModel.setInvoiceStatus("rescheduled");
            } else if ("3".equals(ticketChanges)) {
                headModel.setInvoiceStatus("ticketSale");
            } else if ("4".equals(ticketChanges)) {
                headModel.setInvoiceStatus("ticketRefund");
            } else {
                headModel.setInvoiceStatus("normal");
            }
        }

        return headModel;
    }

    /**
     * 构建卖方&买方信息
     */
    protected PoolSellerPurchaserModel generatePoolSellerPurchaserModel(final InvoiceEntryBO invoiceEntryBO,
                                                                        final InvoiceContext invoiceContext) {
        // Organisation ids are resolved by exact name against the cached org and supplier lookups.
        // The names and tax numbers are always copied, even when no id is found.
        PoolSellerPurchaserModel purchaserModel = new PoolSellerPurchaserModel();
        OrgGroup orgGroup = invoiceContext.getDbCache().getOrgGroup();
        Map<String, List<DynamicObject>> name_buyerOrgList = orgGroup.getName_buyerOrgList();
        Map<String, List<DynamicObject>> name_salerOrgList = orgGroup.getName_salerOrgList();
        // Buyer names are matched against the buyer-org list; when several records share the name,
        // the first one's key is used.
        List<DynamicObject> buyerOrgList = name_buyerOrgList.get(invoiceEntryBO.getBuyerOrgName());
        if (CollectionUtils.isNotEmpty(buyerOrgList)) {
            purchaserModel.setBuyerOrgId(ErCommonUtils.getPk(buyerOrgList.get(0)));
        }
        purchaserModel.setBuyerOrgName(invoiceEntryBO.getBuyerOrgName());
        purchaserModel.setBuyerTaxNo(invoiceEntryBO.getBuyerTaxNo());

        //销售组织
        List<DynamicObject> salerOrgList = name_salerOrgList.get(invoiceEntryBO.getMakeOutCompanyName());
        if (CollectionUtils.isNotEmpty(salerOrgList)) {
            purchaserModel.setSellerOrgId(ErCommonUtils.getPk(salerOrgList.get(0)));
        }
        purchaserModel.setMakeOutCompName(invoiceEntryBO.getMakeOutCompanyName());
        purchaserModel.setSalerTaxNo_h(invoiceEntryBO.getSalerTaxNo());

        return purchaserModel;
    }

    /**
     * 构建行程信息
     */
    protected PoolTravelModel generatePoolTravelModel(final InvoiceEntryBO invoiceEntryBO,
                                                      final InvoiceContext invoiceContext) {

        // Travel fields are copied straight from the entry, except the boarding and alighting
        // times, which are parsed from strings.
        PoolTravelModel travelModel = new PoolTravelModel();
        travelModel.setFlightTrainNums(invoiceEntryBO.getFlightTrainNums());//航班或车次号码
        travelModel.setSeatGrade(invoiceEntryBO.getSeatGrade());//座次等级
        // A blank or unparseable time yields null rather than an exception.
        travelModel.setTimeGetOn(this.formatDateStr(invoiceEntryBO.getTimeGetOn()));//上车时间
        travelModel.setTimeGetOff(this.formatDateStr(invoiceEntryBO.getTimeGetOff()));//下车时间
        travelModel.setInvoiceFromCity(invoiceEntryBO.getFrom());//始发地
        travelModel.setInvoiceToCity(invoiceEntryBO.getTo());

        travelModel.setiStartProvince(invoiceEntryBO.getStartProvince());
        travelModel.setiDestProvince(invoiceEntryBO.getDestProvince());
        travelModel.setiStartCity(invoiceEntryBO.getStartCity());
        travelModel.setiDestCity(invoiceEntryBO.getDestCity());

        travelModel.setPassengerName(invoiceEntryBO.getPassengerName());
        travelModel.setCustomerIdNumber(invoiceEntryBO.getCustomerIDNumber());

        travelModel.setCarrierDate(invoiceEntryBO.getCarrierDate());
        return travelModel;
    }


    /**
     * 构造金额信息
     */
    protected PoolAmountModel generatePoolAmountModel(final InvoiceEntryBO invoiceEntryBO,
                                                      final InvoiceContext invoiceContext) {
        // Amounts are copied from the entry after the offset service has run on the context.
        PoolAmountModel amountModel = new PoolAmountModel();
        amountModel.setTotalAmount(invoiceEntryBO.getTotalAmount());//价税合计
        amountModel.setAllTaxRate(invoiceEntryBO.getAllTaxRate());//发票税率
        amountModel.setTaxDetails(invoiceEntryBO.getTaxDetails());//税率明细
        amountModel.setTaxAmount_invoice(invoiceEntryBO.getTaxAmount());
        amountModel.setInvoiceNoTaxAmount(invoiceEntryBO.getInvoiceNoTaxAmount());//发票不含税金额
        //预提税相关
        amountModel.setWithholdingTaxrate(BigDecimal.ZERO);
        amountModel.setWithholdingTaxAmount(BigDecimal.ZERO);
        amountModel.setCurWithholdingTaxAmount(BigDecimal.ZERO);

        amountModel.setOffsetAmount(invoiceEntryBO.getOffsetAmount()); // 抵销金额
        amountModel.setInOutAmount(invoiceEntryBO.getInOutAmount());

        // The gathered total and tax simply mirror the invoice's total and tax amounts.
        amountModel.setGatherTotalAmount(invoiceEntryBO.getTotalAmount());
        amountModel.setGatherTaxAmount(invoiceEntryBO.getTaxAmount());

        amountModel.setInsurancePremium(invoiceEntryBO.getInsurancePremium());//保险费
        amountModel.setAirConstFee(invoiceEntryBO.getAirConstFee());//机建费
        amountModel.setOtherTotalTaxAmount(invoiceEntryBO.getOtherTotalTaxAmount());//其他税额合计

        return amountModel;
    }

    /**
     * 构造发票费用明细
     */
    protected List<PoolExpenseModel> generatePoolExpenseModel(final InvoiceEntryBO invoiceEntryBO,
                                                              final InvoiceContext invoiceContext) {

        // Expense lines come one-for-one from the entry's item BOs, so an entry with no items
        // gives an empty list.
        DBCache dbCache = invoiceContext.getDbCache();
        // The unit lookup covers all measure units, loaded without a filter in
        // buildInvoiceContext, keyed by name.
        Map<String, List<DynamicObject>> name_unitList = dbCache.getUnitGroup().getName_unitList();
        List<InvoiceItemEntryBO> invoiceItemEntryBOs = invoiceEntryBO.getInvoiceItemEntryBOs();//明细项
        List<PoolExpenseModel> expenseModels = new ArrayList<>(invoiceItemEntryBOs.size());
        for (InvoiceItemEntryBO invoiceItemEntryBO : invoiceItemEntryBOs) {
            PoolExpenseModel expenseModel = new PoolExpenseModel();
            expenseModel.setGoodsName(invoiceItemEntryBO.getGoodsName());
            expenseModel.setGoodsCode(invoiceItemEntryBO.getGoodsCode());
            expenseModel.setSpecModel(invoiceItemEntryBO.getSpecModel());
            String unit = invoiceItemEntryBO.getUnit();
            // The unit id is set only when the unit name exists in the lookup, and then from the
            // first unit with that name.
            if (name_unitList.containsKey(unit)) {
                List<DynamicObject> unitList = name_unitList.get(unit);
                expenseModel.setUnitId(ErCommonUtils.getPk(unitList.get(0)));
            }
            expenseModel.setNum(invoiceItemEntryBO.getNum());
            expenseModel.setUnitPrice(invoiceItemEntryBO.getUnitPrice());
            // 税率为空时取空串
            BigDecimal itemTaxRate = invoiceItemEntryBO.getInvoiceItemTaxRate();
            // The tax rate is stored as text, so a rate of 0.13 becomes "0.13" and a missing rate
            // becomes an empty string.
            expenseModel.setInvoiceItemTaxRate(itemTaxRate != null ? itemTaxRate.toString() : "");
            expenseModel.setInvoiceItemTaxAmount(invoiceItemEntryBO.getInvoiceItemTaxAmout());
            expenseModel.setExcludeAmount(invoiceItemEntryBO.getExcludeAmount());

            //发票项税额+发票项不含税金额即发票项目金额
            expenseModel.setEntryAmount(invoiceItemEntryBO.getInvoiceItemTaxAmout().add(invoiceItemEntryBO.getExcludeAmount()));

            // Both offset figures are copied as set on the item after the offset step.
            expenseModel.setInvoiceCloudOffset(invoiceItemEntryBO.getInvoiceCloudOffset());
            expenseModel.setInvoiceItemOffset(invoiceItemEntryBO.getInvoiceItemOffset());
            expenseModel.setReimDate(invoiceItemEntryBO.getReimDate());
            expenseModels.add(expenseModel);
        }
        return expenseModels;
    }

    /**
     * 其他数据
     */
    protected PoolOtherModel generatePoolOtherModel(final InvoiceEntryBO invoiceEntryBO,
                                                    final InvoiceContext invoiceContext) {


        PoolOtherModel otherModel = new PoolOtherModel();
        // The check status of the entry is carried over as the validation test field.
        otherModel.setIe_validaTest(invoiceEntryBO.getCheckStatus());//发票验证状态

        String isChangeStr = invoiceEntryBO.getInvoiceIsChange();//发票是否修改，1未修改

        // Only "1" means unchanged. Any other value, null included, marks the invoice as changed.
        if ("1".equals(isChangeStr)) {
            otherModel.setInvoiceIsChange(false);
        } else {
            otherModel.setInvoiceIsChange(true);
        }
        otherModel.setSequenceNum(invoiceEntryBO.getSequenceNum());//顺序号
        otherModel.setSequenceNumInfo(invoiceEntryBO.getSequenceNumInfo());//顺序号信息
        otherModel.setValidateMessage(invoiceEntryBO.getValidateMessage());//校验结果
        // The transfer-out and non-deduction reasons always start as empty strings.
        otherModel.setReasonForTransferOut("");//转出原因
        otherModel.setNodeductionreason("");//不抵扣原因
        otherModel.setRemark_invoice(invoiceEntryBO.getRemark_Invoice());//发票备注

        return otherModel;
    }


    /**
     * 构建invoice上下文数据 归集端适用
     *
     * @param source 发票数据集合
     * @return key: 归集端组织id value: Invoice上下文，归集端不分组
     */
    protected Map<Long, InvoiceContext> buildInvoiceContext(List<InvoiceVO> source) {

        // The collect company becomes both the fallback org for invoices without one and the
        // single key of the returned map.
        Long collectCompanyId = this.collectorBo.getCollectCompanyId();

        //这里如果invoicevo没有抬头组织 直接给定 归集端组织
        source.stream().filter(inv -> inv.getOrgId() == null).forEach(inv -> inv.setOrgId(collectCompanyId));
        // Grouping by org and then flattening it back into one list further down reorders the
        // invoices so that each org's invoices are contiguous.
        Map<Long, List<InvoiceVO>> orgId_invoiceVoList = source.stream().collect(Collectors.groupingBy(InvoiceVO::getOrgId));

        // All passenger names, including duplicates, go into one user lookup, which feeds the
        // UserGroup used to find project owners.
        List<String> passengerNames = source.stream().map(InvoiceVO::getPassengerName).collect(Collectors.toList());
        List<DynamicObject> userDOs = UserServiceHelper.getUserByNames(passengerNames);

        // Buyer, seller and invoicing-party names form one name set. The same set is used to query
        // both organisations and suppliers, so a name can match in either table.
        Set<String> orgNameSet = new HashSet<>(16);
        Set<String> buyerNameSet = source.stream().map(InvoiceVO::getBuyerName).collect(Collectors.toSet());
        Set<String> salerNameSet = source.stream().map(InvoiceVO::getSalerName).collect(Collectors.toSet());
        Set<String> partyName = source.stream().map(InvoiceVO::getInvoicingPartyName).collect(Collectors.toSet());
        orgNameSet.addAll(buyerNameSet);
        orgNameSet.addAll(salerNameSet);
        orgNameSet.addAll(partyName);

        DynamicObjectCollection orgCollection = QueryServiceHelper.query("bos_org", "id,name",
                new QFilter[]{new QFilter("name", "in", orgNameSet)});

        DynamicObjectCollection supplierCollection = QueryServiceHelper.query("bd_supplier", "id,name",
                new QFilter[]{new QFilter("name", "in", orgNameSet)});

        // Measure units are fetched with no filter, so the whole unit table backs the name lookup
        // for expense lines.
        DynamicObjectCollection unitCollection = QueryServiceHelper.query("bd_measureunits", "id,name", new QFilter[0]);


        // 归集人所属单位
        Long companyId = this.collectorBo.getCollectorCompanyId();

        Long deptId = this.collectorBo.getCollectorDeptId();

        // 根据部门取核算组织
        Long ctxCostCompanyId = CoreBaseBillServiceHelper.getAccountOrgId(deptId);

        // A single context is built for all invoices. Its config flags come from the collector's
        // company and the accounting org of the collector's department.
        InvoiceContext invoiceContext = new InvoiceContext();
        InvoiceConfig invoiceConfig = invoiceContext.getInvoiceConfig();
        // 报销组织是否抵扣
        boolean taxPayer = InvoiceOffsetUtils.deductibleOfTaxPayer(companyId, ctxCostCompanyId);
        invoiceConfig.setOrgOffset(taxPayer);
        boolean importTaxAmount = KingdeeInvoiceCloudConfig.isNonOffsetImportTaxAmount(ctxCostCompanyId);
        // 金蝶发票云 是否引入不可抵扣税额
        invoiceConfig.setImportNonDeductionTaxAmount(importTaxAmount);
        invoiceConfig.setInvoicesCredits(ErStdConfig.getInvoicesCredits());
        //费用日期
        invoiceConfig.setExpenseDateValue(ErStdConfig.getExpenseDateValue());
        //发票币种
        invoiceConfig.setInvoiceCurrencyId(this.getInvoiceCurrency(companyId, ctxCostCompanyId));

        //是否必须关联费用项目
        invoiceConfig.setMustRelateExpenseItem(ErStdConfig.getInvoiceMustWithExpense());
        //自动匹配费用项目
        invoiceConfig.setPreciseMatch(ErStdConfig.getInvoiceAutoMappingItem());
        //发票日志输出设置
        invoiceConfig.setOutLog(ErStdConfig.getImportInvoiceOutLog());

        invoiceConfig.setItemEntryUseDataModel(ErStdConfig.getImportInvoiceItemUseDataModel());

        List<InvoiceVO> allInvoices = orgId_invoiceVoList.values().stream()
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
        // The context holds every invoice, already reordered by org.
        invoiceContext.setInvoiceVOs(allInvoices);
        invoiceContext.setCostCompanyId(ctxCostCompanyId);

        // Invoice type models are loaded again here for the context's own type group, separately
        // from the constructor's map.
        InvoiceTypeGroup invoiceTypeGroup = new InvoiceTypeGroup(InvoiceTypeUtils.loadInvoiceModels());
        invoiceContext.getDbCache().setInvoiceTypeGroup(invoiceTypeGroup);

        UserGroup userGroup = new UserGroup(userDOs);
        invoiceContext.getDbCache().setUserGroup(userGroup);

        OrgGroup orgGroup = new OrgGroup(orgCollection, supplierCollection);
        invoiceContext.getDbCache().setOrgGroup(orgGroup);

        UnitGroup unitGroup = new UnitGroup(unitCollection);
        invoiceContext.getDbCache().setUnitGroup(unitGroup);

        // The map always holds exactly one entry, keyed by the collect company.
        Map<Long, InvoiceContext> result = new HashMap<>(1);
        result.put(collectCompanyId, invoiceContext);

        return result;
    }

    /**
     * Picks the org that decides the invoice currency and returns that currency's id. With the
     * invoice-cloud config it uses the cost company and that org's cloud config; otherwise it uses
     * the company and the entry-currency system parameter. A null org, or a missing cloud config,
     * falls back to 1L.
     */
    protected Long getInvoiceCurrency(Long companyId, Long invoiceCostCompanyId) {
        boolean isFromInvoiceCloud = ErStdConfig.getInvoiceConfigFrom();
        Long orgId = isFromInvoiceCloud ? invoiceCostCompanyId : companyId;
        if (orgId == null) {
            return 1L;
        }
        if (Boolean.TRUE.equals(isFromInvoiceCloud)) {
            InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(orgId);
            return config != null ? config.getInvoiceCurrency().longValue() : 1L;
        } else {
            return SystemParamterUtil.getInvoiceEntryCurrency(orgId);
        }
    }


    /**
     * 比较两个证件号的后四位（忽略大小写）
     *
     * @return true是，false否
     */
    protected boolean compareIdCard(String idCard1, String idCard2) {
        // Compares only the last four characters, ignoring case; for example, "AB1234567x" and
        // "ZZ99567X" both end in "567x"/"567X" and compare equal. Two null values also compare
        // equal, since each becomes an empty string.
        return this.getLastFourChars(idCard1).equalsIgnoreCase(this.getLastFourChars(idCard2));
    }

    /**
     * Returns the tail used for ID comparison: null becomes "", a string shorter than four
     * characters is returned whole, and a longer one gives its final four characters.
     */
    private String getLastFourChars(String str) {
        if (str == null) {
            return "";
        }
        if (str.length() < 4) {
            return str;
        }
        return str.substring(str.length() - 4);
    }


    /**
     * Parses a yyyy-MM-dd string into a Date. It returns null for an empty or null string, and for
     * text the formatter cannot parse, logging the text at info level. Text after a valid leading
     * date is ignored by DateFormat.parse.
     */
    protected Date formatDateStr(String dateStr) {
        if (StringUtils.isEmpty(dateStr)) {
            return null;
        }
        try {
            return formatter_yyMMdd.parse(dateStr);
        } catch (ParseException e) {
            log.info("parse error:" + dateStr);
            return null;
        }
    }
}
