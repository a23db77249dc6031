/*
 * Stand-in for the host platform: the rows of a DataSet grouped by some of its fields, with the
 * aggregates asked for; finish() gives one row per group (in the order groups first appear).
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class GroupbyDataSet {
    private final List<DynamicObject> rows;
    private final String[] groupFields;
    private final List<String> countAliases = new ArrayList<>();

    GroupbyDataSet(List<DynamicObject> rows, String[] groupFields) {
        this.rows = rows;
        this.groupFields = groupFields;
    }

    /** The number of rows of each group, under the alias. */
    public GroupbyDataSet count(String alias) {
        countAliases.add(alias);
        return this;
    }

    public DataSet finish() {
        Map<List<Object>, DynamicObject> groups = new LinkedHashMap<>();
        DynamicObjectType type = new DynamicObjectType("groupby");
        for (DynamicObject row : rows) {
            List<Object> key = new ArrayList<>();
            for (String f : groupFields) {
                key.add(row.get(f));
            }
            DynamicObject group = groups.get(key);
            if (group == null) {
                group = new DynamicObject(type);
                for (int i = 0; i < groupFields.length; i++) {
                    group.set(groupFields[i], key.get(i));
                }
                for (String alias : countAliases) {
                    group.set(alias, 0);
                }
                groups.put(key, group);
            }
            for (String alias : countAliases) {
                group.set(alias, group.getInt(alias) + 1);
            }
        }
        List<String> names = new ArrayList<>(java.util.Arrays.asList(groupFields));
        names.addAll(countAliases);
        return new DataSet(new ArrayList<>(groups.values()), names);
    }
}
