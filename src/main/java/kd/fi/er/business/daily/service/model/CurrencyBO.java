/*
 * Loads a currency once at construction and keeps its symbol and amount precision, from which a
 * grouping number format is built on each call.
 */
package kd.fi.er.business.daily.service.model;

import java.text.DecimalFormat;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 币别信息：货币符号与金额精度（取自币别基础资料 bd_currency）
 */
public class CurrencyBO {
    private final String symbol;
    private final int precision;

    public CurrencyBO(Long currencyId) {
        DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache(currencyId, "bd_currency");
        // A missing currency or sign gives an empty symbol, and a missing precision defaults to 2.
        this.symbol = currency == null || currency.getString("sign") == null ? "" : currency.getString("sign");
        this.precision = currency == null || currency.get("amtprecision") == null ? 2 : currency.getInt("amtprecision");
    }

    public String getSymbol() {
        return symbol;
    }

    public int getPrecision() {
        return precision;
    }

    /**
     * 千分位分隔、按精度保留小数的格式
     */
    public DecimalFormat getDefaultDecimalFormat() {
        // Example: precision 2 gives #,##0.00, so 1234.5 prints as 1,234.50. Precision 0 gives
        // #,##0, with no decimal point.
        StringBuilder pattern = new StringBuilder("#,##0");
        for (int i = 0; i < precision; i++) {
            pattern.append(i == 0 ? ".0" : "0");
        }
        return new DecimalFormat(pattern.toString());
    }
}
