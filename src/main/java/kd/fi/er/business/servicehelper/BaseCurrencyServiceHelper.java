/*
 * Resolves an organization's base currency by reading its row in the accounting system table. The
 * two-argument overload tries the cost-bearing company before the company. Every path ends in
 * getOrgBaseCurrencyId, which returns null for a missing id or a missing row.
 */
package kd.fi.er.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 本位币：组织所在主核算体系（bd_accountingsys_base）中该核算组织（baseacctorg）的本位币（basecurrency）
 */
public class BaseCurrencyServiceHelper {

    private static final String ACCOUNTING_SYS = "bd_accountingsys_base";

    private BaseCurrencyServiceHelper() {
    }

    /**
     * 单据的本位币：取费用承担公司的本位币，没有费用承担公司或其没有本位币时取公司的本位币；都没有时为 null
     *
     * @param company     公司（对象或 id）
     * @param costCompany 费用承担公司（对象或 id），可为空
     */
    public static Long getBaseCurrencyId(Object company, Object costCompany) {
        // Example: if the cost company is absent or has no accounting-system row, this gives null,
        // and the company's currency is used instead.
        Long currencyId = getOrgBaseCurrencyId(ErCommonUtils.getPk(costCompany));
        return currencyId != null ? currencyId : getOrgBaseCurrencyId(ErCommonUtils.getPk(company));
    }

    /**
     * 公司的本位币；没有时为 null
     */
    public static Long getBaseCurrencyId(Long companyId) {
        return getOrgBaseCurrencyId(companyId);
    }

    private static Long getOrgBaseCurrencyId(Long orgId) {
        // A zero id is treated as absent and skips the query.
        if (orgId == null || orgId == 0L) {
            return null;
        }
        // Only the one row queryOne returns for the org is read.
        DynamicObject row = QueryServiceHelper.queryOne(ACCOUNTING_SYS, "basecurrency",
                new QFilter[]{new QFilter("baseacctorg", "=", orgId)});
        return row == null ? null : ErCommonUtils.getPk(row.get("basecurrency"));
    }
}
