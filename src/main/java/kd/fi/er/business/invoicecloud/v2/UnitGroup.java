/*
 * Indexes the measurement units loaded for one import by name, so a unit name on an invoice line
 * finds every unit with that name.
 */
package kd.fi.er.business.invoicecloud.v2;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

import org.apache.commons.lang3.StringUtils;

/**
 * 一次引入中用到的计量单位，按名称分组（没有名称的不取），发票明细的单位名称由此取得计量单位。
 */
public class UnitGroup {

    /** 名称 -> 同名计量单位 */
    private final Map<String, List<DynamicObject>> name_unitList;

    public UnitGroup(List<DynamicObject> units) {
        // Blank names are filtered out because groupingBy rejects null keys.
        this.name_unitList = units.stream().filter(unit -> StringUtils.isNotBlank(unit.getString("name")))
                .collect(Collectors.groupingBy(unit -> unit.getString("name")));
    }

    public Map<String, List<DynamicObject>> getName_unitList() {
        return name_unitList;
    }
}
