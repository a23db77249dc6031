/* Stand-in for the host platform: how the push went for one source bill. */
package kd.bos.entity.botp.runtime;

import kd.bos.entity.MainEntityType;

public class SourceBillReport {
    private final Object billId;
    private final String billNo;
    private final boolean fullSuccess;
    private final String message;

    public SourceBillReport(Object billId, String billNo, boolean fullSuccess, String message) {
        this.billId = billId;
        this.billNo = billNo;
        this.fullSuccess = fullSuccess;
        this.message = message;
    }

    public Object getBillId() {
        return billId;
    }

    public boolean isFullSuccess() {
        return fullSuccess;
    }

    /** One line for the source bill: its entity, its number (or id) and what went wrong. */
    public String buildSummary(MainEntityType sourceType) {
        return sourceType.getName() + " " + (billNo != null ? billNo : String.valueOf(billId)) + ": " + message;
    }

    @Override
    public String toString() {
        return (billNo != null ? billNo : String.valueOf(billId)) + ": " + message;
    }
}
