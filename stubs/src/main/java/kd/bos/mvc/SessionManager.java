/*
 * Stand-in for the host platform: the pages open in the user's session. The pages open at the start
 * of a run are the run's "pages": {pageId: {"_entity", fields}}, each a form view over that object;
 * the same page id gives the same view for the rest of the run. A view set up for its page
 * (initialize) is open under its own page id until it is closed.
 */
package kd.bos.mvc;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.IFormView;
import kd.bos.host.HostFormView;
import kd.bos.host.MemStore;

public class SessionManager {
    private static final Map<MemStore, SessionManager> SESSIONS = new WeakHashMap<>();
    private final Map<String, IFormView> views = new HashMap<>();
    /** Page ids of pages closed in this run. */
    private final java.util.Set<String> closed = new java.util.HashSet<>();

    public static synchronized SessionManager getCurrent() {
        return SESSIONS.computeIfAbsent(MemStore.get(), k -> new SessionManager());
    }

    /** The open page of this id, or null when no such page is open. */
    public IFormView getView(String pageId) {
        if (pageId == null) {
            return null;
        }
        IFormView view = views.get(pageId);
        if (view == null && !closed.contains(pageId)) {
            JSONObject pages = MemStore.get().input().getJSONObject("pages");
            JSONObject page = pages == null ? null : pages.getJSONObject(pageId);
            if (page != null) {
                view = new HostFormView(kd.bos.runner.Runner.toObject(page.getString("_entity"), page));
                views.put(pageId, view);
            }
        }
        return view;
    }

    /** The pages open in the session. */
    public java.util.Collection<IFormView> openViews() {
        return views.values();
    }

    /** Keeps a view set up for its page (initialize) open in the session under its page id. */
    public void addView(IFormView view) {
        views.put(view.getPageId(), view);
        closed.remove(view.getPageId());
    }

    /** The view is closed: its page is no longer open in the session. */
    public void removeView(IFormView view) {
        java.util.Iterator<Map.Entry<String, IFormView>> it = views.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, IFormView> e = it.next();
            if (e.getValue() == view) {
                closed.add(e.getKey());
                it.remove();
            }
        }
    }
}
