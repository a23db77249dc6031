/*
 * Shows or hides the profit-center fields on an expense form. It depends on whether the
 * cost-bearing company has a global configuration with profit centers enabled, and on the
 * company's expensesassumeshowtypes parameter. Only view visibility is changed; the model is read,
 * never written.
 */
package kd.fi.er.business.pub;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.kingdee.ErWorldConfig;
import kd.fi.er.business.invoicecloud.kingdee.model.WorldConfigBo;
import kd.fi.er.business.utils.ErCommonUtils;

public class ProfitcenterUtils {

    private final static Log logger = LogFactory.getLog(ProfitcenterUtils.class);

    // 根据全球配置与费用承担展示方式控制利润中心相关字段的显隐
    public static void showProfitcenter(IFormView view, IDataModel model, Boolean isPC) {
        // Forms that have no costcompany property are left untouched.
        if (model.getProperty("costcompany") == null)
            return;

        Long costCompanyId = ErCommonUtils.getPk(model.getValue("costcompany"));
        Long companyId = ErCommonUtils.getPk(model.getValue("company"));
        // The cost-organization mode is read for company, while the global configuration is looked
        // up for costcompany.
        String costMode = ErCommonUtils.getCostOrgUseMode(companyId);

        // 存在全球配置且成本组织使用模式不为 0 时，按是否启用利润中心控制字段显隐，否则全部隐藏
        if (ErWorldConfig.hasConfig(costCompanyId) && !"0".equals(costMode)) {
            WorldConfigBo configBO = ErWorldConfig.getConfigBO(costCompanyId);
            if (configBO.enableisprofitcenter()) {
                // 读取当前公司的费用承担展示方式参数
                String expensesAssumeShowTypes = ErCommonUtils
                        .getEMParameter(ErCommonUtils.getPk(model.getValue("company")), "expensesassumeshowtypes").toString();
                logger.info(">>>>>>>>>>>>>>>>>>>>>ProfitcenterUtils-costCompanyId: " + costCompanyId + ">>>>>开启利润中心>" + configBO.enableisprofitcenter() + ">expensesAssumeShowTypes>>>>" + expensesAssumeShowTypes);
                // A parameter value of "1" shows profit centers on the header and hides the
                // expense-entry columns; any other value hides the header fields and shows the
                // entry fields.
                if (expensesAssumeShowTypes != null && expensesAssumeShowTypes.equals("1")) {
                    // With isPC the entry columns are hidden at form level; otherwise they are
                    // hidden row by row through setAllRowFieldVisible.
                    if (isPC) {
                        view.setVisible(true, "head_profitcenter", "head_cprofitcenter", "sdprofitcenter", "loanprofitcenter", "applyprofitcenter");
                        view.setVisible(false, "expprofitcenter", "expcprofitcenter");
                    } else {
                        view.setVisible(true, "head_profitcenter", "head_cprofitcenter", "sdprofitcenter", "loanprofitcenter", "applyprofitcenter");
                        ErCommonUtils.setAllRowFieldVisible(view, false, "expprofitcenter", "expcprofitcenter");
                    }
                } else {// 显示分录行上的字段
                    view.setVisible(false, "head_profitcenter", "head_cprofitcenter");
                    view.setVisible(true, "expprofitcenter", "expcprofitcenter", "sdprofitcenter", "loanprofitcenter", "applyprofitcenter");
                }
            } else {
                logger.info(">>>>>>>>>>>>>>>>>>>未开启利润中心 都不显示 ");
                // When profit centers are off, or no configuration applies, all seven fields are
                // hidden.
                view.setVisible(false, "head_profitcenter", "head_cprofitcenter");
                view.setVisible(false, "expprofitcenter", "expcprofitcenter", "sdprofitcenter", "loanprofitcenter", "applyprofitcenter");
            }
        } else {
            logger.info(">>>>>>>>判断该组织是否有可用的全球配置>>>>>>>>>>>未开启利润中心 都不显示 ");
            view.setVisible(false, "head_profitcenter", "head_cprofitcenter");
            view.setVisible(false, "expprofitcenter", "expcprofitcenter", "sdprofitcenter", "loanprofitcenter", "applyprofitcenter");
        }
    }
}
