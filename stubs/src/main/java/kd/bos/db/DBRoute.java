/*
 * Stand-in for the host platform's database route. Every route ("fi", "gl", ...) reaches the one
 * embedded database of the stand-in.
 */
package kd.bos.db;

public class DBRoute {
    private final String routeKey;

    private DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    public String getRouteKey() {
        return routeKey;
    }
}
