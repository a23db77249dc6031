/*
 * Static currency helpers built on two primitives. getCurrencyPrecision reads a currency's amount
 * precision, defaulting to 2, and getCurrencyAmount and its inverse getOriAmount convert between
 * original and local amounts using the exchange rate and quote type. The row, model and field
 * overloads resolve a currency id and delegate to the precision lookup, and refreshCurrAmount
 * chains precision and conversion for one row. The grouping methods flatten entries into rows
 * through rowsOf and total them per currency id through sumByCurrency.
 */
package kd.fi.er.business.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.AmountProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.daily.reimburse.AmountObject;

/**
 * 金额工具：币别精度与按汇率的本位币换算
 */
public class AmountUtils {

    /** 币别没有设置金额精度时的精度 */
    private static final int DEFAULT_PRECISION = 2;

    private AmountUtils() {
    }

    /**
     * 币别（bd_currency）的金额精度 amtprecision；币别不存在时为 2
     *
     * @param currencyId 币别 id
     */
    public static int getCurrencyPrecision(Object currencyId) {
        if (currencyId == null) {
            return DEFAULT_PRECISION;
        }
        // Read through the platform cache with only the amtprecision field; a missing currency
        // record falls back to the default.
        DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache(currencyId, "bd_currency", "amtprecision");
        return currency == null ? DEFAULT_PRECISION : currency.getInt("amtprecision");
    }

    /**
     * 原币金额按汇率换算为本位币金额，四舍五入到 precision 位：直接汇率（quoteType 为 0 或空）时乘以汇率，
     * 间接汇率（1）时除以汇率。金额为空时为 0，汇率为空或为 0 时按 1 换算
     */
    public static BigDecimal getCurrencyAmount(BigDecimal amount, BigDecimal exchangeRate, int precision, String quoteType) {
        if (amount == null) {
            // A null amount yields zero at the requested scale, for example 0.00 at precision 2.
            return BigDecimal.ZERO.setScale(precision, RoundingMode.HALF_UP);
        }
        // A null or zero rate is replaced by 1, which also keeps the indirect branch from dividing
        // by zero.
        BigDecimal rate = exchangeRate == null || exchangeRate.signum() == 0 ? BigDecimal.ONE : exchangeRate;
        // Example with amount 100, rate 7 and precision 2: indirect gives 100 / 7 = 14.29, and
        // direct gives 700.00. Any quote type other than 1, including null, takes the direct
        // branch.
        if ("1".equals(quoteType)) {
            return amount.divide(rate, precision, RoundingMode.HALF_UP);
        }
        return amount.multiply(rate).setScale(precision, RoundingMode.HALF_UP);
    }

    /**
     * 数据包上币别字段（如 currency）所指币别的金额精度；币别为空时为 2
     */
    public static int getCurrencyPrecision(DynamicObject dataEntity, String currencyField) {
        return getCurrencyPrecision(ErCommonUtils.getPk(dataEntity.get(currencyField)));
    }

    /**
     * 模型上币别字段（如 currency）所指币别的金额精度；币别为空时为 2
     */
    public static int getCurrencyPrecision(IDataModel model, String currencyField) {
        return getCurrencyPrecision(ErCommonUtils.getPk(model.getValue(currencyField)));
    }

    /**
     * 金额字段的精度：取金额字段所控制的币别字段（同一行上）的币别精度；没有控制币别时为 2
     */
    public static int getAmountFieldPrecision(DynamicObject row, String amountField) {
        IDataEntityProperty prop = row.getDataEntityType().getProperties().get(amountField);
        // Only an AmountProp with a control property has a currency to follow; other field types
        // and unknown fields get the default precision.
        if (prop instanceof AmountProp && ((AmountProp) prop).getControlPropName() != null) {
            return getCurrencyPrecision(ErCommonUtils.getPk(row.get(((AmountProp) prop).getControlPropName())));
        }
        return DEFAULT_PRECISION;
    }

    /**
     * 分录各行金额字段的合计；分录为空时为 0
     */
    public static BigDecimal getEntryAmount(DynamicObjectCollection entries, String amountField) {
        BigDecimal total = BigDecimal.ZERO;
        if (entries != null) {
            for (DynamicObject row : entries) {
                total = total.add(row.getBigDecimal(amountField));
            }
        }
        return total;
    }

    /**
     * 本位币金额按汇率换算为原币金额（getCurrencyAmount 的逆运算），四舍五入到 precision 位：直接汇率（quoteType 为 0 或空）时
     * 除以汇率，间接汇率（1）时乘以汇率。金额为空时为 0，汇率为空或为 0 时按 1 换算
     */
    public static BigDecimal getOriAmount(BigDecimal currAmount, BigDecimal exchangeRate, int precision, String quoteType) {
        if (currAmount == null) {
            return BigDecimal.ZERO.setScale(precision, RoundingMode.HALF_UP);
        }
        BigDecimal rate = exchangeRate == null || exchangeRate.signum() == 0 ? BigDecimal.ONE : exchangeRate;
        // Inverse of getCurrencyAmount: with a local amount of 700, rate 7 and precision 2, direct
        // gives 100.00 and indirect gives 4900.00.
        if ("1".equals(quoteType)) {
            return currAmount.multiply(rate).setScale(precision, RoundingMode.HALF_UP);
        }
        return currAmount.divide(rate, precision, RoundingMode.HALF_UP);
    }

    /**
     * 按币别汇总金额（键为币别 id 的文本），只保留合计不为 0 的币别。行上有子分录 subEntry 时汇总子分录的行，否则汇总该行；
     * 没有币别的行不参与汇总
     */
    public static Map<String, BigDecimal> groupByCurrency(DynamicObjectCollection entries, String subEntry,
            String currencyKey, String amountKey) {
        Map<String, BigDecimal> all = groupByCurrencyAll(entries, subEntry, currencyKey, amountKey);
        // Removing through the values view drops the whole entry, so a currency whose rows net to
        // 0, such as +50 and -50, disappears.
        all.values().removeIf(amount -> amount.signum() == 0);
        return all;
    }

    /**
     * 同 groupByCurrency，但合计为 0 的币别也保留
     */
    public static Map<String, BigDecimal> groupByCurrencyAll(DynamicObjectCollection entries, String subEntry,
            String currencyKey, String amountKey) {
        return sumByCurrency(rowsOf(entries, subEntry), currencyKey, amountKey);
    }

    /**
     * 按币别汇总分录各行的金额（键为币别 id 的文本），只保留合计不为 0 的币别；没有币别的行不参与汇总
     */
    public static Map<String, BigDecimal> groupByCurrency(DynamicObjectCollection entries, String currencyKey,
            String amountKey) {
        // A null collection is treated as empty and gives an empty map.
        Map<String, BigDecimal> all = sumByCurrency(entries == null ? new ArrayList<>() : entries, currencyKey, amountKey);
        all.values().removeIf(amount -> amount.signum() == 0);
        return all;
    }

    /**
     * 按币别汇总原币金额和本位币金额（键为币别 id 的文本），汇率与换算方式取该币别第一行的值（换算方式为空时为 "0"）。
     * 行上有子分录 subEntry 时汇总子分录的行；没有币别的行不参与汇总
     */
    public static Map<String, AmountObject> groupByCurrencyToObject(DynamicObjectCollection entries, String subEntry,
            String oriAmountKey, String amountKey, String currencyKey, String exchangeRateKey, String quoteTypeKey) {
        Map<String, AmountObject> groups = new LinkedHashMap<>();
        for (DynamicObject row : rowsOf(entries, subEntry)) {
            Long currencyId = ErCommonUtils.getPk(row.get(currencyKey));
            // Rows without a currency are skipped rather than grouped under a null key.
            if (currencyId == null) {
                continue;
            }
            String key = String.valueOf(currencyId);
            AmountObject group = groups.get(key);
            // The first row of a currency fixes its rate and quote type, and later rows only add
            // amounts. Example: rows (100, 700, rate 7) and (50, 360, rate 7.2) give original 150,
            // local 1060 and rate 7.
            if (group == null) {
                String quoteType = row.getString(quoteTypeKey);
                groups.put(key, new AmountObject(row.getBigDecimal(oriAmountKey), row.getBigDecimal(amountKey),
                        row.getBigDecimal(exchangeRateKey), quoteType == null ? "0" : quoteType));
            } else {
                // A new AmountObject replaces the stored one on each row instead of being changed
                // in place.
                groups.put(key, new AmountObject(group.getOrgiAmount().add(row.getBigDecimal(oriAmountKey)),
                        group.getCurrAmount().add(row.getBigDecimal(amountKey)), group.getExchangeRate(),
                        group.getQuoteType()));
            }
        }
        return groups;
    }

    /** 分录的行，行上有子分录时换成子分录的行 */
    private static List<DynamicObject> rowsOf(DynamicObjectCollection entries, String subEntry) {
        List<DynamicObject> rows = new ArrayList<>();
        if (entries == null) {
            return rows;
        }
        for (DynamicObject row : entries) {
            // The subentry check is made per row against that row's own type, so rows without the
            // subentry property are counted themselves.
            if (subEntry != null && row.getDataEntityType().getProperties().containsKey(subEntry)) {
                rows.addAll(row.getDynamicObjectCollection(subEntry));
            } else {
                rows.add(row);
            }
        }
        return rows;
    }

    private static Map<String, BigDecimal> sumByCurrency(Collection<DynamicObject> rows, String currencyKey,
            String amountKey) {
        Map<String, BigDecimal> sums = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            Long currencyId = ErCommonUtils.getPk(row.get(currencyKey));
            if (currencyId != null) {
                // merge starts each currency with its first row's amount and adds the rest; keys
                // keep the order in which they were first seen.
                sums.merge(String.valueOf(currencyId), row.getBigDecimal(amountKey), BigDecimal::add);
            }
        }
        return sums;
    }

    /**
     * 行上的原币金额按行上的汇率与换算方式换算为本位币金额，精度取行上币别的精度（没有币别时为 2）；换算方式为空时按直接汇率
     *
     * @param row          行
     * @param amountKey    原币金额字段
     * @param rateKey      汇率字段
     * @param currencyKey  币别字段
     * @param quoteTypeKey 换算方式字段
     */
    public static BigDecimal refreshCurrAmount(DynamicObject row, String amountKey, String rateKey, String currencyKey,
            String quoteTypeKey) {
        // Precision follows the row's own currency, and the amount is then converted with the
        // row's rate and quote type.
        int precision = getCurrencyPrecision(ErCommonUtils.getPk(row.get(currencyKey)));
        return getCurrencyAmount(row.getBigDecimal(amountKey), row.getBigDecimal(rateKey), precision,
                row.getString(quoteTypeKey));
    }

    /**
     * 数据包上分录各行币别字段所指的币别 id（去重）；没有币别的行不计入
     */
    public static java.util.Set<Long> getCurrencyIdSet(DynamicObject bill, String entryKey, String currencyKey) {
        // A set removes duplicates, so ten rows in one currency give a single id.
        java.util.Set<Long> ids = new java.util.HashSet<>();
        for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
            Long currencyId = ErCommonUtils.getPk(row.get(currencyKey));
            if (currencyId != null) {
                ids.add(currencyId);
            }
        }
        return ids;
    }
}
