/*
 * Indexes the people loaded for one import by name, keeping every record under a shared name so
 * they can be told apart later.
 */
package kd.fi.er.business.invoicecloud.v2;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

import org.apache.commons.lang3.StringUtils;

/**
 * 一次引入中按乘车（机）人姓名查出的人员，按姓名分组（同名的人员在同一组，没有姓名的不取）。
 */
public class UserGroup {

    /** 姓名 -> 同名人员 */
    private final Map<String, List<DynamicObject>> name_userList;

    public UserGroup(List<DynamicObject> users) {
        // Blank names are skipped since groupingBy cannot take a null key, and each list keeps
        // input order.
        this.name_userList = users.stream().filter(user -> StringUtils.isNotBlank(user.getString("name")))
                .collect(Collectors.groupingBy(user -> user.getString("name")));
    }

    public Map<String, List<DynamicObject>> getName_userList() {
        return name_userList;
    }
}
