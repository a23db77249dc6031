/*
 * Plain holder whose public mutable fields are set once by the constructor. The status list
 * reference is stored as passed, so the caller's list is shared.
 */
package kd.fi.er.model;

import java.util.List;

/**
 * 下游单据信息：实体标识、关联源单的分录及字段、视为在途的单据状态
 */
public class EntityInfo {
    public String entityName;
    public String entryName;
    public String sourceName;
    public List<String> status;

    public EntityInfo(String entityName, String entryName, String sourceName, List<String> status) {
        this.entityName = entityName;
        this.entryName = entryName;
        this.sourceName = sourceName;
        this.status = status;
    }
}
