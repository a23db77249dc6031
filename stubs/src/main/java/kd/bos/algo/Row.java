/* Stand-in for the host platform: one row of a DataSet. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {
    private final DynamicObject data;
    private final java.util.List<String> names;

    Row(DynamicObject data, java.util.List<String> names) {
        this.data = data;
        this.names = names;
    }

    public Object get(String field) {
        return data.get(field);
    }

    public Object get(int index) {
        return data.get(names.get(index));
    }

    public String getString(String field) {
        return data.getString(field);
    }

    public Long getLong(String field) {
        return data.get(field) == null ? null : data.getLong(field);
    }

    public Integer getInteger(String field) {
        return data.get(field) == null ? null : data.getInt(field);
    }

    public BigDecimal getBigDecimal(String field) {
        return data.get(field) == null ? null : data.getBigDecimal(field);
    }

    public Boolean getBoolean(String field) {
        return data.getBoolean(field);
    }

    public Date getDate(String field) {
        return data.getDate(field);
    }
}
