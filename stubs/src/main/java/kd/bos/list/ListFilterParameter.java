/* Stand-in for the host platform: the filters a list (F7) is shown with. */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {
    private final List<QFilter> qFilters = new ArrayList<>();

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    /** Replaces the filters the list is shown with. */
    public void setQFilters(List<QFilter> filters) {
        qFilters.clear();
        if (filters != null) {
            qFilters.addAll(filters);
        }
    }

    /** Adds a filter to those the list is shown with. */
    public void setFilter(QFilter filter) {
        if (filter != null) {
            qFilters.add(filter);
        }
    }
}
