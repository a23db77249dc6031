/*
 * Looks up enabled administrative divisions by city name with a single load against
 * bd_admindivision, and returns a modifiable list in id order.
 */
package kd.fi.er.business.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 行政区划（bd_admindivision）的查询
 */
public class AdminDivisionServiceHelper {

    private static final String ADMIN_DIVISION = "bd_admindivision";

    private AdminDivisionServiceHelper() {
    }

    /**
     * 按城市名称取已启用的行政区划：名称等于该名称或该名称加“市”（如“上海”取到“上海市”），按 id 排序；
     * 名称为空时为空列表
     */
    public static List<DynamicObject> getCityByName(String cityName) {
        if (StringUtils.isBlank(cityName)) {
            return new ArrayList<>(0);
        }
        // The name is trimmed so that surrounding spaces do not break the equality match.
        String name = cityName.trim();
        QFilter nameFilter = new QFilter("name", "=", name).or(new QFilter("name", "=", name + "市"));
        QFilter enable = new QFilter("enable", "=", "1");
        // The result is wrapped in an ArrayList so that callers can modify it, as they can the
        // empty result.
        return new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load(ADMIN_DIVISION, "id,name",
                new QFilter[]{nameFilter, enable}, "id")));
    }
}
