/*
 * Stand-in for the host platform's request context: the user, tenant and account of the current
 * thread. When none is set on the thread, a context is built from the system properties kd.user.id
 * (default "1"), kd.user.name ("admin"), kd.tenant.id ("tenant") and kd.account.id ("account").
 */
package kd.bos.context;

public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private final String userId;
    private final String userName;
    private final String tenantId;
    private final String accountId;

    private RequestContext() {
        this.userId = System.getProperty("kd.user.id", "1");
        this.userName = System.getProperty("kd.user.name", "admin");
        this.tenantId = System.getProperty("kd.tenant.id", "tenant");
        this.accountId = System.getProperty("kd.account.id", "account");
    }

    public static RequestContext get() {
        RequestContext ctx = CURRENT.get();
        return ctx != null ? ctx : new RequestContext();
    }

    public static RequestContext getOrCreate() {
        RequestContext ctx = CURRENT.get();
        if (ctx == null) {
            ctx = new RequestContext();
            CURRENT.set(ctx);
        }
        return ctx;
    }

    /** Sets the thread's context; null clears it. */
    public static void set(RequestContext ctx) {
        if (ctx == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(ctx);
        }
    }

    public String getUserId() {
        return userId;
    }

    public long getCurrUserId() {
        return Long.parseLong(userId);
    }

    public String getUserName() {
        return userName;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }
}
