/*
 * Pairs each extension scenario with two names: the extension point used to find its plugins, and
 * the plugin method that ErExtHelper calls. It declares one scenario.
 */
package kd.fi.er.business.ext.enums;

/**
 * 费用扩展场景：扩展点名称与扩展插件上被调用的方法名
 */
public enum ErExtcaseEnum {
    /** 收款金额计算之后 */
    ER_EXTCASE_AFTERCHANGE_RECIVEAMOUNT("FI_ER_EXTCASE_AFTERCHANGE_RECIVEAMOUNT", "afterChangeReciveAmount");

    private final String extPointName;
    private final String methodName;

    ErExtcaseEnum(String extPointName, String methodName) {
        this.extPointName = extPointName;
        this.methodName = methodName;
    }

    public String getExtPointName() {
        return extPointName;
    }

    public String getMethodName() {
        return methodName;
    }
}
