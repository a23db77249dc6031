/*
 * Stand-in for the host platform: the org service over the store's "bos_org" rows (id, parent).
 * An org without a parent is a root; several roots make a multi-root setup. With no org rows the
 * single root is the run's context "rootOrgId" (default 100000).
 */
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.MemStore;
import kd.bos.org.model.RootOrgQuery;

public class OrgUnitServiceHelper {
    private static final String ORG = "bos_org";

    /** The org setup: whether it has several roots. */
    public static class OrgConfig {
        private final boolean multiRoot;

        OrgConfig(boolean multiRoot) {
            this.multiRoot = multiRoot;
        }

        public boolean isMultiRoot() {
            return multiRoot;
        }
    }

    private static Long parentOf(DynamicObject org) {
        Object p = org.get("parent");
        if (p instanceof DynamicObject) {
            return ((DynamicObject) p).getLong("id");
        }
        return p == null || ((Number) MemStore.normalize(p)).longValue() == 0L ? null
                : ((Number) MemStore.normalize(p)).longValue();
    }

    private static List<Long> roots() {
        List<Long> roots = new ArrayList<>();
        for (DynamicObject org : MemStore.get().rows(ORG)) {
            if (parentOf(org) == null) {
                roots.add(org.getLong("id"));
            }
        }
        return roots;
    }

    public static OrgConfig getOrgConfig() {
        return new OrgConfig(roots().size() > 1);
    }

    public static long getRootOrgId() {
        Long configured = MemStore.get().input().getJSONObject("context") == null ? null
                : MemStore.get().input().getJSONObject("context").getLong("rootOrgId");
        if (configured != null) {
            return configured;
        }
        List<Long> roots = roots();
        return roots.isEmpty() ? 100000L : roots.get(0);
    }

    private static Long rootOf(long orgId) {
        DynamicObject org = MemStore.get().find(ORG, orgId);
        int guard = 0;
        while (org != null && parentOf(org) != null && guard++ < 100) {
            DynamicObject up = MemStore.get().find(ORG, parentOf(org));
            if (up == null) {
                break;
            }
            org = up;
        }
        return org == null ? null : org.getLong("id");
    }

    public static Map<Long, Map<Long, Set<Long>>> getRootOrgIds(RootOrgQuery query) {
        Map<Long, Set<Long>> byOrg = new HashMap<>();
        if (query.getOrgId() != null) {
            Long root = rootOf(query.getOrgId());
            Set<Long> set = new LinkedHashSet<>();
            if (root != null) {
                set.add(root);
            }
            byOrg.put(query.getOrgId(), set);
        } else {
            // Disabled ("enable" false) and frozen ("frozen" true) roots only when the query asks for them.
            Set<Long> set = new LinkedHashSet<>();
            for (Long root : roots()) {
                DynamicObject org = MemStore.get().find(ORG, root);
                boolean enabled = org.get("enable") == null || org.getBoolean("enable");
                if ((query.isIncludeDisabled() || enabled) && (query.isIncludeFrozen() || !org.getBoolean("frozen"))) {
                    set.add(root);
                }
            }
            byOrg.put(0L, set);
        }
        Map<Long, Map<Long, Set<Long>>> out = new HashMap<>();
        out.put(query.getViewId(), byOrg);
        return out;
    }

    public static boolean isRootOrg(long viewId, long orgId) {
        DynamicObject org = MemStore.get().find(ORG, orgId);
        return org != null ? parentOf(org) == null : orgId == getRootOrgId();
    }

    public static List<Long> getAllSubordinateOrgs(long viewId, Collection<Long> orgIds, boolean includeDisable) {
        Set<Long> out = new LinkedHashSet<>(orgIds);
        boolean grew = true;
        while (grew) {
            grew = false;
            for (DynamicObject org : MemStore.get().rows(ORG)) {
                Long parent = parentOf(org);
                boolean enabled = org.get("enable") == null || org.getBoolean("enable");
                if (parent != null && out.contains(parent) && (includeDisable || enabled)
                        && out.add(org.getLong("id"))) {
                    grew = true;
                }
            }
        }
        return new ArrayList<>(out);
    }

    /** As by view id: the stand-in has one org tree (parents of "bos_org"), whatever the view number. */
    public static List<Long> getAllSubordinateOrgs(String viewNumber, List<Long> orgIds, boolean includeDisable) {
        return getAllSubordinateOrgs(1L, orgIds, includeDisable);
    }

    /** The orgs above an org, its parent first, up to the root. */
    public static List<Long> getAllSuperiorOrgs(String viewNumber, long orgId) {
        List<Long> out = new ArrayList<>();
        DynamicObject org = MemStore.get().find(ORG, orgId);
        while (org != null && parentOf(org) != null && !out.contains(parentOf(org)) && out.size() < 100) {
            out.add(parentOf(org));
            org = MemStore.get().find(ORG, parentOf(org));
        }
        return out;
    }

    /** The orgs below the given ones down to "level" levels, the given ones first when includeSelf. */
    public static List<Long> getSubOrgLimitLevel(List<Long> orgIds, int level, boolean includeSelf) {
        Set<Long> out = new LinkedHashSet<>();
        if (includeSelf) {
            out.addAll(orgIds);
        }
        Set<Long> layer = new LinkedHashSet<>(orgIds);
        for (int i = 0; i < level && !layer.isEmpty(); i++) {
            Set<Long> next = new LinkedHashSet<>();
            for (DynamicObject org : MemStore.get().rows(ORG)) {
                if (parentOf(org) != null && layer.contains(parentOf(org))) {
                    next.add(org.getLong("id"));
                }
            }
            out.addAll(next);
            layer = next;
        }
        return new ArrayList<>(out);
    }

    /**
     * The administrative orgs related to the orgs: those among them (and, withSub, among their
     * subordinates) whose "isadministrative" is set.
     */
    public static List<Long> getAdminOrgRelation(List<Long> orgIds, boolean withSub) {
        List<Long> out = new ArrayList<>();
        for (Long id : withSub ? getAllSubordinateOrgs(1L, orgIds, true) : orgIds) {
            DynamicObject org = MemStore.get().find(ORG, id);
            if (org != null && org.getBoolean("isadministrative")) {
                out.add(id);
            }
        }
        return out;
    }

    /** The company of an org: itself or its nearest ancestor whose "iscompany" is set; empty when none. */
    public static Map<String, Object> getCompanyfromOrg(Object orgId) {
        Map<String, Object> out = new HashMap<>();
        DynamicObject org = orgId == null ? null : MemStore.get().find(ORG, orgId);
        int guard = 0;
        while (org != null && guard++ < 100) {
            if (org.getBoolean("iscompany")) {
                out.put("id", org.getLong("id"));
                out.put("name", org.getString("name"));
                out.put("number", org.getString("number"));
                return out;
            }
            Long parent = parentOf(org);
            org = parent == null ? null : MemStore.get().find(ORG, parent);
        }
        return out;
    }
}
