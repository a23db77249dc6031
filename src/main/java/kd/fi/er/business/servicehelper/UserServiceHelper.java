/*
 * Loads bos_user records by name, optionally narrowed by an extra range filter. The one-argument
 * method delegates to the two-argument one. That method builds an "in" filter on name and returns
 * id, number, name and idcard, ordered by id.
 */
package kd.fi.er.business.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 人员（bos_user）的查询
 */
public class UserServiceHelper {

    private static final String USER = "bos_user";

    private UserServiceHelper() {
    }

    /**
     * 按姓名取人员（同名的都取出），不限范围；没有姓名时为空列表
     */
    public static List<DynamicObject> getUserByNames(List<String> names) {
        return getUserByNames(names, null);
    }

    /**
     * 按姓名取人员（同名的都取出），只取满足范围条件的；没有姓名时为空列表
     *
     * @param names  姓名
     * @param filter 人员范围（如出差人可选范围），可为空
     * @return 人员（id、编码、姓名、证件号），按 id 排序
     */
    public static List<DynamicObject> getUserByNames(List<String> names, QFilter filter) {
        // Null names are dropped and duplicates removed before querying. A null or all-null list
        // returns an empty list without a query.
        List<String> validNames = names == null ? new ArrayList<>(0)
                : names.stream().filter(Objects::nonNull).distinct().collect(Collectors.toList());
        if (validNames.isEmpty()) {
            return new ArrayList<>(0);
        }
        QFilter nameFilter = new QFilter("name", "in", validNames);
        // The caller's filter is ANDed with the name filter as a second QFilter.
        QFilter[] filters = filter == null ? new QFilter[]{nameFilter} : new QFilter[]{nameFilter, filter};
        // The array is copied into a new ArrayList, so callers get a list they can add to or
        // remove from.
        return new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load(USER, "id,number,name,idcard", filters, "id")));
    }
}
