/*
 * Indexes the organisations and suppliers found for one import by their name field. A buyer or
 * seller name on an invoice can then be resolved to every record that carries it.
 */
package kd.fi.er.business.invoicecloud.v2;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

import org.apache.commons.lang3.StringUtils;

/**
 * 一次引入中按发票上的名称查出的组织与供应商：购方按组织（bos_org）的名称、销方按供应商（bd_supplier）的名称分组，没有名称的不取。
 */
public class OrgGroup {

    /** 名称 -> 同名组织（购方） */
    private final Map<String, List<DynamicObject>> name_buyerOrgList;
    /** 名称 -> 同名供应商（销方） */
    private final Map<String, List<DynamicObject>> name_salerOrgList;

    public OrgGroup(List<DynamicObject> orgs, List<DynamicObject> suppliers) {
        this.name_buyerOrgList = byName(orgs);
        this.name_salerOrgList = byName(suppliers);
    }

    /**
     * Blank names are dropped before grouping because groupingBy rejects a null key. A name shared
     * by several rows maps to all of them, in input order.
     */
    private static Map<String, List<DynamicObject>> byName(List<DynamicObject> rows) {
        return rows.stream().filter(row -> StringUtils.isNotBlank(row.getString("name")))
                .collect(Collectors.groupingBy(row -> row.getString("name")));
    }

    public Map<String, List<DynamicObject>> getName_buyerOrgList() {
        return name_buyerOrgList;
    }

    public Map<String, List<DynamicObject>> getName_salerOrgList() {
        return name_salerOrgList;
    }
}
