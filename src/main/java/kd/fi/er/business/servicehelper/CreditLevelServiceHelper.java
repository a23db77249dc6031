/*
 * Reads a user's credit level name from the credit archive with one query, narrowed to the bill's
 * company when the bill has one.
 */
package kd.fi.er.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 人员信用等级：取自人员信用档案（er_creditarchive：人员 user、公司 company、信用等级 creditlevel）
 */
public class CreditLevelServiceHelper {

    private CreditLevelServiceHelper() {
    }

    /**
     * 人员在单据公司下的信用等级名称；单据没有公司时不按公司区分。没有信用档案或档案没有等级时为 null
     *
     * @param userId 人员 id
     * @param view   单据视图（取单据的公司）
     */
    public static String getCreditLevelByUserAndView(String userId, IFormView view) {
        // userId must be a decimal string; Long.valueOf throws NumberFormatException for null or
        // non-numeric text.
        QFilter filter = new QFilter("user", "=", Long.valueOf(userId));
        Long companyId = ErCommonUtils.getPk(view.getModel().getValue("company"));
        if (companyId != null) {
            filter.and(new QFilter("company", "=", companyId));
        }
        // The level name is read through the creditlevel.name reference on the single row that
        // queryOne returns.
        DynamicObject archive = QueryServiceHelper.queryOne("er_creditarchive", "creditlevel.name", new QFilter[]{filter});
        return archive == null ? null : archive.getString("creditlevel.name");
    }
}
