/*
 * Stand-in for the host platform: an inner join of two DataSets on equal field values; select
 * names the fields of the result, each read from the left row or else the right row.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Paths;

public class JoinDataSet {
    private final List<DynamicObject> left;
    private final List<DynamicObject> right;
    private final List<String[]> on = new ArrayList<>();
    private List<String> fields = new ArrayList<>();

    JoinDataSet(List<DynamicObject> left, List<DynamicObject> right) {
        this.left = new ArrayList<>(left);
        this.right = new ArrayList<>(right);
    }

    public JoinDataSet on(String leftField, String rightField) {
        on.add(new String[]{leftField, rightField});
        return this;
    }

    public JoinDataSet select(String[] fields) {
        this.fields = Arrays.asList(fields);
        return this;
    }

    public DataSet finish() {
        DynamicObjectType type = new DynamicObjectType("join");
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject l : left) {
            for (DynamicObject r : right) {
                boolean match = true;
                for (String[] pair : on) {
                    Object lv = l.get(pair[0]);
                    match &= lv != null && Paths.equal(lv, r.get(pair[1]));
                }
                if (match) {
                    DynamicObject row = new DynamicObject(type);
                    for (String f : fields) {
                        row.set(f, l.values().containsKey(f.toLowerCase()) ? l.get(f) : r.get(f));
                    }
                    out.add(row);
                }
            }
        }
        return new DataSet(out, fields);
    }
}
