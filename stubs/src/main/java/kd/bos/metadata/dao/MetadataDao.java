/*
 * Stand-in for the host platform: form metadata, from the store's "bos_formmeta" rows (id, number,
 * name). A form with no row is known by its number and has no name. A row may also give the form's
 * kind ("modeltype": BillFormModel, BaseFormModel or MobileBillFormModel), its list form
 * ("listformid") and its mobile list form ("moblistformid"), which make the layout root.
 */
package kd.bos.metadata.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.host.MemStore;
import kd.bos.metadata.form.FormMetadata;

public class MetadataDao {
    private static final String FORM_META = "bos_formmeta";

    private static DynamicObject row(String idOrNumber) {
        for (DynamicObject r : MemStore.get().rows(FORM_META)) {
            if (String.valueOf(r.getPkValue()).equals(idOrNumber) || idOrNumber.equals(r.getString("number"))) {
                return r;
            }
        }
        return null;
    }

    public static String getIdByNumber(String number, MetaCategory category) {
        DynamicObject r = row(number);
        return r == null ? number : String.valueOf(r.getPkValue());
    }

    public static FormMetadata readRuntimeMeta(String id, MetaCategory category) {
        DynamicObject r = id == null ? null : row(id);
        Object name = r == null ? null : r.get("name");
        FormMetadata meta;
        if (name instanceof ILocaleString) {
            meta = new FormMetadata(new LocaleString(((ILocaleString) name).getLocaleValue()));
        } else {
            meta = new FormMetadata(name == null ? null : new LocaleString(name.toString()));
        }
        if (r != null) {
            meta.setRootAp(rootAp(r));
        }
        return meta;
    }

    /** The layout root of the row's form kind; null when the row gives no kind. */
    private static kd.bos.metadata.form.FormAp rootAp(DynamicObject r) {
        String kind = r.getString("modeltype");
        kd.bos.metadata.form.BillFormAp ap;
        if ("BillFormModel".equals(kind)) {
            ap = new kd.bos.metadata.form.BillFormAp();
        } else if ("BaseFormModel".equals(kind)) {
            ap = new kd.bos.metadata.form.BasedataFormAp();
        } else if ("MobileBillFormModel".equals(kind)) {
            ap = new kd.bos.metadata.form.MobileBillFormAp();
        } else {
            return null;
        }
        ap.setListFormId(r.getString("listformid"));
        String mobList = r.getString("moblistformid");
        if (mobList != null && !mobList.isEmpty()) {
            FormMetadata listMeta = new FormMetadata(null);
            kd.bos.metadata.list.MobileListFormAp listAp = new kd.bos.metadata.list.MobileListFormAp();
            listAp.setListFormId(mobList);
            listMeta.setRootAp(listAp);
            ap.setMobListMeta(listMeta);
        }
        return ap;
    }
}
