/* Stand-in for the host platform: a query for the root orgs of an org view. */
package kd.bos.org.model;

public class RootOrgQuery {
    private final long viewId;
    private final Long orgId;
    private boolean includeDisabled;
    private boolean includeFrozen;

    public RootOrgQuery(long viewId) {
        this(viewId, null);
    }

    public RootOrgQuery(long viewId, Long orgId) {
        this.viewId = viewId;
        this.orgId = orgId;
    }

    public long getViewId() {
        return viewId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public boolean isIncludeDisabled() {
        return includeDisabled;
    }

    public void setIncludeDisabled(boolean includeDisabled) {
        this.includeDisabled = includeDisabled;
    }

    public boolean isIncludeFrozen() {
        return includeFrozen;
    }

    public void setIncludeFrozen(boolean includeFrozen) {
        this.includeFrozen = includeFrozen;
    }
}
