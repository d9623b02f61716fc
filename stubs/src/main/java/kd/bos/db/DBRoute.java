/*
 * Stand-in for the host platform's database route. Every route ("fi", "gl", ...) reaches the one
 * embedded database of the stand-in.
 */
package kd.bos.db;

public class DBRoute {

    private DBRoute() {
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute();
    }
}
