/*
 * Stand-in for the host platform: the workflow service. The approval records of a bill are the
 * store's "wf_processrecord" rows whose "businesskey" is the bill id, in "seq" order, each with
 * "nodename", "assigneename" and "executed" (the node has been passed).
 */
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Query;
import kd.bos.orm.query.QFilter;

public class WorkflowServiceHelper {

    /** The nodes of the bill's process, as the process window lists them. */
    public static List<Map<String, Object>> getProcessWindowRecords(String businessKey) {
        List<Map<String, Object>> records = new ArrayList<>();
        for (DynamicObject row : Query.find("wf_processrecord",
                new QFilter[]{new QFilter("businesskey", "=", businessKey)}, "seq")) {
            Map<String, Object> record = new LinkedHashMap<>();
            record.put("nodeName", row.getString("nodename"));
            record.put("assigneeName", row.getString("assigneename"));
            record.put("executed", row.getBoolean("executed"));
            records.add(record);
        }
        return records;
    }
}
