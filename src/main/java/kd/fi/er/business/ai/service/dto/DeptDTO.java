/*
 * Serializable organization node from an organization query. It holds a string id, name and code,
 * a has-children flag, and the chain of ancestor organizations, which are themselves DeptDTO
 * items.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;
import java.util.List;

/**
 * 组织查询结果中的一个组织：内码、名称、编码、是否有下级，以及上级组织链
 */
public class DeptDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 组织内码
     */
    private String id;

    /**
     * 组织名称
     */
    private String name;

    /**
     * 组织编码
     */
    private String code;

    /**
     * 是否有下级组织
     */
    private boolean hasChildren;

    /**
     * 上级组织链，没有上级时为 null
     */
    private List<DeptDTO> ancestors;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public boolean isHasChildren() {
        return hasChildren;
    }

    /**
     * hasChildren is a primitive that defaults to false when never set.
     */
    public void setHasChildren(boolean hasChildren) {
        this.hasChildren = hasChildren;
    }

    public List<DeptDTO> getAncestors() {
        return ancestors;
    }

    /**
     * Ancestors are DeptDTO objects too, so each could carry its own ancestors list. According to
     * the field comment, null, not an empty list, means the organization has no parent.
     */
    public void setAncestors(List<DeptDTO> ancestors) {
        this.ancestors = ancestors;
    }
}
