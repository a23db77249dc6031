/*
 * Converts one invoice value object into a header business object with its line-item objects, in a
 * fixed order that subclasses cannot change: trace logging, the subclass hook, line generation,
 * then a tax-classification lookup. The subclass hook is expected to fill the header by calling
 * the shared mapping helpers, because line generation copies header values into every line (type
 * id, number, date, total, tax amount, serial number and the joined tax-rate string). The database
 * step runs last because it back-fills goods code ids onto lines that must already be attached to
 * the header. The helpers read only the value object and the context, write only to the header,
 * and fall back to zero, empty strings or placeholder values when inputs are missing.
 */
package kd.fi.er.business.invoicecloud.normalize;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.invoicecloud.kingdee.InvoiceTypeEnum;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.model.InvoiceTypeModel;
import kd.fi.er.business.invoicecloud.util.InvoiceTypeUtils;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.InvoiceFrom;
import kd.fi.er.common.model.invoice.CheckStatus;
import kd.fi.er.common.model.invoice.InvoiceConfig;
import kd.fi.er.common.model.invoice.InvoiceItemVO;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.StationPosition;
import kd.fi.er.common.model.invoice.VerifyResultInfo;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 发票标准化抽象基类（模板方法模式）。
 * <p>
 * 核心流程（normalize）：
 * <pre>
 * 0. logRawItemOrder(): 日志打印原始 vo.getItems() + itemEntryIds 分配顺序
 * 1. doNormalize()：子类差异逻辑
 * 2. generateItemEntryBOs()：从 vo.getItems() 生成单据行BO
 * 3. enrichFromDatabase()：从数据库补充行项目属性
 * </pre>
 * <p>
 * 公共 mapXxx 方法提供从 InvoiceVO 字段到 InvoiceEntryBO 字段的映射，
 * 由具体实现类根据需要选择调用。
 */
public abstract class AbstractInvoiceNormalizer {

    private static final Log logger = LogFactory.getLog(AbstractInvoiceNormalizer.class);

    /**
     * 模板方法：标准化一张发票。
     *
     * @param vo          发票VO
     * @param headEntryId 表头单据体EntryId
     * @param itemEntryIds 明细单据体EntryId数组
     * @param context     业务上下文
     * @return 标准化后的发票标准化对象（含明细行项目）
     */
    public final InvoiceEntryBO normalize(InvoiceVO vo, long headEntryId, long[] itemEntryIds, InvoiceContext context) {
        // The header's entry id is set before the hook, so subclass mapping and the per-line trace
        // logs can already read it.
        InvoiceEntryBO bo = new InvoiceEntryBO();
        bo.setEntryId(headEntryId);

        // 0. 打印到达此处的 vo.getItems() 原始顺序（仅 INFO 开启时），用于排查明细行顺序问题
        logRawItemOrder(vo, headEntryId, itemEntryIds);

        // 1. 子类差异逻辑
        doNormalize(vo, bo, context);

        // 2. 从 vo.getItems() 生成单据行BO
        List<InvoiceItemEntryBO> itemBOs = generateItemEntryBOs(vo, bo, itemEntryIds, context);
        // The list is attached before enrichFromDatabase runs, because that step walks the
        // header's line list to set goods code ids. If the two steps were swapped, every
        // goodsCodeId would stay 0.
        bo.setInvoiceItemEntryBOs(itemBOs);

        // 3. 从数据库补充行项目属性（检查商品代码等）
        enrichFromDatabase(vo, bo);

        return bo;
    }

    /**
     * 打印 vo.getItems() 原始顺序及 itemEntryIds。
     * {@code logger.isInfoEnabled()} 短路开销可忽略。
     */
    private void logRawItemOrder(InvoiceVO vo, long headEntryId, long[] itemEntryIds) {
        // Returns at once when INFO is off, so none of the string building below costs anything in
        // that case.
        if (!logger.isInfoEnabled()) {
            return;
        }
        // Everything is wrapped so that an exception while reading items is logged and swallowed
        // instead of aborting normalize. For example, a null element in the list makes the loop
        // throw.
        try {
            List<InvoiceItemVO> items = vo.getItems();
            // A null item list is reported as size 0, and the per-item loop below is skipped.
            int itemSize = items == null ? 0 : items.size();
            StringBuilder sb = new StringBuilder(256);
            sb.append("[ItemOrderTrace] normalize entry serialNo=").append(vo.getSerialNo())
                    .append(", invoiceType=").append(vo.getInvoiceType())
                    .append(", invoiceNo=").append(vo.getInvoiceNo())
                    .append(", headEntryId=").append(headEntryId)
                    .append(", uploadSeq=").append(vo.getUploadSeq())
                    .append(", billCreateTime=").append(vo.getBillCreateTime())
                    .append(", itemEntryIds=").append(itemEntryIds == null ? "null" : Arrays.toString(itemEntryIds))
                    .append(", itemSize=").append(itemSize);
            if (items != null) {
                for (int i = 0; i < items.size(); i++) {
                    InvoiceItemVO item = items.get(i);
                    sb.append("\n    [rawItem#").append(i).append("]")
                            .append(" goodsName=").append(item.getGoodsName())
                            .append(", goodsCode=").append(item.getGoodsCode())
                            .append(", specModel=").append(item.getSpecModel())
                            .append(", num=").append(item.getNum())
                            .append(", unitPrice=").append(item.getUnitPrice())
                            .append(", detailAmount=").append(item.getDetailAmount())
                            .append(", taxAmount=").append(item.getTaxAmount())
                            .append(", taxRate=").append(item.getTaxRate());
                }
            }
            logger.info(sb.toString());
        } catch (Exception e) {
            // 日志失败不影响主流程
            logger.info("[ItemOrderTrace] logRawItemOrder print error", e);
        }
    }

    // ======================== 抽象方法（子类差异点） ========================

    /**
     * 子类实现差异化逻辑。
     */
    protected abstract void doNormalize(InvoiceVO vo, InvoiceEntryBO bo, InvoiceContext context);

    // ======================== 单据行生成 ========================

    /**
     * 从 vo.getItems() 生成单据行BO列表。
     * 遍历 InvoiceVO.items，逐条映射为 InvoiceItemEntryBO。
     */
    protected List<InvoiceItemEntryBO> generateItemEntryBOs(InvoiceVO vo, InvoiceEntryBO bo,
            long[] itemEntryIds, InvoiceContext context) {
        List<InvoiceItemVO> items = vo.getItems();
        // A null or empty item list yields a fresh empty list, so the header always receives a
        // non-null line list.
        if (items == null || items.isEmpty()) {
            return new ArrayList<>(0);
        }
        List<InvoiceItemEntryBO> result = new ArrayList<>(items.size());
        for (int i = 0; i < items.size(); i++) {
            InvoiceItemVO itemVO = items.get(i);
            // Entry ids are matched to items by position. When the id array is null or shorter
            // than the item list, the extra lines get id 0; for example, three items with ids
            // {101, 102} get 101, 102 and 0.
            long itemId = (itemEntryIds != null && i < itemEntryIds.length) ? itemEntryIds[i] : 0L;
            InvoiceItemEntryBO itemBO = mapItemFields(vo, bo, itemVO, itemId, context);
            // Each line keeps a back reference to the header it was generated from.
            itemBO.setInvoiceEntryBO(bo);
            result.add(itemBO);
            // 排序追踪：记录每行实际分配的 entryId
            if (logger.isInfoEnabled()) {
                // Logged once per line after mapping, so the trace shows the id each line actually
                // received, in list order.
                logger.info("[ItemOrderTrace] generate itemBO#" + i
                        + " serialNo=" + bo.getSerialNo()
                        + ", entryId(itemId)=" + itemId
                        + ", invoiceHeadEntryId=" + bo.getEntryId()
                        + ", goodsName=" + itemBO.getGoodsName()
                        + ", goodsCode=" + itemBO.getGoodsCode()
                        + ", num=" + itemBO.getNum()
                        + ", excludeAmount=" + itemBO.getExcludeAmount()
                        + ", taxAmount=" + itemBO.getInvoiceItemTaxAmout());
            }
        }
        return result;
    }

    /**
     * 将单条 InvoiceItemVO 映射到 InvoiceItemEntryBO。
     */
    protected InvoiceItemEntryBO mapItemFields(InvoiceVO vo, InvoiceEntryBO bo, InvoiceItemVO itemVO,
            long itemId, InvoiceContext context) {
        InvoiceItemEntryBO itemBO = new InvoiceItemEntryBO();
        // Header-derived fields below copy whatever doNormalize already wrote to bo. If the
        // subclass skipped a helper, those fields stay null on every line.
        itemBO.setEntryId(itemId);

        // 继承父级发票BO已映射的字段
        itemBO.setInvoiceType_item(bo.getInvoiceTypeId());
        itemBO.setInvoiceNo_item(bo.getInvoiceNo());
        itemBO.setInvoiceDate_item(bo.getInvoiceDate());
        // The header total defaults to zero here, so every line gets a non-null total even when
        // mapAmountInfo was not called.
        itemBO.setTotalAmount_item((BigDecimal) ObjectUtils.defaultIfNull(bo.getTotalAmount(), BigDecimal.ZERO));

        // 单价/价格维度
        itemBO.setUnitPrice((BigDecimal) ObjectUtils.defaultIfNull(itemVO.getUnitPrice(), BigDecimal.ZERO));
        // The raw rate is read once and used for both the line tax rate and the invoice-item tax
        // rate, each defaulting to zero when missing.
        BigDecimal taxRate = itemVO.getTaxRate();
        itemBO.setTaxRate((BigDecimal) ObjectUtils.defaultIfNull(taxRate, BigDecimal.ZERO));

        // 数量
        itemBO.setNum((BigDecimal) ObjectUtils.defaultIfNull(itemVO.getNum(), BigDecimal.ZERO));

        // 税率维度（明细税率 = 发票税率）
        itemBO.setInvoiceItemTaxRate((BigDecimal) ObjectUtils.defaultIfNull(taxRate, BigDecimal.ZERO));

        // 金额维度
        BigDecimal detailPrice = (BigDecimal) ObjectUtils.defaultIfNull(itemVO.getDetailAmount(), BigDecimal.ZERO);
        // The detail amount is treated as the tax-exclusive amount and written to both
        // exclusive-amount fields.
        itemBO.setExcludedTaxAmount(detailPrice);
        itemBO.setExcludeAmount(detailPrice);

        BigDecimal itemTaxAmount = (BigDecimal) ObjectUtils.defaultIfNull(itemVO.getTaxAmount(), BigDecimal.ZERO);
        itemBO.setTaxAmount(itemTaxAmount);
        itemBO.setInvoiceItemTaxAmout(itemTaxAmount);
        // The line total is tax plus the tax-exclusive amount after null defaults. For example,
        // detail 100 and tax 13 give 113, and a line missing both gives 0.
        itemBO.setTotalAmount(itemBO.getInvoiceItemTaxAmout().add(itemBO.getExcludeAmount()));

        // 税率维度（invoiceTaxRate_item 仅在 allTaxRate 只有一段时赋值）
        String allTaxRate = (String) StringUtils.defaultIfBlank(bo.getAllTaxRate(), "");
        // Splitting "" yields one empty segment, so a header without a joined rate still assigns
        // "" to each line. A value of "13" assigns "13", while "13,6" has two segments and leaves
        // the field unset.
        String[] split = allTaxRate.split(",");
        if (split.length == 1) {
            itemBO.setInvoiceTaxRate_item(split[0]);
        }
        // Copied without a default, so the line holds exactly what mapAmountInfo left on the
        // header.
        itemBO.setInvoiceTaxAmount_item(bo.getTaxAmount());

        // 商品名称
        itemBO.setGootsName((String) StringUtils.defaultIfBlank(itemVO.getGoodsName(), ""));
        // The same name goes to both name setters, as "" when blank.
        itemBO.setGoodsName((String) StringUtils.defaultIfBlank(itemVO.getGoodsName(), ""));

        // 单位/规格
        itemBO.setUnit((String) StringUtils.defaultIfBlank(itemVO.getUnit(), ""));
        itemBO.setSpecModel((String) StringUtils.defaultIfBlank(itemVO.getSpecModel(), ""));

        // 商品编码
        itemBO.setGoodsCode((String) StringUtils.defaultIfBlank(itemVO.getGoodsCode(), ""));

        // 流水号
        itemBO.setInvoiceItemSerialNo(bo.getSerialNo());

        // 车牌
        itemBO.setVehPlate((String) StringUtils.defaultIfBlank(itemVO.getVehPlate(), ""));

        // 商品编码ID（先设为0，后续 enrichFromDatabase 可补充）
        itemBO.setGoodsCodeId(0L);

        // 行级零税率标识
        itemBO.setZeroTaxRateFlag(itemVO.getZeroTaxRateFlag());

        // 发票行其他字段
        itemBO.setThirdPartFieldMap(itemVO.getThirdpartFieldMap());
        // The third-party map, tax period, tax type and reimbursement date are passed through
        // unchanged, with no defaults.
        itemBO.setTaxPeriod(itemVO.getTaxPeriod());
        itemBO.setTaxType(itemVO.getTaxType());
        itemBO.setReimDate(itemVO.getReimDate());

        // 发票币种从 context 获取
        InvoiceConfig itemConfig = context.getInvoiceConfig();
        // A missing invoice config leaves the line currency unset rather than failing.
        if (itemConfig != null) {
            itemBO.setInvoiceCurrency_item(itemConfig.getInvoiceCurrencyId());
        }

        return itemBO;
    }


    // ======================== 数据库补充 ========================

    /**
     * 从数据库补充行项目属性：按商品编码查询税收分类编码，
     * 设置发票的税收分类名称汇总并回填各行的 goodsCodeId。
     */
    protected void enrichFromDatabase(InvoiceVO vo, InvoiceEntryBO bo) {
        List<InvoiceItemVO> items = vo.getItems();
        if (items == null || items.isEmpty()) {
            return;
        }
        // Only distinct non-blank codes are collected. If no item has a code, the method returns
        // before any database access.
        Set<String> goodsCodeSet = items.stream()
                .map(InvoiceItemVO::getGoodsCode)
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.toSet());
        if (goodsCodeSet.isEmpty()) {
            return;
        }
        try {
            // Selects enabled rows of er_taxclasscode whose mergecode is one of the collected
            // codes. loadFromCache returns them keyed by primary key.
            QFilter qFilter = new QFilter("mergecode", "in", goodsCodeSet);
            qFilter.and("enable", "=", "1");
            Map<Object, DynamicObject> loadFromCache = BusinessDataServiceHelper.loadFromCache(
                "er_taxclasscode", new QFilter[]{qFilter});
            if (loadFromCache != null && !loadFromCache.isEmpty()) {
                // Names of all matched rows are joined with a full-width comma in the map's
                // iteration order. The summary therefore holds one name per matched classification
                // row, not one per line.
                String codeNames = loadFromCache.values().stream()
                        .map(taxDO -> taxDO.getLocaleString("name").toString())
                        .collect(Collectors.joining("，"));
                bo.setInvoiceAllTaxCode(codeNames);
                // 回填每个 item 的 goodsCodeId
                Map<String, Long> codeToIdMap = loadFromCache.values().stream()
                        .collect(Collectors.toMap(
                                taxDO -> taxDO.getString("mergecode"),
                                taxDO -> (Long) taxDO.getPkValue(),
                                (a, b) -> a));
                // When two rows share a mergecode, the first one seen wins. Lines are matched on
                // their own goodsCode, which mapItemFields already turned from blank into "", so
                // codeless lines keep id 0.
                if (bo.getInvoiceItemEntryBOs() != null) {
                    for (InvoiceItemEntryBO itemBO : bo.getInvoiceItemEntryBOs()) {
                        String code = itemBO.getGoodsCode();
                        if (StringUtils.isNotBlank(code) && codeToIdMap.containsKey(code)) {
                            itemBO.setGoodsCodeId(codeToIdMap.get(code));
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure in the lookup or mapping is only logged. The summary may then stay unset
            // and goodsCodeId stays 0, but normalize still returns the header.
            logger.error("enrichFromDatabase failed", e);
        }
    }

    // ======================== 公共映射方法 ========================

    /**
     * 基础发票信息
     */
    protected void mapBasicInfo(InvoiceVO vo, InvoiceEntryBO bo, InvoiceContext context) {
        String invoiceType = vo.getInvoiceType();
        // The type model is looked up by number, with a fallback to the key_11 type. An unknown
        // type string therefore still gets an id and a name, while the raw type string is stored
        // unchanged.
        InvoiceTypeModel invoiceTypeModel = resolveInvoiceTypeModel(invoiceType, context);
        bo.setInvoiceTypeId(invoiceTypeModel.getId());
        bo.setInvoiceTypeName(invoiceTypeModel.getName());
        bo.setInvoiceType(invoiceType);
        // A blank code or number becomes "-" rather than empty.
        bo.setInvoiceCode((String) StringUtils.defaultIfBlank(vo.getInvoiceCode(), "-"));
        bo.setInvoiceNo((String) StringUtils.defaultIfBlank(vo.getInvoiceNo(), "-"));
        bo.setSpecialTypeMark(vo.getSpecialTypeMark());
        bo.setInvoiceDate(vo.getInvoiceDate());
        bo.setOrgId(vo.getOrgId());
    }

    /**
     * 金额信息
     */
    protected void mapAmountInfo(InvoiceVO vo, InvoiceEntryBO bo) {
        // Totals default to zero before the subtraction below, so the exclusive amount is always
        // defined. For example, total 113 with tax 13 gives 100, and a missing total with tax 13
        // gives -13.
        bo.setTotalAmount((BigDecimal) ObjectUtils.defaultIfNull(vo.getTotalAmount(), BigDecimal.ZERO));
        bo.setTaxAmount((BigDecimal) ObjectUtils.defaultIfNull(vo.getTaxAmount(), BigDecimal.ZERO));
        bo.setInvoiceNoTaxAmount(bo.getTotalAmount().subtract(bo.getTaxAmount()));
        // The effective tax amount is copied without a default and may stay null.
        bo.setEffectiveTaxAmount(vo.getEffectiveTaxAmount());

        // The three withholding values each default to zero independently.
        bo.setInvWithholdingTaxRate((BigDecimal) ObjectUtils.defaultIfNull(vo.getWithholdingTaxRate(), BigDecimal.ZERO));
        bo.setInvWithholdingTaxAmount((BigDecimal) ObjectUtils.defaultIfNull(vo.getWithholdingTaxAmount(), BigDecimal.ZERO));
        bo.setInvCurWithholdingTaxAmount((BigDecimal) ObjectUtils.defaultIfNull(vo.getCurWithholdingTaxAmount(), BigDecimal.ZERO));
    }

    /**
     * 税率信息
     */
    protected void mapTaxRateInfo(InvoiceVO vo, InvoiceEntryBO bo) {
        List<InvoiceItemVO> items = vo.getItems();
        Set<String> allTaxRateSet = new HashSet<>(5);
        StringBuilder taxDetails = new StringBuilder();

        // 国际化资源
        String taxRateName = ResManager.loadKDString("税率", "ER-D-314062", "fi-er-business");
        // Labels are loaded per call in the current language and prefixed to each value in a
        // detail group.
        String taxAmountName = ResManager.loadKDString("税额", "ER-D-214516", "fi-er-business");
        String totalAmountName = ResManager.loadKDString("价税合计", "ER-D-860277", "fi-er-business");

        // Any exception while formatting is only logged. An example is a rate like "abc%" that
        // BigDecimal cannot parse. The details built so far are kept, and the rate steps below
        // still run.
        try {
            // 依次拼接第1~5组税率明细，前一组存在时才处理下一组
            if (StringUtils.isNotEmpty(vo.getTaxType1())) {
                // Group n is read only when every earlier group's tax type is non-empty, so a gap
                // at group 2 drops groups 3 to 5. Example: rate1 "13%", tax 13 and amount 113
                // append the rate label, 13, "|", the tax label, 13, "|", the total label, 113 and
                // a full-width semicolon.
                String taxRate1 = formatDecimalStr(vo.getTaxRate1());
                allTaxRateSet.add(taxRate1);
                taxDetails.append(taxRateName).append(taxRate1).append("|").append(taxAmountName).append(vo.getTaxAmount1()).append("|").append(totalAmountName).append(vo.getInvoiceAmount1()).append("；");
                if (StringUtils.isNotEmpty(vo.getTaxType2())) {
                    String taxRate2 = formatDecimalStr(vo.getTaxRate2());
                    allTaxRateSet.add(taxRate2);
                    taxDetails.append(taxRateName).append(taxRate2).append("|").append(taxAmountName).append(vo.getTaxAmount2()).append("|").append(totalAmountName).append(vo.getInvoiceAmount2()).append("；");
                    if (StringUtils.isNotEmpty(vo.getTaxType3())) {
                        String taxRate3 = formatDecimalStr(vo.getTaxRate3());
                        allTaxRateSet.add(taxRate3);
                        taxDetails.append(taxRateName).append(taxRate3).append("|").append(taxAmountName).append(vo.getTaxAmount3()).append("|").append(totalAmountName).append(vo.getInvoiceAmount3()).append("；");
                        if (StringUtils.isNotEmpty(vo.getTaxType4())) {
                            String taxRate4 = formatDecimalStr(vo.getTaxRate4());
                            allTaxRateSet.add(taxRate4);
                            taxDetails.append(taxRateName).append(taxRate4).append("|").append(taxAmountName).append(vo.getTaxAmount4()).append("|").append(totalAmountName).append(vo.getInvoiceAmount4()).append("；");
                            if (StringUtils.isNotEmpty(vo.getTaxType5())) {
                                String taxRate5 = formatDecimalStr(vo.getTaxRate5());
                                allTaxRateSet.add(taxRate5);
                                taxDetails.append(taxRateName).append(taxRate5).append("|").append(taxAmountName).append(vo.getTaxAmount5()).append("|").append(totalAmountName).append(vo.getInvoiceAmount5()).append("；");
                            }
                        }
                    }
                }
            } else if (StringUtils.isNotEmpty(vo.getTaxDetails())) {
                // The prebuilt detail text is used only when group 1 has no tax type, and it is
                // then not added to the rate set.
                taxDetails.append(vo.getTaxDetails());
            }
        } catch (Exception e) {
            logger.error("format taxrate error:" + e);
        }
        // The text is capped at 500 characters; longer text is cut by commons-lang abbreviate and
        // ends with "...".
        bo.setTaxDetails(StringUtils.abbreviate(taxDetails.toString(), 500));
        bo.setTaxRate(vo.getTaxRate());
        // 取所有非零税率标识明细行的税率,逗号分隔
        Set<BigDecimal> rawSet = items == null ? new HashSet<>() : items.stream().filter(item -> !StringUtils.equalsAny(
                item.getZeroTaxRateFlag(), "1", "2")).map(InvoiceItemVO::getTaxRate).collect(Collectors.toSet());
        // Items without a rate put null into the set. It is removed so that such lines do not
        // count as a rate.
        rawSet.remove(null);
        // Line rates from items not flagged "1" or "2" take priority over the header groups. For
        // example, line rates 0.13 and 0.06 give "13,6" or "6,13", since the set has no defined
        // order, and three lines at 0.13 collapse to "13".
        if (!rawSet.isEmpty()) {
            // 明细行税率转换为百分比字符串列表
            List<String> strTaxRateList = new ArrayList<>(rawSet.size());
            rawSet.forEach(v -> {
                if (v != null) {
                    String str = formatPercent(v);
                    strTaxRateList.add(str);
                }
            });
            bo.setAllTaxRate(StringUtils.join(strTaxRateList, ","));
        } else if (allTaxRateSet.size() == 1) {
            // 所有税率一致,取allTaxRateSet
            bo.setAllTaxRate(String.join(",", allTaxRateSet));
        } else {
            // 有多个不同税率或没有税率时不记录
            bo.setAllTaxRate("");
        }
    }

    /**
     * 备注信息
     */
    protected void mapRemarkInfo(InvoiceVO vo, InvoiceEntryBO bo) {
        // A blank remark starts the buffer empty. Each present ride field then appends a localized
        // fragment that in the default text begins with "; ".
        StringBuilder remarkSb = new StringBuilder((String) StringUtils.defaultIfBlank(vo.getRemark(), ""));
        if (vo.getTimeGetOn() != null) {
            remarkSb.append(String.format(ResManager.loadKDString("; 上车时间: %s", "CopyInvoiceVOToInvoiceEntrBOServiceImpl_0", "fi-er-business"), vo.getTimeGetOn()));
        }
        if (vo.getTimeGetOff() != null) {
            remarkSb.append(String.format(ResManager.loadKDString("; 下车时间: %s", "CopyInvoiceVOToInvoiceEntrBOServiceImpl_1", "fi-er-business"), vo.getTimeGetOff()));
        }
        if (vo.getMileage() != null) {
            remarkSb.append(String.format(ResManager.loadKDString("; 里程: %skm", "CopyInvoiceVOToInvoiceEntrBOServiceImpl_2", "fi-er-business"), vo.getMileage()));
        }
        // One leading ';' is dropped only when the buffer starts with it, which happens when the
        // remark was blank. For example, a blank remark plus a get-on time gives " 上车时间: ..." with
        // its leading space kept.
        String remark = remarkSb.length() > 0 && remarkSb.charAt(0) == ';' ? remarkSb.substring(1) : remarkSb.toString();
        // The same text is stored in both remark fields.
        bo.setRemarkInvoice(remark);
        bo.setRemark_Invoice(remark);
    }

    /**
     * 校验结果
     */
    protected void mapVerifyResult(InvoiceVO vo, InvoiceEntryBO bo) {
        // Defaults mean no sequence result recorded ("2") and buyer name and tax number passed
        // ("1"). A key present in the verify results flips these below.
        String isSequenceNum = "2", isPassVerifyBuyerName = "1", isPassVerifyBuyerTaxNo = "1";
        Set<String> vatInvoice = InvoiceTypeUtils.loadVatInvoiceTypes();
        if(vatInvoice.contains(vo.getInvoiceType())) {
            // The personal flag is stored as "1" or "0" only for VAT types; other types get a
            // single space.
            bo.setPersonalInvoice(vo.isPersonFlag() ? "1" : "0");
        } else {
            bo.setPersonalInvoice(" ");
        }
        List<VerifyResultInfo> verifyResults = vo.getVerifyResult();
        if (verifyResults != null && !verifyResults.isEmpty()) {
            // Results are indexed by key, and for duplicate keys the first entry is kept. For the
            // buyer checks only the presence of a key matters, not its message.
            Map<String, VerifyResultInfo> map = verifyResults.stream().collect(Collectors.toMap(
                    VerifyResultInfo::getKey, v -> v, (oldStr, newStr) -> oldStr));
            VerifyResultInfo verifySequenceResultInfo = map.get("sequenceNum");
            if (verifySequenceResultInfo != null) {
                // A sequenceNum entry sets "1" and stores its message, with a blank message stored
                // as "".
                isSequenceNum = "1";
                bo.setSequenceNumInfo((String) StringUtils.defaultIfBlank(verifySequenceResultInfo.getMsg(), ""));
            }
            if(map.get("verifyBuyerName") != null) {
                isPassVerifyBuyerName = "0";
            }
            if(map.get("verifyBuyerTaxNo") != null) {
                isPassVerifyBuyerTaxNo = "0";
            }
        }
        // For non-VAT types the buyer check results are blanked, even if their keys were present.
        if(!vatInvoice.contains(vo.getInvoiceType())) {
            // 非增值税发票企业名称/纳税人识别号校验结果显示空
            isPassVerifyBuyerName = "";
            isPassVerifyBuyerTaxNo = "";
        }
        // For personal invoices the two buyer check fields are not written at all, so the header
        // keeps its prior values.
        if(!vo.isPersonFlag()) {
            bo.setPassVerifyBuyerName(isPassVerifyBuyerName);
            bo.setPassVerifyBuyerTaxNo(isPassVerifyBuyerTaxNo);
        }
        bo.setSequenceNum(isSequenceNum);
        // The raw result list is stored as received, possibly null.
        bo.setVerifyResult(vo.getVerifyResult());
    }

    /**
     * 改签/退票等票据变更信息
     */
    protected void mapTicketChanges(InvoiceVO vo, InvoiceEntryBO bo) {
        String ticketChanges = vo.getTicketChanges();
        String businessType = vo.getBusinessType();
        bo.setBusinessType(businessType);
        String typeOfBusiness = vo.getTypeOfBusiness();
        String changeCount = vo.getInvoiceStatus();
        // Sources are tried in order and only the first non-empty one is used: explicit
        // ticketChanges, then businessType, then typeOfBusiness, then invoiceStatus.
        if (StringUtils.isNotEmpty(ticketChanges)) {
            bo.setTicketChanges(ticketChanges);
        } else if (StringUtils.isNotEmpty(businessType)) {
            // businessType 1 maps to "3", 2 to "4" and 3 to "2". Any other non-empty value leaves
            // ticketChanges unset, and the later sources are still not consulted.
            if (StringUtils.equals("1", businessType)) {
                bo.setTicketChanges("3");
            } else if (StringUtils.equals("2", businessType)) {
                bo.setTicketChanges("4");
            } else if (StringUtils.equals("3", businessType)) {
                bo.setTicketChanges("2");
            }
        } else if (StringUtils.isNotEmpty(typeOfBusiness)) {
            String sale = ResManager.loadKDString("售", "EM-D-870261", "fi-er-business");
            String refund = ResManager.loadKDString("退", "EM-D-508085", "fi-er-business");
            // Either the digit or the localized sale or refund word is accepted, so "售" gives "3".
            // Any other value leaves the field unset.
            if (StringUtils.equalsAny(typeOfBusiness, "1", sale)) {
                bo.setTicketChanges("3");
            } else if (StringUtils.equalsAny(typeOfBusiness, "2", refund)) {
                bo.setTicketChanges("4");
            }
        } else if (StringUtils.isNotEmpty(changeCount)) {
            // The trimmed status is stored first, so non-numeric statuses are kept as text.
            changeCount = changeCount.trim();
            bo.setTicketChanges(changeCount);
            // Digit-only counts are re-encoded: "2" becomes "1002" and "0" becomes "1". A digit
            // string beyond int range makes parseInt throw NumberFormatException, which this
            // method does not catch.
            if (changeCount.matches("\\d+")) {
                int count = Integer.parseInt(changeCount);
                if (count > 0) {
                    // 大于0时加1000
                    bo.setTicketChanges(String.valueOf(count + 1000));
                } else {
                    // 为0时加1
                    bo.setTicketChanges(String.valueOf(count + 1));
                }
            }
        }
    }

    /**
     * 货币币种
     */
    protected void mapCurrencyInfo(InvoiceVO vo, InvoiceEntryBO bo, InvoiceContext context) {
        InvoiceConfig invoiceConfig = context.getInvoiceConfig();
        // A missing config leaves the header currency unset.
        if (invoiceConfig !=  null) {
            bo.setInvoiceCurrencyId(invoiceConfig.getInvoiceCurrencyId());
        }
    }

    /**
     * 其他属性
     */
    protected void mapMiscFields(InvoiceVO vo, InvoiceEntryBO bo, InvoiceContext context) {
        // A blank source defaults to the InvoiceCloud value, and the cloud flag is set true
        // whatever the source.
        bo.setInvoiceFrom((String) StringUtils.defaultIfBlank(vo.getInvoiceFrom(), InvoiceFrom.InvoiceCloud.getValue()));
        bo.setIsFromInvoiceCloud(true);
        bo.setSerialNo((String) StringUtils.defaultIfBlank(vo.getSerialNo(), ""));
        bo.setInvoiceCount(1);// 默认为1
        bo.setBillingPoolId(vo.getBillingPoolId());
        // A pool id counts only when it is non-null and non-zero, although a zero id is still
        // stored on the header above.
        boolean isBillingPool = vo.getBillingPoolId() != null && vo.getBillingPoolId() != 0;
        if (isBillingPool) {
            // 关联池
            bo.setPoolAttachment(ResManager.loadKDString("查看附件", "ER-D-131358", "fi-er-business"));
        }
        bo.setOriBalanceAmount(vo.getOriBalanceAmount());
        // A missing invoice config fails its condition, as in mapCurrencyInfo. When neither
        // condition holds, the pool reimbursement amount is left unset.
        if ((context.getInvoiceConfig() != null && context.getInvoiceConfig().isMustRelateExpenseItem())
                || !vo.getMutiReimburse()) {
            // 必须关联费用项目或不支持多次报销时，报销金额取原始余额
            bo.setPoolReimburseAmount(vo.getOriBalanceAmount());
        }
        bo.setCountry(vo.getCountry());
        bo.setCountryId(vo.getCountryId());
        bo.setTimeGetOn(vo.getTimeGetOn());
        bo.setTimeGetOff(vo.getTimeGetOff());
        bo.setDueDate(vo.getDueDate());
        bo.setMutiReimburse(vo.getMutiReimburse());
        bo.setInvoiceIsChange(vo.getIsRevise());
        bo.setBillCreateTime(vo.getBillCreateTime());
        // Tax numbers use defaultIfEmpty, so whitespace-only values are kept as they are, while
        // the name fields below use defaultIfBlank.
        bo.setBuyerTaxNo((String) StringUtils.defaultIfEmpty(vo.getBuyerTaxNo(), ""));
        bo.setSalerTaxNo((String) StringUtils.defaultIfEmpty(vo.getSalerTaxNo(), ""));
        // A blank check status defaults to UNCHECK.
        bo.setCheckStatus((String) StringUtils.defaultIfBlank(vo.getCheckStatus(), CheckStatus.UNCHECK.getValue()));
        bo.setThirdPartFieldMap(vo.getThirdPartFieldMap());
        bo.setValidateMessage((String) StringUtils.defaultIfBlank(vo.getValidateMessage(), ""));
        bo.setBuyerOrgName((String) StringUtils.defaultIfBlank(vo.getBuyerName(), ""));
        bo.setMakeOutCompanyName((String) StringUtils.defaultIfBlank(vo.getSalerName(), ""));
        // 优先读身份证号, 为空时取证件号
        String customerId = vo.getCustomerIdentityNum();
        if (StringUtils.isEmpty(customerId)) {
            customerId = vo.getCardNumber();
        }
        bo.setCustomerIDNumber(customerId);
        String type = vo.getType();
        // The red flag is written only for a non-null type, so a null type leaves the header's
        // current value.
        if (type != null) {
            bo.setRed(type);
        }
        Integer flag = vo.getInternationalFlag();// 国内国际标识
        bo.setRegion(bo.getRegionByFlag(flag));
        // XBRL
        String xbrlUrl = vo.getXbrlUrl();
        // The XBRL flag is only ever set true here, for a non-blank URL. It is never reset to
        // false.
        if (xbrlUrl != null && xbrlUrl.trim().length() > 0) {
            bo.setXbrl(true);
        }
        bo.setTravelDate(vo.getTravelDate());
        bo.setCity(vo.getPlace());
        bo.setFuelSurcharge(vo.getFuelSurcharge());
        bo.setBuyerAddressPhone(vo.getBuyerAddressPhone());
        bo.setEndorsement(vo.getEndorsement());
        // The string flag is applied first and overwritten just below when the new cloud is off.
        // The string value therefore decides the result only when the new cloud is enabled.
        bo.setBlockChain("1".equals(vo.getBlockChain()) ? "1" : "0");
        // 未启用新版发票云时，取布尔类型的区块链标识
        if (!KingdeeInvoiceCloudConfig.isEnableXhInvoiceCloud()) {
            bo.setBlockChain(vo.isBlockchain() ? "1" : "0");
        }
        bo.setInvoiceItemEqual(vo.isInvoiceItemEqual());
        // The result is true only when the first non-empty of canBeDeduction and deductionFlag
        // equals "1". When both are empty it is false.
        if (StringUtils.isNotEmpty(vo.getCanBeDeduction())) {
            // 1:可抵扣; 其他: 不可抵扣
            bo.setCanBeDeduction(StringUtils.equals(vo.getCanBeDeduction(), "1"));
        } else if (StringUtils.isNotEmpty(vo.getDeductionFlag())) {
            bo.setCanBeDeduction(StringUtils.equals(vo.getDeductionFlag(), "1"));
        } else {
            bo.setCanBeDeduction(false);
        }
        // The supplement and expense-item mapping flags come from the context, not from the
        // invoice.
        bo.setSupplement(context.isSupplement());
        bo.setMapExpenseItem(context.isMapExpenseItem());
        bo.setUploadSeq(vo.getUploadSeq());
    }

    /**
     * 行程起点/终点
     */
    protected void mapAreaInfo(InvoiceVO vo, InvoiceEntryBO bo) {
        String trip = vo.getTrip();
        if (StringUtils.isNotEmpty(trip)) {
            // Legs are separated by a spaced " - ", and parts within a leg by a bare "-". For
            // example, "北京市-北京西站 - 上海市-上海虹桥站" gives from 北京西站 and to 上海虹桥站.
            String[] tripArray = trip.split(" - ");
            // A trip made only of the separator splits into an empty array, so this guard skips it
            // and from and to stay unset.
            if (tripArray.length > 0) {
                // 出发地
                String firstTrip = tripArray[0];
                // 目的地
                String lastTrip = tripArray[tripArray.length - 1];
                // A trip with a single leg uses that leg for both ends, so from and to are equal.
                String[] startTrip = firstTrip.split("-");
                String[] endTrip = lastTrip.split("-");
                // 取每段以 "-" 分隔的最后一部分，如 北京市-北京市-北京西站 取 北京西站
                bo.setFrom(startTrip[startTrip.length - 1].trim());
                bo.setTo(endTrip[endTrip.length - 1].trim());
            }
        }
    }

    /**
     * 出发/到达地点的省级/市级
     */
    protected void mapStationInfo(InvoiceVO vo, InvoiceEntryBO bo) {
        // 出发站 StartStation
        StationPosition startStation = vo.getDeparturePosition();
        // Start fields default to "", so they are always written, even without a departure
        // position.
        String startProvince = "";
        String startCity = "";
        if (startStation != null) {
            startProvince = (String) StringUtils.defaultIfBlank(startStation.getProvince(), "");
            startCity = (String) StringUtils.defaultIfBlank(startStation.getCity(), "");
        }
        bo.setStartProvince(startProvince);
        bo.setStartCity(startCity);

        // 到达站 DestStation
        StationPosition destStation = vo.getDestinationPosition();
        String destProvince = "";
        String destCity = "";
        if (destStation != null) {
            destProvince = (String) StringUtils.defaultIfBlank(destStation.getProvince(), "");
            destCity = (String) StringUtils.defaultIfBlank(destStation.getCity(), "");
        } else {
            // 没有到达站时，若明细中有住宿类商品，则取发票表头的省市作为到达地
            List<InvoiceItemVO> items = vo.getItems();
            String accommodation = ResManager.loadKDString("住宿",
                "CopyInvoiceVOToInvoiceEntrBOServiceImpl_3", "fi-er-business");
            // The check is a substring match on the localized word, and any one matching line is
            // enough. Otherwise the destination fields stay "".
            if (items != null && items.stream().anyMatch(
                item -> ((String) StringUtils.defaultIfBlank(item.getGoodsName(), "")).contains(accommodation))
            ) {
                // 发票上表头的“省”，“市”字段
                destProvince = (String) StringUtils.defaultIfBlank(vo.getProvince(), "");
                destCity = (String) StringUtils.defaultIfBlank(vo.getCity(), "");
            }
        }
        bo.setDestProvince(destProvince);
        bo.setDestCity(destCity);
    }

    /**
     * 乘车日期
     */
    protected void mapCarrierDate(InvoiceVO vo, InvoiceEntryBO bo, InvoiceContext context) {
        String invoiceType = vo.getInvoiceType();
        InvoiceTypeModel invoiceTypeModel = resolveInvoiceTypeModel(invoiceType, context);
        // A non-electronic transport invoice without a carrier date takes the invoice date.
        // Electronic or non-transport invoices keep the carrier date as given, possibly null.
        if (vo.getCarrierDate() == null && invoiceTypeModel.isTransportInvoice() && !invoiceTypeModel.isEInvoice()) {
            // 非电子的交通类发票无乘车日期时取开票日期
            bo.setCarrierDate(vo.getInvoiceDate());
        } else {
            bo.setCarrierDate(vo.getCarrierDate());
        }
    }

    /**
     * 机场建设费
     */
    protected void mapAirportFeeInfo(InvoiceVO vo, InvoiceEntryBO bo) {
        BigDecimal airportConstructionFee = (BigDecimal) ObjectUtils.defaultIfNull(vo.getAirportConstructionFee(), BigDecimal.ZERO);// 机建费
        BigDecimal otherTotalTaxAmount = (BigDecimal) ObjectUtils.defaultIfNull(vo.getOtherTotalTaxAmount(), BigDecimal.ZERO);// 其他税费
        BigDecimal insurancePremium = (BigDecimal) ObjectUtils.defaultIfNull(vo.getInsurancePremium(), BigDecimal.ZERO);// 保险费
        bo.setAirConstFee(airportConstructionFee);
        bo.setOtherTotalTaxAmount(otherTotalTaxAmount);
        bo.setInsurancePremium(insurancePremium);
        // The individual parts are stored with zero defaults, and the combined fee is their sum.
        // For example, construction 50, other tax 0 and insurance 30 give 80.
        bo.setAirportConstructionFee(airportConstructionFee.add(otherTotalTaxAmount).add(insurancePremium));
    }

    /**
     * 第一个行项目数据写入表头
     */
    protected void mapFirstItemFields(InvoiceVO vo, InvoiceEntryBO bo) {
        List<InvoiceItemVO> items = vo.getItems();
        if(CollectionUtils.isNotEmpty(items)) {
            // 表头上设置第一个item的"规格型号、单位、数量、单价"
            InvoiceItemVO firstItem = items.get(0);
            // Only the first item is read, and its values are copied without defaults, so nulls
            // stay null. An empty list leaves these header fields unset.
            bo.setSpecModel_h(firstItem.getSpecModel());
            bo.setUnit_h(firstItem.getUnit());
            bo.setNum_h(firstItem.getNum());
            bo.setUnitPrice_h(firstItem.getUnitPrice());
        }
    }

    /**
     * 乘车人姓名
     */
    protected void mapPassengerName(InvoiceVO vo, InvoiceEntryBO bo) {
        String passengerName = vo.getPassengerName();
        // The literal text "null" in any case is treated as missing, so "NULL" and blank names
        // both become "".
        bo.setPassengerName("null".equalsIgnoreCase(passengerName) ? "" : (String) StringUtils.defaultIfBlank(passengerName, ""));
    }

    /**
     * 交通运输凭证（客票、行程单等）
     */
    protected void mapTransportNote(InvoiceVO vo, InvoiceEntryBO bo) {
        // 是否为交通运输凭证（客票、行程单等）
        Set<String> vehicleInvoiceTypes = InvoiceTypeUtils.loadVehicleInvoiceTypes();
        // "1" when the invoice type is in the vehicle type set, otherwise "0", including for a
        // null type.
        boolean isTranNote = vehicleInvoiceTypes.contains(vo.getInvoiceType());
        bo.setTransportNote(isTranNote ? "1" : "0");
    }

    // ======================== 工具方法 ========================

    protected InvoiceTypeModel resolveInvoiceTypeModel(String invoiceType, InvoiceContext context) {
        // The number-to-model map is rebuilt from the context's cache on every call, and duplicate
        // numbers keep the first model. mapBasicInfo and mapCarrierDate each trigger a rebuild.
        Map<String, InvoiceTypeModel> invoiceTypeModels = context.getDbCache().getInvoiceTypeGroup()
                .loadInvoiceTypeModels()
                .stream()
                .collect(Collectors.toMap(
                        InvoiceTypeModel::getNumber,
                        m -> m,
                        (a, b) -> a));
        InvoiceTypeModel model = invoiceTypeModels.get(invoiceType);
        if (model == null) {
            // A null or unknown number falls back to the key_11 model.
            model = invoiceTypeModels.get(InvoiceTypeEnum.key_11.getValue());
        }
        return model;
    }

    /**
     * 格式化税率: 去除百分号%, 去除末尾多余的0, 比如10.000%为"10",1.000%为"1"，1.2300%为"1.23"；
     * 不带百分号的小数乘以100
     */
    protected String formatDecimalStr(String taxRateStr) {
        // Null and "" are returned unchanged, so callers can get null back.
        if (StringUtils.isEmpty(taxRateStr)) {
            return taxRateStr;
        }
        String formatStr = taxRateStr;
        BigDecimal taxRate;
        if (formatStr.endsWith("%")) {
            formatStr = formatStr.replace("%", "");
            // All '%' signs are removed before parsing, e.g. "10.000%" gives "10" and "1.2300%"
            // gives "1.23". Unparsable text in this branch throws NumberFormatException to the
            // caller, without the zero fallback below.
            return new BigDecimal(formatStr).stripTrailingZeros().toPlainString();
        } else {
            try {
                taxRate = new BigDecimal(formatStr);
            } catch (Exception e) {
                // Unparsable text without '%' becomes zero and yields "0". Parsable text is scaled
                // by 100, e.g. "0.13" gives "13".
                taxRate = BigDecimal.ZERO;
            }
        }
        // taxRate=1.37,应该返回"137"
        return taxRate.multiply(new BigDecimal(100)).stripTrailingZeros().toPlainString();
    }

    /**
     * 转换Decimal为百分比字符串,去除百分号及末尾的无效零
     */
    protected static String formatPercent(BigDecimal decimal) {
        // The percent format uses the default locale. Raising the minimum fraction digits to 1
        // also allows one decimal, so 0.13 formats as "13.0%" and 0.1355 rounds half-even to
        // "13.6%".
        NumberFormat df = DecimalFormat.getPercentInstance();
        df.setMinimumFractionDigits(1);
        String format = df.format(decimal == null ? BigDecimal.ZERO : decimal);
        // The pattern strips a trailing ".0%" or a bare "%", giving "13" and "13.6". A null input
        // gives "0.0%" and then "0". This holds when the locale's decimal separator is a dot.
        return format.replaceAll("\\.*0*%","");
    }

    /**
     * 简单判断商品或服务名称中是否有机场或火车站信息
     */
    protected static boolean containsAirportOrStation(String text) {
        // Blank text and any text containing 地铁站 return false first, even if 机场 also appears.
        // Otherwise "北京南站" and "机场大巴" both return true.
        if (StringUtils.isBlank(text) || text.contains("地铁站")) {
            return false;
        }
        return text.contains("机场") || text.contains("站");
    }
}
