/*
 * getInstance chooses the formula object; this default returns fixed field keys of the
 * reimbursement entry.
 */
package kd.fi.er.business.tripstd.v2;

import java.util.List;

import kd.bos.extplugin.PluginProxy;
import kd.sdk.fi.er.extpoint.tripstd.v2.ITripOverStdFormula;

/**
 * 超标判断取数的字段：报销明细的报销金额与控制金额（差旅标准总额）。
 * 扩展点 FI_ER_TRIPSTD_V2_OVERSTD_FORMULA 注册了插件时用第一个插件，否则用标准字段。
 */
public class TripOverStdFormula implements ITripOverStdFormula {

    /** 扩展点编码 */
    private static final String EXT_POINT = "FI_ER_TRIPSTD_V2_OVERSTD_FORMULA";

    /** 报销明细：报销金额 */
    private static final String AMOUNT_KEY = "orientryamount";

    /** 报销明细：差旅标准总额（标准金额乘天数） */
    private static final String CONTROL_AMT_KEY = "tripstdtotalamount";

    public static ITripOverStdFormula getInstance() {
        // The plugin proxy is created on every call; when several plugins are registered, only the
        // first is used.
        List<ITripOverStdFormula> plugins = PluginProxy.create(ITripOverStdFormula.class, EXT_POINT).getPlugins();
        return plugins.isEmpty() ? new TripOverStdFormula() : plugins.get(0);
    }

    @Override
    public String controlAmtKey() {
        return CONTROL_AMT_KEY;
    }

    @Override
    public String amountKey() {
        return AMOUNT_KEY;
    }
}
