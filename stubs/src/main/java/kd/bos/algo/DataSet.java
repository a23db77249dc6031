/* Stand-in for the host platform: a one-pass result set over query rows. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    private final List<DynamicObject> rows;
    private final List<String> names;
    private int next;

    public DataSet(List<DynamicObject> rows, List<String> names) {
        this.rows = new ArrayList<>(rows);
        this.names = names;
    }

    public Iterator<Row> iterator() {
        return this;
    }

    public boolean hasNext() {
        return next < rows.size();
    }

    public Row next() {
        return new Row(rows.get(next++), names);
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    public DataSet copy() {
        return new DataSet(rows, names);
    }

    public void close() {
    }

    /** An inner join of the rows not yet read here with those of the other set. */
    public JoinDataSet join(DataSet other) {
        return new JoinDataSet(rows.subList(next, rows.size()), other.rows.subList(other.next, other.rows.size()));
    }
}
