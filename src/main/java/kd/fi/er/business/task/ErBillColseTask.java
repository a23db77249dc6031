/*
 * Scheduled job that sets bills of four expense and repayment entity types to status
 * ErBillStatusEnum.I. For each entity it builds a filter for bills that have a voucher and are in
 * status G, loads the matching bills with only id, billstatus, hasvoucher and modifytime, and
 * saves the new status. The three reimbursement types also match status E when their pay or encash
 * amount is zero. Every bill must also have been last modified before a cutoff, which is today
 * minus the delay days configured for the default root org.
 */
package kd.fi.er.business.task;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.OrgRootOrgUtil;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.ErBillStatusEnum;
import kd.fi.er.common.constant.formproperties.mainbill.ErCoreBaseBill;

/**
 * 定时关闭已生成凭证且超过延迟天数未修改的报销/还款单据
 */
public class ErBillColseTask extends AbstractTask {

    /**
     * The repayment entity fits neither reimbursement branch in getBillQFilter, so only the
     * status-G condition applies to it.
     */
    private static final String[] entityNameArray = {
            "er_tripreimbursebill",
            "er_dailyreimbursebill",
            "er_publicreimbursebill",
            "er_repaymentbill"
    };

    private static final Log logger = LogFactory.getLog(ErCoreBaseBill.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        try {
            // A date-parse failure is logged and rethrown as a KDException with a localized
            // message, so the scheduler records the run as failed.
            closeBill();
        } catch (ParseException e) {
            logger.error(e);
            throw new KDException(
                    new ErrorCode("ER_BillColseTask_Error", ResManager.loadKDString("定时任务关闭单据，时间解析错误。", "ErBillColseTask_0", "fi-er-business")),
                    e);
        }
    }

    /**
     * 获取单据关闭的截止日期：当前日期减去系统参数配置的延迟天数
     */
    private Date getDelayLimitedDate() throws ParseException {
        Date currentDate = new Date();
        String pattern = "yyyy-MM-dd";
        DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern(pattern);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);

        // Formatting to yyyy-MM-dd and parsing back drops the time of day, so the cutoff falls at
        // midnight in the default time zone.
        String lastDateStr = simpleDateFormat.format(currentDate);

        LocalDate lastLocalDate = LocalDate.parse(lastDateStr, dateTimeFormatter);
        int delayDay = SystemParamterUtil.getBilllCloseDelayDays(OrgRootOrgUtil.getDefaultRootOrgId(1L));
        // Example: with a delay of 7 the cutoff is midnight seven days before today, and only
        // bills modified before that moment qualify. A delay of 0 gives midnight today.
        lastLocalDate = lastLocalDate.plusDays(-delayDay);
        String dateStr = lastLocalDate.format(dateTimeFormatter);
        return simpleDateFormat.parse(dateStr);

    }

    private void closeBill() throws ParseException {
        String selectFileds = "id,billstatus,hasvoucher,modifytime";
        for (String entityName : entityNameArray) {
            // The cutoff date and the delay parameter are computed again for each entity.
            QFilter[] qFilters = getBillQFilter(entityName);
            DynamicObject[] billArray = BusinessDataServiceHelper.load(entityName, selectFileds, qFilters);
            // An entity with no matching bills is skipped, so no update is issued for it.
            if (billArray != null && billArray.length != 0) {
                setBillStatusToClose(billArray);
            }
        }
    }

    /**
     * 批量设置单据状态为已关闭
     *
     * @param billArray
     */
    private void setBillStatusToClose(DynamicObject[] billArray) {
        if (billArray == null || billArray.length == 0) {
            return;
        }
        for (DynamicObject bill : billArray) {
            // Only billstatus changes. Calling update afterwards writes the loaded objects back in
            // one batch.
            bill.set("billstatus", ErBillStatusEnum.I.name());
        }
        SaveServiceHelper.update(billArray);
    }

    /**
     * 获取需要关闭的单据过滤条件
     */
    private QFilter[] getBillQFilter(String entityName) throws ParseException {
        QFilter q1 = new QFilter("hasvoucher", "=", true);
        QFilter q2 = new QFilter("billstatus", "=", ErBillStatusEnum.G.name());

        if (ErEntityTypeUtils.isDailyReimburseBill(entityName)
                || ErEntityTypeUtils.isPublicReimburseBill(entityName)) {
            // The alternative is attached to q2 itself, which gives the condition status G, or
            // status E with a zero payamount. q2 is then combined with q1 and q3.
            q2.or(new QFilter("billstatus", "=", ErBillStatusEnum.E.name())
                    .and(new QFilter("payamount", "=", BigDecimal.ZERO)));
        } else if (ErEntityTypeUtils.isTripReimburseBill(entityName)) {
            q2.or(new QFilter("billstatus", "=", ErBillStatusEnum.E.name())
                    .and(new QFilter("encashamount", "=", BigDecimal.ZERO)));
        }

        // Bills must also have a modifytime before the cutoff. All three filters are passed
        // together to the load call.
        QFilter q3 = new QFilter("modifytime", "<", getDelayLimitedDate());
        return new QFilter[]{q1, q2, q3};
    }
}
