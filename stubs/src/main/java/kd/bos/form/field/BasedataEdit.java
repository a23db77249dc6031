/*
 * Stand-in for the host platform: the edit control of a basedata field on a form view. Listeners
 * registered for the selection list (F7) run when the user opens it (click); the list then shown,
 * with its filters and custom parameters, is recorded for the runner to print ("f7").
 */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.host.MemStore;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();
    private IFormView view;

    public BasedataEdit(String key) {
        super(key);
    }

    public BasedataEdit(String key, IFormView view) {
        super(key);
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    /** The user opens the selection list: the listeners run over its show parameter, then it is shown. */
    public ListShowParameter click() {
        ListShowParameter list = new ListShowParameter();
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(list);
        for (BeforeF7SelectListener l : beforeF7SelectListeners) {
            l.beforeF7Select(evt);
        }
        List<String> filters = new ArrayList<>();
        for (QFilter f : list.getListFilterParameter().getQFilters()) {
            filters.add(String.valueOf(f));
        }
        Map<String, Object> shown = new LinkedHashMap<>();
        shown.put("field", getKey());
        shown.put("filters", filters);
        shown.put("customParams", new java.util.TreeMap<>(list.getCustomParams()));
        MemStore.get().record("f7", shown);
        return list;
    }
}
