/*
 * Gates a form behind the ABTest.InternationalTravel config, for use in the pre-open event.
 * Opening is cancelled with a localized message only when the value is present and not true; a
 * missing value lets the form open.
 */
package kd.fi.er.business.businessutil;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.fi.er.business.utils.ErStdConfig;

/**
 * 灰度部署工具类
 *
 */
public class GrayReleaseUtil {

    /**
     * 公共方法，灰度控制
     *
     * @param e 打开表单前事件参数
     */
    public static void checkGray(PreOpenFormEventArgs e) {
        String abTest = "ABTest.InternationalTravel";
        String value = ErStdConfig.get(abTest);
        // Boolean.parseBoolean reads anything other than a case-insensitive true as false, so any
        // other non-null value blocks the form.
        if (value != null && !Boolean.parseBoolean(value)) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("灰度功能暂不支持使用。", "GrayReleaseUtil_0",
                    "fi-er-business", new Object[0]));
            return;
        }
    }
}
