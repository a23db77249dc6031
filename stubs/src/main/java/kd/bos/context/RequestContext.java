/* Stand-in for the host platform: who and where the current request runs; the runner sets it. */
package kd.bos.context;

public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);
    private static RequestContext fallback = new RequestContext();

    /**
     * These fields start at fixed values in this stub, whereas the platform fills them from the
     * signed-in session of the request.
     */
    private long currUserId = 1L;
    private long orgId = 1L;
    private String userName = "user";
    private String tenantId = "tenant";
    private String accountId = "account";
    private String traceId = "trace";
    private String clientFullContextPath = "http://127.0.0.1:8080/ierp/";
    private String client = "web";
    private String lang = "zh_CN";

    public static RequestContext get() {
        RequestContext c = CURRENT.get();
        return c.traceId == null ? fallback : c;
    }

    public static RequestContext getOrCreate() {
        return get();
    }

    /** Makes this the context of every thread that has none of its own. */
    public static void set(RequestContext ctx) {
        fallback = ctx;
        CURRENT.set(ctx);
    }

    public static RequestContext copy(RequestContext ctx) {
        RequestContext c = new RequestContext();
        c.currUserId = ctx.currUserId;
        c.orgId = ctx.orgId;
        c.userName = ctx.userName;
        c.tenantId = ctx.tenantId;
        c.accountId = ctx.accountId;
        c.traceId = ctx.traceId;
        c.clientFullContextPath = ctx.clientFullContextPath;
        return c;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getTenantCode() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getTraceId() {
        return traceId;
    }

    public String getClientFullContextPath() {
        return clientFullContextPath;
    }

    public String getClient() {
        return client;
    }

    public String getLang() {
        return lang;
    }
}
