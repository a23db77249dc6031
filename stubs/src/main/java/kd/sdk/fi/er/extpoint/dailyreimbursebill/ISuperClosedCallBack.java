/* Stand-in for the host platform (SDK): extension point around a dialog's closed callback on an expense bill. */
package kd.sdk.fi.er.extpoint.dailyreimbursebill;

public interface ISuperClosedCallBack {
    /** false stops the standard handling of the dialog's return data. */
    boolean beforeClosedCallBack(Class<?> callerClass, String actionId, Boolean isStandard, Object[] params);

    void afterClosedCallBack(Class<?> callerClass, String actionId, Boolean isStandard, Object[] params);
}
