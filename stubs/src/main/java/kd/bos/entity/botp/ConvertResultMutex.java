/* Stand-in for the host platform: the source bills a conversion holds locked, by source entity. */
package kd.bos.entity.botp;

import java.util.Set;

public class ConvertResultMutex {
    private final String sourceEntityNumber;
    private final Set<String> srcBillIds;

    public ConvertResultMutex(String sourceEntityNumber, Set<String> srcBillIds) {
        this.sourceEntityNumber = sourceEntityNumber;
        this.srcBillIds = srcBillIds;
    }

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    public Set<String> getSrcBillIds() {
        return srcBillIds;
    }
}
