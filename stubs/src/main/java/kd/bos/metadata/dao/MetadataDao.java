/*
 * Stand-in for the host platform: form metadata, from the store's "bos_formmeta" rows (id, number,
 * name). A form with no row is known by its number and has no name.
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
        if (name instanceof ILocaleString) {
            return new FormMetadata(new LocaleString(((ILocaleString) name).getLocaleValue()));
        }
        return new FormMetadata(name == null ? null : new LocaleString(name.toString()));
    }
}
