package kd.fi.er.business.utils;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 报销额度管控：管控公司、参数设置公司和额度适用单据范围
 */
public class ReimburseControlUtils {

    /** 报账控制组织为费用承担方 */
    private static final String CONTROL_ORG_COST = "2";

    /**
     * 参数设置公司：单据的公司
     */
    public static DynamicObject getParameterSettingCompany(DynamicObject dataEntity) {
        return dataEntity.getDynamicObject("company");
    }

    /**
     * 额度管控公司：参数设置公司的【报账控制组织】为费用承担方（2）时取费用承担公司，否则取单据的公司
     */
    public static DynamicObject getReimburseControlCompany(DynamicObject dataEntity) {
        DynamicObject company = getParameterSettingCompany(dataEntity);
        Long companyId = ErCommonUtils.getPk(company);
        if (companyId != null && CONTROL_ORG_COST.equals(ErCommonUtils.getEMParameter(companyId, "reimcontrolorgname"))) {
            return dataEntity.getDynamicObject("costcompany");
        }
        return company;
    }

    /**
     * 单据是否在额度适用单据范围内：1 日常报销单、2 差旅报销单、3 对公报销单
     */
    public static boolean enableQuota(String billEntityType, List<String> ctlBillList) {
        if (ctlBillList == null) {
            return false;
        }
        return ctlBillList.contains("1") && ErEntityTypeUtils.isDailyReimburseBill(billEntityType)
                || ctlBillList.contains("2") && ErEntityTypeUtils.isTripReimburseBill(billEntityType)
                || ctlBillList.contains("3") && ErEntityTypeUtils.isPublicReimburseBill(billEntityType);
    }
}
