package kd.fi.er.business.pub;

import java.util.List;

/**
 * 合同台账的公共校验
 */
public class ContractUtil {

    private ContractUtil() {
    }

    /**
     * 合同台账已下推生成的在途（暂存、已提交、审核中、暂挂）下游单据
     *
     * @param contractBillIds 合同台账id
     * @param billType        下游单据类型，如 publicreimburse（对公报销单 er_publicreimbursebill）
     * @return 在途下游单据id，没有时为空列表
     */
    public static List<Long> checkHasOnWayBills(Long[] contractBillIds, String billType) {
        return PublicUpBillUtil.onWayTargetBills("er_contractbill", contractBillIds, "er_" + billType + "bill");
    }
}
