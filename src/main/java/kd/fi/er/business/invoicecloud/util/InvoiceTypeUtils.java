/*
 * Reads invoice types from er_invoicetype through QueryServiceHelper. loadInvoiceModels returns
 * every type as a model in number order. The other loaders each run a query filtered on one flag
 * and collect numbers or ids into sets. Nothing is kept between calls in this class.
 */
package kd.fi.er.business.invoicecloud.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.invoicecloud.model.InvoiceTypeModel;

/**
 * 发票类型（er_invoicetype）的读取：全部类型，以及交通运输凭证类、增值税类的类型编码。
 */
public class InvoiceTypeUtils {

    private static final String ENTITY = "er_invoicetype";

    private InvoiceTypeUtils() {
    }

    public static List<InvoiceTypeModel> loadInvoiceModels() {
        List<InvoiceTypeModel> models = new ArrayList<>();
        // An empty filter array means no filter, so every row is read, ordered by "number"; an
        // empty table gives an empty list.
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "id,number,name,istransportinvoice,iseinvoice",
                new QFilter[0], "number")) {
            models.add(new InvoiceTypeModel(row.getLong("id"), row.getString("number"), row.getString("name"),
                    row.getBoolean("istransportinvoice"), row.getBoolean("iseinvoice")));
        }
        return models;
    }

    /** 交通运输凭证（客票、行程单等）的类型编码 */
    public static Set<String> loadVehicleInvoiceTypes() {
        return numbersWhere("istransportinvoice");
    }

    /** 增值税发票的类型编码 */
    public static Set<String> loadVatInvoiceTypes() {
        return numbersWhere("isvatinvoice");
    }

    /**
     * Keeps rows whose flag field equals true. The HashSet drops repeated numbers and keeps no
     * order.
     */
    private static Set<String> numbersWhere(String flag) {
        Set<String> numbers = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "number",
                new QFilter[]{new QFilter(flag, "=", Boolean.TRUE)})) {
            numbers.add(row.getString("number"));
        }
        return numbers;
    }

    /** 增值税专用发票类的类型 id */
    public static Set<Long> loadSpecialInvoiceIds() {
        // Same pattern as numbersWhere, but it collects the ids as Long instead of the numbers.
        Set<Long> ids = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "id",
                new QFilter[]{new QFilter("isspecialinvoice", "=", Boolean.TRUE)})) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /** 形式发票（明细合计可能不等于价税合计）的类型编码 */
    public static Set<String> loadProformaInvoiceTypes() {
        return numbersWhere("isproformainvoice");
    }

    /** 交通运输凭证类的发票类型 */
    public static List<InvoiceTypeModel> loadVehicleInvoiceTypeModels() {
        // Filters the full list in memory on the transport flag, so the result keeps number order.
        // It still queries every type rather than filtering in the database.
        List<InvoiceTypeModel> models = new ArrayList<>();
        for (InvoiceTypeModel model : loadInvoiceModels()) {
            if (model.isTransportInvoice()) {
                models.add(model);
            }
        }
        return models;
    }
}
